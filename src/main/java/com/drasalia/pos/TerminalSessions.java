package com.drasalia.pos;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Open terminal sockets keyed by job id. A terminal accepts one session at a time, so registering
 * a socket ends every other non-raw session to the same endpoint.
 */
final class TerminalSessions {

    /** job id → open socket. */
    private final Map<String, TerminalSocket> jobs = new ConcurrentHashMap<>();

    /**
     * Resolve and validate first, then end every earlier session on the same terminal, connect
     * and register. Returns the ended jobs' ids.
     */
    List<String> connect(String id, TerminalSocket socket, String host, int port, int timeoutMs)
            throws TerminalSocket.Failure {
        // Resolving first means a bad port, DNS failure or non-local host leaves the existing
        // sessions untouched.
        socket.resolve(host, port);
        // Earlier sessions end before connecting, since the terminal takes one session at a time.
        List<String> evicted = endOlder(socket);
        socket.connect(timeoutMs);
        // put evicts again to catch sessions registered to the same terminal while this one
        // connected. Both lists are returned.
        evicted.addAll(put(id, socket));
        return evicted;
    }

    /** Register a socket after ending whatever sessions still hold its terminal. Returns the
     *  displaced sessions' ids. */
    synchronized List<String> put(String id, TerminalSocket socket) {
        List<String> evicted = endOlder(socket);
        // An entry already under this id is replaced. Only endOlder closes sockets.
        jobs.put(id, socket);
        return evicted;
    }

    /** Close and forget every other session to the socket's endpoint. Raw sessions are skipped
     *  on both sides. */
    private synchronized List<String> endOlder(TerminalSocket socket) {
        List<String> evicted = new ArrayList<>();
        String host = socket.endpoint();
        // An unresolved socket or a raw one evicts nothing.
        if (host == null || "raw".equals(socket.framing())) {
            return evicted;
        }
        for (Map.Entry<String, TerminalSocket> entry : jobs.entrySet()) {
            TerminalSocket previous = entry.getValue();
            // The identity check keeps a re-registered socket from closing itself. Raw sessions on
            // the same endpoint survive.
            if (previous != socket && host.equals(previous.endpoint())
                    && !"raw".equals(previous.framing())) {
                previous.close();
                evicted.add(entry.getKey());
            }
        }
        for (String id : evicted) {
            jobs.remove(id);
        }
        return evicted;
    }

    /** The socket for a job, or null if there is none. */
    TerminalSocket get(String id) {
        return jobs.get(id);
    }

    /** Remove and return the socket for a job. */
    TerminalSocket remove(String id) {
        // This only unregisters; it does not close the socket.
        return jobs.remove(id);
    }

    /** Close everything. */
    synchronized void closeAll() {
        for (TerminalSocket socket : jobs.values()) {
            socket.close();
        }
        jobs.clear();
    }
}

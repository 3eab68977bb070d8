package com.drasalia.pos;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * A TCP connection to a payment terminal: connect, send a prepared frame, read frames split by
 * the chosen framing.
 *
 * <p>This class knows bytes and frames, not what is inside a frame. Connections never leave the
 * local network: every address the host resolves to must be loopback, link-local or private, or
 * the job fails before connecting.
 */
final class TerminalSocket {

    /** Ceiling for the length-prefixed framing; a larger length fails instead of buffering. */
    private static final int MAX_FRAME = 1_000_000;

    /** Failure with a short error code plus an optional detail. */
    static final class Failure extends Exception {
        final String code;
        final String detail;

        Failure(String code) {
            this(code, null);
        }

        Failure(String code, String detail) {
            super(code);
            this.code = code;
            this.detail = detail;
        }

        /** The code, followed by the detail when there is one. */
        String message() {
            // For example, "terminal_unreachable:dns".
            return detail == null ? code : code + ":" + detail;
        }
    }

    private final Socket socket = new Socket();
    private final String framing;

    /** Bytes read off the stream but not yet returned: a second frame can arrive with the first. */
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    /** Serializes reads. */
    private final Object readLock = new Object();

    /** Serializes writes. */
    private final Object writeLock = new Object();

    /** Distinguishes "the other side closed the link" from "we closed it". */
    private volatile boolean closedByUs = false;

    /** Resolved "ip:port", set by resolve(). */
    private volatile String endpoint = null;

    /** The resolved local target, set by resolve() and used by connect(). */
    private InetSocketAddress target = null;

    TerminalSocket(String framing) throws Failure {
        // Unknown framings fail here, so the default branch of frameLength only ever sees
        // "ecreft".
        if (!framing.equals("zvt") && !framing.equals("ecreft") && !framing.equals("len4")
                && !framing.equals("stx") && !framing.equals("raw")) {
            throw new Failure("bad_job");
        }
        this.framing = framing;
    }

    /** Loopback, link-local and site-local addresses, plus IPv6 unique-local (fc00::/7). */
    static boolean isLocal(InetAddress address) {
        // For IPv4, site-local covers 10/8, 172.16/12 and 192.168/16.
        if (address.isLoopbackAddress() || address.isLinkLocalAddress() || address.isSiteLocalAddress()) {
            return true;
        }
        if (address instanceof Inet6Address) {
            byte[] raw = address.getAddress();
            // fc00::/7 means the top 7 bits are 1111110. Both fc and fd first bytes pass: 0xFD &
            // 0xFE gives 0xFC.
            return (raw[0] & 0xFE) == 0xFC;
        }
        return false;
    }

    /** Name of the framing. */
    String framing() {
        return framing;
    }

    /** "ip:port" of the resolved target, or null before resolve(). */
    String endpoint() {
        return endpoint;
    }

    /** Has the socket been closed? */
    boolean isClosed() {
        return socket.isClosed();
    }

    /** Map a connect exception onto a short reason. */
    static String connectDetail(IOException exception) {
        if (exception instanceof SocketTimeoutException) return "connect_timeout";
        if (exception instanceof NoRouteToHostException) return "no_route";
        if (exception instanceof UnknownHostException) return "dns";
        // valueOf turns a null message into "null" instead of throwing.
        String text = String.valueOf(exception.getMessage());
        if (exception instanceof ConnectException && (text.contains("ECONNREFUSED") || text.contains("refused"))) return "refused";
        if (text.contains("EHOSTUNREACH") || text.contains("ENETUNREACH") || text.contains("unreachable")) return "no_route";
        if (text.contains("ETIMEDOUT") || text.contains("timed out")) return "connect_timeout";
        // Any other ConnectException still counts as refused.
        if (exception instanceof ConnectException) return "refused";
        return "io";
    }

    /** Map a read/write failure on an open link onto a short reason. */
    private String linkDetail(IOException exception) {
        // Our own close makes pending reads and writes fail. Those failures are reported as
        // "local", whatever the message.
        if (closedByUs) return "local";
        String text = String.valueOf(exception.getMessage());
        if (text.contains("ECONNRESET") || text.contains("reset")) return "reset";
        if (text.contains("ECONNABORTED") || text.contains("abort")) return "reset";
        if (text.contains("EPIPE") || text.contains("Broken pipe")) return "reset";
        if (text.contains("ETIMEDOUT")) return "reset";
        return "io";
    }

    /** Resolve and validate the host, then connect. */
    void open(String host, int port, int timeoutMs) throws Failure {
        resolve(host, port);
        connect(timeoutMs);
    }

    /** Validate the port, resolve the host and require every resolved address to be local. */
    void resolve(String host, int port) throws Failure {
        // The port is checked before any DNS lookup and reuses the not-allowed code.
        if (port <= 0 || port > 65535) {
            throw new Failure("terminal_host_not_allowed");
        }
        InetAddress[] addresses;
        try {
            addresses = InetAddress.getAllByName(host);
        } catch (IOException exception) {
            close();
            throw new Failure("terminal_unreachable", "dns");
        }
        // Every address must be local, not just the one used, so a name with mixed results is
        // refused.
        for (InetAddress address : addresses) {
            if (!isLocal(address)) {
                close();
                throw new Failure("terminal_host_not_allowed");
            }
        }
        // Only the first address is dialed. The endpoint is the IP, so two names for the same
        // terminal match in TerminalSessions.
        target = new InetSocketAddress(addresses[0], port);
        endpoint = addresses[0].getHostAddress() + ":" + port;
    }

    void connect(int timeoutMs) throws Failure {
        // Connecting without a successful resolve() is a job error.
        if (target == null) {
            throw new Failure("bad_job");
        }
        try {
            // Disables Nagle so short frames leave immediately.
            socket.setTcpNoDelay(true);
            // The floor of 500 ms also keeps a timeout of 0 from meaning "wait forever".
            socket.connect(target, Math.max(500, timeoutMs));
        } catch (IOException exception) {
            close(); // release the socket after a failed attempt
            throw new Failure("terminal_unreachable", connectDetail(exception));
        }
    }

    /** Write the prepared frame as it is. */
    void send(byte[] frame) throws Failure {
        // Serialized so two concurrent frames never interleave on the wire.
        synchronized (writeLock) {
            try {
                OutputStream out = socket.getOutputStream();
                out.write(frame);
                out.flush();
            } catch (IOException exception) {
                throw new Failure("closed", linkDetail(exception));
            }
        }
    }

    /**
     * How many leading bytes to skip before a frame start. Only "ecreft" and "stx" skip anything:
     * every byte before the next STX (0x02) is dropped, except that for "ecreft" a leading
     * ACK (0x06) or NAK (0x15) stops the skip so it can be returned as a frame.
     */
    static int noiseLength(byte[] buffer, int size, String framing) {
        if (!(framing.equals("ecreft") || framing.equals("stx"))) return 0;
        int skip = 0;
        for (; skip < size && buffer[skip] != 0x02; skip++) {
            // For example, bytes 00 06 02 skip 1 under "ecreft" but 2 under "stx".
            if (framing.equals("ecreft") && (buffer[skip] == 0x06 || buffer[skip] == 0x15)) {
                return skip;
            }
        }
        return skip;
    }

    /**
     * Length of the complete frame at the buffer's start, zero when more bytes are needed.
     * Throws on a malformed start or an oversized frame.
     */
    static int frameLength(byte[] buffer, int size, String framing) throws Failure {
        if (size == 0) return 0;
        switch (framing) {
            case "raw":
                // Everything pending is one frame.
                return size; // whatever has arrived

            case "stx": // STX ... ETX
                if (buffer[0] != 0x02) throw new Failure("frame_garbage");
                for (int i = 1; i < size; i++) {
                    // The first ETX ends the frame and is included, since there is no escaping.
                    if (buffer[i] == 0x03) return i + 1;
                }
                // Without an ETX, buffering stops at 100,000 bytes.
                if (size > 100_000) throw new Failure("frame_too_long");
                return 0;

            case "len4": // 4-byte big-endian length + data
                if (size < 4) return 0;
                // The first byte is shifted as a long so a high byte of 0x80 or more stays
                // positive. 00 00 01 00 gives 256, a 260-byte frame.
                long length = ((long) (buffer[0] & 0xFF) << 24)
                        | ((buffer[1] & 0xFF) << 16)
                        | ((buffer[2] & 0xFF) << 8)
                        | (buffer[3] & 0xFF);
                // Fails before the data is buffered.
                if (length > MAX_FRAME) throw new Failure("frame_too_long");
                return length + 4 <= size ? (int) (length + 4) : 0;

            case "zvt": { // CLA INSTR LEN data; LEN 0xFF is followed by a 2-byte little-endian length
                if (size < 3) return 0;
                int contentLength = buffer[2] & 0xFF;
                int headerLength = 3;
                if (contentLength == 0xFF) {
                    if (size < 5) return 0;
                    // For example, LEN FF then 2C 01 gives 300, a 305-byte frame. The most this
                    // framing can hold is 5 + 65535 bytes.
                    contentLength = (buffer[3] & 0xFF) | ((buffer[4] & 0xFF) << 8);
                    headerLength = 5;
                }
                int frameLength = headerLength + contentLength;
                return size >= frameLength ? frameLength : 0;
            }

            default: // "ecreft": single ACK/NAK byte, or STX ... ETX followed by one check byte
                if (buffer[0] == 0x06 || buffer[0] == 0x15) return 1;
                if (buffer[0] != 0x02) throw new Failure("frame_garbage");
                for (int i = 1; i < size; i++) {
                    if (buffer[i] == 0x03) {
                        // The ETX is followed by one check byte. For STX a b ETX c, i is 3 and the
                        // frame is 5 bytes.
                        int frameLength = i + 2;
                        return size >= frameLength ? frameLength : 0;
                    }
                }
                if (size > 100_000) throw new Failure("frame_too_long");
                return 0;
        }
    }

    /** Read the next complete frame within the timeout. */
    byte[] recv(int timeoutMs) throws Failure {
        synchronized (readLock) {
            return recvLocked(timeoutMs);
        }
    }

    private byte[] recvLocked(int timeoutMs) throws Failure {
        // One deadline covers the whole call, across several reads.
        long deadline = System.currentTimeMillis() + timeoutMs;
        InputStream in;
        try {
            in = socket.getInputStream();
        } catch (IOException exception) {
            throw new Failure("closed", closedByUs ? "local" : "io");
        }
        byte[] chunk = new byte[4096];
        while (true) {
            // Buffered bytes are parsed before reading, so a second frame that arrived with the
            // first returns without waiting.
            byte[] accumulated = pending.toByteArray();
            int noise = noiseLength(accumulated, accumulated.length, framing);
            if (noise > 0) {
                pending.reset();
                pending.write(accumulated, noise, accumulated.length - noise);
                // Parsing restarts on the trimmed buffer.
                continue;
            }
            int frameLength = frameLength(accumulated, accumulated.length, framing);
            if (frameLength > 0) {
                pending.reset();
                // The remainder stays pending for the next recv.
                pending.write(accumulated, frameLength, accumulated.length - frameLength);
                byte[] frame = new byte[frameLength];
                System.arraycopy(accumulated, 0, frame, 0, frameLength);
                return frame;
            }

            long remaining = deadline - System.currentTimeMillis();
            if (remaining <= 0) {
                throw new Failure("timeout", "timeout");
            }
            try {
                // The read timeout is the time still left on the deadline. remaining is at least 1
                // here, so 0 ("no timeout") is never set.
                socket.setSoTimeout((int) Math.min(remaining, Integer.MAX_VALUE));
                int read = in.read(chunk);
                // -1 means the peer closed the stream.
                if (read < 0) {
                    throw new Failure("closed", closedByUs ? "local" : "eof");
                }
                pending.write(chunk, 0, read);
            } catch (SocketTimeoutException exception) {
                throw new Failure("timeout", "timeout");
            } catch (IOException exception) {
                throw new Failure("closed", linkDetail(exception));
            }
        }
    }

    /** Close the socket, remembering that the close was ours. */
    void close() {
        // The flag is set before closing, so a read or write failing in another thread reports
        // "local".
        closedByUs = true;
        try {
            socket.close();
        } catch (IOException ignored) {
            // already closed
        }
    }
}

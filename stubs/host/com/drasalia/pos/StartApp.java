/*
 * The app's start in its host: Robolectric stands in for the device and launches MainActivity as
 * the launcher does, then prints the page its WebView opened, first unpaired, then paired with the
 * stand-in restaurant server (ReleaseServer). Run by the README's start command.
 */
package com.drasalia.pos;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        System.out.println("unpaired: " + Host.url(Host.start(new Intent(app, MainActivity.class))));
        File release = File.createTempFile("release", ".apk");
        Files.write(release.toPath(), new byte[]{1, 2, 3});
        try (ReleaseServer server = new ReleaseServer(release, "1.4.6", 10406, null)) {
            AppState.setServer(app, server.origin());
            Intent launch = new Intent(app, MainActivity.class).putExtra(MainActivity.EXTRA_CODE, "123456");
            System.out.println("paired:   " + Host.url(Host.start(launch)));
        }
    }
}

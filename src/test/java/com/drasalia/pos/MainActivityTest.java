package com.drasalia.pos;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void unpairedStartOpensHomeServer() {
        assertEquals("https://pos.example", Host.url(Host.start(new Intent(app, MainActivity.class))));
    }
}

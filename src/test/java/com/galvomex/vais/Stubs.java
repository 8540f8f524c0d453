package com.galvomex.vais;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.net.Socket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Starts the stand-in servers of stubs/ once per test run, unless they already answer. */
final class Stubs {
    private Stubs() {
    }

    /** The results source on VAIS_RESULTS_URL's port (pom.xml). */
    static void results() throws Exception {
        start(18969, "python3", "stubs/results_server.py");
    }

    /** The update server for AppUpdater's host, port 443 (stubs/hosts points it here). */
    static void updates() throws Exception {
        start(443, "python3", "stubs/update_server.py");
    }

    private static synchronized void start(int port, String... command) throws Exception {
        if (answers(port)) return;
        Process server = new ProcessBuilder(command).inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        for (int i = 0; i < 300 && !answers(port); i++) Thread.sleep(100);
    }

    private static boolean answers(int port) {
        try (Socket ignored = new Socket("localhost", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Runs the main looper until the background work that a job started has shown its result. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.getAsBoolean()) return;
            Thread.sleep(50);
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}

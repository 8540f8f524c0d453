package com.galvomex.vais;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.net.Socket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Test helpers: the stand-in servers of stubs/ (started once unless they answer), waiting, finding. */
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

    /** The first view under root whose text (or hint) starts with the given text. */
    static TextView find(View root, String start) {
        if (root instanceof TextView) {
            TextView text = (TextView) root;
            if (text.getText().toString().startsWith(start)
                    || (text.getHint() != null && text.getHint().toString().startsWith(start))) {
                return text;
            }
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = find(((ViewGroup) root).getChildAt(i), start);
            if (found != null) return found;
        }
        return null;
    }
}

/*
 * Drives MainActivity's self-update under Robolectric against a local update server that serves
 * the release JSON file in target/update-server. Each test starts the activity, waits for the
 * startup check to show its offer dialog, and then clicks through the dialog and follow-up
 * screens. Tests change what is served by rewriting that file before a check, and the @After step
 * writes the first-read contents back so the next test starts from the same release.
 */
package com.galvomex.vais;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Self-update through MainActivity against stubs/update_server.py (release 2.0 over installed 1.0). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ArchiveReader.class)
public class UpdateTest {
    private static final Path RELEASE = Path.of("target/update-server/VAIS-android-version.json");
    /**
     * Static so it outlives the per-test instances; it keeps the unmodified release JSON that
     * every edit and restore starts from.
     */
    private static String served;
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;

    @Before
    public void serve() throws Exception {
        Stubs.updates();
        // Read only once, before any test edits the file, so the baseline never includes another
        // test's change.
        if (served == null) served = Files.readString(RELEASE);
    }

    @After
    public void restore() throws Exception {
        Files.writeString(RELEASE, served);
    }

    private void release(String key, Object value) throws Exception {
        // Replaces one key of the baseline release; the tests expect the next check to see the
        // edit without restarting the server.
        Files.writeString(RELEASE, new JSONObject(served).put(key, value).toString());
    }

    /** Starts the app; its daily check offers the release in a dialog. */
    private AlertDialog offered() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Background work posts to the main looper, which Robolectric runs only when idled;
        // Stubs.await idles it until the dialog appears.
        Stubs.await(() -> ShadowDialog.getLatestDialog() != null);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void newerReleaseIsDownloadedVerifiedAndInstalled() throws Exception {
        AlertDialog offer = offered();
        assertEquals("Phiên bản 1.0", ((TextView) controller.get().findViewById(R.id.tvVersion)).getText().toString());
        // The check made at startup is recorded, so no further daily check is due straight after
        // it.
        assertFalse(AppUpdater.isCheckDue(app));
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The download and hash check run off the main thread; the install permission is requested
        // only after a verified APK is kept as pending.
        Stubs.await(() -> AppUpdater.isInstallPermAsked(app));
        assertTrue(AppUpdater.pendingApk(app) != null);
        Intent settings = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());

        // Granting install permission and cycling pause/resume lets the activity continue the
        // pending install; idle runs the posted work that shows the install dialog.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The APK is handed out as a content URI under the updates authority rather than a file
        // path.
        assertEquals("content://com.galvomex.vais.updates/updates/update.apk", install.getData().toString());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void downloadWithWrongSha256IsRefusedAndDiscarded() throws Exception {
        // Thirty-two zero bytes in hex, a digest the served APK is expected not to match, so
        // verification must fail.
        release("sha256", "00".repeat(32));
        offered().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Stubs.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Tải bản cập nhật không thành công: File tải về không đúng bản cập nhật.",
                ShadowToast.getTextOfLatestToast());
        File[] left = new File(app.getCacheDir(), "updates").listFiles();
        // listFiles gives null when the updates directory does not exist, which counts as nothing
        // left.
        assertEquals(0, left == null ? 0 : left.length);
    }

    @Test
    public void skippedReleaseIsNotOfferedAgainUnlessRequired() throws Exception {
        // The negative button skips this release, which is recorded against version code 2.
        offered().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppUpdater.isSkipped(app, 2));
        // Cleared so the later wait cannot return on the dialog that was just dismissed.
        ShadowDialog.reset();
        controller.get().findViewById(R.id.btnCheckUpdate).performClick();
        Stubs.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.update_latest), ShadowToast.getTextOfLatestToast());

        // With minVersionCode 2 the skipped release becomes required, so the offer returns without
        // a way to skip it.
        release("minVersionCode", 2);
        controller.get().findViewById(R.id.btnCheckUpdate).performClick();
        Stubs.await(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog required = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, required.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    }
}

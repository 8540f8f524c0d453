/*
 * Starts the app the way Android does: the androidx startup provider runs first, then whatever
 * activity the package's launch intent names. The test checks that this is MainActivity, that it
 * scheduled the next alarm, and that it asked for SMS and notification permissions. Each tap then
 * waits for posted and background work, and whichever activity or dialog appears is rendered and
 * printed. The default run must end in ChatActivity.
 */
package com.galvomex.vais;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start as Android does it, and the README's start command: prints each screen's text
 * and saves its picture in target/screens. -Dtap=name,name taps in turn views of the main screen by
 * id, or buttons of the dialog shown by their string's name (default btnAsk, which must open the
 * chat). The user has allowed installs from this app; see ArchiveReader for the archive check.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ArchiveReader.class)
public class StartTest {
    @Test
    public void launcherShowsMainScreenAndOpensChat() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // Runs the androidx startup initializers before the activity is built, as a real process
        // start would.
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity main = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        assertTrue(main instanceof MainActivity);
        // The next scheduled alarm must fire exactly at computeNext's time, which shows that
        // start-up schedules it.
        assertEquals(AlarmScheduler.computeNext().getTimeInMillis(),
                shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().triggerAtTime);
        assertArrayEquals(new String[]{Manifest.permission.SEND_SMS, Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);
        show(main.getWindow().getDecorView(), "main");

        Activity shown = main;
        // Drains any activity started during setup, so each later getNextStartedActivity sees only
        // what the latest tap started.
        shadowOf(main).getNextStartedActivity();
        for (String tap : System.getProperty("tap", "btnAsk").split(",")) {
            // getIdentifier returns 0 when no view id has that name. The name is then read as a
            // string resource, and the latest dialog's view showing that text is clicked.
            int id = main.getResources().getIdentifier(tap, "id", app.getPackageName());
            if (id != 0) {
                main.findViewById(id).performClick();
            } else {
                String label = main.getString(main.getResources().getIdentifier(tap, "string", app.getPackageName()));
                Stubs.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label).performClick();
            }
            // Twenty rounds of 100 ms looper time plus a 50 ms real sleep give work on other
            // threads about a second to finish and post back.
            for (int i = 0; i < 20; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(50);
            }
            Intent started = shadowOf(main).getNextStartedActivity();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (ShadowToast.getTextOfLatestToast() != null) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            if (started != null) System.out.println("== " + tap + " starts " + started);
            // Only an intent naming a component is built into an activity and rendered. Otherwise
            // a showing dialog is rendered.
            if (started != null && started.getComponent() != null) {
                shown = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                        .asSubclass(Activity.class), started).setup().get();
                show(shown.getWindow().getDecorView(), tap);
            } else if (dialog != null && dialog.isShowing()) {
                show(dialog.getWindow().getDecorView(), tap);
            }
        }
        // The chat check applies only to the default run, since custom taps may end anywhere.
        if (System.getProperty("tap") == null) assertTrue(shown instanceof ChatActivity);
    }

    private static void show(View root, String name) throws Exception {
        // Width is exactly 1080 px and height at most 2400 px. The height passed on is at least 1,
        // because createBitmap rejects a height of 0.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, 1080, Math.max(1, root.getMeasuredHeight()));
        Bitmap picture = Bitmap.createBitmap(1080, Math.max(1, root.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + name + " (" + file + ")");
        print(root);
    }

    /**
     * Prints depth-first the text of each visible TextView, using its hint when the text is empty.
     * A hidden view is skipped together with all its children.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) System.out.println(shown);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}

package com.garnera.dranenix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.codec2.GameSettings;
import standin.server.StandInServer;

/**
 * Helpers for tests that run the app in Robolectric against the stand-in game server: start and stop the server (and point
 * {@link GameSettings#serverBase} at it), run the main looper while background threads work, follow the screens the app
 * opens, save a screen as a PNG under target/screens/ (needs {@code @GraphicsMode(NATIVE)}) and list its visible texts.
 */
public final class AppTestSupport {
    /** Where {@link #saveScreen} writes its PNGs. */
    public static final File SCREENS = new File("target/screens");

    private AppTestSupport() {
    }

    /** Starts a fresh stand-in server on a free port and points the app at it; returns its base URL. */
    public static String startServer() throws Exception {
        String base = StandInServer.start(0);
        GameSettings.serverBase = base;
        return base;
    }

    /** Stops the stand-in server; the app's addresses stay as written again. */
    public static void stopServer() {
        // the live socket client is one per process: the next test starts without this test's connection
        com.garnera.playlive.LiveSocketClient client = com.garnera.playlive.LiveSocketClient.getInstance(app());
        client.disconnect();
        client.clearInstance();
        StandInServer.stop();
        GameSettings.serverBase = null;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the main looper (its clock kept in step with the time that passes) while background threads work, until
     * {@code condition} holds or {@code timeoutMs} has passed; returns whether it holds.
     */
    public static boolean runUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() >= end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Runs the main looper and background threads for {@code ms} milliseconds. */
    public static void run(long ms) {
        runUntil(() -> false, ms);
    }

    /** Whether an activity start is waiting to be followed (it stays queued). */
    public static boolean hasStartedActivity() {
        Intent next = shadowOf(app()).peekNextStartedActivity();
        return next != null;
    }

    /** The intent Android would send for the app's launcher icon. */
    public static Intent launcherIntent() {
        return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
    }

    /** Creates, starts and resumes the activity the intent names, as Android would. */
    public static ActivityController<? extends Activity> launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup();
    }

    /**
     * Follows the next activity the app started: the screen that started it is paused and stopped (and destroyed when
     * it finished itself), and the new one is created, started and resumed. Returns null when nothing was started.
     */
    public static ActivityController<? extends Activity> followNext(ActivityController<? extends Activity> from)
            throws ClassNotFoundException {
        Intent next = shadowOf(app()).getNextStartedActivity();
        if (next == null) return null;
        if (from != null) {
            from.pause().stop();
            if (from.get().isFinishing()) from.destroy();
        }
        return launch(next);
    }

    /** Draws the activity's window into target/screens/{@code name}.png and returns the file. */
    public static File saveScreen(Activity activity, String name) throws IOException {
        View decor = activity.getWindow().getDecorView();
        if (decor.getWidth() == 0 || decor.getHeight() == 0) {
            android.util.DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            decor.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, dm.widthPixels, dm.heightPixels);
        }
        return saveScreen(decor, name);
    }

    /** Draws a laid-out window (an activity's, a dialog's) into target/screens/{@code name}.png and returns the file. */
    public static File saveScreen(View window, String name) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        SCREENS.mkdirs();
        File file = new File(SCREENS, name + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Writes a 1200x900 JPEG to the file of the media entry. */
    public static void writePicture(Activity activity, Uri media) throws Exception {
        File picture;
        try (Cursor c = activity.getContentResolver().query(media, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            assertTrue(c.moveToFirst());
            picture = new File(c.getString(0));
        }
        picture.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(40, 120, 200));
        try (OutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** The texts of the activity's shown text views and buttons, in layout order. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    /** The dialog shown last, while it is still showing; else null. */
    public static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The texts of the dialog shown last while it is still showing, in layout order; else none. */
    public static List<String> dialogTexts() {
        List<String> texts = new ArrayList<>();
        Dialog dialog = shownDialog();
        if (dialog != null && dialog.getWindow() != null) collectTexts(dialog.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) texts.add(text.toString().trim());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), texts);
        }
    }

    /** Finds the first shown view of the activity whose text equals {@code text}, or null. */
    public static View findByText(Activity activity, String text) {
        return findByText(activity.getWindow().getDecorView(), text);
    }

    private static View findByText(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findByText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A word of n letters of the stand-in's dictionary that the rack's letter tiles spell (blanks left out), or null. */
    public static String wordOn(String rack, int n) {
        for (String w : standin.server.Words.of("twl")) {
            StringBuilder left = new StringBuilder(rack.toUpperCase());
            int k = 0;
            for (; w.length() == n && k < n && left.indexOf(w.substring(k, k + 1).toUpperCase()) >= 0; k++)
                left.deleteCharAt(left.indexOf(w.substring(k, k + 1).toUpperCase()));
            if (w.length() == n && k == n) return w.toUpperCase();
        }
        return null;
    }

    /** Two letter tiles of the rack (blanks left out) that spell no word of the stand-in's dictionary. */
    public static String nonWordOn(String rack) {
        String r = rack.toUpperCase().replace("*", "");
        for (int i = 0; i < r.length(); i++)
            for (int j = 0; j < r.length(); j++)
                if (i != j && !standin.server.Words.isWord("twl", "" + r.charAt(i) + r.charAt(j))) return "" + r.charAt(i) + r.charAt(j);
        throw new AssertionError("every two tiles of " + rack + " spell a word");
    }
}

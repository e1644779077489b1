/*
 * Lists the files in src/main/res/layout, maps each file name to its R.layout field by reflection,
 * and inflates that layout under the app's theme into a throwaway parent. Failures are collected
 * rather than thrown, so a single run reports every broken layout together with its deepest cause.
 */
package com.garnera.dranenix;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Inflates every layout of src/main/res/layout into a context with the app's AppCompat theme. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LayoutsInflateTest {

    @Test
    public void everyLayoutInflates() throws Exception {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(context);
        // The path is relative, so the test must run with the module directory as its working
        // directory; otherwise list() returns null and the assertion fails.
        String[] files = new File("src/main/res/layout").list();
        assertTrue("no layouts found", files != null && files.length > 0);
        Arrays.sort(files);
        List<String> failures = new ArrayList<>();
        for (String file : files) {
            // Strips ".xml". A file whose name has no matching field makes getField throw, and
            // that is recorded as a failure.
            String name = file.substring(0, file.length() - ".xml".length());
            try {
                int id = R.layout.class.getField(name).getInt(null);
                // With attachToRoot false the parent only supplies layout params for the root's
                // attributes; the view is not added to it.
                inflater.inflate(id, new FrameLayout(context), false);
            } catch (Throwable t) {
                // Inflation errors often wrap the real error, so the loop walks to the innermost
                // cause and reports it next to the outer one.
                Throwable cause = t;
                while (cause.getCause() != null) cause = cause.getCause();
                failures.add(name + ": " + t + (cause != t ? " / " + cause : ""));
            }
        }
        assertTrue(failures.size() + " layouts failed:\n" + String.join("\n", failures), failures.isEmpty());
    }
}

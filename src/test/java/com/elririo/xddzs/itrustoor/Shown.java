/*
 * Advances the main looper in 50 ms steps and, after each step, collects the texts the app has
 * newly shown: Snackbar texts found by walking the view tree, the latest Toast, and the latest
 * AlertDialog rendered as title, message and list items. An identity set of seen views and
 * dialogs, plus a Toast counter, makes each showing reported once, so waiting for a repeated
 * message needs a new showing.
 */
package com.elririo.xddzs.itrustoor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/** Runs the main looper on and collects the Snackbars, Toasts and dialogs that the app shows. */
class Shown {
    private final Activity activity;
    private final Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Counting from the Toasts already shown at construction keeps earlier ones out.
     */
    private int toasts = ShadowToast.shownToastCount();

    Shown(Activity activity) {
        this.activity = activity;
    }

    /** Lets 50 ms of the app's time pass and returns what it has shown since the last call. */
    List<String> next() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        List<String> texts = new ArrayList<>();
        snackbars(activity.getWindow().getDecorView(), texts);
        // Only the latest Toast's text is read, so of two Toasts shown in one step only the second
        // is reported.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            texts.add(ShadowToast.getTextOfLatestToast());
        }
        // Only the most recent dialog is looked at, and identity, not equality, decides whether it
        // has been reported.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && seen.add(dialog)) {
            ShadowAlertDialog shadow = shadowOf((AlertDialog) dialog);
            // For example, the scan dialog gives "Wifi列表: lab, office": the title, then the items
            // joined by commas. A dialog without a list adds nothing after the message.
            StringBuilder text = new StringBuilder(shadow.getTitle() + ": ");
            if (shadow.getMessage() != null) {
                text.append(shadow.getMessage());
            }
            ListView list = ((AlertDialog) dialog).getListView();
            for (int i = 0; list != null && i < list.getCount(); i++) {
                text.append(i > 0 ? ", " : "").append(list.getItemAtPosition(i));
            }
            texts.add(text.toString());
        }
        return texts;
    }

    /** Waits up to 8 s for a text that contains expected and returns it. */
    String waitFor(String expected) throws InterruptedException {
        List<String> all = new ArrayList<>();
        // The deadline is wall-clock time with 20 ms sleeps between steps, and each pass also
        // advances the app's looper by 50 ms.
        for (long end = System.currentTimeMillis() + 8000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            for (String text : next()) {
                all.add(text);
                if (text.contains(expected)) {
                    return text;
                }
            }
        }
        // Everything seen while waiting goes into the error, to show what appeared instead.
        throw new AssertionError("not shown: " + expected + "; shown: " + all);
    }

    private void snackbars(View view, List<String> texts) {
        // A Snackbar text view is not searched further; one already reported falls through to the
        // ViewGroup check, which a TextView fails.
        if (view.getId() == android.support.design.R.id.snackbar_text && seen.add(view)) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                snackbars(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}

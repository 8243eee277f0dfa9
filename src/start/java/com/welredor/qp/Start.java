/*
 * Runs the app end to end on this machine. It starts QpServer, then launches MainActivity under
 * Robolectric with the launcher's intent. After waiting for the background loading, it prints the
 * visible text of the main screen, the left menu entries and any dialogs still open.
 */
package com.welredor.qp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import qpserver.QpServer;

/**
 * The start (`mvn -q test-compile exec:java`): the QP server stand-in on this machine, then the app
 * under Robolectric as the launcher starts it, and what its main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        // The server must be up before the activity is built, because setup() runs onCreate and
        // the requests it starts.
        QpServer.start();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start and resume until it is visible, so its
        // views can be read straight away.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // the lots and the message of the day come from the server in the background
        long end = System.currentTimeMillis() + 15000;
        // Waits until qpApp has locations and at least one dialog has been shown, or until 15
        // seconds pass. Each round idles the main looper so results posted back from background
        // work are delivered, then sleeps 50 ms so that work can go on.
        while ((qpApp.getLocations().isEmpty() || ShadowDialog.getShownDialogs().isEmpty())
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        System.out.println("== Main screen ==");
        print(main.findViewById(R.id.main_container), "  ");
        System.out.println("== Left menu ==");
        ListView menu = (ListView) main.findViewById(R.id.leftmenu_list);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            System.out.println("  " + menu.getAdapter().getItem(i));
        }
        System.out.println("== Dialogs open ==");
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // getShownDialogs also keeps dialogs that were dismissed, so only those still showing
            // are printed.
            if (dialog.isShowing()) {
                print(dialog.getWindow().getDecorView(), "  ");
            }
        }
    }

    private static void print(View view, String indent) {
        // Returning here skips the whole subtree of a hidden view, since the recursion below is
        // never reached.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped, and children are printed with the same indent, so the output is
        // a flat list in layout order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}

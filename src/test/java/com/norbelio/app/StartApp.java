/*
 * Launches the app's launcher activity under Robolectric after calling PortalStandIn.start(),
 * waits until the activity's updateCheckRunning field turns false, then prints the screen as text.
 * It prints each WebView's last loaded URL, each button label in brackets and each other text
 * view's text, then the title, message and two button labels of the latest alert dialog if it is
 * still showing. It runs through JUnit only because Robolectric needs its runner.
 */
package com.norbelio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.norbelio.portal.PortalStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The start command (mvn -q test -Pstart): not part of the test run. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        PortalStandIn.start();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The activity class is loaded from the launch intent's component name, so this code names
        // no activity. setup() takes it through create, start and resume, so its views exist
        // before they are walked.
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        // waitFor idles the main looper and polls the private field every 20 ms, failing with an
        // AssertionError after 15 seconds.
        TestSupport.waitFor(() -> !(boolean) ReflectionHelpers.getField(activity, "updateCheckRunning"));
        System.out.println("Started " + activity.getClass().getSimpleName() + ":");
        print(activity.getWindow().getDecorView().findViewById(android.R.id.content));
        // Only the most recently created dialog is checked, and one that was already dismissed
        // prints nothing.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " — " + shadowOf(dialog).getMessage());
            System.out.println("  [" + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText() + "] ["
                    + dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText() + "]");
        }
    }

    /**
     * Walks the tree depth first, in child order. Button is tested before TextView because Button
     * extends TextView; swapped, labels would lose their brackets. WebView is a ViewGroup, so
     * testing it first keeps its children from being walked. Views of any other kind print
     * nothing.
     */
    private static void print(View view) {
        if (view instanceof WebView) System.out.println("WebView: " + shadowOf((WebView) view).getLastLoadedUrl());
        else if (view instanceof Button) System.out.println("[" + ((Button) view).getText() + "]");
        else if (view instanceof TextView) System.out.println(((TextView) view).getText());
        else if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}

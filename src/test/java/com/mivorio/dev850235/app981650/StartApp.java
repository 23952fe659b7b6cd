/*
 * Drives the app through a Device in three stages: launch, an optional screen opened from the Home
 * launcher, then each tap step. The screen is printed after every stage, and a screenshot is saved
 * last. The field shown is the activity every step acts on. tap replaces it when a step opens a
 * screen or starts an activity of the app's own package. tap, print and screenshot all read the
 * latest Robolectric dialog, and each uses it only while it is still showing.
 */
package com.mivorio.dev850235.app981650;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * The start command (see README): runs the app in Robolectric, its host, as a user does. It opens
 * the launcher the manifest declares, taps the screen titled -Dscreen, then each step of -Dtap
 * (steps separated by ";"): a control by its id name ("play") or its description ("Navigate
 * up"), a button of the dialog shown ("OK"), an options menu item by its label ("Share"), a row
 * by the start of its title, or a row's context menu item as "row title > item label". Asked for
 * a permission or for the system settings grant, the user allows it. After each step it prints
 * what the screen shows, and at the end it saves the screen as target/screenshots/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private Device device;
    /**
     * The activity the user is on. launch must return a Home, or the cast below throws
     * ClassCastException when -Dscreen is set.
     */
    private Activity shown;
    /**
     * The last permission request already answered. getLastRequestedPermission keeps returning the
     * same request object, so the identity check in tap grants each request only once.
     */
    private ShadowActivity.PermissionsRequest answered;

    @Test
    public void start() throws Exception {
        device = new Device();
        System.out.println("== start");
        shown = device.launch();
        print();
        String screen = System.getProperty("screen", "");
        if (!screen.isEmpty()) {
            System.out.println("== " + screen);
            shown = device.open((Home) shown, screen);
            print();
        }
        // Splitting an empty -Dtap gives one empty string, which the blank check skips. "play; OK"
        // gives the steps "play" and "OK" after trimming.
        for (String step : System.getProperty("tap", "").split(";")) {
            if (!step.trim().isEmpty()) {
                System.out.println("== " + step.trim());
                tap(step.trim());
                print();
            }
        }
        screenshot(new File("target/screenshots/start.png"));
        device.close();
    }

    /**
     * Tries the readings of a step in a fixed order: a context menu pair with ">", a button of the
     * showing dialog, a control by id name or description, a screen name on Home, an options menu
     * item, and last the start of a row title. The dialog button is looked up before the choice,
     * so it wins over a control of the same name. After the step, tap handles one started activity
     * and one new permission request.
     */
    private void tap(String step) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View button = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), step) : null;
        // getIdentifier gives 0 when the package has no id named by the step. Only then is the
        // step matched as a button text or a description.
        int id = shown.getResources().getIdentifier(step, "id", shown.getPackageName());
        View control = id != 0 ? shown.findViewById(id) : find(shown.getWindow().getDecorView(), step);
        if (step.contains(">")) {
            // "Song > Delete" gives the row "Song" and the item "Delete". A part after a second
            // ">" is ignored.
            String[] parts = step.split(">");
            device.choose(shown, parts[0].trim(), parts[1].trim());
        } else if (button != null) {
            button.performClick();
            device.run();
        } else if (control != null) {
            control.performClick();
            device.run();
        } else if (shown instanceof Home) {
            shown = device.open((Home) shown, step);
        } else if (Device.item(menu(), step) != null) {
            device.menu(shown, step);
        } else {
            Device.row(shown, step).performClick();
            device.run();
        }
        // getNextStartedActivity takes the intent off Robolectric's queue, so each started intent
        // is handled once. Intents for other packages, apart from the write settings grant, are
        // only printed.
        Intent started = shadowOf(shown).getNextStartedActivity();
        if (started != null) {
            System.out.println("  started: " + started + " " + started.getExtras());
            if (started.getComponent() != null && started.getComponent().getPackageName().equals(shown.getPackageName())) {
                shown = device.start(started);
            } else if (Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(started.getAction())) {
                System.out.println("  the user lets the app change system settings");
                device.allowWriteSettings(true);
                // receiveResult matches the intent to its request and calls onActivityResult of
                // shown with RESULT_OK, as returning from the settings screen would.
                shadowOf(shown).receiveResult(started, Activity.RESULT_OK, null);
                device.run();
            }
        }
        ShadowActivity.PermissionsRequest request = shadowOf(shown).getLastRequestedPermission();
        if (request != null && request != answered) {
            answered = request;
            System.out.println("  the user allows " + Arrays.toString(request.requestedPermissions));
            shadowOf(device.app).grantPermissions(request.requestedPermissions);
            // A new int array is all 0, which is PackageManager.PERMISSION_GRANTED, so every
            // permission reads as allowed. The grant on the app's shadow makes later permission
            // checks agree.
            int[] results = new int[request.requestedPermissions.length];
            shown.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            device.run();
        }
    }

    private android.view.Menu menu() {
        android.view.Menu menu = new com.android.internal.view.menu.MenuBuilder(shown);
        shown.onCreateOptionsMenu(menu);
        return menu;
    }

    /** The visible view under root with the text or content description. */
    private static View find(View root, String description) {
        // A content description matches on any view, but text matches only on a Button. The search
        // is depth first in child order, so the first match wins.
        if (root.isShown() && (description.contentEquals(String.valueOf(root.getContentDescription()))
                || root instanceof android.widget.Button && description.contentEquals(((android.widget.Button) root).getText()))) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), description);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void print() {
        Device.layout(shown);
        System.out.println("  " + shown.getClass().getSimpleName() + ": " + Device.texts(shown.getWindow().getDecorView()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  dialog: " + Device.texts(dialog.getWindow().getDecorView()));
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(shown, type);
            if (sound != null) {
                System.out.println("  system sound " + type + ": " + sound);
            }
        }
    }

    /** The screen as a 480 x 800 display shows it, with a showing dialog drawn on top. */
    private void screenshot(File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Device.layout(shown);
        shown.getWindow().getDecorView().draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View view = dialog.getWindow().getDecorView();
            // The dialog is laid out 420 wide and at most 700 tall, then drawn centred over a
            // translucent black dim. Its x of 30 is (480 - 420) / 2, and a dialog 300 tall starts
            // at (800 - 300) / 2 = 250.
            view.measure(View.MeasureSpec.makeMeasureSpec(420, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.AT_MOST));
            view.layout(0, 0, 420, view.getMeasuredHeight());
            canvas.drawColor(0x99000000);
            canvas.translate(30, (800 - view.getMeasuredHeight()) / 2f);
            view.draw(canvas);
        }
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  screenshot: " + file);
    }
}

/*
 * Robolectric tests of the app lock that guards both screens opened from MainActivity. lockFlow
 * takes one screen through three attempts: cancelling the prompt, a wrong password and then an
 * empty one, and finally the right password. It checks that each failed path restarts MainActivity
 * with "keluar" and that both activities finish. Prompts are found by their password field id
 * among every dialog shown in the test, so the counts grow from step to step. A closed-port URL
 * keeps the screens away from any server.
 */
package com.quasarix.otoreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppLockTest {

    /**
     * Collects, in show order, every dialog shown so far in the test that holds the given field,
     * so index n is the n-th prompt of the run.
     */
    private static List<AlertDialog> prompts(int passwordField) {
        List<AlertDialog> prompts = new ArrayList<AlertDialog>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.findViewById(passwordField) != null) {
                prompts.add((AlertDialog) dialog);
            }
        }
        return prompts;
    }

    /**
     * The negative button submits the prompt. The positive button cancels it, which is why
     * lockFlow's first step clicks it to force an exit.
     */
    private static void enter(AlertDialog prompt, int passwordField, String password) {
        ((EditText) prompt.findViewById(passwordField)).setText(password);
        Screens.click(prompt, DialogInterface.BUTTON_NEGATIVE);
    }

    /**
     * An exit means the screen is finishing after starting MainActivity with keluar = true, and
     * that MainActivity also finishes as soon as it is created.
     */
    private static void assertExits(Activity screen) {
        Intent restart = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(restart.getBooleanExtra("keluar", false));
        assertTrue(screen.isFinishing());
        assertTrue(Robolectric.buildActivity(MainActivity.class, restart).setup().get().isFinishing());
    }

    private static void lockFlow(int button, int passwordField, int wrongMessage, int again,
                                 int otherButton) throws Exception {
        String url = Screens.closedPortUrl();
        Activity screen = Screens.openFromMain(url, "M001", true, "secret", button);
        // Each openFromMain builds a fresh screen with its own prompt, so the prompt count goes 1,
        // then 2, then 3 after the retry, then 4.
        assertEquals(1, prompts(passwordField).size());
        Screens.click(prompts(passwordField).get(0), DialogInterface.BUTTON_POSITIVE);
        assertExits(screen);

        screen = Screens.openFromMain(url, "M001", true, "secret", button);
        assertEquals(2, prompts(passwordField).size());
        enter(prompts(passwordField).get(1), passwordField, "wrong");
        AlertDialog error = Screens.dialogWith(screen.getString(wrongMessage));
        // The wrong-password dialog puts Cancel on its positive button and the retry text on its
        // negative button. Retry shows a new prompt, and Cancel exits.
        assertEquals("Cancel", error.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(screen.getString(again), error.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        Screens.click(error, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(3, prompts(passwordField).size());
        enter(prompts(passwordField).get(2), passwordField, "");
        Screens.click(Screens.dialogWith(screen.getString(wrongMessage)), DialogInterface.BUTTON_POSITIVE);
        assertExits(screen);

        screen = Screens.openFromMain(url, "M001", true, "secret", button);
        // Accepting the right password must close the prompt without showing any further dialog,
        // and must leave the screen running.
        int shown = ShadowDialog.getShownDialogs().size();
        enter(prompts(passwordField).get(3), passwordField, "secret");
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        assertFalse(screen.isFinishing());

        // Checked once: the other screen asks no more.
        Screens.openFromMain(url, "M001", true, "secret", otherButton);
        // Four prompts in total across both field ids means the other screen showed no prompt once
        // the password had been accepted.
        assertEquals(4, prompts(R.id.txtPassword).size() + prompts(R.id.userInputPass).size());
    }

    @Test
    public void lockOnChangePin() throws Exception {
        lockFlow(R.id.btnOpenChangePin, R.id.txtPassword, R.string.applockwrong, R.string.string_again,
                R.id.btnOpenProducts);
    }

    @Test
    public void lockOnProductList() throws Exception {
        lockFlow(R.id.btnOpenProducts, R.id.userInputPass, R.string.pw_empty, R.string.pw_prompt_title,
                R.id.btnOpenChangePin);
    }

    /**
     * With the lock off, no prompt appears even though a password is saved.
     */
    @Test
    public void noPromptWhenLockIsOff() throws Exception {
        Screens.openFromMain(Screens.closedPortUrl(), "M001", false, "secret", R.id.btnOpenProducts);
        assertTrue(prompts(R.id.userInputPass).isEmpty());
    }

    /**
     * With the lock on but an empty saved password, the screen opens without a prompt.
     */
    @Test
    public void noPromptWithoutPassword() throws Exception {
        Screens.openFromMain(Screens.closedPortUrl(), "M001", true, "", R.id.btnOpenChangePin);
        assertTrue(prompts(R.id.txtPassword).isEmpty());
    }
}

/*
 * Robolectric tests of the Change PIN screen against a stub member server. changePin fills
 * MainActivity with the lock off, opens the screen, types the three PINs and presses the change
 * button. The reply arrives later, so waitFor turns the main looper until the expected dialog
 * appears. The tests cover a success, a rejected old PIN, an unreachable or failing server, and
 * input refused before any request is sent.
 */
package com.quasarix.otoreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.quasarix.otoreport.library.RequestHandler;


import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GantiPinActivityTest {
    /**
     * The ClassRule starts one stub process for every test in this class and stops it after the
     * last one.
     */
    @ClassRule
    public static final Screens.Stub stub = new Screens.Stub();

    private static Activity changePin(String server, String member, String oldPin, String newPin,
                                      String confirmPin) {
        Activity screen = Screens.openFromMain(server, member, false, "", R.id.btnOpenChangePin);
        ((EditText) screen.findViewById(R.id.etxtOldPin)).setText(oldPin);
        ((EditText) screen.findViewById(R.id.etxtNewPin)).setText(newPin);
        ((EditText) screen.findViewById(R.id.etxtConfirmPin)).setText(confirmPin);
        screen.findViewById(R.id.btnChangePin).performClick();
        return screen;
    }

    @Test
    public void rightOldPinChangesThePinOnTheServer() throws Exception {
        final Activity screen = changePin(stub.url, "M001", "1234", "5678", "5678");
        AlertDialog done = Screens.waitFor(() -> Screens.dialogWith(screen.getString(R.string.str_changep_status)));
        // The dialog shows the server's reply text. Pressing its positive button starts the Change
        // PIN screen again.
        assertEquals("PIN of member M001 changed", shadowOf(done).getMessage().toString());
        Screens.click(done, DialogInterface.BUTTON_POSITIVE);
        assertEquals(GantiPinActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // The server now takes the new PIN as the old one.
        assertEquals("00", new RequestHandler(screen).changePin("M001", null, "5678", "1234", "1234")
                .getString("0001"));
    }

    @Test
    public void wrongOldPinShowsTheServersReason() throws Exception {
        // The stub rejects 9999 as M002's old PIN, and the fail dialog shows the reason it sent
        // back.
        final Activity screen = changePin(stub.url, "M002", "9999", "5678", "5678");
        AlertDialog failed = Screens.waitFor(() -> Screens.dialogWith(screen.getString(R.string.str_changep_status_fail)));
        assertEquals("Wrong old PIN for member M002", shadowOf(failed).getMessage().toString());
    }

    @Test
    public void unreachableServerShowsTheNetworkError() throws Exception {
        // A closed port produces a network-error dialog whose title is the labelsasl string.
        final Activity screen = changePin(Screens.closedPortUrl(), "M002", "1111", "5678", "5678");
        AlertDialog error = Screens.waitFor(() -> Screens.dialogWith("Error in Network Connection"));
        assertEquals(screen.getString(R.string.labelsasl), shadowOf(error).getTitle().toString());

        // A server that answers the check but fails the request leaves no dialog blocking the screen.
        changePin(stub.url + "?", "M002", "1111", "5678", "5678");
        // The wait passes only when a "Contacting Servers" dialog exists and is no longer showing.
        // A progress dialog left open makes it time out after 15 seconds.
        Screens.waitFor(() -> {
            AlertDialog progress = Screens.dialogWith("Contacting Servers");
            return progress != null && !progress.isShowing() ? progress : null;
        });
    }

    @Test
    public void mismatchOrEmptyPinIsRefusedBeforeAnyRequest() {
        // Mismatched new and confirm PINs give the strmpin toast.
        Activity screen = changePin(stub.url, "M002", "1111", "5678", "8765");
        assertEquals(screen.getString(R.string.strmpin), ShadowToast.getTextOfLatestToast());
        changePin(stub.url, "M002", "", "5678", "5678");
        assertEquals(screen.getString(R.string.labelerrpin), ShadowToast.getTextOfLatestToast());
        // An empty old PIN gives the labelerrpin toast. No dialog has been shown, which means
        // neither case reached the request step.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        // A touch on the form while no field has focus only lets the touch through.
        View form = screen.findViewById(R.id.layout_changepin);
        // The touch lands one pixel above the form's bottom edge. A false return means no view
        // consumed it.
        assertFalse(form.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, form.getHeight() - 1, 0)));
    }
}

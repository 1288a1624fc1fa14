/*
 * Checks four things: the app starts on MainActivity with GlobalVariables as its application, each
 * button saves the typed session before opening its screen, a fresh launch shows the last saved
 * member, and "keluar" = true finishes the activity at once.
 */
package com.quasarix.otoreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.quasarix.otoreport.library.GlobalVariables;
import com.quasarix.otoreport.library.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherOpensBothScreensWithTheStoredSession() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof GlobalVariables);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.quasarix.otoreport");
        // The launch intent comes from the manifest's launcher entry, so this checks the manifest,
        // not just the class.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        String url = Screens.closedPortUrl();
        Activity pin = Screens.openFromMain(url, "M001", false, "", R.id.btnOpenChangePin);
        assertTrue(pin instanceof GantiPinActivity);
        // openFromMain types sender 0812000 and key "k-" plus the member id, so the session read
        // in the opened screen must hold those values.
        assertEquals("M001", SessionManager.getInstance(pin).getUserDetails().get("idmem"));
        assertEquals("0812000", SessionManager.getInstance(pin).getUserDetails().get("pengirim"));
        // Cancel on the Change PIN screen returns to MainActivity.
        pin.findViewById(R.id.btnCancel).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(pin).getNextStartedActivity().getComponent().getClassName());

        Activity products = Screens.openFromMain(url, "M002", false, "", R.id.btnOpenProducts);
        assertTrue(products instanceof IsiPulsaActivity_en);
        assertEquals("k-M002", SessionManager.getInstance(products).getUserDetails().get("kunci"));

        // Built from the launch intent, the activity reloads the session saved by the most recent
        // button press, so it shows M002 and not M001.
        MainActivity again = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertFalse(again.isFinishing());
        assertEquals("M002", ((EditText) again.findViewById(R.id.etxtIdMember)).getText().toString());

        MainActivity exit = Robolectric.buildActivity(MainActivity.class,
                new Intent(launch).putExtra("keluar", true)).setup().get();
        assertTrue(exit.isFinishing());
    }
}

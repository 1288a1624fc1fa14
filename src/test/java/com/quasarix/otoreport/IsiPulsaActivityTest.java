/*
 * Robolectric tests of the product list screen against the stub server. The list adapter's rows
 * are read as kodeproduk:status pairs in order, so a single string compares the whole list.
 * Choosing an operator in the spinner and idling the main looper must narrow the rows. Further
 * tests cover a member with no products and a server that cannot be reached or that fails the
 * request.
 */
package com.quasarix.otoreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Map;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IsiPulsaActivityTest {
    @ClassRule
    public static final Screens.Stub stub = new Screens.Stub();

    /**
     * Reads each row's map to build a string such as "S5:Open I10:Open". The trailing space is
     * trimmed, and an empty adapter gives "".
     */
    private static String rows(ListAdapter adapter) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            Map<?, ?> row = (Map<?, ?>) adapter.getItem(i);
            rows.append(row.get("kodeproduk")).append(':').append(row.get("status")).append(' ');
        }
        return rows.toString().trim();
    }

    @Test
    public void listsTheCatalogueAndFiltersByOperator() throws Exception {
        Activity screen = Screens.openFromMain(stub.url, "M003", false, "", R.id.btnOpenProducts);
        final ListView list = (ListView) screen.findViewById(R.id.listView);
        // The products arrive after the screen opens, so the wait ends once the adapter exists and
        // holds at least one row.
        Screens.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0 ? list : null);
        assertEquals("S5:Open I10:Open S10:Close X25:Open", rows(list.getAdapter()));
        // Row 2 (S10) is bound through ProductAdapter's row layout, which checks that the harga
        // value reaches its text view.
        TextView price = (TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.harga);
        assertEquals("10600", price.getText().toString());

        Spinner operators = (Spinner) screen.findViewById(R.id.txtOperatorPulsa);
        // The spinner lists an "All operators" entry first and then one entry per operator, four
        // entries in all here.
        assertEquals(4, operators.getAdapter().getCount());
        assertEquals("All operators, Telkomsel, Indosat, XL", operators.getAdapter().getItem(0) + ", "
                + operators.getAdapter().getItem(1) + ", " + operators.getAdapter().getItem(2) + ", "
                + operators.getAdapter().getItem(3));
        operators.setSelection(1);
        // The selection listener runs through the main looper, so the looper is idled before the
        // rows are read. Index 1 keeps the two S codes, and index 3 keeps only X25.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("S5:Open S10:Close", rows(list.getAdapter()));
        operators.setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("X25:Open", rows(list.getAdapter()));
    }

    @Test
    public void unknownMemberGetsAnEmptyList() throws Exception {
        Activity screen = Screens.openFromMain(stub.url, "NOBODY", false, "", R.id.btnOpenProducts);
        final Spinner operators = (Spinner) screen.findViewById(R.id.txtOperatorPulsa);
        // For the unknown member the spinner still appears, but with a single entry, and the list
        // stays empty.
        Screens.waitFor(() -> operators.getAdapter());
        assertEquals(1, operators.getAdapter().getCount());
        assertEquals(0, ((ListView) screen.findViewById(R.id.listView)).getAdapter().getCount());
    }

    @Test
    public void unreachableServerShowsTheAlertAndGoesBack() throws Exception {
        final Activity screen = Screens.openFromMain(Screens.closedPortUrl(), "M003", false, "",
                R.id.btnOpenProducts);
        // A closed port shows the internet alert, and its positive button returns to MainActivity.
        AlertDialog alert = Screens.waitFor(() -> Screens.dialogWith(screen.getString(R.string.alert_internet_message)));
        Screens.click(alert, DialogInterface.BUTTON_POSITIVE);
        assertEquals(MainActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // A server that answers the check but fails the request shows the alert alone.
        final Activity failed = Screens.openFromMain(stub.url + "?", "M003", false, "", R.id.btnOpenProducts);
        Screens.waitFor(() -> Screens.dialogWith(failed.getString(R.string.alert_internet_message)));
        // dialogWith gives null for a dialog that was never shown, so this line needs the progress
        // dialog to have appeared and then been dismissed by the time the alert shows.
        assertFalse(Screens.dialogWith("Contacting Servers").isShowing());
    }
}

/*
 * Drives the extra-services screen for member 1001 against the test server. It checks the period
 * rows of each service type with their session, booking and inactive counts, then changes tabs by
 * tap and by horizontal swipe, and reloads by vertical swipe after the server state changes. It
 * also opens period details. A second test stops the server before the screen loads, checks the
 * failure dialog, then restarts the server on the same port and retries from the dialog's button.
 */
package com.belvidex.OMeuGinasio.extraservices;

import static com.belvidex.OMeuGinasio.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belvidex.OMeuGinasio.R;
import com.belvidex.OMeuGinasio.TestSupport;
import com.belvidex.OMeuGinasio.navigationdrawer.MainActivity;

import gymserver.GymServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class VirtualGymPTInfoActivityTest extends ExtraServicesTestBase {

    /** A fling on the periods list, as a finger would make it. */
    private void swipe(float dx, float dy) {
        // The listener is read through the Robolectric shadow and called directly, so the gesture
        // reaches the screen's own handler without any touch dispatch.
        View.OnTouchListener listener = shadowOf(periods).getOnTouchListener();
        long t = SystemClock.uptimeMillis();
        // Down, move and up come 20 ms apart, starting at (200, 200) with the move at half the
        // distance, so swipe(-400, 0) runs x through 200, 0 and -200.
        listener.onTouch(periods, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 200, 0));
        listener.onTouch(periods, MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 200 + dx / 2, 200 + dy / 2, 0));
        listener.onTouch(periods, MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 200 + dx, 200 + dy, 0));
    }

    @Test
    public void periodsByTypeWithCountsTabsSwipesReloadAndDetails() throws Exception {
        openExtraServices("1001");
        TextView title = ptInfo.getView().findViewById(R.id.textViewTabTitle);
        assertEquals("Personal Training", title.getText().toString());
        assertEquals(4, periods.getCount());
        assertEquals("Sessões sem período\nSessões: 2\nReservas: 2\nInativas: 0\n", row(periods, 0));
        assertEquals(day(30) + " a " + day(59) + "\nAtivo\nSessões: 1\nReservas: 0\nInativas: 0\n", row(periods, 1));
        // payment 103 came from period 11 into period 12: counted in both
        assertEquals(day(-30) + " a " + day(29) + "\nAtivo\nSessões: 4\nReservas: 2\nInativas: 1\n", row(periods, 2));
        assertEquals(day(-70) + " a " + day(-31) + "\nInativo\nSessões: 2\nReservas: 1\nInativas: 1\n", row(periods, 3));

        ((LinearLayout) ptInfo.getView().findViewById(R.id.linearLayoutOptions)).getChildAt(1).performClick();
        assertEquals("Nutrição", title.getText().toString());
        assertEquals(3, periods.getCount());
        assertTrue(row(periods, 0).contains("Reservas: 2"));
        // A leftward swipe moves one tab on, from Nutrição to Massagem; two rightward swipes step
        // back through Nutrição to Personal Training.
        swipe(-400, 0);
        assertEquals("Massagem", title.getText().toString());
        swipe(400, 0);
        swipe(400, 0);
        assertEquals("Personal Training", title.getText().toString());

        // A reservation id given to payment 3 on the server only shows after the reload that the
        // downward swipe asks for; the current period's bookings then go from 2 to 3.
        server.state.getJSONArray("payments").getJSONObject(3).put("fk_idReservasSessoesPT", 999);
        swipe(0, 400);
        waitUntil(() -> row(periods, 2).contains("Reservas: 3"));

        ListView loose = list(openPeriod(0), R.id.listViewPayments);
        assertEquals(2, loose.getCount());
        assertTrue(row(loose, 0).contains("Sessão reservada\nData da sessão: " + day(-20) + " 17:00\nProfessor:\nMiguel"));
        main.onBackPressed();
        VirtualGymPeriodDetailsActivity details = openPeriod(2);
        assertEquals("Detalhes do período", main.getTitle().toString());
        assertEquals(5, list(details, R.id.listViewPayments).getCount());
    }

    @Test
    public void aFailedLoadShowsItsDialogAndTriesAgain() {
        main = TestSupport.login("1001", "1234");
        int port = server.port();
        server.stop();
        main.showMenu(MainActivity.MENU_EXTRA_SERVICES);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog failure = ShadowAlertDialog.getLatestAlertDialog();
        // a window with no token is refused by a device's window manager
        assertNotNull(failure.getWindow().getAttributes().token);

        // Restarting on the old port keeps the address the app already uses, so the positive
        // button's retry reaches the new server.
        server = GymServer.start(port);
        failure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Here the screen was opened through the menu, not through openExtraServices, so the list
        // is looked up on the fragment now on show.
        periods = shown().getView().findViewById(R.id.listViewPeriods);
        waitUntil(() -> periods.getAdapter() != null && periods.getCount() == 4);
    }
}

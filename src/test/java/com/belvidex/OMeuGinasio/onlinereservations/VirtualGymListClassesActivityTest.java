/*
 * Runs the group-classes screens for member 1001 against the test server. It covers booking and
 * removing a class with seats, entering and leaving a full class's waiting list, a refused
 * waiting-list request, a live class's links, and a booking notice for tomorrow. Helpers open a
 * class from today's list, look up views in the details fragment on show, and count this member's
 * entries in the server state. Each step is therefore checked both on screen and on the server.
 */
package com.belvidex.OMeuGinasio.onlinereservations;

import static com.belvidex.OMeuGinasio.TestSupport.waitUntil;
import static com.belvidex.OMeuGinasio.onlinereservations.ClassesScreens.details;
import static com.belvidex.OMeuGinasio.onlinereservations.ClassesScreens.dialog;
import static com.belvidex.OMeuGinasio.onlinereservations.ClassesScreens.press;
import static com.belvidex.OMeuGinasio.onlinereservations.ClassesScreens.row;
import static com.belvidex.OMeuGinasio.onlinereservations.ClassesScreens.tapRow;
import static com.belvidex.OMeuGinasio.onlinereservations.ClassesScreens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.belvidex.OMeuGinasio.R;
import com.belvidex.OMeuGinasio.TestSupport;
import com.belvidex.OMeuGinasio.navigationdrawer.MainActivity;

import gymserver.GymServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class VirtualGymListClassesActivityTest {

    /**
     * JUnit makes a new instance for each test, so every test gets its own server, which tearDown
     * stops.
     */
    GymServer server = TestSupport.startServer();
    MainActivity main;

    @After
    public void tearDown() {
        server.stop();
    }

    /** Logs in as 1001 and opens that class of today's list. */
    private void open(String name) {
        main = TestSupport.login("1001", "1234");
        main.showMenu(MainActivity.MENU_GROUP_CLASSES);
        tapRow(main, R.id.linearLayoutClasses, name);
    }

    private View view(int id) {
        // Looked up again on each call, since reopening a class from the list shows a new details
        // fragment.
        return details(main).findViewById(id);
    }

    private void tapWhenShown(int id) {
        // The tap waits until the view is shown and its tag is not Boolean.TRUE; any other tag,
        // null included, lets it through.
        waitUntil(() -> view(id).isShown() && !Boolean.TRUE.equals(view(id).getTag()));
        view(id).performClick();
    }

    /** How many entries of that state list belong to 1001 for that class. */
    private int mine(String list, String classId) {
        // Counts the entries whose numSocio is 1001 and whose idFuncionariosAtividadesGrupo is the
        // class id, both compared as strings.
        int n = 0;
        JSONArray a = server.state.optJSONArray(list);
        for (int i = 0; i < a.length(); i++)
            if (a.optJSONObject(i).optString("numSocio").equals("1001") && a.optJSONObject(i).optString("idFuncionariosAtividadesGrupo").equals(classId))
                n++;
        return n;
    }

    /** J8: a class with seats is booked and removed; the seat count follows. */
    @Test
    public void bookAndRemoveClassWithSeats() throws Exception {
        open("Yoga");
        // The seat count reads 0 of 10 in the details' joined texts; after booking it reads 1 of
        // 10 there and in the list row.
        assertTrue(texts(details(main)).contains("|0|/|10|"));
        tapWhenShown(R.id.relativeLayoutButtonReserve);
        waitUntil(() -> view(R.id.relativeLayoutRemoveReserve).isShown());
        assertTrue(texts(details(main)).contains("|1|/|10|"));
        assertTrue(texts(row(main, R.id.linearLayoutClasses, "Yoga")).contains("1/10"));
        assertEquals(1, mine("classBookings", "202"));

        view(R.id.relativeLayoutRemoveReserve).performClick();
        // The trailing space is part of the button label, since press compares labels exactly.
        press("Remover ");
        waitUntil(() -> view(R.id.relativeLayoutButtonReserve).isShown());
        assertTrue(texts(details(main)).contains("|0|/|10|"));
        assertEquals(0, mine("classBookings", "202"));
    }

    /** J8: a full class offers the waiting list; entering and leaving reach the stand-in. */
    @Test
    public void fullClassWaitingListEnterAndLeave() throws Exception {
        open("Cycling");
        tapWhenShown(R.id.relativeLayoutWaitingList);
        press("Entrar na lista de espera");
        waitUntil(() -> texts(details(main)).contains("Sair da lista de espera"));
        waitUntil(() -> mine("waitingList", "203") == 1);

        tapWhenShown(R.id.relativeLayoutWaitingList);
        press("Sair da lista de espera");
        waitUntil(() -> mine("waitingList", "203") == 0);
        assertTrue(texts(details(main)).contains("Entrar na lista de espera"));
    }

    /** A refused waiting-list request puts the button back as it was. */
    @Test
    public void waitingListRollsBackWhenRefused() throws Exception {
        open("Cycling");
        // Removing booking 3 after the class is shown frees a seat, so the app still offers the
        // waiting list but the server refuses it; the button returns to its entry label and
        // nothing is stored.
        server.state.getJSONArray("classBookings").remove(3);   // a seat frees up: no waiting list
        tapWhenShown(R.id.relativeLayoutWaitingList);
        press("Entrar na lista de espera");
        dialog("Só pode entrar na lista de espera");
        waitUntil(() -> texts(details(main)).contains("Entrar na lista de espera"));
        assertEquals(0, mine("waitingList", "203"));
    }

    /** J8: live seat booking opens the links (several: a chooser; one: the browser), then removal. */
    @Test
    public void liveClassBookOpenAndRemove() throws Exception {
        open("Zumba Online");
        tapWhenShown(R.id.relativeLayoutLiveReserves);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // With two links, the tap books the class and opens a chooser whose second item is Zoom.
        assertEquals("Zoom", shadowOf(chooser).getItems()[1].toString());
        assertEquals(1, mine("classBookings", "204"));

        // Dropping the second link of class 3 leaves Zumba with one; reopening from the list loads
        // it again, and see-live then starts a browser view of that link.
        server.state.getJSONArray("classes").getJSONObject(3).getJSONArray("liveLinks").remove(1);   // Zumba keeps one link
        main.onBackPressed();
        tapRow(main, R.id.linearLayoutClasses, "Zumba Online");
        tapWhenShown(R.id.linearLayoutseeLive);
        waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://meet.example.com/zumba-204", browser.getDataString());

        tapWhenShown(R.id.relativeLayoutLiveReserves);
        press("Remover ");
        // After removal, the button shows its online-booking label again.
        waitUntil(() -> texts(details(main)).contains("|Reserva online|"));
        assertEquals(0, mine("classBookings", "204"));
    }

    /** J8: tomorrow's class whose booking opens later shows the notice instead of the button. */
    @Test
    public void bookingOpensLaterShowsNotice() {
        main = TestSupport.login("1001", "1234");
        main.showMenu(MainActivity.MENU_GROUP_CLASSES);
        // Waiting for Pilates in today's list makes sure the list has loaded before the switch to
        // tomorrow.
        waitUntil(() -> row(main, R.id.linearLayoutClasses, "Pilates") != null);
        main.findViewById(R.id.buttonTomorrow).performClick();
        tapRow(main, R.id.linearLayoutClasses, "Body Pump");
        // Body Pump's booking is not open yet, so the reserve button is hidden and the message
        // icon shows the notice instead.
        assertFalse(view(R.id.relativeLayoutButtonReserve).isShown());
        tapWhenShown(R.id.imageViewSeeMessage);
        dialog("abrem a");
    }

    /** Refusal code 3 (another booking too close) shows the stand-in's message. */
    @Test
    public void bookingTooCloseToAnotherShowsMessage() throws Exception {
        // Set before login, a 600-minute limit puts Yoga too close to this member's Pilates
        // booking; the server refuses, the reserve button stays and nothing is stored.
        server.state.getJSONObject("settings").put("limiteMinutosPreReservasConsecutivas", 600);
        open("Yoga");
        tapWhenShown(R.id.relativeLayoutButtonReserve);
        dialog("Já tem a aula de Pilates a menos de 600 minutos desta.");
        assertTrue(view(R.id.relativeLayoutButtonReserve).isShown());
        assertEquals(0, mine("classBookings", "202"));
    }
}

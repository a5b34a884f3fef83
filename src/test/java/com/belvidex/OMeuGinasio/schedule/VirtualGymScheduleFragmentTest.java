/*
 * Robolectric test of the schedule screen. It logs in as member 1001, opens the booked Pilates
 * class from the schedule and checks the details shown. It then removes the booking from there and
 * checks that neither the screen nor the server's state still has it.
 */
package com.belvidex.OMeuGinasio.schedule;

import static com.belvidex.OMeuGinasio.TestSupport.waitUntil;
import static com.belvidex.OMeuGinasio.onlinereservations.ClassesScreens.details;
import static com.belvidex.OMeuGinasio.onlinereservations.ClassesScreens.row;
import static com.belvidex.OMeuGinasio.onlinereservations.ClassesScreens.tapRow;
import static com.belvidex.OMeuGinasio.onlinereservations.ClassesScreens.texts;
import static org.junit.Assert.assertTrue;

import com.belvidex.OMeuGinasio.R;
import com.belvidex.OMeuGinasio.TestSupport;
import com.belvidex.OMeuGinasio.navigationdrawer.MainActivity;

import gymserver.GymServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VirtualGymScheduleFragmentTest {

    /**
     * JUnit builds a new instance for each test method, so each test gets its own server and
     * state, and tearDown stops that server.
     */
    GymServer server = TestSupport.startServer();

    @After
    public void tearDown() {
        server.stop();
    }

    /** J7: the booked class opens from the schedule and removing it there drops it everywhere. */
    @Test
    public void bookedClassOpensAndIsRemoved() throws Exception {
        MainActivity main = TestSupport.login("1001", "1234");
        tapRow(main, R.id.linearLayoutSchedule, "Pilates");
        String shown = texts(details(main));
        // The first argument is the failure message, so a failed check prints the collected text.
        assertTrue(shown, shown.contains("Pilates|") && shown.contains("Miguel|") && shown.contains("Estúdio 1|") && shown.contains("|2|/|15|"));

        details(main).findViewById(R.id.relativeLayoutRemoveReserve).performClick();
        waitUntil(() -> details(main) == null && main.findViewById(R.id.textViewNoSchedule).isShown());
        assertTrue(row(main, R.id.linearLayoutSchedule, "Pilates") == null);
        // Searches the text of the whole array, so any booking left for member 1001, in person or
        // live, fails the check.
        assertTrue(!server.state.getJSONArray("classBookings").toString().contains("\"numSocio\":\"1001\""));
    }
}

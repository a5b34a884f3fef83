/*
 * Checks that the periods adapter filters the caller's own list in place, always keeps the object
 * at index 0, and returns the remaining count. Date ranges that touch only a period's first or
 * last day still count as overlapping.
 */
package com.belvidex.OMeuGinasio.extraservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomListPeriodsAdapterTest {

    @Test
    public void filterKeepsRowZeroAndTheMatchingPeriodsInTheCallersList() throws Exception {
        PtPeriod loose = new PtPeriod();
        PtPeriod active = new PtPeriod(2, "2024-03-01", "2024-03-31", 1, 1, 4);
        PtPeriod inactive = new PtPeriod(1, "2024-01-01", "2024-02-29", 0, 1, 4);
        ArrayList<PtPeriod> items = new ArrayList<>(Arrays.asList(loose, active, inactive));
        CustomListPeriodsAdapter adapter = new CustomListPeriodsAdapter(0, new ArrayList<>(Arrays.asList(1)), RuntimeEnvironment.getApplication(), null, items);
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");

        // The period built with 1 in the fourth argument is removed from items itself, leaving
        // loose and inactive.
        assertEquals(2, adapter.filter(false, true));
        assertEquals(Arrays.asList(loose, inactive), items);
        // April overlaps neither dated period, so only the index-0 object remains.
        assertEquals(1, adapter.filter(true, true, f.parse("2024-04-01"), f.parse("2024-04-30")));
        assertSame(loose, items.get(0));
        // This range touches the last day of inactive and the first day of active, so both return,
        // including one removed by the earlier call.
        assertEquals(3, adapter.filter(true, true, f.parse("2024-02-29"), f.parse("2024-03-01")));
        assertEquals(2, adapter.filter(true, true, f.parse("2024-03-31"), f.parse("2024-05-01")));
        assertSame(active, adapter.getItem(1));
    }
}

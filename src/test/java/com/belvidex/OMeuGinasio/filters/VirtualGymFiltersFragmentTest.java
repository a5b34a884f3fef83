/*
 * Checks the filters screen opened from the extra-services screen. The Inativos box narrows the
 * periods to the inactive ones and brings up the filter mark, and the choice is kept when the
 * screen reopens. A date range keeps the periods that overlap it.
 */
package com.belvidex.OMeuGinasio.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.belvidex.OMeuGinasio.R;
import com.belvidex.OMeuGinasio.extraservices.ExtraServicesTestBase;

import org.junit.Test;

public class VirtualGymFiltersFragmentTest extends ExtraServicesTestBase {

    private View openFilters() {
        ptInfo.getView().findViewById(R.id.imageViewFilter).performClick();
        return shown().getView();
    }

    private static CheckBox box(View filters, String text) {
        // Finds a filter box by its label among the list's children, and fails the test with that
        // label if none matches.
        ViewGroup list = filters.findViewById(R.id.linearLayoutFilters);
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i) instanceof CheckBox && ((CheckBox) list.getChildAt(i)).getText().toString().equals(text))
                return (CheckBox) list.getChildAt(i);
        throw new AssertionError(text);
    }

    @Test
    public void inactiveLeavesOnlyInactivePeriodsAndADateRangeTheOverlappingOnes() {
        openExtraServices("1001");
        View filters = openFilters();
        box(filters, "Inativos").setChecked(true);
        filters.findViewById(R.id.buttonApplyFilters).performClick();

        assertSame(ptInfo, shown());
        // Two rows remain, with the inactive period at row 1.
        assertEquals(2, periods.getCount());
        assertTrue(row(periods, 1).startsWith(day(-70) + " a " + day(-31) + "\nInativo"));
        assertEquals(View.VISIBLE, ptInfo.getView().findViewById(R.id.imageViewFilterAtive).getVisibility());

        filters = openFilters();
        assertTrue(box(filters, "Inativos").isChecked());
        // Unticking Inativos and setting days 35 to 40 from today keeps only the period running
        // from day 30 to day 59, which that range overlaps without matching either end.
        box(filters, "Inativos").setChecked(false);
        ((EditText) filters.findViewById(R.id.editTextDateFrom)).setText(java.time.LocalDate.now().plusDays(35).toString());
        ((EditText) filters.findViewById(R.id.editTextDateTo)).setText(java.time.LocalDate.now().plusDays(40).toString());
        filters.findViewById(R.id.buttonApplyFilters).performClick();

        assertEquals(2, periods.getCount());
        assertTrue(row(periods, 1).startsWith(day(30) + " a " + day(59)));
    }
}

/*
 * Exercises the period details screen against the served data: payment rows by state, the inactive
 * and not-reserved filters, and booking through both the date-time picker and the confirm-session
 * screen. It also covers the option choice for a non-PT type, a server refusal, periods that offer
 * no booking, row layout and a recycled row. Tests open period details through the base class and
 * act on the rows. They then wait for the list or the stored server state to change, since the
 * screen only updates once the server answers.
 */
package com.belvidex.OMeuGinasio.extraservices;

import static com.belvidex.OMeuGinasio.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.azurechen.fcalendar.data.Day;
import com.belvidex.OMeuGinasio.R;

import java.time.LocalDate;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class VirtualGymPeriodDetailsActivityTest extends ExtraServicesTestBase {

    /**
     * Reads the server's live state, so an assertion sees what the app's request stored, and a put
     * changes what the next request gets back.
     */
    private JSONObject stored(String list, int index) throws Exception {
        return server.state.getJSONArray(list).getJSONObject(index);
    }

    /** Opens "confirm session" of the payment row, picks today and the hour. */
    private void confirmToday(ListView payments, int row, String hour, String minute) {
        // Opens the confirm screen for that row, then taps the calendar cell found by its Day tag;
        // the month is passed one lower than LocalDate's value, so March, 3, becomes 2.
        rowView(payments, row).findViewById(R.id.textViewConfirmSession).performClick();
        View confirm = ((VirtualGymConfirmSession) shown()).getView();
        LocalDate today = LocalDate.now();
        confirm.findViewById(R.id.calendar).findViewWithTag(new Day(today.getYear(), today.getMonthValue() - 1, today.getDayOfMonth())).performClick();
        ((EditText) confirm.findViewById(R.id.textViewHora)).setText(hour);
        ((EditText) confirm.findViewById(R.id.textViewMinute)).setText(minute);
    }

    private void apply() {
        ((VirtualGymConfirmSession) shown()).getView().findViewById(R.id.buttonApply).performClick();
    }

    @Test
    public void paymentsByStateTogglesAndPastSessionThroughThePicker() throws Exception {
        openExtraServices("1001");
        VirtualGymPeriodDetailsActivity details = openPeriod(2);
        ListView payments = list(details, R.id.listViewPayments);
        assertEquals(5, payments.getCount());
        assertTrue(row(payments, 0).contains("Por reservar\n\nPagamento recebido do período " + day(-70) + " / " + day(-31)));
        assertTrue(row(payments, 2).contains("Sessão reservada\nData da sessão: " + day(-5) + " 18:00\nProfessor:\nMiguel\nOrigem:\nApp"));
        assertTrue(row(payments, 4).contains("Pagamento inativo\nData de inativação: " + day(-2) + " 12:00"));

        CheckBox inactive = details.getView().findViewById(R.id.checkBoxInactive);
        CheckBox notReserved = details.getView().findViewById(R.id.checkBoxNotReserved);
        // Of the 5 rows, only one is inactive and two are not yet reserved.
        inactive.setChecked(true);
        assertEquals(1, payments.getCount());
        inactive.setChecked(false);
        notReserved.setChecked(true);
        assertEquals(2, payments.getCount());

        // Row 1 of the not-reserved view opens the date and time picker, which is set to yesterday
        // at 10:15, inside the current period.
        click(payments, 1);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        LocalDate yesterday = LocalDate.now().minusDays(1);
        ((DatePicker) picker.findViewById(R.id.date_picker)).updateDate(yesterday.getYear(), yesterday.getMonthValue() - 1, yesterday.getDayOfMonth());
        ((TimePicker) picker.findViewById(R.id.time_picker)).setHour(10);
        ((TimePicker) picker.findViewById(R.id.time_picker)).setMinute(15);
        picker.findViewById(R.id.date_time_set).performClick();

        // Once booked, the payment leaves the not-reserved view, which drops to 1 row; the server
        // stores the date as yyyy-MM-dd followed by the time.
        waitUntil(() -> payments.getCount() == 1);
        assertEquals(yesterday + " 10:15", stored("payments", 3).getString("dataSessao"));
        notReserved.setChecked(false);
        // With the filter off, the booked payment stays at row 1, now shown as a reserved session.
        assertTrue(row(payments, 1).contains("Sessão reservada\nData da sessão: " + day(-1) + " 10:15"));
    }

    @Test
    public void aLabelledDateKeepsClearOfTheStateTitle() throws Exception {
        openExtraServices("1001");
        ListView payments = list(openPeriod(2), R.id.listViewPayments);
        // Rows 2 and 4 are a reserved session and an inactive payment, both with a labelled date.
        for (int row : new int[]{2, 4}) {
            View view = rowView(payments, row);
            // Measuring at an exact width of 1080 with free height, then laying out at the
            // measured height, gives the views real positions, which an unlaid row lacks.
            view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, 1080, view.getMeasuredHeight());
            View date = view.findViewById(R.id.textViewDate);
            assertTrue(date.getBottom() <= view.findViewById(R.id.textViewState).getTop());
            View mark = view.findViewById(R.id.imageViewConfirmed);
            // The confirmed mark only counts when shown; a GONE mark takes no place to clash with.
            assertTrue(mark.getVisibility() == View.GONE || date.getBottom() <= mark.getTop());
        }
    }

    @Test
    public void confirmSessionBooksAPtSessionOnTheChosenDayAndHour() throws Exception {
        openExtraServices("1001");
        VirtualGymPeriodDetailsActivity details = openPeriod(2);
        ListView payments = list(details, R.id.listViewPayments);
        // Books row 1 for today at 21:45; the wait covers both the return to the details screen
        // and the row's new state.
        confirmToday(payments, 1, "21", "45");
        apply();

        waitUntil(() -> shown() == details && row(payments, 1).contains("Sessão reservada"));
        assertEquals(LocalDate.now() + " 21:45", stored("payments", 3).getString("dataSessao"));

        // the closed screen no longer shows the bottom menu on the screens after it
        main.hideBottomMenu();
        // Dispatching a global layout runs any layout listener the screens left on the window, so
        // the menu must stay hidden after it.
        main.getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(View.GONE, main.findViewById(R.id.frameLayoutBottomMenu).getVisibility());
    }

    @Test
    public void confirmSessionOfAnotherTypeCarriesTheChosenOption() throws Exception {
        openExtraServices("1001");
        ((LinearLayout) ptInfo.getView().findViewById(R.id.linearLayoutOptions)).getChildAt(1).performClick();
        // Tab 1 is Nutrição; row 2 of its period 1 gets the booking.
        ListView payments = list(openPeriod(1), R.id.listViewPayments);
        confirmToday(payments, 2, "09", "00");

        ((VirtualGymConfirmSession) shown()).getView().findViewById(R.id.linearLayoutSelectOption).performClick();
        // Tapping the option row opens a bottom dialog with this type's 2 options; the second one,
        // Plano alimentar, is chosen, and the server stores its id, 42.
        ViewGroup options = ShadowDialog.getLatestDialog().findViewById(R.id.custom_bottom_dialog_rows);
        assertEquals(2, options.getChildCount());
        assertEquals("Consulta de avaliação", ((TextView) options.getChildAt(0)).getText().toString());
        options.getChildAt(1).performClick();
        apply();

        waitUntil(() -> row(payments, 2).contains("Plano alimentar"));
        assertEquals(42, stored("payments", 10).getInt("idOpcoesReserva"));
    }

    @Test
    public void aDateTheServerRefusesShowsItsMessage() throws Exception {
        openExtraServices("1001");
        // The end date moves to yesterday only after the screen has loaded, so the app still
        // offers booking and only the server refuses; the payment keeps no reservation id, which
        // optInt reads as 0.
        stored("periods", 1).put("dataFinal", LocalDate.now().minusDays(1).toString());
        ListView payments = list(openPeriod(2), R.id.listViewPayments);
        confirmToday(payments, 1, "12", "00");
        apply();

        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_message) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.custom_dialog_message)).getText().toString().contains("fora do período"));
        assertEquals(0, stored("payments", 3).optInt("fk_idReservasSessoesPT"));
    }

    @Test
    public void expiredAndFuturePeriodsOfferNoBooking() throws Exception {
        // Here the end date changes before loading, so the app itself sees the period as ended.
        stored("periods", 1).put("dataFinal", LocalDate.now().minusDays(1).toString());
        openExtraServices("1001");
        for (int period : new int[]{1, 2}) {
            ListView payments = list(openPeriod(period), R.id.listViewPayments);
            // Position 1 is the future period and position 2 the one just ended; their unreserved
            // payments sit at row 0 and row 1, and a tap on either opens a dialog with no date
            // picker.
            int row = period == 1 ? 0 : 1;
            assertTrue(row(payments, row).contains("Por reservar"));
            assertFalse(row(payments, row).contains("Marcar sessão"));
            click(payments, row);
            assertNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.date_picker));
            main.onBackPressed();
        }
    }

    @Test
    public void aRecycledRowShowsWhatAFreshRowShows() throws Exception {
        // a reservation whose origin the server does not name
        stored("payments", 10).put("fk_idReservasSessoesPT", 906).put("dataSessao", LocalDate.now() + " 08:00")
                .put("numFuncionarioSessao", 503).put("fk_idOrigemReservas", 9);
        openExtraServices("1001");
        ((LinearLayout) ptInfo.getView().findViewById(R.id.linearLayoutOptions)).getChildAt(1).performClick();
        ListView payments = list(openPeriod(1), R.id.listViewPayments);
        // Passing row 0's view as the convertView makes the adapter refill it for row 2, whose
        // origin id 9 the server does not name; its texts must match a freshly built row 2.
        View recycled = payments.getAdapter().getView(2, rowView(payments, 0), payments);
        assertEquals(row(payments, 2), texts(recycled));
    }
}

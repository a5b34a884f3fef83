/*
 * Base for the extra-services screen tests. Each test gets a fresh server on a free port, logs in,
 * and opens the extra-services menu entry. Helpers then read the top fragment of that entry's
 * stack and render list rows to plain text, one line per visible TextView, so tests can compare
 * strings.
 */
package com.belvidex.OMeuGinasio.extraservices;

import static com.belvidex.OMeuGinasio.TestSupport.waitUntil;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belvidex.OMeuGinasio.R;
import com.belvidex.OMeuGinasio.TestSupport;
import com.belvidex.OMeuGinasio.navigationdrawer.MainActivity;

import gymserver.GymServer;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Logs in, opens the extra-services entry and reads the screens' rows as text. */
@RunWith(RobolectricTestRunner.class)
public abstract class ExtraServicesTestBase {

    protected GymServer server;
    protected MainActivity main;
    protected VirtualGymPTInfoActivity ptInfo;
    protected ListView periods;

    @Before
    public void startServer() {
        server = TestSupport.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected void openExtraServices(String numSocio) {
        main = TestSupport.login(numSocio, "1234");
        // The fixed password "1234" is used for every member number.
        main.showMenu(MainActivity.MENU_EXTRA_SERVICES);
        // Assumes the top of the entry's stack is the period list screen; any other fragment
        // throws ClassCastException here.
        ptInfo = (VirtualGymPTInfoActivity) shown();
        periods = ptInfo.getView().findViewById(R.id.listViewPeriods);
        // The periods arrive asynchronously, so the adapter is only set after the reply has been
        // handled on the main looper.
        waitUntil(() -> periods.getAdapter() != null);
    }

    protected Fragment shown() {
        // Returns the last fragment pushed for the extra-services entry. It throws if that stack
        // is empty.
        List<Fragment> stack = main.fragmentsStack.get(MainActivity.MENU_EXTRA_SERVICES);
        return stack.get(stack.size() - 1);
    }

    /** Opens the row of the periods list and returns the details screen. */
    protected VirtualGymPeriodDetailsActivity openPeriod(int row) {
        click(periods, row);
        return (VirtualGymPeriodDetailsActivity) shown();
    }

    protected static ListView list(Fragment f, int id) {
        return f.getView().findViewById(id);
    }

    protected static View rowView(ListView list, int row) {
        // Builds a fresh view from the adapter with no recycled view, so the result does not
        // depend on what the ListView has on screen.
        return list.getAdapter().getView(row, null, list);
    }

    protected static String row(ListView list, int row) {
        return texts(rowView(list, row));
    }

    protected static void click(ListView list, int row) {
        // The row index is passed as both the position and the id.
        list.performItemClick(rowView(list, row), row, row);
    }

    /** The texts of the shown TextViews under the view, one per line. */
    protected static String texts(View v) {
        // GONE and INVISIBLE subtrees both contribute nothing.
        if (v.getVisibility() != View.VISIBLE)
            return "";
        // A TextView ends the descent and adds its text plus a newline.
        if (v instanceof TextView)
            return ((TextView) v).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    protected static String day(int offset) {
        // Gives today shifted by offset days; for example, -1 is yesterday, formatted like
        // 04-03-2024.
        return LocalDate.now().plusDays(offset).format(DateTimeFormatter.ofPattern("dd-MM-yyyy"));
    }
}

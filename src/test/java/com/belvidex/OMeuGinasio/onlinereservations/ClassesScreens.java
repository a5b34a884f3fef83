package com.belvidex.OMeuGinasio.onlinereservations;

import static com.belvidex.OMeuGinasio.TestSupport.waitUntil;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belvidex.OMeuGinasio.R;
import com.belvidex.OMeuGinasio.navigationdrawer.MainActivity;

import org.robolectric.shadows.ShadowDialog;

/** What the schedule and class-list tests look at: rows, the shown details, dialogs. */
public class ClassesScreens {

    /** The texts of the visible TextViews under v, joined with "|". */
    public static String texts(View v) {
        // A view that is not VISIBLE gives "" for itself and all its children, so hidden text
        // never matches.
        if (v.getVisibility() != View.VISIBLE)
            return "";
        // Each TextView adds its text followed by "|". For example, "0", "/" and "10" in a row
        // read "0|/|10|".
        StringBuilder s = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "|" : "");
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                s.append(texts(((ViewGroup) v).getChildAt(i)));
        return s.toString();
    }

    /** Waits for a row of the list with that text and taps it. */
    public static void tapRow(MainActivity main, int list, String text) {
        // The row is looked up again after the wait instead of being held.
        waitUntil(() -> row(main, list, text) != null);
        row(main, list, text).performClick();
    }

    public static View row(MainActivity main, int list, String text) {
        ViewGroup rows = main.findViewById(list);
        for (int i = 0; i < rows.getChildCount(); i++)
            if (texts(rows.getChildAt(i)).contains(text))
                return rows.getChildAt(i);
        // null means no row matches; tapRow waits on that.
        return null;
    }

    /** The details screen on show. */
    public static View details(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof VirtualGroupClassesDetailsFragment && !f.isHidden())
                return f.getView();
        return null;
    }

    /** Waits for an open custom dialog whose texts contain text. */
    public static Dialog dialog(String text) {
        // Asking for custom_dialog_message leaves out dialogs other than the custom one. The text
        // is searched over the whole window, buttons included.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_message) != null
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(text));
        return ShadowDialog.getLatestDialog();
    }

    /** Taps the button with that label in the open custom dialog. */
    public static void press(String label) {
        ViewGroup buttons = dialog(label).findViewById(R.id.custom_dialog_buttons);
        for (int i = 0; i < buttons.getChildCount(); i++)
            if (((TextView) buttons.getChildAt(i)).getText().toString().equals(label))
                buttons.getChildAt(i).performClick();
    }
}

/*
 * Checks two helpers under Robolectric: the min-max input filter on an hour field, and the custom
 * dialog's buttons with their actions.
 */
package com.belvidex.OMeuGinasio.library;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.belvidex.OMeuGinasio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LayoutUtilitiesTest {

    @Test
    public void hourFilterRefusesValuesAbove23() {
        EditText hour = new EditText(Robolectric.buildActivity(Activity.class).setup().get());
        // Each append is judged as the whole new text against 0 to 23: 2 passes, 24 is refused and
        // leaves 2, and 23 passes.
        hour.setFilters(new InputFilter[]{new LayoutUtilities.InputFilterMinMax("0", "23")});
        hour.append("2");
        hour.append("4");
        assertEquals("2", hour.getText().toString());
        hour.append("3");
        assertEquals("23", hour.getText().toString());
    }

    @Test
    public void dialogButtonsRunTheirActions() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final boolean[] ran = new boolean[3];
        LayoutUtilities.CustomDialog dialog = new LayoutUtilities.CustomDialog(activity, "Remover", "Tem a certeza?");
        // Labels, backgrounds and listeners are matched by position, so button 0 is Remover with
        // the red background and the first listener.
        dialog._construct(activity, "Remover", "Tem a certeza?", null, null, null, null, 0, Arrays.asList("Remover", "Cancelar"),
                Arrays.asList(R.drawable.solid_button_background_red, R.drawable.solid_button_background_black),
                Arrays.<View.OnClickListener>asList(v -> ran[0] = true, v -> ran[1] = true));
        dialog.showDialog();
        ViewGroup buttons = ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_buttons);
        assertEquals("Cancelar", ((Button) buttons.getChildAt(1)).getText().toString());
        buttons.getChildAt(0).performClick();
        assertTrue(ran[0] && !ran[1]);

        // A dialog with only a negative label has one button, at index 0; tapping it runs the
        // action and closes the dialog.
        new LayoutUtilities.CustomDialog(activity, "", "Feito").setNegativeLabel("OK", v -> ran[2] = true).showDialog();
        Dialog ok = ShadowDialog.getLatestDialog();
        ((ViewGroup) ok.findViewById(R.id.custom_dialog_buttons)).getChildAt(0).performClick();
        assertTrue(ran[2] && !ok.isShowing());
    }
}

/*
 * Builds a dialog with no title, pinned to the bottom of the screen, full width and as tall as its
 * content. Its white vertical list of rows sits inside a ScrollView, so long lists scroll.
 * setUPDialog replaces the rows from three parallel lists, while showDialog, dismissDialog and
 * setOnDismissListner pass straight to the underlying Dialog.
 */
package com.belvidex.OMeuGinasio.library.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belvidex.OMeuGinasio.R;
import com.belvidex.OMeuGinasio.library.LayoutUtilities;

import java.util.List;

// A dialog at the bottom of the screen with one row per name: a TextView with the image on its left.
public class CustomBottomDialog {
    private final Context context;
    private final Dialog dialog;
    private final LinearLayout linearLayoutRows;

    public CustomBottomDialog(Context context) {
        this.context = context;
        dialog = new Dialog(context);
        // Must come before setContentView, because Android requires window features to be
        // requested before content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        linearLayoutRows = new LinearLayout(context);
        linearLayoutRows.setId(R.id.custom_bottom_dialog_rows);
        linearLayoutRows.setOrientation(LinearLayout.VERTICAL);
        linearLayoutRows.setBackgroundColor(Color.WHITE);
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(linearLayoutRows);
        dialog.setContentView(scrollView);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * The three lists are read by the same index and the loop runs over names, so images and
     * clicks need at least names.size() entries or get throws IndexOutOfBoundsException. Earlier
     * rows are removed first, so repeated calls replace the rows rather than append to them.
     */
    public void setUPDialog(List<String> names, List<Integer> images, List<View.OnClickListener> clicks) {
        linearLayoutRows.removeAllViews();
        // 16dp is converted to pixels once and serves both as the row padding and as the gap
        // between icon and text.
        int p = LayoutUtilities.dp2px(context, 16);
        for (int i = 0; i < names.size(); i++) {
            TextView row = new TextView(context);
            row.setText(names.get(i));
            row.setTextColor(Color.BLACK);
            row.setTextSize(16);
            row.setPadding(p, p, p, p);
            row.setCompoundDrawablePadding(p);
            LayoutUtilities.setLeftDrawable(context, row, images.get(i), LayoutUtilities.dp2px(context, 24));
            row.setOnClickListener(clicks.get(i));
            linearLayoutRows.addView(row);
        }
    }

    public void setOnDismissListner(DialogInterface.OnDismissListener listener) {
        dialog.setOnDismissListener(listener);
    }

    public void showDialog() {
        dialog.show();
    }

    public void dismissDialog() {
        dialog.dismiss();
    }
}

/*
 * Gathers layout helpers: dp to pixel conversion, sizing of compound drawables, centring text by
 * padding, Glide image loading, a numeric input limit and two dialog types. CustomDialog builds
 * its view in code and keeps a column of buttons that setNegativeLabel or _construct replace;
 * showAlertDialogMessage is a one-button use of it. CustomProgressDialog keeps a single app-wide
 * progress dialog, so showing one replaces any open one, and hiding when none is open does
 * nothing.
 */
package com.belvidex.OMeuGinasio.library;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.belvidex.OMeuGinasio.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

public class LayoutUtilities {

    public static int dp2px(Context context, int dp) {
        // Rounds to the nearest pixel: 20 dp at density 2.75 is 55 px, and 3 dp at density 1.5 is
        // 4.5, rounded to 5.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    private static Drawable sized(Context context, int res, int sizePx) {
        // setCompoundDrawables draws with the bounds already set on the drawable, so they are set
        // here to a square of sizePx.
        Drawable d = ContextCompat.getDrawable(context, res);
        d.setBounds(0, 0, sizePx, sizePx);
        return d;
    }

    public static void setLeftDrawable(Context context, TextView view, int res, int sizePx) {
        // Replaces all four compound drawables, so any top, right or bottom one is cleared.
        view.setCompoundDrawables(sized(context, res, sizePx), null, null, null);
    }

    public static void setRightDrawable(Context context, TextView view, int res, int sizePx) {
        view.setCompoundDrawables(null, null, sized(context, res, sizePx), null);
    }

    public static void setLeftAndRightDrawable(Context context, TextView view, int left, int right, int sizePx) {
        view.setCompoundDrawables(sized(context, left, sizePx), null, sized(context, right, sizePx), null);
    }

    public static void showAlertDialogMessage(Context context, String title, String msg) {
        // The single button uses the settings_fragment_4 text and only closes the dialog.
        new CustomDialog(context, title, msg).setNegativeLabel(context.getString(R.string.settings_fragment_4), null).showDialog();
    }

    public static void loadImageWithGlide(Context context, int placeholderRes, String url, ImageView view, RequestOptions options) {
        // The placeholder shows during loading and stays when the load fails.
        Glide.with(context).load(url).apply(options).placeholder(placeholderRes).error(placeholderRes).into(view);
    }

    // Equal left and right padding so the text sits centred in a width of dp.
    public static void setDynamicPaddingWidthFixedWidth(Context context, TextView view, int dp) {
        int textWidth = (int) view.getPaint().measureText(view.getText().toString());
        // Example: 100 dp at density 2 is 200 px, and text 120 px wide gives 40 px on each side;
        // text wider than the box gives 0, not a negative padding.
        int pad = Math.max(0, (dp2px(context, dp) - textWidth) / 2);
        view.setPadding(pad, view.getPaddingTop(), pad, view.getPaddingBottom());
    }

    // Refuses an edit whose resulting number falls outside min..max; an empty field is allowed.
    public static class InputFilterMinMax implements InputFilter {
        private final int min, max;

        public InputFilterMinMax(String min, String max) {
            // Bounds are parsed once; text that is not an int throws NumberFormatException here.
            this.min = Integer.parseInt(min);
            this.max = Integer.parseInt(max);
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Rebuilds the text the field would hold after the edit: the kept head, the inserted
            // text, then the kept tail.
            String result = dest.subSequence(0, dstart) + source.subSequence(start, end).toString() + dest.subSequence(dend, dest.length());
            // Returning null accepts the edit as it is.
            if (result.isEmpty())
                return null;
            try {
                // Example with bounds 1 and 12: field 1 and typed 5 give 15, which is refused,
                // while typed 0 gives 10, which is accepted. A lone minus sign or a number too
                // large for int fails to parse and is refused.
                int value = Integer.parseInt(result);
                if (value >= min && value <= max)
                    return null;
            } catch (NumberFormatException e) {
            }
            // An empty replacement drops the typed text; a deletion has no text to drop, so it
            // still goes through even when what remains is out of range.
            return "";
        }
    }

    // An android.app.Dialog: title (hidden when empty), message and a column of buttons.
    public static class CustomDialog {
        private final Dialog dialog;
        private final TextView textViewTitle, textViewMessage;
        private final LinearLayout linearLayoutButtons;

        public CustomDialog(Context context, String title, String msg) {
            dialog = new Dialog(context);
            // No system title bar; the title is a TextView inside the content instead.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            int p = dp2px(context, 20);
            root.setPadding(p, p, p, p);
            root.setBackgroundColor(Color.WHITE);
            textViewTitle = new TextView(context);
            textViewTitle.setId(R.id.custom_dialog_title);
            textViewTitle.setTypeface(null, Typeface.BOLD);
            textViewTitle.setTextSize(18);
            textViewTitle.setTextColor(Color.BLACK);
            textViewMessage = new TextView(context);
            textViewMessage.setId(R.id.custom_dialog_message);
            textViewMessage.setTextColor(Color.DKGRAY);
            textViewMessage.setPadding(0, p / 2, 0, p / 2);
            linearLayoutButtons = new LinearLayout(context);
            linearLayoutButtons.setId(R.id.custom_dialog_buttons);
            linearLayoutButtons.setOrientation(LinearLayout.VERTICAL);
            root.addView(textViewTitle);
            root.addView(textViewMessage);
            root.addView(linearLayoutButtons);
            dialog.setContentView(root);
            // Title and message are set last, once their views exist.
            setTexts(title, msg);
        }

        private void setTexts(String title, String msg) {
            textViewTitle.setText(title);
            // A null or empty title hides its view, so the message sits at the top.
            textViewTitle.setVisibility(title == null || title.isEmpty() ? View.GONE : View.VISIBLE);
            textViewMessage.setText(msg);
        }

        private void addButton(Context context, String label, int background, View.OnClickListener action) {
            Button button = new Button(context);
            button.setText(label);
            button.setAllCaps(false);
            button.setTextColor(Color.WHITE);
            button.setBackgroundResource(background);
            button.setOnClickListener(action);
            // Each button spans the full width with 8 dp above it, stacked in the order added.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = dp2px(context, 8);
            linearLayoutButtons.addView(button, lp);
        }

        // One button that closes the dialog, then runs the listener if any.
        public CustomDialog setNegativeLabel(String label, final View.OnClickListener listener) {
            // Earlier buttons are cleared, so the dialog ends up with exactly this one.
            linearLayoutButtons.removeAllViews();
            addButton(dialog.getContext(), label, R.drawable.solid_button_background_black, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissed first, so the listener runs with the dialog already closed.
                    dialog.dismiss();
                    if (listener != null)
                        listener.onClick(v);
                }
            });
            return this;
        }

        // The four references and the int are not used (callers pass null and 0).
        public void _construct(Context context, String title, String msg, Object unused1, Object unused2, Object unused3, Object unused4, int unused5,
                               List<String> buttons, List<Integer> backgrounds, List<View.OnClickListener> actions) {
            setTexts(title, msg);
            linearLayoutButtons.removeAllViews();
            // backgrounds and actions are read by the same index, so each must be at least as long
            // as buttons; the buttons are created with the context passed here.
            for (int i = 0; i < buttons.size(); i++)
                addButton(context, buttons.get(i), backgrounds.get(i), actions.get(i));
        }

        public void showDialog() {
            dialog.show();
        }

        public void hideDialog() {
            dialog.dismiss();
        }
    }

    // One shared progress dialog; showing a new one replaces the previous.
    public static class CustomProgressDialog {
        private static CustomProgressDialog instance;
        private ProgressDialog progressDialog;

        public static CustomProgressDialog getInstance() {
            if (instance == null)
                instance = new CustomProgressDialog();
            // Created on first use and kept in a static field from then on.
            return instance;
        }

        public void showProgress(Context context, String msg, boolean cancelable) {
            // Any open dialog is dismissed first, so at most one shows through this instance.
            hideProgress();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(msg);
            progressDialog.setCancelable(cancelable);
            progressDialog.show();
        }

        public void hideProgress() {
            if (progressDialog != null)
                progressDialog.dismiss();
            // Clearing the field makes a second hide do nothing.
            progressDialog = null;
        }
    }
}

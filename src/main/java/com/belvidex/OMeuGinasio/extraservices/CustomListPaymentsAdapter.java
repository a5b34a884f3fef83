/*
 * Binds a list of PtPayment rows to the item_list_payments card layout, picking colours, labels
 * and visible sections from each row's estado string compared against localized resource strings.
 * Two lists are kept: the displayed list, which is the caller's own list and is cleared and
 * refilled by filter, and a snapshot copied at construction that filter always rebuilds from.
 * getView reads the expired and future flags given at construction, and its confirm link hands the
 * row back to the owning activity. showDateTimePicker opens a date and time dialog within
 * dataInitialDate and now, and passes the chosen moment to the activity's insertReservationOfPt.
 */
package com.belvidex.OMeuGinasio.extraservices;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.cardview.widget.CardView;

import com.belvidex.OMeuGinasio.R;
import com.belvidex.OMeuGinasio.library.Constants;
import com.belvidex.OMeuGinasio.library.LayoutUtilities;
import com.belvidex.OMeuGinasio.login.VirtualGymMainLoginActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class CustomListPaymentsAdapter extends BaseAdapter {

    /**
     * The same list object the caller passed in, not a copy, so filter's clear and refill also
     * change the caller's list.
     */
    private final List<PtPayment> items;
    /**
     * Snapshot of the rows taken once in the constructor; later changes to the caller's list are
     * not reflected here.
     */
    private final List<PtPayment> allItems;
    private final Context context;
    /**
     * Format of the date strings carried by PtPayment, used only for parsing before re-formatting.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm", VirtualGymMainLoginActivity.getMyLocale());
    /**
     * Display format, the same fields with day first; a parsed dataInativacao or dataSessao is
     * printed through this.
     */
    private final SimpleDateFormat dateFormatShown = new SimpleDateFormat(
            "dd-MM-yyyy HH:mm", VirtualGymMainLoginActivity.getMyLocale());

    /**
     * When true, the state text is black, the confirmed image is hidden, and the transaction line
     * shows descricaoOpcaoReserva instead of where the payment came from or went to.
     */
    Boolean sessoesSoltas;
    VirtualGymPeriodDetailsActivity virtualGymPeriodDetailsActivity;
    /**
     * Together with future, sets the strip colour of non-reserved, non-inactive rows and hides the
     * confirm link.
     */
    Boolean expired;
    Boolean future;
    /**
     * Lower bound of the date picker in showDateTimePicker; the upper bound is the current time.
     */
    Date dataInitialDate;

    public CustomListPaymentsAdapter(Context context, List<PtPayment> items, Boolean sessoesSoltas, Date dataInitialDate, VirtualGymPeriodDetailsActivity virtualGymPeriodDetailsActivity, Boolean expired, Boolean future) {
        this.context = context;
        this.items = items;
        this.sessoesSoltas = sessoesSoltas;
        this.dataInitialDate = dataInitialDate;
        this.virtualGymPeriodDetailsActivity = virtualGymPeriodDetailsActivity;
        this.expired = expired;
        this.future = future;

        // Filled after the field assignments so filter can restore every row even after items has
        // been emptied.
        allItems = new ArrayList<>();
        allItems.addAll(items);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Rows have no stable id, so the position stands in; ids change whenever filter reorders
        // or drops rows.
        return position;
    }

    @Override
    public PtPayment getItem(final int position) {
        return items.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view;
        Boolean isInactive = false;
        final PtPayment item = items.get(position);
        // Reuses a recycled row and its holder when the list supplies one; every branch below
        // therefore resets each property it may have changed for an earlier row.
        if (convertView == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_payments, parent, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            view = convertView;
        }

        // Only the final row shows the spacer, e.g. with 5 rows only position 4.
        boolean isLast = items.size() - 1 == position;
        holder.viewSpacer.setVisibility(isLast ? View.VISIBLE : View.GONE);

        LayoutUtilities.setRightDrawable(virtualGymPeriodDetailsActivity.getContext(), holder.textViewConfirmSession, R.drawable.direita_verde, LayoutUtilities.dp2px(virtualGymPeriodDetailsActivity.getContext(), 10));

        // Both the reserved and the reserved_on_label strings count as reserved. The row's estado
        // is rewritten to reserved_on_label, so the later check before the origin section and the
        // text shown for the state only need that one label.
        if (item.estado.equals(context.getString(R.string.reserved)) || item.estado.equals(context.getString(R.string.reserved_on_label))) {
            item.estado = virtualGymPeriodDetailsActivity.getString(R.string.reserved_on_label);

            //Color Strip
            holder.viewStateColor.setBackgroundColor(context.getResources().getColor(R.color.extra_services_grey));

            //Duration text (number in the left)
            holder.textViewDuration.setBackgroundResource(R.drawable.custom_buttom_background_8);
            holder.textViewDuration.setTextColor(Color.WHITE);

            // Estado color
            holder.textViewState.setTextColor(sessoesSoltas ? Color.BLACK : Color.parseColor("#00C873"));

            // Imagem Confirmed
            if (sessoesSoltas)
                holder.imageViewConfirmed.setVisibility(View.GONE);
            else
                holder.imageViewConfirmed.setVisibility(View.VISIBLE);

        } else if (item.estado.equals(context.getString(R.string.inativated))) {
            //Color Strip
            holder.viewStateColor.setBackgroundColor(context.getResources().getColor(R.color.extra_services_red));

            //Duration text
            holder.textViewDuration.setBackgroundResource(R.drawable.custom_buttom_background_3);
            holder.textViewDuration.setTextColor(Color.WHITE);

            // Estado color
            holder.textViewState.setTextColor(Color.BLACK);

            // Imagem Confirmed
            holder.imageViewConfirmed.setVisibility(View.GONE);

            // Remembered so the confirm link further down stays hidden for inactive rows.
            isInactive = true;
        } else {
            //Color strip
            int cor;
            // Future wins over expired, and expired over the default green, so a row flagged as
            // both gets the blue strip.
            if (future)
                cor = context.getResources().getColor(R.color.extra_services_blue);
            else if (expired)
                cor = context.getResources().getColor(R.color.extra_services_grey);
            else
                cor = context.getResources().getColor(R.color.extra_services_green);
            holder.viewStateColor.setBackgroundColor(cor);

            //Duration text
            holder.textViewDuration.setBackgroundResource(R.drawable.custom_buttom_background_19);
            holder.textViewDuration.setTextColor(Color.BLACK);

            // Estado color
            holder.textViewState.setTextColor(Color.BLACK);

            // Imagem Confirmed
            holder.imageViewConfirmed.setVisibility(View.GONE);
        }

        // Title to display below duration text
        StringBuilder fullStateText = new StringBuilder();
        // Stays null unless one of the date branches below succeeds; it is then also the text used
        // for the date line when dataInativacao is null.
        String date_string = null;
        fullStateText.append(item.estado);
        fullStateText.append(" ");

        // Duration text (the number on the left of the list datailed)
        if (item.duracao != null && item.duracao > 0) {
            holder.textViewDuration.setVisibility(View.VISIBLE);
            holder.textViewDuration.setText(item.duracao + "'");
        } else {
            holder.textViewDuration.setText("");
            holder.textViewDuration.setVisibility(View.INVISIBLE);
        }

        // Image of the Prof
        String image_url = "";
        if (item.idProfSessao > 0)
            image_url = Constants.AMAZON_USER_IMAGES_URL_PROF + item.idProfSessao + ".jpg";

        // The literal text "null" is treated as no inactivation date, so it falls into the next
        // branch rather than being shown.
        if (item.dataInativacao != null && !item.dataInativacao.equals("null")) {
            holder.textViewDate.setVisibility(View.VISIBLE);
            holder.linearLayoutProfessor.setVisibility(View.INVISIBLE);
            holder.textViewOrigin.setVisibility(View.INVISIBLE);
            fullStateText.append(context.getString(R.string.list_payments_a));
            fullStateText.append("\n");
            try {
                // Parses with the stored format and prints day first; if parsing fails the raw
                // string is shown unchanged after the label.
                date_string = dateFormatShown.format(dateFormat.parse(item.dataInativacao));
                holder.textViewDate.setText(context.getString(R.string.inativation_date_label) + " " + date_string);
                fullStateText.append(date_string);
            } catch (ParseException e) {
                holder.textViewDate.setText(context.getString(R.string.inativation_date_label) + " " + item.dataInativacao);
                fullStateText.append(item.dataInativacao);
            }
        } else if (item.dataInativacao != null) {
            if (!item.dataSessao.equals("null")) {
                holder.linearLayoutProfessor.setVisibility(View.VISIBLE);
                holder.textViewOrigin.setVisibility(View.VISIBLE);
                fullStateText.append(context.getString(R.string.list_payments_a));
                fullStateText.append("\n");
                holder.textViewProfessorLabel.setText(context.getString(R.string.label_professor));
                holder.textViewProfessor.setText(item.profSessao);
                try {
                    date_string = dateFormatShown.format(dateFormat.parse(item.dataSessao));
                    holder.textViewDate.setText(context.getString(R.string.session_date_label) + " " + date_string);
                    fullStateText.append(date_string);
                } catch (ParseException e) {
                    holder.textViewDate.setText(context.getString(R.string.session_date_label) + " " + item.dataSessao);
                    fullStateText.append(item.dataSessao);
                }
            } else {
                // With no session date, every date and professor text is blanked so a recycled row
                // shows nothing from before.
                holder.linearLayoutProfessor.setVisibility(View.INVISIBLE);
                holder.textViewOrigin.setVisibility(View.INVISIBLE);
                holder.textViewDate.setText("");
                holder.textViewProfessor.setText("");
                holder.textViewProfessorLabel.setText("");
            }
        }

        // A professor id of 0 overrides whatever the branches above wrote with the pt_info_1
        // string and clears the label.
        if (item.idProfSessao == 0) {
            holder.textViewProfessor.setText(R.string.pt_info_1);
            holder.textViewProfessorLabel.setText("");
        }
        // The branches above set the labelled date. Only a row with no inactivation value at all
        // has its date line cleared here. The catch falls back to the full text built in
        // fullStateText and hides the date line.
        try {
            holder.textViewDate.setVisibility(View.VISIBLE);
            // Inactive rows show the inactive_payment string instead of their raw estado.
            if (item.estado.equals(context.getString(R.string.inativated)))
                holder.textViewState.setText(R.string.inactive_payment);
            else
                holder.textViewState.setText(item.estado);

            if (item.dataInativacao == null)
                holder.textViewDate.setText(date_string);
        } catch (Exception e1) {
            holder.textViewDate.setVisibility(View.GONE);
            holder.textViewState.setText(fullStateText.toString());
        }

        // The same layout params object is edited in place and reapplied below, so the transaction
        // line's anchor follows the branch chosen.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.textViewTransation.getLayoutParams();
        if (item.estado.equals(context.getString(R.string.reserved_on_label))) {
            //Reserved

            //Origem
            if (!item.origemReserva.equals("")) {
                holder.textViewOriginLabel.setText(virtualGymPeriodDetailsActivity.mainActivity.getSafeString(R.string.origem_formated));
                holder.textViewOrigin.setText(item.origemReserva);

                //Opcao
                if (item.fk_idTipoPeriodoReserva != 1) {
                    holder.linearLayoutOpcao.setVisibility(View.VISIBLE);
                    holder.textViewOpcaoLabel.setText(virtualGymPeriodDetailsActivity.mainActivity.getSafeString(R.string.opcao_formated));
                    holder.textViewOpcao.setText(item.descricaoOpcaoReserva);
                } else
                    holder.linearLayoutOpcao.setVisibility(View.GONE);
            } else {
                // fk_idOrigemReservas of 1 selects origin_app_label; otherwise a
                // numFuncionarioAtribuidorSessao of 0 selects origin_quiosque_label, and any other
                // value origin_manual_label.
                if (item.fk_idOrigemReservas == 1)
                    holder.textViewOrigin.setText(R.string.origin_app_label);
                else if (item.numFuncionarioAtribuidorSessao == 0)
                    holder.textViewOrigin.setText(R.string.origin_quiosque_label);
                else
                    holder.textViewOrigin.setText(R.string.origin_manual_label);
                holder.linearLayoutOpcao.setVisibility(View.GONE);
            }

            //Text view State
            holder.textViewState.setPadding(0, LayoutUtilities.dp2px(virtualGymPeriodDetailsActivity.mainActivity, 6), 0, 0);

            // Confirm text
            holder.textViewConfirmSession.setVisibility(View.GONE);
            // Clears a listener a recycled row may still carry from a non-reserved binding.
            holder.textViewConfirmSession.setOnClickListener(null);

            //Origin and professors
            holder.linearLayoutOrigin.setVisibility(View.VISIBLE);
            holder.linearLayoutProfessor.setVisibility(View.VISIBLE);

            //Text transaction position
            params.removeRule(RelativeLayout.BELOW);
            params.addRule(RelativeLayout.BELOW, R.id.linearLayoutOrigin);

        } else {
            //Not Reserved
            holder.textViewOrigin.setText("");
            holder.linearLayoutOpcao.setVisibility(View.GONE);
            holder.linearLayoutOrigin.setVisibility(View.GONE);

            //Text view State
            holder.textViewState.setPadding(0, LayoutUtilities.dp2px(virtualGymPeriodDetailsActivity.mainActivity, 6), 0, LayoutUtilities.dp2px(virtualGymPeriodDetailsActivity.mainActivity, 10));

            // Confirm text
            holder.textViewConfirmSession.setVisibility(!expired && !future && item.sentTo == null && !isInactive ? View.VISIBLE : View.GONE);
            // The listener is attached even when the link is hidden; only expired rows get none.
            holder.textViewConfirmSession.setOnClickListener(expired ? null : new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    virtualGymPeriodDetailsActivity.goToConfirmSession(item);
                }
            });

            //Origin and professors
            holder.textViewOrigin.setVisibility(View.GONE);
            holder.linearLayoutProfessor.setVisibility(View.GONE);

            //Text transaction position
            params.removeRule(RelativeLayout.BELOW);
            // With the origin block gone, the transaction line sits directly under the state text.
            params.addRule(RelativeLayout.BELOW, R.id.textViewState);
        }
        // Reapplies the edited params so the new BELOW rule takes effect on this view.
        holder.textViewTransation.setLayoutParams(params);


        // A null descricaoOpcaoReserva falls back to the no_payment_label string.
        if (sessoesSoltas) {
            // Text to show transation
            if(item.descricaoOpcaoReserva != null) {
                holder.textViewTransation.setText(item.descricaoOpcaoReserva);
            } else {
                holder.textViewTransation.setText(R.string.no_payment_label);
            }
        }else {
            // Text to show transation
            if (item.previousPeriod != null)
                holder.textViewTransation.setText(context.getString(R.string.payment_received_from_label) + item.previousPeriod);
            else if (item.sentTo != null)
                holder.textViewTransation.setText(context.getString(R.string.payment_sent_to_label) + item.sentTo);
            else
                holder.textViewTransation.setText(R.string.payment_in_original_period);
        }

        // Only the first row gets 30 px of top padding; others are reset to 0 because rows are
        // recycled.
        view.setPadding(0, position == 0 ? 30 : 0 ,0,0);

        return view;
    }

    /**
     * Last moment picked in the dialog; it seeds the pickers the next time the dialog opens.
     */
    Date date;

    /**
     * Opens a dialog with a date picker and a time picker that share one area; the two buttons
     * switch which one is visible.
     */
    public void showDateTimePicker(final PtPayment item) {
        final View dialogView = View.inflate(context, R.layout.date_time_picker, null);
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        //Buttons to switch between pickers
        final Button buttonDate = dialogView.findViewById(R.id.buttonDate);
        final Button buttonHour = dialogView.findViewById(R.id.buttonHour);

        //Pickers
        final DatePicker date_picker = dialogView.findViewById(R.id.date_picker);
        final TimePicker time_picker = dialogView.findViewById(R.id.time_picker);

        //Buttons Action
        buttonDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                date_picker.setVisibility(View.VISIBLE);
                time_picker.setVisibility(View.GONE);
            }
        });
        buttonHour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                date_picker.setVisibility(View.GONE);
                time_picker.setVisibility(View.VISIBLE);
            }
        });

        // Both pickers start from the stored date, with hours on the 24-hour scale.
        Calendar cal = Calendar.getInstance();
        cal.setTime(this.date);
        date_picker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), null);
        time_picker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
        time_picker.setCurrentMinute(cal.get(Calendar.MINUTE));

        //Only allow dates between the initial date and today
        date_picker.setMaxDate(new Date().getTime());
        date_picker.setMinDate(dataInitialDate.getTime());

        (dialogView.findViewById(R.id.date_time_set)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // DatePicker months and Calendar months are both zero-based, so the value passes
                // through unchanged; the constructor also zeroes the time fields, leaving seconds
                // and milliseconds at 0.
                Calendar calendar = new GregorianCalendar(date_picker.getYear(),
                        date_picker.getMonth(),
                        date_picker.getDayOfMonth());
                calendar.set(Calendar.HOUR_OF_DAY, time_picker.getHour());
                calendar.set(Calendar.MINUTE, time_picker.getMinute());
                // Saved before the call so the next dialog opens on this choice; the row's
                // duration and payment id go to the activity with it.
                date = calendar.getTime();
                virtualGymPeriodDetailsActivity.insertReservationOfPt(item.duracao, item.idPagamentoSessoes, date);
                alertDialog.dismiss();
            }
        });

        alertDialog.setView(dialogView);
        alertDialog.show();
    }

    /**
     * Rebuilds the displayed rows from the snapshot, keeping only rows whose estado matches a
     * checked flag, and returns the new count; e.g. reserved only keeps rows whose estado is
     * either reserved string.
     */
    public int filter(Boolean reserved, Boolean not_reserved, Boolean inactive) {
        items.clear();

        if ((reserved && not_reserved && inactive) || (!reserved && !not_reserved && !inactive) /*nothing checked is the same as all checked*/)
            items.addAll(allItems);
        else {
            for (PtPayment i : allItems) {
                // Each item is tested against each flag; an item whose estado matches one state
                // string is added once.
                if (reserved && (i.estado.equals(context.getString(R.string.reserved)) || i.estado.equals(context.getString(R.string.reserved_on_label))))
                    items.add(i);
                if (not_reserved && i.estado.equals(context.getString(R.string.not_reserved)))
                    items.add(i);
                if (inactive && i.estado.equals(context.getString(R.string.inativated)))
                    items.add(i);
            }
        }
        // Tells the list to rebind after items changed in place.
        notifyDataSetChanged();
        return items.size();
    }

    /**
     * Builds a 25 by 25 oval filled with the given colour, sized through its intrinsic dimensions.
     */
    private static ShapeDrawable drawCircle(int color) {
        ShapeDrawable mDrawable = new ShapeDrawable(new OvalShape());
        mDrawable.setIntrinsicHeight(25);
        mDrawable.setIntrinsicWidth(25);
        mDrawable.getPaint().setColor(color);
        return mDrawable;
    }

    /**
     * Caches each row's child views once per inflated layout so rebinding avoids repeated
     * findViewById lookups.
     */
    public static class ViewHolder {
        private final View view;
        private final TextView textViewState;
        private final TextView textViewDuration;
        private final TextView textViewDate;
        private final TextView textViewOriginLabel;
        private final TextView textViewOrigin;
        private final TextView textViewOpcaoLabel;
        private final TextView textViewOpcao;
        private final TextView textViewTransation;
        private final TextView textViewProfessor;
        private final TextView textViewProfessorLabel;
        private final View viewStateColor;
        private final LinearLayout linearLayoutProfessor;
        private final LinearLayout linearLayoutOrigin;
        private final LinearLayout linearLayoutOpcao;
        private final CardView cardView;
        private final TextView textViewConfirmSession;
        private final ImageView imageViewConfirmed;
        private final View viewSpacer;

        ViewHolder(View view) {
            textViewState = view.findViewById(R.id.textViewState);
            textViewDuration = view.findViewById(R.id.textViewDuration);
            textViewDate = view.findViewById(R.id.textViewDate);
            textViewOrigin = view.findViewById(R.id.textViewOrigin);
            textViewOpcaoLabel = view.findViewById(R.id.textViewOpcaoLabel);
            textViewOpcao = view.findViewById(R.id.textViewOpcao);
            textViewTransation = view.findViewById(R.id.textViewTransation);
            textViewProfessor = view.findViewById(R.id.textViewProfessor);
            textViewProfessorLabel = view.findViewById(R.id.textViewProfessorLabel);
            viewStateColor = view.findViewById(R.id.viewStateColor);
            linearLayoutProfessor = view.findViewById(R.id.linearLayoutProfessor);
            linearLayoutOrigin = view.findViewById(R.id.linearLayoutOrigin);
            linearLayoutOpcao = view.findViewById(R.id.linearLayoutOpcao);
            cardView = view.findViewById(R.id.cardView);
            textViewConfirmSession = view.findViewById(R.id.textViewConfirmSession);
            imageViewConfirmed = view.findViewById(R.id.imageViewConfirmed);
            textViewOriginLabel = view.findViewById(R.id.textViewOriginLabel);
            viewSpacer = view.findViewById(R.id.viewSpacer);
            this.view = view;

            // The card is made transparent with no elevation, so the row's own backgrounds and
            // strip show instead of card styling.
            cardView.setCardBackgroundColor(Color.TRANSPARENT);
            cardView.setCardElevation(0);
        }
    }
}

/*
 * Lets the member choose a day and time for one gym session and submits it as a reservation to the
 * server. onCreateView inflates the layout, reads the booking limits and ids from the fragment
 * arguments, and hands off to setLayout, which wires the calendar, the hour and minute fields, the
 * option picker and the apply button. The chosen day lives in the shared field cal, while hour and
 * minute hold the typed time; the apply button merges them and routes to one of two POST methods.
 * Option lists come from parallel static lists on VirtualGymPTInfoActivity, read by index.
 */
package com.belvidex.OMeuGinasio.extraservices;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.azurechen.fcalendar.data.CalendarAdapter;
import com.azurechen.fcalendar.data.Day;
import com.azurechen.fcalendar.widget.FlexibleCalendar;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.belvidex.OMeuGinasio.R;
import com.belvidex.OMeuGinasio.library.Constants;
import com.belvidex.OMeuGinasio.library.LayoutUtilities;
import com.belvidex.OMeuGinasio.library.RestClient;
import com.belvidex.OMeuGinasio.library.dialog.CustomBottomDialog;
import com.belvidex.OMeuGinasio.login.VirtualGymMainLoginActivity;
import com.belvidex.OMeuGinasio.navigationdrawer.FragmentConfiguration;
import com.belvidex.OMeuGinasio.navigationdrawer.MainActivity;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements FragmentConfiguration so the host activity can ask for the soft input mode and
 * fragment type it should apply while this screen is shown.
 */
public class VirtualGymConfirmSession extends Fragment implements FragmentConfiguration {

    public static String selectedOptionDescricao = "";
    private View rootView;
    MainActivity mainActivity;
    LinearLayout linearLayoutApply, linearLayoutSelectOption;
    RelativeLayout relativeLayoutMain;
    View viewShadow;
    TextView textViewSessionDate, textViewMonth;
    SimpleDateFormat dateFormat, dateFormatMonth;
    SimpleDateFormat dateFormatDateBase;
    Calendar cal;
    private FlexibleCalendar calendar;
    EditText textViewHora, textViewMinute;
    int hour, minute;
    /**
     * All of these default to 0 and stay 0 when there are no arguments; a nonzero idOpcoesReserva
     * together with a nonzero fk_idTiposReserva later selects the generic reservation path instead
     * of the personal trainer path.
     */
    int duracao = 0, idPagamentoSessoes = 0, idOpcoesReserva = 0, fk_idTiposReserva = 0, fk_idTipoPeriodoReserva = 0;
    /**
     * Inclusive booking window taken from the arguments; both stay null when no bundle is passed.
     */
    Calendar dataInicial, dataFinal;
    Button buttonApply;
    /**
     * Tracks the keyboard state seen on the previous layout pass, so the listener can tell a state
     * change from a repeated pass in the same state.
     */
    Boolean keyboardOpen = false;
    /**
     * Set only from the option picker dialog; both stay 0 until the user taps an option, and they
     * are what the generic reservation request sends.
     */
    private int selectedOptionId = 0, selectedReservationTypeId = 0;
    ImageView imageViewSelectOption;
    TextView textViewSelectOption;
    /**
     * Produces the server-side timestamp text for both requests; seconds are zeroed before
     * formatting, so a picked 9:05 becomes "... 09:05:00".
     */
    private final SimpleDateFormat dateFormatDateTimeBase = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", VirtualGymMainLoginActivity.getMyLocale());
    private ViewTreeObserver.OnGlobalLayoutListener keyboardListener;

    /**
     * Binds every view that later code touches and builds the display and parse formats, so it
     * must run before the arguments are parsed and before setLayout. The apply button starts
     * disabled here and is enabled only by setLayout or by picking an option.
     */
    public void importarAssets(){
        viewShadow = rootView.findViewById(R.id.viewShadow);
        linearLayoutApply = rootView.findViewById(R.id.linearLayoutApply);
        linearLayoutSelectOption = rootView.findViewById(R.id.linearLayoutSelectOption);
        relativeLayoutMain = rootView.findViewById(R.id.relativeLayoutMain);
        textViewSessionDate = rootView.findViewById(R.id.textViewSessionDate);
        textViewMonth = rootView.findViewById(R.id.textViewMonth);
        calendar = rootView.findViewById(R.id.calendar);
        textViewHora = rootView.findViewById(R.id.textViewHora);
        textViewMinute = rootView.findViewById(R.id.textViewMinute);
        buttonApply = rootView.findViewById(R.id.buttonApply);
        // Disabled with the inactive background so nothing can be submitted until a valid option
        // or period type is established.
        buttonApply.setEnabled(false);
        buttonApply.setBackgroundResource(R.drawable.custom_buttom_background_deactive);
        dateFormat = new SimpleDateFormat("dd/MM/yyyy", VirtualGymMainLoginActivity.getMyLocale());
        // Parses the "dataInicial" and "dataFinal" arguments, which are date-only strings, so the
        // parsed bounds fall at midnight of their day.
        dateFormatDateBase = new SimpleDateFormat("yyyy-MM-dd", VirtualGymMainLoginActivity.getMyLocale());
        dateFormatMonth = new SimpleDateFormat("MMMM", VirtualGymMainLoginActivity.getMyLocale());
        imageViewSelectOption = rootView.findViewById(R.id.imageViewSelectOption);
        textViewSelectOption = rootView.findViewById(R.id.textViewSelectOption);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        // The fragment's own root view; the listener below measures the window through it.
        rootView = inflater.inflate(R.layout.confirm_session_layout, container, false);
        mainActivity = ((MainActivity) getActivity());
        this.importarAssets();

        // Detects the soft keyboard by comparing the visible window frame with the full root
        // height on every layout pass, since the platform gives no direct keyboard event. It hides
        // the shadow and apply bar and the activity's bottom menu while typing, and restores them
        // when the keyboard closes.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener = new ViewTreeObserver.OnGlobalLayoutListener(){
            public void onGlobalLayout() {
                try {
                    Rect r = new Rect();
                    rootView.getWindowVisibleDisplayFrame(r);
                    int screenHeight = rootView.getRootView().getHeight();

                    // r.bottom is the position above soft keypad or device button.
                    // if keypad is shown, the r.bottom is smaller than that before.
                    int keypadHeight = screenHeight - r.bottom;

                    // The empty first branch skips hiding when the keyboard was already open and
                    // both the shadow and main layout are not visible; in every other open case
                    // the shadow and apply bar are hidden.
                    if (keypadHeight > screenHeight * 0.15) { // 0.15 ratio is perhaps enough to determine keypad height.
                        // keyboard is opened
                        if(keyboardOpen == true && viewShadow.getVisibility() != View.VISIBLE && relativeLayoutMain.getVisibility() != View.VISIBLE){
                        }else{
                            viewShadow.setVisibility(View.GONE);
                            linearLayoutApply.setVisibility(View.GONE);
                        }
                        mainActivity.hideBottomMenu();
                        // Padding goes to zero here because the bottom menu is hidden; the closed
                        // branch restores 60 dp while the menu is shown.
                        relativeLayoutMain.setPadding(0, 0, 0, 0);
                        keyboardOpen = true;
                    }
                    else {
                        // keyboard is closed
                        if(keyboardOpen == false && viewShadow.getVisibility() != View.GONE && relativeLayoutMain.getVisibility() != View.GONE){
                        }else{
                            viewShadow.setVisibility(View.VISIBLE);
                            linearLayoutApply.setVisibility(View.VISIBLE);
                        }
                        mainActivity.showBottomMenu();
                        relativeLayoutMain.setPadding(0, 0, 0, LayoutUtilities.dp2px(mainActivity, 60));
                        keyboardOpen = false;
                    }
                } catch (Exception ex) {

                }
            }
        });

        // Retrieve the parameters
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            idOpcoesReserva = bundle.getInt("idOpcoesReserva", 0);
            fk_idTiposReserva = bundle.getInt("fk_idTiposReserva", 0);
            // The argument key spells "Tipos" although the field says "Tipo"; callers must use
            // this exact key or the value stays 0.
            fk_idTipoPeriodoReserva = bundle.getInt("fk_idTiposPeriodoReserva", 0);
            duracao = bundle.getInt("duracao", 0);
            idPagamentoSessoes = bundle.getInt("idPagamentoSessoes", 0);
            try {
                // The Calendar is created before parsing, so a missing or unparseable string
                // leaves the bound at the current moment instead of null.
                dataInicial = Calendar.getInstance();
                String s = bundle.getString("dataInicial", "");
                Date d = dateFormatDateBase.parse(s);
                dataInicial.setTime(Objects.requireNonNull(d));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // Same fallback as the start date: a failed parse keeps the current moment, and
                // here the exception is dropped without logging.
                dataFinal = Calendar.getInstance();
                String s = bundle.getString("dataFinal", "");
                Date d = dateFormatDateBase.parse(s);
                dataFinal.setTime(Objects.requireNonNull(d));
            } catch (Exception e) {
            }
        }
        // Runs after the arguments are read because setLayout depends on the period type and the
        // date bounds.
        this.setLayout();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Once attached, the listener belongs to the window's observer, so it is removed there.
        mainActivity.getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(keyboardListener);
    }

    /**
     * Decides whether the option picker is needed, seeds the day and time from the current moment,
     * and attaches every listener. Period type 1 needs no option, so the apply button is enabled
     * at once. Any other type shows the picker only when at least one option shares that type;
     * otherwise the picker is hidden and the button stays disabled from importarAssets.
     */
    private void setLayout() {
        if(fk_idTipoPeriodoReserva != 1) {
            Log.d("RESTLIENT", "fk_idTipoPeriodoReserva: " + fk_idTipoPeriodoReserva);
            boolean exist = false;
            for (int i = 0; i < VirtualGymPTInfoActivity.optionsDescs.size(); i++) {
                // This local shadows the field of the same name, which is why the comparison below
                // reads the field through this.
                int fk_idTipoPeriodoReserva = VirtualGymPTInfoActivity.optionTypePeriodReserv.get(i);
                Log.d("RESTLIENT", "optionTypePeriodReserv: " + fk_idTipoPeriodoReserva);
                if(fk_idTipoPeriodoReserva == this.fk_idTipoPeriodoReserva) {
                    exist = true;
                    break;
                }
            }
            linearLayoutSelectOption.setVisibility(exist ? View.VISIBLE : View.GONE);
        }else{
            buttonApply.setEnabled(true);
            buttonApply.setBackgroundResource(R.drawable.custom_buttom_background);
            linearLayoutSelectOption.setVisibility(View.GONE);
        }
        // cal starts at the current date and time, and it is the single value the calendar taps
        // and the apply button modify.
        cal = Calendar.getInstance();
        hour = cal.get(Calendar.HOUR_OF_DAY);
        String h = String.valueOf(hour);
        // Pads single digits so the hint shows two characters: hour 9 becomes "09". Only the hint
        // is set, so an untouched field still submits the current hour held in the hour field.
        if (hour < 10)
            h = "0" + h;
        textViewHora.setHint(h);
        minute = cal.get(Calendar.MINUTE);
        String m = String.valueOf(minute);
        if (minute < 10)
            m = "0" + m;
        textViewMinute.setHint(m);
        // Day takes the zero-based Calendar month as is, matching how the tap handler below copies
        // months back from Day into Calendar.
        calendar.select(new Day(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)));
        changeDate();
        CalendarAdapter adapter = new CalendarAdapter(mainActivity, cal);
        calendar.setAdapter(adapter);
        // The bounds given to the widget may be null when no arguments were passed; the tap
        // handler below repeats the range check on its own.
        calendar.minDate = dataInicial;
        calendar.maxDate = dataFinal;
        calendar.setCalendarListener(new FlexibleCalendar.CalendarListener() {
            @Override
            public void onDaySelect() {
            }

            @Override
            public void onItemClick(View v) {

                // day_val keeps the current time of day while its date fields are replaced, so it
                // never equals a midnight bound exactly.
                Day day = calendar.getSelectedDay();
                Calendar day_val = Calendar.getInstance();
                day_val.set(Calendar.YEAR, day.getYear());
                day_val.set(Calendar.MONTH, day.getMonth());
                day_val.set(Calendar.DAY_OF_MONTH, day.getDay());

                // Rejects a tap only when the day lies outside the window and is not the same
                // calendar day as either bound. Example: the last allowed day at 15:00 is after
                // its midnight bound, yet its day fields match, so it is accepted. With null
                // bounds, Calendar.before and after return false, so every day passes.
                if ((day_val.before(dataInicial) || day_val.after(dataFinal))
                        && (!(day_val.get(Calendar.YEAR) == dataInicial.get(Calendar.YEAR) && day_val.get(Calendar.MONTH) == dataInicial.get(Calendar.MONTH) && day_val.get(Calendar.DAY_OF_MONTH) == dataInicial.get(Calendar.DAY_OF_MONTH))
                        && !(day_val.get(Calendar.YEAR) == dataFinal.get(Calendar.YEAR) && day_val.get(Calendar.MONTH) == dataFinal.get(Calendar.MONTH) && day_val.get(Calendar.DAY_OF_MONTH) == dataFinal.get(Calendar.DAY_OF_MONTH)))) {
                    return;
                }
                // Only the date fields change; the time fields keep the values seeded in setLayout
                // until the apply button overwrites hour, minute and second.
                cal.set(Calendar.YEAR, day.getYear());
                cal.set(Calendar.MONTH, day.getMonth());
                cal.set(Calendar.DAY_OF_MONTH, day.getDay());
                changeDate();
            }

            @Override
            public void onDataUpdate() {

            }

            @Override
            public void onMonthChange() {
                // Uses its own Calendar set to the first of the displayed month, so browsing
                // months changes only the month label and never the chosen day in cal.
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.YEAR, calendar.getYear());
                cal.set(Calendar.MONTH, calendar.getMonth());
                cal.set(Calendar.DAY_OF_MONTH, 1);
                changeMonth(cal);
            }

            @Override
            public void onWeekChange(int position) {

            }
        });

        // The min/max filter keeps typed hours within 0 to 23, and minutes below within 0 to 59.
        textViewHora.setFilters(new InputFilter[]{new LayoutUtilities.InputFilterMinMax("0", "23")});
        textViewHora.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // An empty or non-numeric field fails the parse and leaves hour unchanged, so
                    // clearing the field keeps the last valid value or the current hour.
                    hour = Integer.parseInt(s.toString());
                } catch (Exception e) {
                }
            }
        });

        textViewMinute.setFilters(new InputFilter[]{new LayoutUtilities.InputFilterMinMax("0", "59")});
        textViewMinute.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Same rule as the hour field: a failed parse keeps the previous minute.
                    minute = Integer.parseInt(s.toString());
                } catch (Exception e) {
                }
            }
        });

        // The click handler is attached only when any options exist; with none, tapping the picker
        // does nothing.
        if (VirtualGymPTInfoActivity.optionsDescs.size() >= 1) {
            linearLayoutSelectOption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing focus first moves focus away from the hour and minute fields before
                    // the bottom dialog opens.
                    View view = mainActivity.getCurrentFocus();
                    if (view != null) {
                        view.clearFocus();
                    }
                    imageViewSelectOption.setImageResource(R.drawable.seta_branco_up);
                    final CustomBottomDialog dialog = new CustomBottomDialog(mainActivity);
                    List<String> names_list = new ArrayList<>();
                    List<Integer> images_list = new ArrayList<>();
                    List<View.OnClickListener> clicks_list = new ArrayList<>();
                    int count_options = VirtualGymPTInfoActivity.optionsDescs.size();
                    int required_optionTypePeriodReserv =  fk_idTipoPeriodoReserva;
                    // Walks the four static lists in step by index, so optionsDescs,
                    // optionTypePeriodReserv, optionsIds and optionsReservationTypeIds must all
                    // have the same length and order. Only options whose period type equals this
                    // screen's type are offered.
                    for (int i = 0; i < count_options; i++) {
                        int optionTypePeriodReserv = VirtualGymPTInfoActivity.optionTypePeriodReserv.get(i);
                        if(optionTypePeriodReserv == required_optionTypePeriodReserv){
                            // Copied into final locals so each row's click handler keeps the ids
                            // and text of its own index.
                            final int optionsIds = VirtualGymPTInfoActivity.optionsIds.get(i);
                            final int optionsReservationTypeIds = VirtualGymPTInfoActivity.optionsReservationTypeIds.get(i);
                            final String optionDesc = VirtualGymPTInfoActivity.optionsDescs.get(i);
                            names_list.add(optionDesc);
                            images_list.add(R.drawable.transparent);
                            clicks_list.add(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    textViewSelectOption.setText(optionDesc);
                                    textViewSelectOption.setTextColor(Color.BLACK);
                                    textViewSelectOption.setTypeface(null, Typeface.BOLD);
                                    imageViewSelectOption.setImageResource(R.drawable.seta_branco_down);
                                    buttonApply.setEnabled(true);
                                    buttonApply.setBackgroundResource(R.drawable.custom_buttom_background);
                                    // Picking an option is what enables the apply button for
                                    // non-type-1 periods and stores the ids the generic request
                                    // sends.
                                    selectedOptionId = optionsIds;
                                    selectedReservationTypeId = optionsReservationTypeIds;
                                    dialog.dismissDialog();
                                }
                            });
                        }
                    }
                    // Resets the arrow whether the dialog closes through a pick or by being
                    // dismissed in any other way.
                    dialog.setOnDismissListner(new DialogInterface.OnDismissListener(){
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            imageViewSelectOption.setImageResource(R.drawable.seta_branco_down);
                        }
                    });
                    dialog.setUPDialog(names_list, images_list, clicks_list);
                    dialog.showDialog();
                }
            });
        }

        buttonApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Seconds are zeroed and the typed hour and minute are merged into the chosen day,
                // so the submitted timestamp has whole minutes.
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.HOUR_OF_DAY, hour);
                cal.set(Calendar.MINUTE, minute);
                // Both argument ids must be nonzero for the generic endpoint; any zero routes the
                // booking to the personal trainer endpoint.
                if (idOpcoesReserva != 0 && fk_idTiposReserva != 0) {
                    insertReservationOfGeneric(cal.getTime());
                } else {
                    insertReservationOfPt(cal.getTime());
                }
            }
        });
    }

    /**
     * Refreshes the full date label and the month label together from cal; called on start and
     * after each accepted tap.
     */
    private void changeDate() {
        textViewSessionDate.setText(dateFormat.format(cal.getTime()));
        changeMonth(cal);
    }

    private void changeMonth(Calendar cal) {
        textViewMonth.setText(dateFormatMonth.format(cal.getTime()));
    }

    /**
     * Sends a generic reservation with the picked option and reservation type, the member and
     * staff numbers read from shared preferences, and the payment id. If building the JSON throws,
     * entity stays null and is posted as is. A progress dialog covers the whole request and is
     * dismissed on every outcome.
     */
    public void insertReservationOfGeneric(final Date date) {
        SharedPreferences sharedPreferences = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        final ProgressDialog progressDialog = ProgressDialog.show(mainActivity, "", mainActivity.getSafeString(R.string.wait_progress_dialog_message));
        JSONObject jsonParams = new JSONObject();
        StringEntity entity = null;
        try {
            jsonParams.put("data_reserva", this.dateFormatDateTimeBase.format(date));
            jsonParams.put("fk_idOpcoesReserva", this.selectedOptionId);
            jsonParams.put("fk_idTiposReserva", this.selectedReservationTypeId);
            jsonParams.put("fk_numFuncionario", sharedPreferences.getString("numGestorCliente", ""));
            jsonParams.put("fk_numSocio", sharedPreferences.getString("numSocio", ""));
            jsonParams.put("idPagamento", idPagamentoSessoes);
            jsonParams.put("isClient", 1);
            entity = new StringEntity(jsonParams.toString(), "UTF-8");

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The token is read again on each request; when none is stored, the literal "accessToken"
        // is sent.
        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

        RestClient.postJson(mainActivity, Constants.BASE_URL, "apiCalendarAndSchedule.php?method=addGenericReservation", entity, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String responseString = new String(response, StandardCharsets.UTF_8);
                try {
                    // The success flag arrives as a string and is parsed to an int; only a value
                    // of 1 closes this screen with "update" and records the booked date for the
                    // period details screen.
                    if (Integer.parseInt(new JSONObject(responseString).getString("successAddGenericReservation")) == 1) {
                        try {

                            mainActivity.closeCurrentFragment("update", null);
                            VirtualGymPeriodDetailsActivity.seletedDate = date;
                        } catch (Exception e) {
                        }
                    } else {
                        // A failed booking shows the server's title and message when both exist
                        // and the message is non-empty, falls back to the message alone, and stays
                        // silent when the message is empty or missing.
                        if (new JSONObject(responseString).has("title") && new JSONObject(responseString).has("message") && !new JSONObject(responseString).getString("message").equals("")) {
                            LayoutUtilities.showAlertDialogMessage(mainActivity, new JSONObject(responseString).getString("title"), new JSONObject(responseString).getString("message"));
                        } else {
                            if (new JSONObject(responseString).has("message") && !new JSONObject(responseString).getString("message").equals("")) {
                                LayoutUtilities.showAlertDialogMessage(mainActivity, "", new JSONObject(responseString).getString("message"));
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Unparseable JSON is reported as a communication error; the dismiss below
                    // then runs a second time on the same dialog.
                    progressDialog.dismiss();
                    LayoutUtilities.showAlertDialogMessage(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                }
                progressDialog.dismiss();

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                LayoutUtilities.showAlertDialogMessage(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Sends a personal trainer session with the member and staff numbers, the duration from the
     * arguments and the payment id. dataSessao is added only for a non-null date; the apply button
     * always passes one. The response handling differs from the generic path: any server message
     * is shown before the success flag is checked.
     */
    public void insertReservationOfPt(final Date date) {
        SharedPreferences sharedPreferences = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        final ProgressDialog progressDialog = ProgressDialog.show(mainActivity, "", mainActivity.getSafeString(R.string.wait_progress_dialog_message));
        JSONObject jsonParams = new JSONObject();
        StringEntity entity = null;
        try {
            jsonParams.put("fk_numSocio", sharedPreferences.getString("numSocio", ""));
            jsonParams.put("fk_numFuncionario", sharedPreferences.getString("numGestorCliente", ""));
            jsonParams.put("duracao", this.duracao);
            jsonParams.put("idPagamento", idPagamentoSessoes);
            if (date != null) {
                jsonParams.put("dataSessao", this.dateFormatDateTimeBase.format(date));
            }
            entity = new StringEntity(jsonParams.toString(), "UTF-8");

        } catch (Exception e) {
            e.printStackTrace();
        }

        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

        RestClient.postJson(mainActivity, Constants.BASE_URL, "apiPTServices.php?method=addReservationOfPt", entity, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String responseString = new String(response, StandardCharsets.UTF_8);
                try {
                    boolean mensage_mostrar = false;
                    JSONObject json = new JSONObject(responseString);
                    // A title plus message, or a message alone, is shown whether or not the
                    // booking succeeded, and mensage_mostrar records that a dialog is now open.
                    if (new JSONObject(responseString).has("title") && new JSONObject(responseString).has("message")) {
                        mensage_mostrar = true;
                        showDialogMessage(new JSONObject(responseString).getString("title"), new JSONObject(responseString).getString("message"));
                    } else {
                        if (new JSONObject(responseString).has("message")) {
                            mensage_mostrar = true;
                            showDialogMessage("", new JSONObject(responseString).getString("message"));
                        }
                    }
                    // On success the screen closes here only when no message was shown; otherwise
                    // closing is left to the dialog's button, so the user reads the message first.
                    // The booked date is recorded in both cases.
                    if (Integer.parseInt(json.getString("successAddReservationOfPt")) == 1) {
                        try {
                            if (!mensage_mostrar) {
                                mainActivity.closeCurrentFragment("update", null);
                            }
                            VirtualGymPeriodDetailsActivity.seletedDate = date;
                        } catch (Exception e) {
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                    LayoutUtilities.showAlertDialogMessage(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                }
                progressDialog.dismiss();

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                LayoutUtilities.showAlertDialogMessage(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Despite the parameter names, the first argument is the dialog title and the second its body
     * text. The single button both hides the dialog and closes this screen with "update",
     * whichever way the request ended.
     */
    private  void showDialogMessage(String message, String description) {
        final LayoutUtilities.CustomDialog customDialog = new LayoutUtilities.CustomDialog(mainActivity, message, description);

        customDialog.setNegativeLabel(mainActivity.getString(R.string.settings_fragment_4), new View.OnClickListener() {
            public void onClick(View v) {
                mainActivity.closeCurrentFragment("update", null);
                customDialog.hideDialog();
            }
        });

        customDialog.showDialog();
    }

    /**
     * Asks the host to resize the window for the keyboard, which is what makes the visible display
     * frame shrink so the layout listener in onCreateView can detect it.
     */
    @Override
    public int getSoftInput() {
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
    }

    @Override
    public int getFragmentType() {
        return 0;
    }
}

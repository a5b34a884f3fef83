/*
 * Shows the details of one group class and lets the member act on it: pre-reserve or remove a
 * reservation, join or leave the waiting list, book or cancel a live session, and open its links.
 * onCreateView binds the views through importarAssets, reads the class from the fragment
 * arguments, and renders it with setLayout. The class comes either as a schedule item plus JSON
 * (type 1) or as a ClassesItem (type 2), and for type 2 setLayout hands on to setButtonsLayout.
 * Each action posts JSON to the group-classes API through RestClient and then re-renders through
 * reload or asks the list screen, found on MainActivity's fragment stack, to refresh. Waiting-list
 * changes update the item before the request is sent and roll back when it fails.
 */
package com.belvidex.OMeuGinasio.onlinereservations;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.belvidex.OMeuGinasio.R;
import com.belvidex.OMeuGinasio.library.Constants;
import com.belvidex.OMeuGinasio.library.ConstantsNew;
import com.belvidex.OMeuGinasio.library.LayoutUtilities;
import com.belvidex.OMeuGinasio.library.RestClient;
import com.belvidex.OMeuGinasio.login.VirtualGymMainLoginActivity;
import com.belvidex.OMeuGinasio.navigationdrawer.MainActivity;
import com.belvidex.OMeuGinasio.schedule.VirtualGymScheduleFragment;

import cz.msebera.android.httpclient.Consts;
import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields hold the parsed arguments, the bound views and the labels chosen by the caller. setLayout
 * and setButtonsLayout change view visibility and listeners in place, so a second render through
 * reload starts from whatever state the previous render left behind.
 */
public class VirtualGroupClassesDetailsFragment extends Fragment {
    /**
     * Set by casting getActivity in onCreateView. Every string lookup, dialog, preference read and
     * request goes through it, so this fragment works only inside MainActivity, and main must be
     * assigned before importarAssets runs.
     */
    MainActivity main;
    /**
     * Parsed from the "info" argument and read only by the type 1 branch of setLayout. A missing
     * key there throws a JSONException out of setLayout.
     */
    JSONObject info;
    /**
     * Parsed from the "reservesInfo" argument. In type 1 it supplies every count and capacity, the
     * secondary teachers, the start date and time, and the registration data.
     */
    JSONObject reservesInfo;
    /**
     * Comes from the "item" argument. When it is non-null, onCreateView renders type 1, even if a
     * ClassesItem was also passed.
     */
    VirtualGymScheduleFragment.Item item;
    /**
     * Comes from the "item2" argument and is used when item is null. reload replaces it, and every
     * handler in setButtonsLayout reads this field at click time rather than a captured copy.
     */
    VirtualGymListClassesActivity.ClassesItem classesItem;
    /**
     * Fixed width in dp passed to setDynamicPaddingWidthFixedWidth for the waiting-list button
     * text.
     */
    int buttonDp = 170;

    LinearLayout linearLayoutLive;
    TextView textViewLocal;
    View viewHorizontalLabel;
    TextView textViewRes1;
    View textViewRes1Sep;
    TextView textViewRes2;
    TextView textViewOnline1;
    View textViewOnline1Sep;
    TextView textViewOnline2;
    TextView textViewLive1;
    View textViewLive1Sep;
    TextView textViewLive2;
    ImageView imageViewClassImg;
    TextView textViewName;
    TextView textViewCals;
    TextView textViewIntensidade;
    ImageView imageViewIntensidade;
    LinearLayout linearLayoutOnline;
    LinearLayout linearLayoutRes;
    TextView textViewDuration;
    TextView textViewHour;
    /**
     * Private preferences file "com.virtualgym", opened in importarAssets. addToWaitingList and
     * makePreReserve read "numSocio" from it; the other methods reopen the same file themselves.
     */
    SharedPreferences prefs;
    /**
     * Parses the class hour as "HH:mm:ss" so the live-cancel dialog can show it as "HH:mm"; for
     * example "18:30:00" becomes "18:30".
     */
    SimpleDateFormat DATE_FORMAT_HOUR_MINUTS;
    SimpleDateFormat DATE_FORMAT_HOUR_MINUTS_completo;
    ImageView imageViewProf;
    TextView textViewProfName;
    TextView textViewProfSec;
    TextView textViewDesc;
    TextView textViewLive;
    TextView textViewLotacaoLabel;
    ImageView imageViewCals;


    RelativeLayout relativeLayoutButtonReserve;
    TextView textViewButtonReserve;
    LinearLayout linearLayoutPreReserves;

    RelativeLayout relativeLayoutRemoveReserve;
    LinearLayout linearLayoutRemoveReserve;
    TextView textViewRemoveReserve;
    LinearLayout linearLayoutApply;
    LinearLayout linearLayoutApply2;

    ImageView imageViewSeeMessage;

    RelativeLayout relativeLayoutWaitingList;
    LinearLayout linearLayoutWaitingList;
    TextView textViewWaitingList;

    LinearLayout linearLayoutLiveReserves;

    RelativeLayout relativeLayoutLiveReserves;
    TextView textViewWaitingLiveReserves;
    LinearLayout linearLayoutseeLive;

    ImageView imageViewReserveMessage;

    /**
     * Shared progress dialog from getInstance. It is shown before the requests of
     * desmarcarReservaLive, reservLive, desmarcarPreReserva and makePreReserve. On success paths
     * that hand off to the list screen through reloadGroupClass, this file does not hide it.
     */
    private LayoutUtilities.CustomProgressDialog customProgres;
    /**
     * Read from the "color" argument, where getInt yields 0 when the key is missing. The type 1
     * render overwrites it with the blue resource colour.
     */
    Integer color;

    /**
     * Labels for the waiting-list button: the first is shown while idPreReservasListaEspera is 0,
     * the second otherwise.
     */
    String enterWaitingList;
    String leaveWaitingList;

    TextView textViewTipoPres;
    TextView textViewTipoOnline;
    /**
     * Button labels. They are first set from string resources and then replaced by the caller's
     * arguments in onCreateView.
     */
    String namePreReservationButton;
    String nameReservationButton;
    String nameLiveReservationButton;
    /**
     * Sent as fk_idGinasio only when cancelling a live booking.
     */
    String idGinasio;

    /**
     * Inflates the layout, binds the views, reads the class and labels from the arguments, and
     * renders type 1 or type 2. Without arguments only the live rows and type labels are hidden
     * and nothing else is filled in.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.group_classes_details_new, container, false);
        main = (MainActivity) getActivity();

        // Runs before the arguments are read because setLayout needs the view fields and the
        // formats created there.
        importarAssets(view);

        if (getArguments() != null) {
            // A JSONException here leaves info or reservesInfo null. Any other exception in this
            // block is swallowed silently, so item may be set while the JSON is missing;
            // setLayout(1) would then fail.
            try {
                item = getArguments().getParcelable("item");
                try {
                    info = new JSONObject(getArguments().getString("info", null));
                    reservesInfo = new JSONObject(getArguments().getString("reservesInfo", null));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
            }

            // Defaults are resolved before the second try block, so they survive only when that
            // block throws before reaching the lines that overwrite them.
            namePreReservationButton = main.getSafeString(R.string.list_pt_reservations_3);
            nameReservationButton = main.getSafeString(R.string.list_pt_reservations_8);
            nameLiveReservationButton = main.getSafeString(R.string.list_pt_reservations_4);

            // Reads the type 2 arguments in order. An exception part way through leaves the
            // remaining fields at their earlier values.
            try {
                classesItem = getArguments().getParcelable("item2");
                enterWaitingList = getArguments().getString("enterWaitingList");
                leaveWaitingList = getArguments().getString("leaveWaitingList");
                // Bundle.getString returns null for a missing key, so these assignments replace
                // the resource defaults with null when the caller did not pass the labels.
                namePreReservationButton = getArguments().getString("namePreReservationButton");
                nameReservationButton = getArguments().getString("nameReservationButton");
                nameLiveReservationButton = getArguments().getString("nameLiveReservationButton");
                idGinasio = getArguments().getString("idGinasio");
                // Read last, so it is skipped whenever an earlier line in this block throws.
                color = getArguments().getInt("color");
            } catch (Exception e) {
            }
        }

        // The live rows start hidden; only setButtonsLayout shows them again, and only when
        // classesItem.canGoLive is true.
        linearLayoutseeLive.setVisibility(View.GONE);
        linearLayoutLiveReserves.setVisibility(View.GONE);

        // Both type labels start hidden. Only setButtonsLayout decides whether they appear, so
        // type 1 never shows them.
        textViewTipoPres.setVisibility(View.GONE);
        textViewTipoOnline.setVisibility(View.GONE);

        // Type 1 is the schedule item with its JSON; type 2 is the ClassesItem. A JSONException
        // from either render is printed, and the screen stays partly filled.
        if (item != null) {
            try {
                setLayout(1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (classesItem != null) {
            try {
                setLayout(2);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return view;
    }

    /**
     * Creates the time formats and preferences and binds every view field. setLayout uses these
     * fields without null checks, so this must run first, and main must already be set because
     * prefs is opened through it.
     */
    private void importarAssets(View view) {
        // Both formats use the app locale from VirtualGymMainLoginActivity, so the digits and
        // separators follow the login screen's locale choice.
        DATE_FORMAT_HOUR_MINUTS_completo = new SimpleDateFormat("HH:mm:ss", VirtualGymMainLoginActivity.getMyLocale());
        DATE_FORMAT_HOUR_MINUTS = new SimpleDateFormat("HH:mm", VirtualGymMainLoginActivity.getMyLocale());
        prefs = main.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

        // getInstance returns a shared dialog, so a request started here may be hidden by code
        // elsewhere that uses the same instance.
        customProgres = LayoutUtilities.CustomProgressDialog.getInstance();

        viewHorizontalLabel = view.findViewById(R.id.viewHorizontalLabel);

        textViewLocal = view.findViewById(R.id.textViewLocal);
        textViewDuration = view.findViewById(R.id.textViewDuration);
        textViewHour = view.findViewById(R.id.textViewHour);

        textViewOnline1 = view.findViewById(R.id.textViewOnline1);
        textViewOnline1Sep = view.findViewById(R.id.textViewOnline1Sep);
        textViewOnline2 = view.findViewById(R.id.textViewOnline2);

        textViewRes1 = view.findViewById(R.id.textViewRes1);
        textViewRes1Sep = view.findViewById(R.id.textViewRes1Sep);
        textViewLive1Sep = view.findViewById(R.id.textViewLive1Sep);
        textViewRes2 = view.findViewById(R.id.textViewRes2);

        textViewLive1 = view.findViewById(R.id.textViewLive1);
        textViewLive2 = view.findViewById(R.id.textViewLive2);

        imageViewClassImg = view.findViewById(R.id.imageViewClassImg);
        imageViewProf = view.findViewById(R.id.imageViewProf);
        imageViewCals = view.findViewById(R.id.imageViewCals);
        textViewProfName = view.findViewById(R.id.textViewProfName);
        textViewProfSec = view.findViewById(R.id.textViewProfSec);

        textViewDesc = view.findViewById(R.id.textViewDesc);
        linearLayoutLive = view.findViewById(R.id.linearLayoutLive);
        textViewLotacaoLabel = view.findViewById(R.id.textViewLotacaoLabel);
        textViewLive = view.findViewById(R.id.textViewLive);

        textViewName = view.findViewById(R.id.textViewName);
        textViewCals = view.findViewById(R.id.textViewCals);
        textViewIntensidade = view.findViewById(R.id.textViewIntensidade);
        imageViewIntensidade = view.findViewById(R.id.imageViewIntensidade);
        linearLayoutPreReserves = view.findViewById(R.id.linearLayoutPreReserves);
        linearLayoutOnline = view.findViewById(R.id.linearLayoutOnline);
        linearLayoutRes = view.findViewById(R.id.linearLayoutRes);

        relativeLayoutButtonReserve = view.findViewById(R.id.relativeLayoutButtonReserve);
        textViewButtonReserve = view.findViewById(R.id.textViewButtonReserve);

        linearLayoutRemoveReserve = view.findViewById(R.id.linearLayoutRemoveReserve);
        linearLayoutApply = view.findViewById(R.id.linearLayoutApply);
        linearLayoutApply2 = view.findViewById(R.id.linearLayoutApply2);

        relativeLayoutRemoveReserve = view.findViewById(R.id.relativeLayoutRemoveReserve);
        textViewRemoveReserve = view.findViewById(R.id.textViewRemoveReserve);
        imageViewReserveMessage = view.findViewById(R.id.imageViewReserveMessage);

        linearLayoutWaitingList = view.findViewById(R.id.linearLayoutWaitingList);
        relativeLayoutWaitingList = view.findViewById(R.id.relativeLayoutWaitingList);
        textViewWaitingList = view.findViewById(R.id.textViewWaitingList);
        imageViewSeeMessage = view.findViewById(R.id.imageViewSeeMessage);

        linearLayoutLiveReserves = view.findViewById(R.id.linearLayoutLiveReserves);
        relativeLayoutLiveReserves = view.findViewById(R.id.relativeLayoutLiveReserves);
        textViewWaitingLiveReserves = view.findViewById(R.id.textViewWaitingLiveReserves);
        linearLayoutseeLive = view.findViewById(R.id.linearLayoutseeLive);

        textViewTipoPres = view.findViewById(R.id.textViewTipoPres);
        textViewTipoOnline = view.findViewById(R.id.textViewTipoOnline);

    }

    /**
     * Collects display strings from one source and then applies a shared rendering. Type 1 reads
     * info, reservesInfo and item; type 2 reads classesItem; any other value fills empty strings.
     * Type 1 throws JSONException when a required key is missing, and this happens before any view
     * is touched.
     */
    private void setLayout(int type) throws JSONException {
        String total;
        String ltTotal;
        String online;
        String ltOnline;

        String reserves;
        String ltReserves;

        String local;
        String description;
        String calsStr;
        int nLiveLinks;
        String imageClass;
        String imageProf;
        String profName;
        String duration;
        String hour;
        String name;
        String profsSecond;
        String intensidade;
        int intensidadeInt;

        // In type 1 the counts come as strings from reservesInfo, and nLiveLinks stays 0, so the
        // live row is always hidden for this type.
        if (type == 1) {
            local = info.getString("estudio");

            total = reservesInfo.getString("totalPreReservas");
            ltTotal = reservesInfo.getString("lotacaoPreReservas");

            reserves = reservesInfo.getString("totalReservas");
            ltReserves = reservesInfo.getString("lotacaoTotal");
            online = reservesInfo.getString("totalReservasOnline");
            ltOnline = reservesInfo.getString("lotacaoTotalOnline");

            description = info.getString("descricao_breve");
            // The calorie label appears only above 100: a value of 250 is formatted into the
            // label, while 80 gives null and hides it. A missing or non-numeric value lands in the
            // catch and also hides it.
            try {
                if (info.getInt("cals") > 100)
                    calsStr = String.format(main.getSafeString(R.string.cals_label_format), info.getString("cals"));
                else
                    calsStr = null;
            } catch (Exception e) {
                calsStr = null;
            }

            // Type 1 intensity is an int from info, meant to be 1 to 4. The string form stays "0",
            // so the roman-numeral branch below is skipped.
            intensidade = "0";
            intensidadeInt = info.getInt("intensidade");
            // Image URLs are a constant base followed by the image name or staff number and
            // ".jpg". The JSON value is used as given, without encoding.
            imageClass = Constants.AMAZON_USER_IMAGES_URL_GROUP_CLASSES + info.getString("nome_imagem") + ".jpg";
            imageProf = Constants.AMAZON_USER_IMAGES_URL_PROF + info.getString("numFuncionario") + ".jpg";
            duration = item.duration;
            hour = String.valueOf(item.hour);
            name = String.valueOf(item.label1);
            nLiveLinks = 0;

            // The secondary teachers arrive as one string separated by ", ". With two names, "A,
            // B" splits into two parts and uses the plural format; "A" uses the singular one. The
            // whole original string, not the array, is passed to the format.
            profsSecond = reservesInfo.getString("professoresSecundarios");
            if (!profsSecond.equals("") && !profsSecond.equals("null")) {
                String[] profsSecond_ = profsSecond.split(", ");
                if (profsSecond_.length > 1)
                    profsSecond = String.format(main.getSafeString(R.string.profs_sec_plural), profsSecond);
                else
                    profsSecond = String.format(main.getSafeString(R.string.profs_sec_singular), profsSecond);
            } else {
                // An empty or "null" value hides the row. Nothing in this file sets it visible
                // again, so it stays hidden on later renders of this fragment.
                textViewProfSec.setVisibility(View.GONE);
                profsSecond = "";
            }
            profName = String.valueOf(item.label2);
        } else if (type == 2) {
            // Type 2 reads the same values from ClassesItem fields, all held as strings, so the
            // shared code below treats both sources alike.
            local = classesItem.localAtividade;
            total = classesItem.totalPreReservas;
            ltTotal = classesItem.lotacaoTotalPreReservas;

            reserves = classesItem.totalReservas;
            ltReserves = classesItem.lotacaoTotal;
            online = classesItem.totalReservasOnline;
            ltOnline = classesItem.lotacaoTotalOnline;

            description = classesItem.descricao_breve;
            // The number of live links feeds the live-row check further down; 0 hides the row
            // whatever the capacity.
            nLiveLinks = classesItem.liveLinks.size();
            try {
                // Same threshold as type 1, but the value is parsed from the gasto_calorico
                // string: "120" is shown, while "90", "" or "abc" give null.
                if (Integer.parseInt(classesItem.gasto_calorico) > 100)
                    calsStr = String.format(main.getSafeString(R.string.cals_label_format), classesItem.gasto_calorico);
                else
                    calsStr = null;
            } catch (Exception e) {
                calsStr = null;
            }

            // Type 2 intensity is a roman-numeral code. intensidadeInt is set to 0 so the
            // rendering below falls through to the string branch.
            intensidade = classesItem.code;
            intensidadeInt = 0;
            imageClass = Constants.AMAZON_USER_IMAGES_URL_GROUP_CLASSES + classesItem.nome_imagem + ".jpg";
            imageProf = Constants.AMAZON_USER_IMAGES_URL_PROF + classesItem.numFuncionario + ".jpg";
            duration = classesItem.duracao;
            hour = String.valueOf(classesItem.hora);
            name = String.valueOf(classesItem.nomeAtividade);
            profName = String.valueOf(classesItem.professorResponsavel);

            if (!classesItem.professoresSecundarios.equals("") && !classesItem.professoresSecundarios.equals("null")) {
                String[] profsSecond_ = classesItem.professoresSecundarios.split(", ");
                if (profsSecond_.length > 1)
                    profsSecond = String.format(main.getSafeString(R.string.profs_sec_plural), classesItem.professoresSecundarios);
                else
                    profsSecond = String.format(main.getSafeString(R.string.profs_sec_singular), classesItem.professoresSecundarios);
            } else {
                textViewProfSec.setVisibility(View.GONE);
                profsSecond = "";
            }
        } else {
            // Fallback for an unknown type. Empty counts render as "-", their blocks are hidden,
            // and the hour stays blank because parsing "" fails.
            total = "";
            ltTotal = "";
            online = "";
            ltOnline = "";
            reserves = "";
            ltReserves = "";
            local = "";
            description = "";
            calsStr = null;
            intensidadeInt = 0;
            nLiveLinks = 0;
            imageClass = "";
            imageProf = "";
            profName = "";
            duration = "";
            hour = "";
            name = "";
            profsSecond = "";
            intensidade = "0";
        }

        // The live row shows only with a live capacity other than "0" and at least one link. Type
        // 1 always hides it because nLiveLinks is 0 there.
        if (ltOnline.equals("0") || nLiveLinks == 0) {
            linearLayoutLive.setVisibility(View.GONE);
            textViewLive.setVisibility(View.GONE);
        } else {
            linearLayoutLive.setVisibility(View.VISIBLE);
            textViewLive.setVisibility(View.VISIBLE);
        }

        textViewLocal.setText(local);

        // The three flags together decide only whether the shared capacity label above the blocks
        // is shown.
        boolean hidePrereserves = false, hideReserves = false, hideLiveReserves = false;

        // An empty count is shown as "-" so the layout keeps a value in each slot.
        textViewOnline1.setText(total.equals("") ? "-" : total);
        textViewOnline2.setText(ltTotal.equals("") ? "-" : ltTotal);

        // The pre-reservation block hides when both values are empty or the capacity is exactly
        // "0". For example, total "3" with capacity "0" hides it, and total "" with capacity "20"
        // shows "-" and "20".
        if ((total.equals("") && ltTotal.equals("")) || ltTotal.equals("0")) {
            linearLayoutOnline.setVisibility(View.GONE);
            hidePrereserves = true;
        }

        textViewRes1.setText(reserves.equals("") ? "-" : reserves);
        textViewRes2.setText(ltReserves.equals("") ? "-" : ltReserves);

        // Same rule for in-person reservations: the block hides on two empties or a capacity of
        // exactly "0".
        if ((reserves.equals("") && ltReserves.equals("")) || ltReserves.equals("0")) {
            linearLayoutRes.setVisibility(View.GONE);
            hideReserves = true;
        }

        // Only type 2 items carry live data. With no classesItem, the live counts always count as hidden
        // for the capacity label.
        if (classesItem != null && !classesItem.lotacaoTotalOnline.equals("") && Integer.parseInt(classesItem.lotacaoTotalOnline) != 0 && classesItem.liveLinks.size() != 0) {
            hideLiveReserves = false;
        } else
            hideLiveReserves = true;

        // The capacity label hides only when all three blocks are hidden. INVISIBLE keeps its
        // space, so the rows below do not shift.
        if (!(hidePrereserves && hideReserves && hideLiveReserves))
            textViewLotacaoLabel.setVisibility(View.VISIBLE);
        else
            textViewLotacaoLabel.setVisibility(View.INVISIBLE);

        // The live counts are set even when the live row is hidden, so the row holds current
        // values if a later render shows it.
        textViewLive1.setText(online.equals("") ? "-" : online);
        textViewLive2.setText(ltOnline.equals("") ? "-" : ltOnline);

        textViewDesc.setText(description);
        // INVISIBLE rather than GONE keeps the space of the calorie icon and text when there is no
        // value.
        if (calsStr != null) {
            textViewCals.setText(calsStr);
            imageViewCals.setVisibility(View.VISIBLE);
            textViewCals.setVisibility(View.VISIBLE);
        } else {
            imageViewCals.setVisibility(View.INVISIBLE);
            textViewCals.setVisibility(View.INVISIBLE);
        }

        if (intensidadeInt != 0) {
            if (intensidadeInt == 1) {
                textViewIntensidade.setText(R.string.int_baixa);
                imageViewIntensidade.setImageResource(R.drawable.intensidade1);
            } else if (intensidadeInt == 2) {
                textViewIntensidade.setText(R.string.int_moderada);
                imageViewIntensidade.setImageResource(R.drawable.intensidade2);
            } else if (intensidadeInt == 3) {
                textViewIntensidade.setText(R.string.int_moderada_alta);
                imageViewIntensidade.setImageResource(R.drawable.intensidade3);
            } else if (intensidadeInt == 4) {
                textViewIntensidade.setText(R.string.int_alta);
                imageViewIntensidade.setImageResource(R.drawable.intensidade4);
            }
        } else if (!intensidade.equals("0")) {
            if (intensidade.equals("I")) {
                textViewIntensidade.setText(R.string.int_baixa);
                imageViewIntensidade.setImageResource(R.drawable.intensidade1);
            } else if (intensidade.equals("II")) {
                textViewIntensidade.setText(R.string.int_moderada);
                imageViewIntensidade.setImageResource(R.drawable.intensidade2);
            } else if (intensidade.equals("III")) {
                textViewIntensidade.setText(R.string.int_moderada_alta);
                imageViewIntensidade.setImageResource(R.drawable.intensidade3);
            } else if (intensidade.equals("IV")) {
                textViewIntensidade.setText(R.string.int_alta);
                imageViewIntensidade.setImageResource(R.drawable.intensidade4);
            }
        }

        // Centre-crop by default. For a ClassesItem the Glide signature is the media change stamp,
        // so a new stamp changes the cache key and forces a fresh download of the class image.
        RequestOptions options = new RequestOptions()
                .centerCrop();

        if (classesItem != null)
            options = new RequestOptions().centerCrop().signature(new ObjectKey(classesItem.ultimaAlteracaoMedia));

        LayoutUtilities.loadImageWithGlide(main, R.drawable.no_image_conteudos, imageClass, imageViewClassImg, options);

        // The teacher photo is keyed on its own change stamp, so it refreshes apart from the class
        // image. Type 1 reuses the plain options.
        RequestOptions profOptions = classesItem != null
                ? new RequestOptions().centerCrop().signature(new ObjectKey(classesItem.ultimaAlteracaoFotoProf))
                : options;

        LayoutUtilities.loadImageWithGlide(main, R.drawable.userhome, imageProf, imageViewProf, profOptions);
        // Apostrophes are stripped from the duration, so "45'" is shown as "45 min.".
        textViewDuration.setText(duration.replace("'", "") + " min.");
        textViewName.setText(name);
        // Builds the time range on today's date. Hour "18:30:00" splits into 18 and 30, and
        // duration "45'" adds 45 minutes, giving "18:30 - 19:15". Calendar.add rolls over
        // midnight, so 23:30 plus 60 shows "23:30 - 00:30". Any parse failure shows the raw hour
        // instead.
        try {
            Calendar startTime = Calendar.getInstance();
            startTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hour.split(":")[0]));
            startTime.set(Calendar.MINUTE, Integer.parseInt(hour.split(":")[1]));
            Calendar endTime = Calendar.getInstance();
            endTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hour.split(":")[0]));
            endTime.set(Calendar.MINUTE, Integer.parseInt(hour.split(":")[1]));
            endTime.add(Calendar.MINUTE, Integer.parseInt(duration.replace("'", "")));
            SimpleDateFormat f = new SimpleDateFormat("HH:mm", VirtualGymMainLoginActivity.getMyLocale());
            textViewHour.setText(String.format("%s - %s", f.format(startTime.getTime()), f.format(endTime.getTime())));
        } catch (Exception e) {
            textViewHour.setText(hour);
        }
        textViewProfName.setText(profName);
        // Both teacher rows get a left icon sized by the value 35 passed to setLeftDrawable.
        LayoutUtilities.setLeftDrawable(main, textViewProfName, R.drawable.prof_180, 35);
        textViewProfSec.setText(profsSecond);
        LayoutUtilities.setLeftDrawable(main, textViewProfSec, R.drawable.group_prof_180, 35);

        // Type 1 opens from an existing reservation, so it shows only the removal row: the
        // pre-reserve and waiting-list rows are hidden.
        if (type == 1) {
            // If exists as reservation, make possible to unmark prereservation
            SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", VirtualGymMainLoginActivity.getMyLocale());
            final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", VirtualGymMainLoginActivity.getMyLocale());
            try {
                // dataInicio must match "yyyy-MM-dd HH:mm:ss". A ParseException skips the rest of
                // this block, leaving the rows at their layout defaults with no removal listener.
                // A missing key throws JSONException out of setLayout.
                Date dateActivity = DATE_TIME_FORMAT.parse(reservesInfo.getString("dataInicio"));

                linearLayoutApply.setVisibility(View.VISIBLE);
                linearLayoutRemoveReserve.setVisibility(View.VISIBLE);

                imageViewSeeMessage.setVisibility(View.INVISIBLE);

                linearLayoutPreReserves.setVisibility(View.GONE);
                linearLayoutWaitingList.setVisibility(View.GONE);

                // The inner catch handles only a missing modoPreReserva or data_registo and falls
                // back to the first removal label. A data_registo that does not parse escapes to
                // the outer catch and skips the removal listener.
                try {
                    final SimpleDateFormat DATA_FORMAT_FULL_TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", VirtualGymMainLoginActivity.getMyLocale());
                    SimpleDateFormat DATE_FORMAT_SHOWN = new SimpleDateFormat("dd/MM/yyyy '-' HH:mm", VirtualGymMainLoginActivity.getMyLocale());
                    String modoPreReserva = reservesInfo.getString("modoPreReserva");
                    Date dateRegisted = DATA_FORMAT_FULL_TIME.parse(reservesInfo.getString("data_registo"));
                    String registoStr = DATE_FORMAT_SHOWN.format(dateRegisted);
                    String textoAlert = main.getSafeString(R.string.label_registed_at) + " " + registoStr;
                    // The registration text is built now, and the mode label is chosen at click
                    // time: "0" selects one label and any other value selects the other.
                    imageViewReserveMessage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String modoPreReservaText = (modoPreReserva.equals("0")) ? main.getSafeString(R.string.list_pt_reservations_9) : main.getSafeString(R.string.list_pt_reservations_10);
                            String title = main.getSafeString(R.string.reserv_added_label);
                            new LayoutUtilities.CustomDialog(main, String.format(title, modoPreReservaText), textoAlert).setNegativeLabel(main.getSafeString(R.string.settings_fragment_4), null).showDialog();
                        }
                    });

                    if (modoPreReserva.equals("0")) {
                        textViewRemoveReserve.setText(main.getSafeString(R.string.remove_label) + main.getSafeString(R.string.list_pt_reservations_9));
                    } else {
                        textViewRemoveReserve.setText(main.getSafeString(R.string.remove_label) + main.getSafeString(R.string.list_pt_reservations_10));
                    }

                } catch (JSONException e) {
                    textViewRemoveReserve.setText(main.getSafeString(R.string.remove_label) + main.getSafeString(R.string.list_pt_reservations_9));
                }

                // Only the date part of dataInicio, in "yyyy-MM-dd" form, is sent when removing
                // the reservation.
                final String data_atividade = DATE_FORMAT.format(dateActivity);
                relativeLayoutRemoveReserve.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SharedPreferences prefs = main.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
                        // The schedule item's id is sent as the class id. The null last argument
                        // makes desmarcarPreReserva take its branch that closes this screen after
                        // success.
                        desmarcarPreReserva(data_atividade, prefs.getString("numSocio", ""), String.valueOf(item.id), null);
                    }
                });


            } catch (ParseException e) {
                e.printStackTrace();
            }

            // Type 1 always ends with the blue label colour, which also overwrites the colour
            // passed in the arguments.
            color = ContextCompat.getColor(main, R.color.gp_blue);
            viewHorizontalLabel.setBackgroundColor(color);

        } else {
            // Type 2 hands on to setButtonsLayout, which sets the label colour from the item's
            // reservation state.
            setButtonsLayout();
        }

    }

    /**
     * Configures the action rows for classesItem: pre-reserve or remove, waiting list, live booking, and
     * their dialogs. Visibility decisions build on each other, so the order of these blocks
     * matters.
     */
    private void setButtonsLayout() {

        // The in-person type label needs a non-empty, non-zero total capacity. Integer.parseInt
        // throws NumberFormatException on a non-numeric value.
        if (!classesItem.lotacaoTotal.equals("") && Integer.parseInt(classesItem.lotacaoTotal) != 0) {
            textViewTipoPres.setVisibility(View.VISIBLE);
        } else textViewTipoPres.setVisibility(View.GONE);

        // The live type label uses the same test as hideLiveReserves in setLayout: a non-zero live
        // capacity and at least one link.
        if (!classesItem.lotacaoTotalOnline.equals("") && Integer.parseInt(classesItem.lotacaoTotalOnline) != 0 && classesItem.liveLinks.size() != 0) {
            textViewTipoOnline.setVisibility(View.VISIBLE);
        } else textViewTipoOnline.setVisibility(View.GONE);

        // The in-person label is kept only when the live label also shows. The live label,
        // however, can still appear on its own.
        if (textViewTipoPres.getVisibility() != View.VISIBLE || textViewTipoOnline.getVisibility() != View.VISIBLE) {
            textViewTipoPres.setVisibility(View.GONE);
        }

        imageViewSeeMessage.setVisibility(View.INVISIBLE);

        final SimpleDateFormat DATA_FORMAT_FULL_TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", VirtualGymMainLoginActivity.getMyLocale());
        final SimpleDateFormat DATE_FORMAT_SHOWN = new SimpleDateFormat("dd/MM/yyyy '-' HH:mm", VirtualGymMainLoginActivity.getMyLocale());

        int colorGreen = ContextCompat.getColor(main, R.color.gp_green);

        // An empty or positive pre-reservation capacity enters this branch. A zero or negative
        // value goes to the else branch, which hides every reserve row. Rows are hidden first and
        // then reopened case by case.
        if (classesItem.lotacaoTotalPreReservas.equals("") || Integer.parseInt(classesItem.lotacaoTotalPreReservas) > 0) {
            linearLayoutPreReserves.setVisibility(View.GONE);
            linearLayoutRemoveReserve.setVisibility(View.GONE);
            linearLayoutWaitingList.setVisibility(View.GONE);
            imageViewSeeMessage.setVisibility(View.INVISIBLE);

            // The string "null" means no reservation is on record. Any other value counts as
            // registered and shows the removal row.
            if (!classesItem.dataRegistoReserva.equals("null")) {

                linearLayoutRemoveReserve.setVisibility(View.VISIBLE);

                int labelColor = ContextCompat.getColor(main, R.color.gp_blue);
                viewHorizontalLabel.setBackgroundColor(labelColor);

                // The label follows the global ConstantsNew.modoPreReserva, not a value on the
                // item: 0 selects one wording, and every other value selects the other.
                int modoPreReserva = ConstantsNew.modoPreReserva;
                if (modoPreReserva == 0) {
                    textViewRemoveReserve.setText(main.getSafeString(R.string.remove_label) + main.getSafeString(R.string.list_pt_reservations_9));
                } else {
                    textViewRemoveReserve.setText(main.getSafeString(R.string.remove_label) + main.getSafeString(R.string.list_pt_reservations_10));
                }

                // When the registration date does not parse, the message icon keeps whatever
                // listener an earlier render gave it.
                try {
                    Date dateRegisted = DATA_FORMAT_FULL_TIME.parse(classesItem.dataRegistoReserva);
                    String registoStr = DATE_FORMAT_SHOWN.format(dateRegisted);
                    final String textoAlert = main.getSafeString(R.string.label_registed_at) + " " + registoStr;
                    imageViewReserveMessage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int modoPreReserva = ConstantsNew.modoPreReserva;
                            String modoPreReservaText = (modoPreReserva == 0) ? main.getSafeString(R.string.list_pt_reservations_9) : main.getSafeString(R.string.list_pt_reservations_10);
                            String title = main.getSafeString(R.string.reserv_added_label);
                            new LayoutUtilities.CustomDialog(main, String.format(title, modoPreReservaText), textoAlert).setNegativeLabel(main.getSafeString(R.string.settings_fragment_4), null).showDialog();
                        }
                    });

                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                // Without a reservation, canPreReservateGroupClassNow decides between the reserve
                // button with a green label and an info icon with the server's explanation.
                if (classesItem.canPreReservateGroupClassNow) {
                    linearLayoutPreReserves.setVisibility(View.VISIBLE);

                    int labelColor = ContextCompat.getColor(main, R.color.gp_green);
                    viewHorizontalLabel.setBackgroundColor(labelColor);

                    int modoPreReserva = ConstantsNew.modoPreReserva;
                    if (modoPreReserva == 0) {
                        textViewButtonReserve.setText(namePreReservationButton);
                    } else {
                        textViewButtonReserve.setText(nameReservationButton);
                    }
                } else {
                    // The icon shows only when the message is neither empty nor the string "null".
                    imageViewSeeMessage.setVisibility((!classesItem.canPreReservateGroupClassNowMessage.equals("") && !classesItem.canPreReservateGroupClassNowMessage.equals("null")) ? View.VISIBLE : View.INVISIBLE);

                    int labelColor = Color.parseColor("#d2d2d2");
                    viewHorizontalLabel.setBackgroundColor(labelColor);

                    imageViewSeeMessage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new LayoutUtilities.CustomDialog(main, main.getSafeString(R.string.group_classes_map_label), classesItem.canPreReservateGroupClassNowMessage).setNegativeLabel(main.getSafeString(R.string.settings_fragment_4), null).showDialog();
                        }
                    });
                }
            }

            // The waiting-list section applies only without a reservation. It runs after the block
            // above and overwrites the icon's visibility and listener, so its dialog has an empty
            // title.
            linearLayoutWaitingList.setVisibility(View.GONE);
            if (classesItem.dataRegistoReserva.equals("null")) {
                if (classesItem.showWaitingListButton) {
                    imageViewSeeMessage.setVisibility((!classesItem.canPreReservateGroupClassNowMessage.equals("") && !classesItem.canPreReservateGroupClassNowMessage.equals("null")) ? View.VISIBLE : View.INVISIBLE);
                    imageViewSeeMessage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new LayoutUtilities.CustomDialog(main, "", classesItem.canPreReservateGroupClassNowMessage).setNegativeLabel(main.getSafeString(R.string.settings_fragment_4), null).showDialog();
                        }
                    });
                    linearLayoutWaitingList.setVisibility(View.VISIBLE);

                    // An id of 0 means the member is not on the list, so the enter label is shown;
                    // any other id shows the leave label. addToWaitingList sets 1 before its
                    // request, so the button flips at once.
                    if (classesItem.idPreReservasListaEspera == 0) {
                        textViewWaitingList.setText(enterWaitingList);
                        textViewWaitingList.setTextColor(Color.BLACK);
                        relativeLayoutWaitingList.setBackgroundResource(R.drawable.background_cornered_classes_grey);
                        viewHorizontalLabel.setBackgroundColor(Color.parseColor("#DC5041"));
                    } else {
                        textViewWaitingList.setText(leaveWaitingList);
                        textViewWaitingList.setTextColor(Color.WHITE);
                        relativeLayoutWaitingList.setBackgroundResource(R.drawable.background_cornered_classes_dark_grey2);
                        viewHorizontalLabel.setBackgroundColor(Color.parseColor("#FA7800"));
                    }
                }
                // The padding is applied whenever there is no reservation, even when the
                // waiting-list button stays hidden.
                LayoutUtilities.setDynamicPaddingWidthFixedWidth(main, textViewWaitingList, buttonDp);
            }

            // When a mobile block date is set and there is no reservation, a visible reserve
            // button is swapped for the icon until that date. The date parses to midnight, so on
            // the block day itself today is no longer before it and the button stays.
            Date today = new Date();
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", VirtualGymMainLoginActivity.getMyLocale());
            SimpleDateFormat dateFormatShown = new SimpleDateFormat("dd-MM-yyyy", VirtualGymMainLoginActivity.getMyLocale());
            if (!classesItem.dataBloqueioPreReservasMobile.equals("null") && !classesItem.dataBloqueioPreReservasMobile.equals("") && classesItem.dataRegistoReserva.equals("null")) {
                try {
                    Date dataBloqueioPreReservasMobile = dateFormat.parse(classesItem.dataBloqueioPreReservasMobile);
                    String finalDateFinal = dateFormatShown.format(dataBloqueioPreReservasMobile);
                    // The visibility check means the block only hides a button that the earlier
                    // steps decided to show.
                    if (today.before(dataBloqueioPreReservasMobile) && linearLayoutPreReserves.getVisibility() == View.VISIBLE) {
                        linearLayoutPreReserves.setVisibility(View.GONE);

                        imageViewSeeMessage.setVisibility(View.VISIBLE);
                        imageViewSeeMessage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new LayoutUtilities.CustomDialog(main, "", String.format(main.getSafeString(R.string.custom_list_view_classes_adapter_8), finalDateFinal)).setNegativeLabel(main.getSafeString(R.string.settings_fragment_4), null).showDialog();
                            }
                        });
                    }

                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // A zero or negative pre-reservation capacity leaves no reserve, removal or
            // waiting-list action, and no message icon.
            linearLayoutPreReserves.setVisibility(View.GONE);
            linearLayoutRemoveReserve.setVisibility(View.GONE);
            linearLayoutWaitingList.setVisibility(View.GONE);
            imageViewSeeMessage.setVisibility(View.INVISIBLE);
        }

        // The live button label is reset on every render, because a previous render may have
        // prefixed it with the remove label.
        textViewWaitingLiveReserves.setText(nameLiveReservationButton);

        // The see-live link is hidden and its listener cleared, so a reload cannot keep a link
        // from an earlier booking state.
        linearLayoutseeLive.setVisibility(View.GONE);
        linearLayoutseeLive.setOnClickListener(null);

        // Any exception in the live block hides the live row and clears its listener instead of
        // leaving it half configured.
        try {
            if (!classesItem.canGoLive) {
                linearLayoutLiveReserves.setVisibility(View.GONE);
                relativeLayoutLiveReserves.setOnClickListener(null);
            } else {

                linearLayoutLiveReserves.setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) relativeLayoutLiveReserves.getLayoutParams();
                // A live booking counts as existing when its reservation id is non-zero and its
                // registration is not "null". The see-live link then calls reservLive again, and
                // the main button turns into a cancel action.
                if (classesItem.fk_idReservasAtividadeGrupoLive != 0 && !classesItem.dataRegistoReservaLive.equals("null")) {
                    linearLayoutseeLive.setVisibility(View.VISIBLE);
                    linearLayoutseeLive.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            reservLive(classesItem);
                        }
                    });

                    int labelColor = ContextCompat.getColor(main, R.color.gp_blue);
                    viewHorizontalLabel.setBackgroundColor(labelColor);

                    relativeLayoutLiveReserves.setBackgroundResource(R.drawable.background_cornered_classes_blue);

                    final String titleLive = main.getSafeString(R.string.remove_label) + nameLiveReservationButton;
                    textViewWaitingLiveReserves.setText(titleLive);
                    relativeLayoutLiveReserves.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final String removeLabel = main.getSafeString(R.string.remove_label);
                            String nameReserv = nameLiveReservationButton.toLowerCase();
                            String hora = classesItem.hora;
                            try {
                                // Shows the hour as "HH:mm" in the dialog; on a parse failure the
                                // raw hour is kept.
                                Date dataHora = DATE_FORMAT_HOUR_MINUTS_completo.parse(classesItem.hora);
                                hora = DATE_FORMAT_HOUR_MINUTS.format(dataHora);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            // The format takes the lowercased label, the activity name and the
                            // hour, in that order.
                            String message = String.format(main.getSafeString(R.string.remove_reserve_label), nameReserv.toLowerCase(VirtualGymMainLoginActivity.getMyLocale()), classesItem.nomeAtividade, hora);

                            final LayoutUtilities.CustomDialog dialog = new LayoutUtilities.CustomDialog(main, titleLive, message);
                            ArrayList<String> listButtons = new ArrayList<>();
                            ArrayList<Integer> listButtonsColor = new ArrayList<>();
                            ArrayList<View.OnClickListener> listButtonsAction = new ArrayList<>();

                            listButtons.add(removeLabel);
                            listButtonsColor.add(R.drawable.solid_button_background_red);
                            listButtonsAction.add(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    SharedPreferences prefs = main.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

                                    // Sends the item's activity date and class id. The dialog
                                    // closes at once while the request runs in the background.
                                    desmarcarReservaLive(classesItem.data_atividade, prefs.getString("numSocio", ""), classesItem.id_funcionariosAtividadesGrupo, classesItem);
                                    dialog.hideDialog();
                                }
                            });
                            listButtons.add(getString(R.string.cancel));
                            listButtonsColor.add(R.drawable.solid_button_background_black);
                            listButtonsAction.add(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.hideDialog();
                                }
                            });
                            // _construct rebuilds the dialog with buttons in list order, remove
                            // and then cancel. The label, colour and action lists are read by
                            // index and must stay the same length.
                            dialog._construct(main, titleLive, message, null, null, null, null, 0, listButtons, listButtonsColor, listButtonsAction);
                            dialog.showDialog();
                        }
                    });

                } else {
                    // Without a live booking the button books the live session; reservLive opens
                    // the link after a successful booking.
                    relativeLayoutLiveReserves.setBackgroundResource(R.drawable.background_cornered_classes_dark_red);

                    relativeLayoutLiveReserves.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            reservLive(classesItem);
                        }
                    });
                }
                // Reassigns the unchanged params object read above, which makes the view request a
                // new layout.
                relativeLayoutLiveReserves.setLayoutParams(llp);
            }
        } catch (Exception e) {
            linearLayoutLiveReserves.setVisibility(View.GONE);
            relativeLayoutLiveReserves.setOnClickListener(null);
        }

        // Set regardless of visibility. The view is passed so makePreReserve can re-enable it when
        // a response arrives.
        relativeLayoutButtonReserve.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                makePreReserve(classesItem, relativeLayoutButtonReserve);
            }
        });

        relativeLayoutRemoveReserve.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Local formats with the same names hide the fields; the effect is the same
                // "HH:mm:ss" to "HH:mm" conversion.
                SimpleDateFormat DATE_FORMAT_HOUR_MINUTS_completo = new SimpleDateFormat("HH:mm:ss", VirtualGymMainLoginActivity.getMyLocale());
                SimpleDateFormat DATE_FORMAT_HOUR_MINUTS = new SimpleDateFormat("HH:mm", VirtualGymMainLoginActivity.getMyLocale());

                final String removeLabel = getString(R.string.remove_label);
                String nameReserv = (ConstantsNew.modoPreReserva == 0) ? main.getString(R.string.list_pt_reservations_9) : main.getString(R.string.list_pt_reservations_10);
                String title = (ConstantsNew.modoPreReserva == 0) ? main.getString(R.string.remove_label) + main.getString(R.string.list_pt_reservations_9) : main.getString(R.string.remove_label) + main.getString(R.string.list_pt_reservations_10);
                String hora = classesItem.hora;
                try {
                    Date dataHora = DATE_FORMAT_HOUR_MINUTS_completo.parse(classesItem.hora);
                    hora = DATE_FORMAT_HOUR_MINUTS.format(dataHora);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                String message = String.format(main.getString(R.string.remove_reserve_label), nameReserv.toLowerCase(VirtualGymMainLoginActivity.getMyLocale()), classesItem.nomeAtividade, hora);

                final LayoutUtilities.CustomDialog dialog = new LayoutUtilities.CustomDialog(main, title, message);
                ArrayList<String> listButtons = new ArrayList<>();
                ArrayList<Integer> listButtonsColor = new ArrayList<>();
                ArrayList<View.OnClickListener> listButtonsAction = new ArrayList<>();

                listButtons.add(removeLabel);
                listButtonsColor.add(R.drawable.solid_button_background_red);
                listButtonsAction.add(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SharedPreferences prefs = main.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

                        // Passing classesItem makes desmarcarPreReserva reload through the list
                        // screen instead of closing this fragment.
                        desmarcarPreReserva(classesItem.data_atividade, prefs.getString("numSocio", ""), classesItem.id_funcionariosAtividadesGrupo, classesItem);
                        dialog.hideDialog();
                    }
                });
                listButtons.add(main.getString(R.string.cancel));
                listButtonsColor.add(R.drawable.solid_button_background_black);
                listButtonsAction.add(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.hideDialog();
                    }
                });
                dialog._construct(main, title, message, null, null, null, null, 0, listButtons, listButtonsColor, listButtonsAction);
                dialog.showDialog();
            }
        });

        relativeLayoutWaitingList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A Boolean true tag marks a waiting-list request already in progress
                if (!(v.getTag() instanceof Boolean) || !(Boolean) v.getTag()) {
                    // Marks the button busy before the dialog opens. Both exits release it: Cancel
                    // does so directly, and the action does so in every callback of
                    // addToWaitingList and removeFromWaitingList.
                    VirtualGymListClassesActivity.setDisableWaitingRequest(true, v);
                    String modo;
                    String printMessage;
                    final String textMessage;
                    if (classesItem.idPreReservasListaEspera == 0) {
                        modo = main.getString(R.string.enter_wait_list);
                        printMessage = modo;
                        textMessage = main.getString(R.string.enter_wait_list_button);
                    } else {
                        modo = main.getString(R.string.leave_wait_list);
                        printMessage = modo;
                        textMessage = main.getString(R.string.leave_wait_list_button);
                    }

                    ArrayList<String> listButtons = new ArrayList<>();
                    ArrayList<Integer> listButtonsColor = new ArrayList<>();
                    ArrayList<View.OnClickListener> listButtonsAction = new ArrayList<>();

                    final LayoutUtilities.CustomDialog dialog = new LayoutUtilities.CustomDialog(main, "", printMessage);

                    listButtons.add(textMessage);

                    // The button colour follows the direction of the change: green to enter the
                    // list, red to leave it.
                    if (classesItem.idPreReservasListaEspera == 0)
                        listButtonsColor.add(R.drawable.solid_button_background_green);
                    else
                        listButtonsColor.add(R.drawable.solid_button_background_red);

                    listButtonsAction.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The direction is decided again when the action is tapped, from the
                            // item's current id.
                            if (classesItem.idPreReservasListaEspera == 0)
                                addToWaitingList(classesItem, v);
                            else
                                removeFromWaitingList(classesItem, v);

                            dialog.hideDialog();
                        }
                    });

                    listButtons.add(main.getString(R.string.cancel));
                    listButtonsColor.add(R.drawable.solid_button_background_black);
                    listButtonsAction.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.hideDialog();
                            VirtualGymListClassesActivity.setDisableWaitingRequest(false, v);
                        }
                    });

                    dialog._construct(main, "", printMessage, null, null, null, null, 0, listButtons, listButtonsColor, listButtonsAction);
                    dialog.showDialog();
                }
            }
        });

        // The outer action container hides when none of the four action rows is visible, so an
        // empty block takes no space.
        boolean anyActionVisible = linearLayoutPreReserves.getVisibility() == View.VISIBLE || linearLayoutRemoveReserve.getVisibility() == View.VISIBLE || linearLayoutWaitingList.getVisibility() == View.VISIBLE || linearLayoutLiveReserves.getVisibility() == View.VISIBLE;
        linearLayoutApply2.setVisibility(anyActionVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Replaces classesItem and renders type 2 again. The request callbacks use it after refreshing
     * the class, and the list screen may call it too, since it receives this fragment.
     */
    public void reload(VirtualGymListClassesActivity.ClassesItem classViewItem) {
        classesItem = classViewItem;
        try {
            setLayout(2);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // remove live reservation
    private void desmarcarReservaLive(final String data_atividade, final String numSocio, final String idFuncionario, final VirtualGymListClassesActivity.ClassesItem item) {
        customProgres.showProgress(main, main.getSafeString(R.string.wait_progress_dialog_message), true);
        JSONObject params = new JSONObject();
        StringEntity entity = null;
        try {
            params.put("idReservasAtividadesGrupo", item.fk_idReservasAtividadeGrupoLive);
            params.put("fk_numSocio", numSocio);
            params.put("fk_idFuncionariosAtividadesGrupo", idFuncionario);
            params.put("dataAtividade", data_atividade);
            params.put("fk_idGinasio", idGinasio);
            params.put("liveReservation", "1");
            params.put("reloadItemsForTheDay", new JSONObject());

            // When the parameters cannot be built, entity stays null and the request is still
            // posted.
            entity = new StringEntity(params.toString(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Rereads the access token from preferences before each request and stores it in
        // RestClient's static field, with a literal fallback when the key is missing.
        RestClient.currentToken = main.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(main, Constants.BASE_URL, "apiGroupClasses.php?method=removeReservationOfClientToActivityGroupClasses", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String json_string = new String(responseBody, StandardCharsets.UTF_8);
                try {
                    JSONObject jsonObject = new JSONObject(json_string);
                    // The success flag arrives as a string. A non-numeric or missing value lands
                    // in the catch and shows the generic communication error.
                    int success_code = Integer.parseInt(jsonObject.getString("successRemoveReservationOfClientToActivityGroupClasses"));
                    if (success_code == 1) {

                        VirtualGymListClassesActivity.ClassesItem i = null;
                        if (jsonObject.has("getAllGroupClassesByClientAndProfile")) {
                            if (jsonObject.getJSONObject("getAllGroupClassesByClientAndProfile").has("getAllGroupClassesMap")) {
                                JSONArray arr = jsonObject.getJSONObject("getAllGroupClassesByClientAndProfile").getJSONArray("getAllGroupClassesMap");
                                for (int j = 0; j < arr.length(); j++) {
                                    JSONObject jsonItem = arr.getJSONObject(j);
                                    // Matches the class by its id string. getClassItemByJson also
                                    // receives the current item's block date and
                                    // consecutive-minutes limit.
                                    if (jsonItem.getString("id_funcionariosAtividadesGrupo").equals(item.id_funcionariosAtividadesGrupo)) {
                                        i = VirtualGymListClassesActivity.getClassItemByJson(jsonItem, item.dataBloqueioPreReservasMobile, item.limiteMinutosPreReservasConsecutivas);
                                        break;
                                    }
                                }
                                if (i != null)
                                    reload(i);
                            }
                        }
                        customProgres.hideProgress();
                    } else {
                        customProgres.hideProgress();
                        // The server message is shown when present. If "title" is missing,
                        // getString throws and the catch shows the generic error instead.
                        if (jsonObject.has("message")) {
                            showAlertDialogMessage(jsonObject.getString("title"), jsonObject.getString("message"));
                        } else {
                            showAlertDialogMessage(main.getSafeString(R.string.no_comunication), main.getSafeString(R.string.no_comunication_message));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    customProgres.hideProgress();
                    showAlertDialogMessage(main.getSafeString(R.string.no_comunication), main.getSafeString(R.string.no_comunication_message));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                customProgres.hideProgress();
                showAlertDialogMessage(main.getSafeString(R.string.no_comunication), main.getSafeString(R.string.no_comunication_message));

            }
        });
    }

    /**
     * Books the live session for the item with desktop 0 and modoReserva 2. On success, openLive
     * defaults to 1 when missing, and then the link is opened. Any other value re-renders from the
     * returned class map instead.
     */
    private void reservLive(final VirtualGymListClassesActivity.ClassesItem item) {
        customProgres.showProgress(main, main.getSafeString(R.string.wait_progress_dialog_message), true);
        JSONObject params = new JSONObject();
        SharedPreferences prefs = main.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        try {
            params.put("data_atividade", item.data_atividade);
            params.put("idFuncionariosAtividadesGrupo", item.id_funcionariosAtividadesGrupo);
            params.put("numSocio", prefs.getString("numSocio", ""));
            params.put("desktop", 0);
            params.put("modoReserva", 2);
            params.put("reloadItemsForTheDay", new JSONObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Built outside the try block: parameters that failed to add are simply absent from the
        // body.
        StringEntity entity = new StringEntity(params.toString(), "UTF-8");
        RestClient.currentToken = main.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(main, Constants.BASE_URL, "apiGroupClasses.php?method=addReservationOfClientToActivityGroupClassesOnLive", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The progress is hidden before the response is parsed, so each later branch only
                // opens a dialog, a link or a render.
                customProgres.hideProgress();
                String json_string = new String(responseBody, StandardCharsets.UTF_8);

                try {
                    JSONObject jsonObject = new JSONObject(json_string);
                    int success_code = Integer.parseInt(jsonObject.getString("successAddReservationOfClientToActivityGroupClassesOnLive"));
                    if (success_code == 1) {
                        int openLive = 1;
                        if (jsonObject.has("openLive")) {
                            openLive = jsonObject.getInt("openLive");
                        }

                        if (openLive == 1) {
                            openLive(item);
                        } else {
                            if (jsonObject.has("getAllGroupClassesByClientAndProfile")) {
                                if (jsonObject.getJSONObject("getAllGroupClassesByClientAndProfile").has("getAllGroupClassesMap")) {
                                    VirtualGymListClassesActivity.ClassesItem i = null;
                                    JSONArray arr = jsonObject.getJSONObject("getAllGroupClassesByClientAndProfile").getJSONArray("getAllGroupClassesMap");
                                    for (int j = 0; j < arr.length(); j++) {
                                        JSONObject jsonItem = arr.getJSONObject(j);
                                        if (jsonItem.getString("id_funcionariosAtividadesGrupo").equals(item.id_funcionariosAtividadesGrupo)) {
                                            i = VirtualGymListClassesActivity.getClassItemByJson(jsonItem, item.dataBloqueioPreReservasMobile, item.limiteMinutosPreReservasConsecutivas);
                                            break;
                                        }
                                    }
                                    if (i != null) {
                                        reload(i);
                                    }
                                    return;
                                }
                            }
                        }
                    } else {
                        // Shows the server's failure text with an empty title; a missing key falls
                        // to the catch and shows the generic error.
                        showAlertDialogMessage("", jsonObject.getString("messageAddReservationOfClientToActivityGroupClassesOnLive"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showAlertDialogMessage(main.getSafeString(R.string.no_comunication), main.getSafeString(R.string.no_comunication_message));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                customProgres.hideProgress();
                showAlertDialogMessage(main.getSafeString(R.string.no_comunication), main.getSafeString(R.string.no_comunication_message));
            }
        });
    }


    /**
     * One link opens directly and several open a chooser, while with no links nothing happens. The
     * chooser labels come from liveDescs and the tapped index selects from liveLinks, so both
     * lists must line up by index.
     */
    public void openLive(VirtualGymListClassesActivity.ClassesItem item) {

        if (item.liveLinks.size() == 1) {
            Uri uri = Uri.parse(item.liveLinks.get(0));
            try {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                // startActivity throws when no app can handle the link; the catch turns that into
                // a toast.
                main.startActivity(browserIntent);
            } catch (Exception e) {
                Toast.makeText(main, main.getSafeString(R.string.list_pt_reservations_5), Toast.LENGTH_LONG).show();
            }
        } else if (item.liveLinks.size() != 0) {
            CharSequence[] arrayOptions = new CharSequence[item.liveDescs.size()];

            for (int i = 0; i < item.liveDescs.size(); i++) {
                arrayOptions[i] = item.liveDescs.get(i);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(main);
            // The chooser title is a literal string, not a string resource.
            builder.setTitle("Plataformas Disponíveis");

            builder.setItems(arrayOptions, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    String url = item.liveLinks.get(which);

                    Uri uri = Uri.parse(url);
                    try {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                        main.startActivity(browserIntent);
                    } catch (Exception e) {
                        Toast.makeText(main, main.getSafeString(R.string.list_pt_reservations_5), Toast.LENGTH_LONG).show();
                    }
                }
            });
            builder.show();
        }


    }

    /**
     * Stores the id on the item, then updates the list screen if one is on the stack, or else
     * reloads the class. Finally it re-renders this screen from classesItem.
     */
    private void updateWaitListId(VirtualGymListClassesActivity.ClassesItem item, int idPreReservasListaEspera) {
        // The list screen is updated with the class id and new wait-list id; without it,
        // reloadGroupClass only hides the progress.
        item.idPreReservasListaEspera = idPreReservasListaEspera;
        VirtualGymListClassesActivity virtualGymListClassesActivity = getClasseFragment();
        if (virtualGymListClassesActivity != null) {
            virtualGymListClassesActivity.updateWaitListOfItem(item.id_funcionariosAtividadesGrupo, item.idPreReservasListaEspera, true);
        } else {
            reloadGroupClass(item);
        }

        // Update item itself
        try {
            // Re-renders from classesItem, so the button reflects the new id right away, before
            // the server answers.
            setLayout(2);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the member to the waiting list optimistically. The id becomes 1 before the request, a
     * successful answer may supply the real id, and any failure sets it back to 0 with a message.
     * clientDateTime carries the device time cut to the hour, in the pattern "yyyy-MM-dd HH".
     */
    public void addToWaitingList(final VirtualGymListClassesActivity.ClassesItem item, final View v) {
        StringEntity entity = null;
        JSONObject params = new JSONObject();
        try {
            params.put("fk_numSocio", prefs.getString("numSocio", ""));
            final SimpleDateFormat DATE_TIME_FORMAT_HOURs = new SimpleDateFormat("yyyy-MM-dd HH", VirtualGymMainLoginActivity.getMyLocale());

            params.put("data_atividade", item.data_atividade);
            params.put("clientDateTime", DATE_TIME_FORMAT_HOURs.format(Calendar.getInstance().getTime()));
            params.put("idFuncionariosAtividadesGrupo", item.id_funcionariosAtividadesGrupo);
            entity = new StringEntity(params.toString(), Consts.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Marks the item as on the list before posting, so the button already shows the leave
        // label while the request is in flight.
        updateWaitListId(item, 1);

        RestClient.currentToken = main.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(main, Constants.BASE_URL, "apiGroupClasses.php?method=addClientToWaitingListOfGroupClass", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String json_string = new String(responseBody, StandardCharsets.UTF_8);
                try {
                    JSONObject jsonObject = new JSONObject(json_string);
                    int success_code = Integer.parseInt(jsonObject.getString("successAddClientToWaitingListOfGroupClass"));
                    if (success_code == 1) {
                        if (jsonObject.has("idPreReservasListaEspera")) {
                            // Replaces the placeholder 1 with the server's id, which
                            // removeFromWaitingList later sends; without that key the id stays 1.
                            item.idPreReservasListaEspera = jsonObject.getInt("idPreReservasListaEspera");
                        }
                        VirtualGymListClassesActivity.setDisableWaitingRequest(false, v);
                    } else {
                        showAlertDialogMessage(jsonObject.getString("title"), jsonObject.getString("message"));
                        VirtualGymListClassesActivity.setDisableWaitingRequest(false, v);
                        updateWaitListId(item, 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showAlertDialogMessage(main.getSafeString(R.string.no_comunication), main.getSafeString(R.string.no_comunication_message));
                    VirtualGymListClassesActivity.setDisableWaitingRequest(false, v);
                    updateWaitListId(item, 0);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                showAlertDialogMessage(main.getSafeString(R.string.no_comunication), main.getSafeString(R.string.no_comunication_message));
                VirtualGymListClassesActivity.setDisableWaitingRequest(false, v);
                updateWaitListId(item, 0);
            }
        });
    }

    /**
     * Scans MainActivity.fragmentsStack for a VirtualGymOnlineReservActivity whose newFragment is
     * the class list, and returns that list. Any exception during the scan yields null, which
     * callers treat as no list screen.
     */
    private VirtualGymListClassesActivity getClasseFragment() {
        VirtualGymListClassesActivity virtualGymListClassesActivity = null;
        try {
            for (Integer entry : main.fragmentsStack.keySet()) {
                for (Fragment fragment : main.fragmentsStack.get(entry)) {
                    if (fragment instanceof VirtualGymOnlineReservActivity) {
                        VirtualGymOnlineReservActivity act = (VirtualGymOnlineReservActivity) fragment;
                        if (act.newFragment instanceof VirtualGymListClassesActivity) {
                            virtualGymListClassesActivity = (VirtualGymListClassesActivity) act.newFragment;
                        }
                        // Stops at the first reservation fragment of each stack entry, whether or
                        // not its inner fragment is the list.
                        break;
                    }
                }
                if (virtualGymListClassesActivity != null) {
                    break;
                }
            }
        } catch (Exception e) {
        }
        return virtualGymListClassesActivity;
    }

    /**
     * Asks the list screen to fetch all classes again, passing this fragment along with the item.
     * When there is no host or no list screen, it only hides the progress.
     */
    private void reloadGroupClass(final VirtualGymListClassesActivity.ClassesItem item) {
        if (main != null) {
            VirtualGymListClassesActivity virtualGymListClassesActivity = getClasseFragment();
            if (virtualGymListClassesActivity != null) {
                virtualGymListClassesActivity.getAllClasses(this, item);
            } else {
                customProgres.hideProgress();
            }
        } else {
            customProgres.hideProgress();
        }
    }

    /**
     * Removes the member from the waiting list optimistically: the id becomes 0 before posting,
     * and on any failure the saved id is restored with a message. The request sends the id held at
     * call time.
     */
    public void removeFromWaitingList(final VirtualGymListClassesActivity.ClassesItem item, final View v) {
        StringEntity entity = null;
        JSONObject params = new JSONObject();
        try {
            params.put("idPreReservasListaEspera", item.idPreReservasListaEspera);
            entity = new StringEntity(params.toString(), Consts.UTF_8);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Read before the reset below so the failure branches can restore it. It comes from
        // classesItem, the same object that setButtonsLayout passes in as item.
        final int oldid = classesItem.idPreReservasListaEspera;

        updateWaitListId(item, 0);

        RestClient.currentToken = main.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(main, Constants.BASE_URL, "apiGroupClasses.php?method=removeClientFromWaitingListOfGroupClass", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String json_string = new String(responseBody, StandardCharsets.UTF_8);
                try {
                    JSONObject jsonObject = new JSONObject(json_string);
                    int success_code = Integer.parseInt(jsonObject.getString("successRemoveClientFromWaitingListOfGroupClass"));
                    if (success_code == 1) {
                        VirtualGymListClassesActivity.setDisableWaitingRequest(false, v);
                    } else {
                        showAlertDialogMessage(jsonObject.getString("title"), jsonObject.getString("message"));
                        updateWaitListId(item, oldid);
                        VirtualGymListClassesActivity.setDisableWaitingRequest(false, v);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showAlertDialogMessage(main.getSafeString(R.string.no_comunication), main.getSafeString(R.string.no_comunication_message));
                    updateWaitListId(item, oldid);
                    VirtualGymListClassesActivity.setDisableWaitingRequest(false, v);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                showAlertDialogMessage(main.getSafeString(R.string.no_comunication), main.getSafeString(R.string.no_comunication_message));
                updateWaitListId(item, oldid);
                VirtualGymListClassesActivity.setDisableWaitingRequest(false, v);
            }
        });
    }

    // unmark pre reservation
    private void desmarcarPreReserva(final String data_atividade, final String numSocio, final String idFuncionario, final VirtualGymListClassesActivity.ClassesItem item) {
        // Removes the pre-reservation by date, member number and class id. On success this
        // fragment is removed from MainActivity's stack. With an item the class is reloaded
        // through the list screen; without one the current fragment is also closed and the
        // progress hidden.
        customProgres.showProgress(main, main.getSafeString(R.string.wait_progress_dialog_message), true);
        JSONObject params = new JSONObject();
        StringEntity entity = null;
        try {
            params.put("data_atividade", data_atividade);
            params.put("fk_numSocio", numSocio);
            params.put("idFuncionariosAtividadesGrupo", idFuncionario);
            entity = new StringEntity(params.toString(), Consts.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }

        RestClient.currentToken = main.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(main, Constants.BASE_URL, "apiGroupClasses.php?method=uncheckPreReservationOfClientToActivityGroupClasses", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String json_string = new String(responseBody, StandardCharsets.UTF_8);
                try {
                    JSONObject jsonObject = new JSONObject(json_string);
                    int success_code = Integer.parseInt(jsonObject.getString("successUncheckPreReservationOfClientToActivityGroupClasses"));
                    if (success_code == 1) {
                        main.removeAllFragmentsFromByName(VirtualGroupClassesDetailsFragment.this);
                        if (item != null) {
                            reloadGroupClass(item);
                        } else {
                            reloadGroupClass(item);
                            main.closeCurrentFragment(null, null);
                            customProgres.hideProgress();
                        }
                    } else {
                        customProgres.hideProgress();
                        if (jsonObject.has("message")) {
                            showAlertDialogMessage(jsonObject.getString("title"), jsonObject.getString("message"));
                        } else {
                            showAlertDialogMessage(main.getSafeString(R.string.no_comunication), main.getSafeString(R.string.no_comunication_message));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    customProgres.hideProgress();
                    showAlertDialogMessage(main.getSafeString(R.string.no_comunication), main.getSafeString(R.string.no_comunication_message));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                customProgres.hideProgress();
                showAlertDialogMessage(main.getSafeString(R.string.no_comunication), main.getSafeString(R.string.no_comunication_message));

            }
        });
    }

    // add pre reservation
    public void makePreReserve(final VirtualGymListClassesActivity.ClassesItem item, final View v) {
        // Requests a pre-reservation with the device time cut to the hour. Code 1 reloads the
        // class through the list screen. Codes 0, 2, 3, 4 and any other value show a message and
        // hide the progress.
        customProgres.showProgress(main, main.getSafeString(R.string.wait_progress_dialog_message), true);

        StringEntity entity = null;
        JSONObject params = new JSONObject();
        try {
            params.put("fk_numSocio", prefs.getString("numSocio", ""));
            final SimpleDateFormat DATE_TIME_FORMAT_HOURs = new SimpleDateFormat("yyyy-MM-dd HH", VirtualGymMainLoginActivity.getMyLocale());

            params.put("data_atividade", item.data_atividade);
            params.put("clientDateTime", DATE_TIME_FORMAT_HOURs.format(Calendar.getInstance().getTime()));
            params.put("idFuncionariosAtividadesGrupo", item.id_funcionariosAtividadesGrupo);
            entity = new StringEntity(params.toString(), Consts.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }

        RestClient.currentToken = main.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(main, Constants.BASE_URL, "apiGroupClasses.php?method=addPreReservationOfClientToActivityGroupClasses", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String json_string = new String(responseBody, StandardCharsets.UTF_8);

                try {
                    JSONObject jsonObject = new JSONObject(json_string);
                    // Re-enables the button as soon as a response parses, before its code is
                    // checked.
                    if (v != null) v.setEnabled(true);
                    int success_code = Integer.parseInt(jsonObject.getString("successAddPreReservationOfClientToActivityGroupClasses"));
                    // Each failure code uses the same fallback chain: the server's title and
                    // message, then the message with a default title, then a built text naming the
                    // activity.
                    if (success_code == 0) {
                        if (jsonObject.has("message") && jsonObject.has("title")) {
                            // show message
                            showAlertDialogMessage(jsonObject.getString("title"), jsonObject.getString("message"));
                        } else if (jsonObject.has("message")) {
                            showAlertDialogMessage(main.getSafeString(R.string.group_classes_dialog_title), jsonObject.getString("message"));
                        } else {
                            String message = main.getSafeString(R.string.pre_reserve_failure_dialog_message1) + item.nomeAtividade + ".\n" + main.getSafeString(R.string.pre_reserve_failure_dialog_message2);
                            String title = main.getSafeString(R.string.pre_reserve_failure_dialog_title);

                            // show popup
                            showAlertDialogMessage(title, message);
                        }
                        customProgres.hideProgress();
                    } else if (success_code == 2) {
                        if (jsonObject.has("message") && jsonObject.has("title")) {
                            showAlertDialogMessage(jsonObject.getString("title"), jsonObject.getString("message"));
                        } else if (jsonObject.has("message")) {
                            showAlertDialogMessage(main.getSafeString(R.string.group_classes_dialog_title), jsonObject.getString("message"));
                        } else {
                            String message = main.getSafeString(R.string.pre_reserve_failure_dialog_message3) + item.nomeAtividade + ".";
                            String title = main.getSafeString(R.string.pre_reserve_failure_dialog_title);

                            // show popup
                            showAlertDialogMessage(title, message);
                        }
                        customProgres.hideProgress();
                    } else if (success_code == 3) {
                        if (jsonObject.has("message") && jsonObject.has("title")) {
                            showAlertDialogMessage(jsonObject.getString("title"), jsonObject.getString("message"));
                        } else if (jsonObject.has("message")) {
                            showAlertDialogMessage(main.getSafeString(R.string.group_classes_dialog_title), jsonObject.getString("message"));
                        } else {
                            String message = main.getSafeString(R.string.pre_reserve_failure_dialog_message4) + item.nomeAtividade + ".\n\n" + main.getSafeString(R.string.pre_reserve_failure_dialog_message5);
                            String title = main.getSafeString(R.string.pre_reserve_failure_dialog_title);

                            // show popup
                            showAlertDialogMessage(title, message);
                        }
                        customProgres.hideProgress();
                    } else if (success_code == 4) {
                        if (jsonObject.has("message") && jsonObject.has("title")) {
                            showAlertDialogMessage(jsonObject.getString("title"), jsonObject.getString("message"));
                        } else if (jsonObject.has("message")) {
                            showAlertDialogMessage(main.getSafeString(R.string.group_classes_dialog_title), jsonObject.getString("message"));
                        } else {
                            String message = main.getSafeString(R.string.pre_reserve_failure_dialog_message6) + item.nomeAtividade + ".";
                            String title = main.getSafeString(R.string.pre_reserve_failure_dialog_title);

                            // show popup
                            showAlertDialogMessage(title, message);
                        }
                        customProgres.hideProgress();
                    } else if (success_code == 1) {
                        // The progress is not hidden here; reloadGroupClass hides it only when
                        // there is no list screen.
                        reloadGroupClass(item);
                    } else {
                        if (jsonObject.has("message") && jsonObject.has("title")) {
                            showAlertDialogMessage(jsonObject.getString("title"), jsonObject.getString("message"));
                        } else if (jsonObject.has("message")) {
                            showAlertDialogMessage(main.getSafeString(R.string.group_classes_dialog_title), jsonObject.getString("message"));
                        } else {
                            String message = main.getSafeString(R.string.pre_reserve_failure_dialog_message7) + item.nomeAtividade + ".";
                            String title = main.getSafeString(R.string.pre_reserve_failure_dialog_title);

                            // show popup
                            showAlertDialogMessage(title, message);
                        }
                        customProgres.hideProgress();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    customProgres.hideProgress();
                    showAlertDialogMessage(main.getSafeString(R.string.no_comunication), main.getSafeString(R.string.no_comunication_message));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A transport failure names the activity in the warning and re-enables the button,
                // so the member can try again.
                String message = main.getSafeString(R.string.pre_reserver_server_failure_message) + item.nomeAtividade + ".\n" + main.getSafeString(R.string.pre_reserver_server_failure_message2);
                String title = main.getSafeString(R.string.warning);

                // show popup
                showAlertDialogMessage(title, message);
                customProgres.hideProgress();
                if (v != null) v.setEnabled(true);
            }
        });
    }

    /**
     * Shows a dialog with a single close button; every error and server message in this file goes
     * through it.
     */
    private void showAlertDialogMessage(String title, String message) {
        new LayoutUtilities.CustomDialog(main, title, message).setNegativeLabel(main.getSafeString(R.string.settings_fragment_4), null).showDialog();
    }
}

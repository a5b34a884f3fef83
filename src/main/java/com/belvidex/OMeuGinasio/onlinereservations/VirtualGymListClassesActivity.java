/*
 * Lists one day's group classes. getAllClasses posts the member number and selectedDate, rebuilds
 * items from the reply, and showClasses draws one row per class with hour, name, occupancy and a
 * state colour. The reply also sets the shared ConstantsNew.modoPreReserva, plus the button labels
 * and gym id. A tapped row hands these, with its Parcelable ClassesItem, to a
 * VirtualGroupClassesDetailsFragment pushed on MainActivity's current stack. That details screen
 * can call getAllClasses again to refresh both the list and itself, and updateWaitListOfItem
 * changes a waiting-list id in place.
 */
package com.belvidex.OMeuGinasio.onlinereservations;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.belvidex.OMeuGinasio.R;
import com.belvidex.OMeuGinasio.library.Constants;
import com.belvidex.OMeuGinasio.library.ConstantsNew;
import com.belvidex.OMeuGinasio.library.LayoutUtilities;
import com.belvidex.OMeuGinasio.library.RestClient;
import com.belvidex.OMeuGinasio.login.VirtualGymMainLoginActivity;
import com.belvidex.OMeuGinasio.navigationdrawer.MainActivity;

import cz.msebera.android.httpclient.Consts;
import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The group classes of one day (today or tomorrow), a row each with hour, name, occupancy and a
 * colour for the member's state. A row opens the class details.
 */
public class VirtualGymListClassesActivity extends Fragment {
    MainActivity mainActivity;
    private LayoutInflater inflater;
    private LinearLayout linearLayoutClasses;
    private TextView textViewNoClasses;
    private Button buttonToday, buttonTomorrow;
    private LayoutUtilities.CustomProgressDialog customProgres;

    /**
     * The day shown, as yyyy-MM-dd. It is set to today on the first view creation, by the day
     * buttons, or by the item passed to getAllClasses.
     */
    private String selectedDate;
    /**
     * Replaced by a new list on every successful load, so objects taken from an earlier load are
     * not updated by updateWaitListOfItem.
     */
    private ArrayList<ClassesItem> items = new ArrayList<>();

    /**
     * Labels and gym id from the last successful reply, passed unchanged to each details screen.
     */
    private String enterWaitingList, leaveWaitingList, namePreReservationButton, nameReservationButton, nameLiveReservationButton, idGinasio;

    /**
     * One class of the day, carried to the details screen as a Parcelable. Most values stay as the
     * server's strings, with a JSON null held as "null".
     */
    public static class ClassesItem implements Parcelable {
        public String id_funcionariosAtividadesGrupo, data_atividade, hora, duracao, nomeAtividade, localAtividade, descricao_breve,
                gasto_calorico, code, nome_imagem, numFuncionario, professorResponsavel, professoresSecundarios, ultimaAlteracaoMedia,
                ultimaAlteracaoFotoProf, totalPreReservas, lotacaoTotalPreReservas, totalReservas, lotacaoTotal, totalReservasOnline,
                lotacaoTotalOnline, dataRegistoReserva, canPreReservateGroupClassNowMessage, dataRegistoReservaLive,
                dataBloqueioPreReservasMobile, limiteMinutosPreReservasConsecutivas;
        public boolean canPreReservateGroupClassNow, showWaitingListButton, canGoLive;
        /**
         * stateColor treats a nonzero value in either of these as a state that is set.
         */
        public int idPreReservasListaEspera, fk_idReservasAtividadeGrupoLive;
        public ArrayList<String> liveLinks = new ArrayList<>();
        public ArrayList<String> liveDescs = new ArrayList<>();

        public ClassesItem() {
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them: the 26 strings as one array
         * by index, then three booleans stored as 1 or 0, then two ints and the two link lists.
         * Adding a field means changing both methods at the same position.
         */
        protected ClassesItem(Parcel in) {
            String[] s = in.createStringArray();
            id_funcionariosAtividadesGrupo = s[0];
            data_atividade = s[1];
            hora = s[2];
            duracao = s[3];
            nomeAtividade = s[4];
            localAtividade = s[5];
            descricao_breve = s[6];
            gasto_calorico = s[7];
            code = s[8];
            nome_imagem = s[9];
            numFuncionario = s[10];
            professorResponsavel = s[11];
            professoresSecundarios = s[12];
            ultimaAlteracaoMedia = s[13];
            ultimaAlteracaoFotoProf = s[14];
            totalPreReservas = s[15];
            lotacaoTotalPreReservas = s[16];
            totalReservas = s[17];
            lotacaoTotal = s[18];
            totalReservasOnline = s[19];
            lotacaoTotalOnline = s[20];
            dataRegistoReserva = s[21];
            canPreReservateGroupClassNowMessage = s[22];
            dataRegistoReservaLive = s[23];
            dataBloqueioPreReservasMobile = s[24];
            limiteMinutosPreReservasConsecutivas = s[25];
            canPreReservateGroupClassNow = in.readInt() == 1;
            showWaitingListButton = in.readInt() == 1;
            canGoLive = in.readInt() == 1;
            idPreReservasListaEspera = in.readInt();
            fk_idReservasAtividadeGrupoLive = in.readInt();
            liveLinks = in.createStringArrayList();
            liveDescs = in.createStringArrayList();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Each string's index in this array must match the s[index] it is read from in the
            // Parcel constructor.
            dest.writeStringArray(new String[]{id_funcionariosAtividadesGrupo, data_atividade, hora, duracao, nomeAtividade, localAtividade,
                    descricao_breve, gasto_calorico, code, nome_imagem, numFuncionario, professorResponsavel, professoresSecundarios,
                    ultimaAlteracaoMedia, ultimaAlteracaoFotoProf, totalPreReservas, lotacaoTotalPreReservas, totalReservas, lotacaoTotal,
                    totalReservasOnline, lotacaoTotalOnline, dataRegistoReserva, canPreReservateGroupClassNowMessage, dataRegistoReservaLive,
                    dataBloqueioPreReservasMobile, limiteMinutosPreReservasConsecutivas});
            dest.writeInt(canPreReservateGroupClassNow ? 1 : 0);
            dest.writeInt(showWaitingListButton ? 1 : 0);
            dest.writeInt(canGoLive ? 1 : 0);
            dest.writeInt(idPreReservasListaEspera);
            dest.writeInt(fk_idReservasAtividadeGrupoLive);
            dest.writeStringList(liveLinks);
            dest.writeStringList(liveDescs);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Required by Parcelable, so Android can rebuild ClassesItem objects and arrays from a
         * Parcel.
         */
        public static final Creator<ClassesItem> CREATOR = new Creator<ClassesItem>() {
            @Override
            public ClassesItem createFromParcel(Parcel in) {
                return new ClassesItem(in);
            }

            @Override
            public ClassesItem[] newArray(int size) {
                return new ClassesItem[size];
            }
        };
    }

    /**
     * Builds an item from one entry of getAllGroupClassesMap (JSON nulls read as "null").
     */
    static ClassesItem getClassItemByJson(JSONObject json, String dataBloqueioPreReservasMobile, String limiteMinutosPreReservasConsecutivas) throws JSONException {
        // Every key is required: getString, getBoolean, getInt and getJSONArray throw
        // JSONException when one is missing, which aborts the whole load in getAllClasses. The two
        // pre-reservation settings are not per class; they come from the top level of the reply
        // and are copied into each item.
        ClassesItem item = new ClassesItem();
        item.id_funcionariosAtividadesGrupo = json.getString("id_funcionariosAtividadesGrupo");
        item.data_atividade = json.getString("data_atividade");
        item.hora = json.getString("hora");
        item.duracao = json.getString("duracao");
        item.nomeAtividade = json.getString("nomeAtividade");
        item.localAtividade = json.getString("localAtividade");
        item.descricao_breve = json.getString("descricao_breve");
        item.gasto_calorico = json.getString("gasto_calorico");
        item.code = json.getString("code");
        item.nome_imagem = json.getString("nome_imagem");
        item.numFuncionario = json.getString("numFuncionario");
        item.professorResponsavel = json.getString("professorResponsavel");
        item.professoresSecundarios = json.getString("professoresSecundarios");
        item.ultimaAlteracaoMedia = json.getString("ultimaAlteracaoMedia");
        item.ultimaAlteracaoFotoProf = json.getString("ultimaAlteracaoFotoProf");
        item.totalPreReservas = json.getString("totalPreReservas");
        item.lotacaoTotalPreReservas = json.getString("lotacaoTotalPreReservas");
        item.totalReservas = json.getString("totalReservas");
        item.lotacaoTotal = json.getString("lotacaoTotal");
        item.totalReservasOnline = json.getString("totalReservasOnline");
        item.lotacaoTotalOnline = json.getString("lotacaoTotalOnline");
        item.dataRegistoReserva = json.getString("dataRegistoReserva");
        item.canPreReservateGroupClassNow = json.getBoolean("canPreReservateGroupClassNow");
        item.canPreReservateGroupClassNowMessage = json.getString("canPreReservateGroupClassNowMessage");
        item.showWaitingListButton = json.getBoolean("showWaitingListButton");
        item.idPreReservasListaEspera = json.getInt("idPreReservasListaEspera");
        item.canGoLive = json.getBoolean("canGoLive");
        item.fk_idReservasAtividadeGrupoLive = json.getInt("fk_idReservasAtividadeGrupoLive");
        item.dataRegistoReservaLive = json.getString("dataRegistoReservaLive");
        item.dataBloqueioPreReservasMobile = dataBloqueioPreReservasMobile;
        item.limiteMinutosPreReservasConsecutivas = limiteMinutosPreReservasConsecutivas;

        // Each live link object gives a link and its description at the same index, so liveLinks
        // and liveDescs stay parallel; an empty array leaves both lists empty.
        JSONArray links = json.getJSONArray("liveLinks");
        for (int i = 0; i < links.length(); i++) {
            item.liveLinks.add(links.getJSONObject(i).getString("link"));
            item.liveDescs.add(links.getJSONObject(i).getString("descricao"));
        }
        return item;
    }

    /**
     * Marks (true) or clears the waiting-list request in progress on the button.
     */
    static void setDisableWaitingRequest(boolean disable, View v) {
        // The Boolean goes into the view's tag, replacing any tag it held before.
        v.setTag(disable);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.classes_list, container, false);
        // Kept for showClasses, which inflates one row layout per class.
        this.inflater = inflater;
        mainActivity = (MainActivity) getActivity();
        customProgres = LayoutUtilities.CustomProgressDialog.getInstance();

        linearLayoutClasses = view.findViewById(R.id.linearLayoutClasses);
        textViewNoClasses = view.findViewById(R.id.textViewNoClasses);
        buttonToday = view.findViewById(R.id.buttonToday);
        buttonTomorrow = view.findViewById(R.id.buttonTomorrow);

        buttonToday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Changing selectedDate before the reload is what moves the list to the other day;
                // showClasses then disables the button for the day now shown.
                selectedDate = day(0);
                getAllClasses(null, null);
            }
        });
        buttonTomorrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedDate = day(1);
                getAllClasses(null, null);
            }
        });

        // Only null on the first view creation, so a recreated view reloads the day last shown
        // rather than jumping back to today.
        if (selectedDate == null)
            selectedDate = day(0);
        getAllClasses(null, null);
        return view;
    }

    /**
     * Formats today plus offset days as yyyy-MM-dd. Calendar.add rolls over month and year ends,
     * so offset 1 on the last day of a month gives the first day of the next one.
     */
    private static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        return new SimpleDateFormat("yyyy-MM-dd", VirtualGymMainLoginActivity.getMyLocale()).format(c.getTime());
    }

    /**
     * Reloads the classes of item's day (the shown day when item is null). When details is given
     * and the item is found again, the details are redrawn with the fresh item. The progress
     * dialog is always closed.
     */
    public void getAllClasses(final VirtualGroupClassesDetailsFragment details, final ClassesItem item) {
        // An item moves the list to that item's day, so the reload after a change on the details
        // screen fetches the right date.
        if (item != null)
            selectedDate = item.data_atividade;
        // When details is present no progress dialog is opened, yet both callbacks still call
        // hideProgress.
        if (details == null)
            customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);

        SharedPreferences prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        JSONObject params = new JSONObject();
        try {
            params.put("fk_numSocio", prefs.getString("numSocio", ""));
            params.put("data_atividade", selectedDate);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Set right before postJson, which copies currentToken into the Authorization header at
        // call time.
        RestClient.currentToken = prefs.getString("accessToken", "accessToken");
        RestClient.postJson(mainActivity, Constants.BASE_URL, "apiGroupClasses.php?method=getAllGroupClassesByClientAndProfile",
                new StringEntity(params.toString(), Consts.UTF_8), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                customProgres.hideProgress();
                try {
                    JSONObject jsonObject = new JSONObject(new String(responseBody, StandardCharsets.UTF_8));
                    // A flag other than 1 shows the server's title and message and leaves the
                    // current rows untouched. A missing title or message throws and falls into the
                    // generic alert below.
                    if (jsonObject.getInt("successGetAllGroupClassesByClientAndProfile") != 1) {
                        LayoutUtilities.showAlertDialogMessage(mainActivity, jsonObject.getString("title"), jsonObject.getString("message"));
                        return;
                    }
                    // A global setting that showClasses reads to choose which counts form the
                    // occupancy, so it must be stored before showClasses runs.
                    ConstantsNew.modoPreReserva = jsonObject.getInt("modoPreReserva");
                    idGinasio = jsonObject.getString("idGinasio");
                    enterWaitingList = jsonObject.getString("enterWaitingList");
                    leaveWaitingList = jsonObject.getString("leaveWaitingList");
                    namePreReservationButton = jsonObject.getString("namePreReservationButton");
                    nameReservationButton = jsonObject.getString("nameReservationButton");
                    nameLiveReservationButton = jsonObject.getString("nameLiveReservationButton");
                    String dataBloqueio = jsonObject.getString("dataBloqueioPreReservasMobile");
                    String limiteMinutos = jsonObject.getString("limiteMinutosPreReservasConsecutivas");

                    // An entry that fails to parse jumps to the catch before showClasses runs,
                    // leaving the previous rows on screen.
                    items = new ArrayList<>();
                    JSONArray arr = jsonObject.getJSONArray("getAllGroupClassesMap");
                    for (int i = 0; i < arr.length(); i++)
                        items.add(getClassItemByJson(arr.getJSONObject(i), dataBloqueio, limiteMinutos));
                    showClasses();

                    // Matches by id_funcionariosAtividadesGrupo; if the class is no longer in the
                    // day's list, the details screen is not reloaded.
                    if (details != null && item != null) {
                        for (ClassesItem fresh : items) {
                            if (fresh.id_funcionariosAtividadesGrupo.equals(item.id_funcionariosAtividadesGrupo)) {
                                details.reload(fresh);
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LayoutUtilities.showAlertDialogMessage(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                customProgres.hideProgress();
                LayoutUtilities.showAlertDialogMessage(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
            }
        });
    }

    /**
     * Sets the waiting-list id of the class with that id and, if asked, redraws the rows.
     */
    public void updateWaitListOfItem(String id, int idPreReservasListaEspera, boolean redraw) {
        // Every item with a matching id is updated, not just the first. With redraw false, the new
        // id shows only at the next showClasses.
        for (ClassesItem item : items) {
            if (item.id_funcionariosAtividadesGrupo.equals(id))
                item.idPreReservasListaEspera = idPreReservasListaEspera;
        }
        if (redraw)
            showClasses();
    }

    /**
     * Checked in order, and the first match wins. A registered reservation or a nonzero live
     * reservation id gives gp_blue. Otherwise, when showWaitingListButton is set, a nonzero
     * waiting-list id gives "#FA7800" and zero gives "#DC5041". Otherwise gp_green when a
     * pre-reservation is possible now, else "#d2d2d2". Example: dataRegistoReserva "null", live id
     * 0, showWaitingListButton true and idPreReservasListaEspera 0 gives "#DC5041".
     */
    private int stateColor(ClassesItem item) {
        if (!item.dataRegistoReserva.equals("null") || item.fk_idReservasAtividadeGrupoLive != 0)
            return ContextCompat.getColor(mainActivity, R.color.gp_blue);
        if (item.showWaitingListButton)
            return Color.parseColor(item.idPreReservasListaEspera != 0 ? "#FA7800" : "#DC5041");
        if (item.canPreReservateGroupClassNow)
            return ContextCompat.getColor(mainActivity, R.color.gp_green);
        return Color.parseColor("#d2d2d2");
    }

    private void showClasses() {
        // Compared against today's date at draw time, so the enabled button is the one for the day
        // not shown.
        boolean today = selectedDate.equals(day(0));
        buttonToday.setEnabled(!today);
        buttonTomorrow.setEnabled(today);

        SimpleDateFormat HOUR_FULL = new SimpleDateFormat("HH:mm:ss", VirtualGymMainLoginActivity.getMyLocale());
        SimpleDateFormat HOUR = new SimpleDateFormat("HH:mm", VirtualGymMainLoginActivity.getMyLocale());

        linearLayoutClasses.removeAllViews();
        textViewNoClasses.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        for (final ClassesItem item : items) {
            final int color = stateColor(item);
            // Falls back to the raw hora when it does not parse as HH:mm:ss; "18:30:00" shows as
            // "18:30".
            String hour = item.hora;
            try {
                hour = HOUR.format(HOUR_FULL.parse(item.hora));
            } catch (Exception e) {
            }
            // The count bookings change: pre-reservations in mode 0, else reservations; online-only classes show the live seats.
            String occupancy;
            // Example: with modoPreReserva 0, totalPreReservas "5" and lotacaoTotalPreReservas
            // "20", the row shows "5/20". In another mode with lotacaoTotal "0", it falls through
            // to the online counts, such as "3/10". Capacities are compared as strings, so only
            // exactly "0" counts as zero.
            if (ConstantsNew.modoPreReserva == 0 && !item.lotacaoTotalPreReservas.equals("0"))
                occupancy = item.totalPreReservas + "/" + item.lotacaoTotalPreReservas;
            else if (!item.lotacaoTotal.equals("0"))
                occupancy = item.totalReservas + "/" + item.lotacaoTotal;
            else
                occupancy = item.totalReservasOnline + "/" + item.lotacaoTotalOnline;

            // Inflated with the container for its layout parameters but not attached, then added
            // explicitly at the end of the loop.
            View row = inflater.inflate(R.layout.classes_list_row, linearLayoutClasses, false);
            row.findViewById(R.id.viewClassState).setBackgroundColor(color);
            ((TextView) row.findViewById(R.id.textViewClassHour)).setText(hour);
            ((TextView) row.findViewById(R.id.textViewClassName)).setText(item.nomeAtividade);
            ((TextView) row.findViewById(R.id.textViewClassOccupancy)).setText(occupancy);
            // item and color are final for this row, so each listener opens its own class with the
            // colour its row shows.
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle args = new Bundle();
                    args.putParcelable("item2", item);
                    args.putString("enterWaitingList", enterWaitingList);
                    args.putString("leaveWaitingList", leaveWaitingList);
                    args.putString("namePreReservationButton", namePreReservationButton);
                    args.putString("nameReservationButton", nameReservationButton);
                    args.putString("nameLiveReservationButton", nameLiveReservationButton);
                    args.putString("idGinasio", idGinasio);
                    args.putInt("color", color);
                    VirtualGroupClassesDetailsFragment fragment = new VirtualGroupClassesDetailsFragment();
                    fragment.setArguments(args);
                    // clearStack false pushes the details on top of the current menu's stack, so
                    // the list is only hidden and keeps its rows for when the details close.
                    mainActivity.changeFragment(item.nomeAtividade, false, fragment);
                }
            });
            linearLayoutClasses.addView(row);
        }
    }
}

/*
 * Loads the logged-in member's booked group classes from the REST server and lists them as rows
 * that open the class details. The member number and access token come from the app's shared
 * preferences, and a shared progress dialog is shown before the request and hidden in both
 * callbacks. A successful reply is parsed into one Item per entry plus two JSON strings, and these
 * three values travel to the details fragment in a Bundle. The request fires from onResume only
 * when the fragment is visible, and from onHiddenChanged when it becomes visible.
 */
package com.belvidex.OMeuGinasio.schedule;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.OMeuGinasio.R;
import com.belvidex.OMeuGinasio.library.LayoutUtilities;
import com.belvidex.OMeuGinasio.library.RestClient;
import com.belvidex.OMeuGinasio.login.VirtualGymMainLoginActivity;
import com.belvidex.OMeuGinasio.navigationdrawer.MainActivity;
import com.belvidex.OMeuGinasio.onlinereservations.VirtualGroupClassesDetailsFragment;

import cz.msebera.android.httpclient.Header;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The member's booked group classes, one row each. A row opens the class details; the list is
 * loaded again whenever the screen is shown, so a booking removed there is gone.
 */
public class VirtualGymScheduleFragment extends Fragment {
    MainActivity mainActivity;
    private LayoutInflater inflater;
    private LinearLayout linearLayoutSchedule;
    private TextView textViewNoSchedule;
    private LayoutUtilities.CustomProgressDialog customProgres;

    /**
     * Parcelable so that a row's class can be put into the details fragment's argument Bundle.
     */
    public static class Item implements Parcelable {
        public int id;
        public String label1;
        public String label2;
        public String hour;
        public String duration;

        public Item(int id, String label1, String label2, String hour, String duration) {
            this.id = id;
            this.label1 = label1;
            this.label2 = label2;
            this.hour = hour;
            this.duration = duration;
        }

        /**
         * Reads fields in the exact order writeToParcel writes them (int, then label1, label2,
         * hour, duration). Reordering either side without the other silently swaps the strings.
         */
        protected Item(Parcel in) {
            this(in.readInt(), in.readString(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(id);
            dest.writeString(label1);
            dest.writeString(label2);
            dest.writeString(hour);
            dest.writeString(duration);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Android needs this static CREATOR to rebuild an Item from the Bundle on the receiving
         * side.
         */
        public static final Creator<Item> CREATOR = new Creator<Item>() {
            @Override
            public Item createFromParcel(Parcel in) {
                return new Item(in);
            }

            @Override
            public Item[] newArray(int size) {
                return new Item[size];
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.classes_schedule, container, false);
        this.inflater = inflater;
        // The fragment must be hosted by MainActivity, or this cast throws.
        mainActivity = (MainActivity) getActivity();
        customProgres = LayoutUtilities.CustomProgressDialog.getInstance();
        linearLayoutSchedule = view.findViewById(R.id.linearLayoutSchedule);
        textViewNoSchedule = view.findViewById(R.id.textViewNoSchedule);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // With show/hide navigation a hidden fragment is resumed along with the activity. The
        // check skips the request for a screen nobody sees, and onHiddenChanged covers the moment
        // it is shown.
        if (!isHidden())
            getSchedule();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden)
            getSchedule();
    }

    private void getSchedule() {
        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);

        SharedPreferences prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        RequestParams params = new RequestParams();
        params.put("fk_numSocio", prefs.getString("numSocio", ""));

        // The token is a static field on RestClient, so it must be set before the call, and it
        // stays set for any later request.
        RestClient.currentToken = prefs.getString("accessToken", "accessToken");
        RestClient.get("apiCalendarAndSchedule.php?method=getClientSchedule", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                customProgres.hideProgress();
                try {
                    JSONObject jsonObject = new JSONObject(new String(response, StandardCharsets.UTF_8));
                    // Any flag other than 1 shows the server's own title and message instead of
                    // the list.
                    if (jsonObject.getInt("successGetClientSchedule") == 1) {
                        showSchedule(jsonObject.getJSONArray("schedule"));
                    } else {
                        LayoutUtilities.showAlertDialogMessage(mainActivity, jsonObject.getString("title"), jsonObject.getString("message"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LayoutUtilities.showAlertDialogMessage(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
                customProgres.hideProgress();
                LayoutUtilities.showAlertDialogMessage(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
            }
        });
    }

    private void showSchedule(JSONArray schedule) throws Exception {
        SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", VirtualGymMainLoginActivity.getMyLocale());
        SimpleDateFormat DAY_FORMAT = new SimpleDateFormat("dd/MM", VirtualGymMainLoginActivity.getMyLocale());

        // Clearing first keeps a reload from appending a second copy of every row. The empty-state
        // label shows only when the array has zero entries.
        linearLayoutSchedule.removeAllViews();
        textViewNoSchedule.setVisibility(schedule.length() == 0 ? View.VISIBLE : View.GONE);

        for (int i = 0; i < schedule.length(); i++) {
            JSONObject entry = schedule.getJSONObject(i);
            final Item item = new Item(entry.getInt("id"), entry.getString("label1"), entry.getString("label2"), entry.getString("hour"), entry.getString("duration"));
            // Kept as JSON strings so they fit into the Bundle, which cannot hold a JSONObject.
            final String info = entry.getJSONObject("info").toString();
            final String reservesInfo = entry.getJSONObject("reservesInfo").toString();

            String hour = item.hour;
            try {
                // Prefixes the day of the class start. For example, dataInicio "2024-03-05
                // 18:30:00" with hour "18:30" shows "05/03  18:30". If the date is missing or
                // unparsable, the plain hour is kept.
                hour = DAY_FORMAT.format(DATE_TIME_FORMAT.parse(entry.getJSONObject("reservesInfo").getString("dataInicio"))) + "  " + item.hour;
            } catch (Exception e) {
            }

            // Inflated against the container for its layout params but not attached, since addView
            // below attaches it.
            View row = inflater.inflate(R.layout.classes_schedule_row, linearLayoutSchedule, false);
            ((TextView) row.findViewById(R.id.textViewScheduleHour)).setText(hour);
            ((TextView) row.findViewById(R.id.textViewScheduleClass)).setText(item.label1);
            ((TextView) row.findViewById(R.id.textViewScheduleTeacher)).setText(item.label2);
            // Each listener captures its own row's item and JSON strings, so a click opens the
            // class of that row.
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle args = new Bundle();
                    args.putParcelable("item", item);
                    args.putString("info", info);
                    args.putString("reservesInfo", reservesInfo);
                    VirtualGroupClassesDetailsFragment fragment = new VirtualGroupClassesDetailsFragment();
                    fragment.setArguments(args);
                    mainActivity.changeFragment(item.label1, false, fragment);
                }
            });
            linearLayoutSchedule.addView(row);
        }
    }
}

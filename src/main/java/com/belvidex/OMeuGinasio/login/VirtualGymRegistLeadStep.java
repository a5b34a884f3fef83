/*
 * Collects a prospective member's first name, last name, phone and email, lets the user pick a gym
 * when more than one is known, and posts the data as JSON to the leads endpoint. The gym list
 * lives in static lists that getAllGyms fills from the server, and onCreate reads them once to
 * choose one of three chooser layouts. While the request runs the send button is disabled and a
 * spinner shows; any response re-enables it. On success the returned registration code is saved in
 * shared preferences, handed to VirtualGymRegistActivity's static instance when there is one, and
 * the screen closes.
 */
package com.belvidex.OMeuGinasio.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.OMeuGinasio.R;
import com.belvidex.OMeuGinasio.library.Constants;
import com.belvidex.OMeuGinasio.library.LayoutUtilities;
import com.belvidex.OMeuGinasio.library.RestClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymRegistLeadStep extends AppCompatActivity {

    EditText editTextFirstName;
    EditText editTextLastName;
    EditText editTextTel;
    EditText editTextEmail;
    TextView textViewChooseGym;
    LinearLayout linearLayoutSeparatorChooseGym;
    ScrollView scrollViewGyms;
    LinearLayout linearLayoutMain;
    LinearLayout linearLayoutGyms;
    Button buttonSend;

    /**
     * Shared by getAllGyms and every instance of this screen, and kept across activity recreation;
     * entry i of gymIds pairs with entry i of gymDescs, and both are replaced only on a successful
     * gym response.
     */
    static ArrayList<Integer> gymIds=new ArrayList<>();
    static ArrayList<String> gymDescs=new ArrayList<>();


    /**
     * Gym id sent in the lead; it stays 2 when no gym is known or when the user never picks one
     * from a multi-gym list.
     */
    int idGinasio=2;

    SharedPreferences prefs;

    ProgressBar progress_bar;

    /**
     * Binds every view field, so it must run after setContentView and before setGyms, setOneGyms
     * or setNoGyms, which use those fields.
     */
    private void importarAssets() {
        this.editTextFirstName=findViewById(R.id.editTextFirstName);
        this.editTextLastName=findViewById(R.id.editTextLastName);
        this.editTextTel=findViewById(R.id.editTextTel);
        this.editTextEmail=findViewById(R.id.editTextEmail);
        this.buttonSend=findViewById(R.id.buttonSend);
        this.textViewChooseGym=findViewById(R.id.textViewChooseGym);
        this.linearLayoutSeparatorChooseGym=findViewById(R.id.linearLayoutSeparatorChooseGym);
        this.scrollViewGyms=findViewById(R.id.scrollViewGyms);
        this.linearLayoutMain=findViewById(R.id.linearLayoutMain);
        this.progress_bar=findViewById(R.id.progress_bar);
        this.linearLayoutGyms=findViewById(R.id.linearLayoutGyms);

        // The registration code returned by the server is written to this preferences file in
        // registLead.
        prefs=getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

        LayoutUtilities.setLeftDrawable(getApplicationContext(), editTextFirstName, R.drawable.user_login, LayoutUtilities.dp2px(getApplicationContext(), 16));
        LayoutUtilities.setLeftDrawable(getApplicationContext(), editTextLastName, R.drawable.user_login, LayoutUtilities.dp2px(getApplicationContext(), 16));
        LayoutUtilities.setLeftDrawable(getApplicationContext(), editTextTel, R.drawable.phone_110, LayoutUtilities.dp2px(getApplicationContext(), 16));
        LayoutUtilities.setLeftDrawable(getApplicationContext(), editTextEmail, R.drawable.mail_login, LayoutUtilities.dp2px(getApplicationContext(), 16));
        LayoutUtilities.setLeftAndRightDrawable(getApplicationContext(), textViewChooseGym, R.drawable.cod_reg_login, R.drawable.arrow_down_2, LayoutUtilities.dp2px(getApplicationContext(), 16));

        findViewById(R.id.imageViewBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        };


        // Starting text colour; disableSend later switches it to white and showIdleButton to a
        // dark grey, so the black is seen only before the first send.
        buttonSend.setTextColor(Color.BLACK);
        buttonSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                registLead();
            }
        });


        editTextFirstName.addTextChangedListener(textWatcher);
        editTextLastName.addTextChangedListener(textWatcher);
        editTextTel.addTextChangedListener(textWatcher);
        editTextEmail.addTextChangedListener(textWatcher);

        // Enter moves focus first name, last name, phone, email in that order, and on the email
        // field hides the keyboard instead; only the key-down is consumed, so key-up and every
        // other key keep their default handling.
        View.OnKeyListener editTextOnKeyListener = new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if ((keyCode == KeyEvent.KEYCODE_ENTER)) {
                        if (editTextFirstName.getId() == v.getId()) {
                            editTextLastName.requestFocus();
                        } else if (editTextLastName.getId() == v.getId()) {
                            editTextTel.requestFocus();
                        } else if (editTextTel.getId() == v.getId()) {
                            editTextEmail.requestFocus();
                        } else if (editTextEmail.getId() == v.getId()) {
                            hideKeyboard();
                        }
                        return true;
                    }
                }
                return false;
            }
        };

        editTextFirstName.setOnKeyListener(editTextOnKeyListener);
        editTextLastName.setOnKeyListener(editTextOnKeyListener);
        editTextTel.setOnKeyListener(editTextOnKeyListener);
        editTextEmail.setOnKeyListener(editTextOnKeyListener);

        // Hidden until disableSend shows it for a request in flight.
        progress_bar.setVisibility(View.GONE);
    }


    /**
     * getCurrentFocus returns null when no view has focus, so the resulting NullPointerException
     * is caught rather than allowed to crash the screen.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        try {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.regist_lead_step1);
        // requireNonNull throws at once if the theme provides no action bar, rather than failing
        // later on hide.
        Objects.requireNonNull(getSupportActionBar()).hide();

        importarAssets();

        // Chosen from the gym count at creation time: e.g. 3 gyms give the dropdown, 1 gym is
        // selected silently, 0 leaves idGinasio at its default and hides the chooser. Gyms that
        // arrive after this point are not shown.
        if(gymIds.size()>1){
            setGyms();
        }else if(gymIds.size()==1){
            setOneGyms();
        }else{
            setNoGyms();
        }

    }

    /**
     * Asynchronous and static, so it can run before this screen exists; the lists change only when
     * the response reports successGetAllGyms equal to 1, and a failed request leaves them as they
     * were.
     */
    static void getAllGyms() {
        RequestParams requestParams = new RequestParams();
        AsyncHttpResponseHandler mAsyncHttpResponseHandler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String strJSON = new String(responseBody, StandardCharsets.UTF_8);
                try {
                    JSONObject jObject = new JSONObject(strJSON);
                    // getInt throws JSONException when the key is missing or not numeric; the
                    // catch below then leaves the lists untouched, because they are cleared only
                    // after this check.
                    Integer successGetAllGyms = jObject.getInt("successGetAllGyms");
                    if (successGetAllGyms == 1) {
                        gymIds.clear();
                        gymDescs.clear();

                        JSONArray jsonArray=jObject.getJSONArray("getAllGyms");
                        for(int i=0;i<jsonArray.length();i++){
                            JSONObject jsonObject=jsonArray.getJSONObject(i);
                            gymIds.add(jsonObject.getInt("idGinasio"));

                            // Keep only the part after " - " when present
                            try{
                                // E.g. "Porto - Centro" splits into two parts and keeps "Centro";
                                // a description without the separator has a single part, so tmp[1]
                                // throws and the catch keeps the whole text; "A - B - C" keeps
                                // just "B".
                                String[] tmp=jsonObject.getString("descricao").split(" - ");
                                gymDescs.add(tmp[1]);
                            }catch (Exception e){
                                gymDescs.add(jsonObject.getString("descricao"));
                            }

                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }
        };
        RestClient.get("apiUsers.php?method=getAllGyms", requestParams, mAsyncHttpResponseHandler);
    }


    /**
     * While the gym list is open the fields cannot take focus, so a tap on one goes straight to
     * its click listener, which closes the list.
     */
    private void inativateEditText() {
        editTextFirstName.setFocusable(false);
        editTextLastName.setFocusable(false);
        editTextTel.setFocusable(false);
        editTextEmail.setFocusable(false);

        editTextFirstName.setFocusableInTouchMode(false);
        editTextLastName.setFocusableInTouchMode(false);
        editTextTel.setFocusableInTouchMode(false);
        editTextEmail.setFocusableInTouchMode(false);
    }

    /**
     * Reverses inativateEditText so the fields accept focus from both keys and touch again.
     */
    private void ativateEditText() {
        editTextFirstName.setFocusable(true);
        editTextLastName.setFocusable(true);
        editTextTel.setFocusable(true);
        editTextEmail.setFocusable(true);

        editTextFirstName.setFocusableInTouchMode(true);
        editTextLastName.setFocusableInTouchMode(true);
        editTextTel.setFocusableInTouchMode(true);
        editTextEmail.setFocusableInTouchMode(true);
    }

    /**
     * Shows the chooser and wires a toggle on it, plus listeners on the fields and the background
     * that close the list; these listeners exist only in the multi-gym case.
     */
    private void setGyms(){
        textViewChooseGym.setVisibility(View.VISIBLE);
        linearLayoutSeparatorChooseGym.setVisibility(View.VISIBLE);

        textViewChooseGym.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rows are inflated only on the first tap; later taps just flip visibility, so the
                // rows reflect the static lists as they were at that first tap.
                if(linearLayoutGyms.getChildCount()==0){
                    LayoutInflater layoutInflater = LayoutInflater.from(VirtualGymRegistLeadStep.this);
                    linearLayoutGyms.removeAllViews();
                    for (int i = 0; i < gymDescs.size(); i++) {
                        View child = layoutInflater.inflate(R.layout.login_options,
                                null);
                        ImageView img = child.findViewById(R.id.imageViewDelete);
                        TextView txt = child.findViewById(R.id.textView);
                        img.setVisibility(View.GONE);
                        txt.setText(gymDescs.get(i));
                        // Final copy of the loop index so each row's listener reads its own gym
                        // position.
                        final int finalI = i;
                        child.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                textViewChooseGym.setText(gymDescs.get(finalI));
                                // This selection is what registLead sends as idGinasio.
                                idGinasio=gymIds.get(finalI);
                                scrollViewGyms.setVisibility(View.GONE);
                                linearLayoutGyms.setVisibility(View.GONE);
                                ativateEditText();
                                LayoutUtilities.setLeftAndRightDrawable(getApplicationContext(), textViewChooseGym, R.drawable.cod_reg_login, R.drawable.arrow_down_2, LayoutUtilities.dp2px(getApplicationContext(), 16));
                            }
                        });
                        LinearLayout linearLayoutSeparator = child.findViewById(R.id.linearLayoutSeparator);
                        // Separator shows under every row except the last, e.g. with 3 gyms rows 0
                        // and 1 have one and row 2 does not.
                        linearLayoutSeparator.setVisibility(i==gymDescs.size()-1?View.GONE:View.VISIBLE);
                        linearLayoutGyms.addView(child);
                    }
                }

                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                int height = metrics.heightPixels;

                RelativeLayout.LayoutParams lp =(RelativeLayout.LayoutParams) scrollViewGyms.getLayoutParams();
                // Margins scale with the screen height using integer division, e.g. 2000 px gives
                // a top margin of 560 and a bottom margin of 200.
                lp.topMargin= (height*28)/100;
                lp.bottomMargin= (height*10)/100;
                scrollViewGyms.setLayoutParams(lp);

                // Visibility is read before it is set, so each tap on the chooser flips the list
                // open or closed.
                int oldScrollVisibility=scrollViewGyms.getVisibility();

                scrollViewGyms.setVisibility(oldScrollVisibility==View.VISIBLE?View.GONE:View.VISIBLE);

                int oldLinearVisibility=linearLayoutGyms.getVisibility();

                linearLayoutGyms.setVisibility(oldLinearVisibility==View.VISIBLE?View.GONE:View.VISIBLE);

                // Fields are disabled while the list is open and re-enabled when it closes, based
                // on the state before this tap.
                if(oldLinearVisibility==View.VISIBLE){
                    ativateEditText();
                }else{
                    inativateEditText();
                }

                // Arrow points up while the list is open and down while it is closed.
                LayoutUtilities.setLeftAndRightDrawable(getApplicationContext(), textViewChooseGym, R.drawable.cod_reg_login, linearLayoutGyms.getVisibility()==View.VISIBLE ? R.drawable.arrow_up_2 : R.drawable.arrow_down_2, LayoutUtilities.dp2px(getApplicationContext(), 16));
            }
        });


        // A tap on any field or on the main layout closes the list and restores the fields; only a
        // tap on the main layout also hides the keyboard.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollViewGyms.setVisibility(View.GONE);
                linearLayoutGyms.setVisibility(View.GONE);
                ativateEditText();
                LayoutUtilities.setLeftAndRightDrawable(getApplicationContext(), textViewChooseGym, R.drawable.cod_reg_login, R.drawable.arrow_down_2, LayoutUtilities.dp2px(getApplicationContext(), 16));

                if(v.getId()==R.id.linearLayoutMain){
                    hideKeyboard();
                }
            }
        };

        editTextFirstName.setOnClickListener(clickListener);
        editTextLastName.setOnClickListener(clickListener);
        editTextTel.setOnClickListener(clickListener);
        editTextEmail.setOnClickListener(clickListener);
        linearLayoutMain.setOnClickListener(clickListener);
    }

    /**
     * With a single gym there is nothing to choose, so its id is used and the chooser is hidden.
     */
    private void setOneGyms(){
        idGinasio=gymIds.get(0);
        textViewChooseGym.setVisibility(View.GONE);
        linearLayoutSeparatorChooseGym.setVisibility(View.GONE);
    }

    /**
     * idGinasio keeps its default value here.
     */
    private void setNoGyms(){
        textViewChooseGym.setVisibility(View.GONE);
        linearLayoutSeparatorChooseGym.setVisibility(View.GONE);
    }




    /**
     * Builds the lead from the fields as typed and posts it; the name is first and last joined by
     * one space, e.g. "Ana" and "Silva" give "Ana Silva", and two empty fields give a single
     * space.
     */
    private void registLead() {
        // Disabled before the request is built so further taps cannot send the lead again until a
        // response arrives.
        disableSend();

        JSONObject json = new JSONObject();
        try {
            json.put("nome", editTextFirstName.getText().toString()+" "+editTextLastName.getText().toString());
            json.put("numeroTelemovel", editTextTel.getText().toString());
            json.put("email", editTextEmail.getText().toString());
            json.put("idGinasio", idGinasio);

            // Fields this screen does not collect are sent as empty strings.
            json.put("dataDeNascimento", "");
            json.put("sexo", "");
            json.put("contribuinte", "");
            json.put("cidade", "");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        StringEntity entity = new StringEntity(json.toString(),
                "UTF-8");


        // Response handling runs on whichever of onSuccess or onFailure the client calls; both
        // re-enable the send button.
        RestClient.postJson(this, Constants.BASE_URL, "apiLeads.php?method=registerLead", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String strJSON = new String(responseBody, StandardCharsets.UTF_8);
                // Re-enabled before parsing, so the button comes back even when the body is not
                // valid JSON.
                enableSend();
                try {
                    JSONObject jObject = new JSONObject(strJSON);

                    // A missing or non-numeric flag throws here and ends in the no-communication
                    // dialog in the catch below.
                    Integer successRegisterLead = jObject.getInt("successRegisterLead");
                    String title = "";
                    if (jObject.has("title")) {
                        title = jObject.getString("title");
                    }

                    // Success needs both a flag of 1 and a codRegisto; a flag of 1 without a code
                    // goes to the else branch.
                    if (successRegisterLead == 1 && jObject.has("codRegisto")) {
                        // The static reference is null when that activity is not alive, in which
                        // case only the preferences receive the code.
                        if(VirtualGymRegistActivity.virtualGymRegistActivity!=null){
                            VirtualGymRegistActivity.virtualGymRegistActivity.setRegistCode(jObject.getString("codRegisto"));
                        }

                        // apply writes in the background, so the code may not yet be on disk when
                        // the screen finishes.
                        prefs.edit()
                                .putString("codRegisto", jObject.getString("codRegisto"))
                                .apply();

                        // With a server message the screen closes when the dialog button is
                        // tapped; without one it closes at once.
                        if (jObject.has("message")) {
                            showAlertDialogMessageAndFinish(title, jObject.getString("message"));
                        }else {
                            finish();
                        }
                    } else {
                        // A rejected lead without a message gives no dialog; the re-enabled button
                        // is the only feedback.
                        if (jObject.has("message")) {
                            showAlertDialogMessage(title, jObject.getString("message"));
                        }
                    }

                } catch (JSONException e) {
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Covers network errors and non-success HTTP statuses alike with the same generic
                // dialog.
                enableSend();
                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
            }
        });
    }

    /**
     * Restores the idle button look and hides the spinner.
     */
    private void showIdleButton() {
        // Idle colours replace the busy white text and black background set in disableSend.
        buttonSend.setTextColor(Color.parseColor("#3C3C3C"));
        buttonSend.setBackgroundResource(R.drawable.shadow_border_login_white);


        progress_bar.setVisibility(View.GONE);
    }

    /**
     * Called from both response callbacks so the user can retry after any outcome.
     */
    private void enableSend() {
        buttonSend.setEnabled(true);
        showIdleButton();
    }

    /**
     * Busy state: button disabled, spinner visible, and inverted colours that showIdleButton later
     * reverses.
     */
    private void disableSend() {
        buttonSend.setEnabled(false);

        progress_bar.setVisibility(View.VISIBLE);
        buttonSend.setBackgroundResource(R.drawable.shadow_border_login_black);
        buttonSend.setTextColor(Color.WHITE);
    }

    /**
     * Single-button dialog whose button only dismisses it, leaving the screen open for
     * corrections.
     */
    private void showAlertDialogMessage(String title, String msg) {
        new LayoutUtilities.CustomDialog(VirtualGymRegistLeadStep.this, title, msg)
                .setNegativeLabel(getString(R.string.settings_fragment_4), null)
                .showDialog();
    }

    /**
     * Same dialog, but its button also closes the screen, used after a successful registration.
     */
    private void showAlertDialogMessageAndFinish(String title, String msg) {
        new LayoutUtilities.CustomDialog(VirtualGymRegistLeadStep.this, title, msg)
                .setNegativeLabel(getString(R.string.settings_fragment_4), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                })
                .showDialog();

    }



}

/*
 * Logs a member in. login posts the typed member number and password as JSON. A reply with
 * successLogin 1 saves numSocio, accessToken and numGestorCliente to the "com.virtualgym"
 * preferences that other screens read, rebuilds LoginUtilities.allManagers and replaces this
 * screen with MainActivity. Any other reply shows the server's title and message, and a malformed
 * reply or a failed request shows the generic no-communication alert. The login button stays
 * disabled from the tap until either callback runs.
 */
package com.belvidex.OMeuGinasio.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.belvidex.OMeuGinasio.R;
import com.belvidex.OMeuGinasio.library.Constants;
import com.belvidex.OMeuGinasio.library.LayoutUtilities;
import com.belvidex.OMeuGinasio.library.RestClient;
import com.belvidex.OMeuGinasio.navigationdrawer.MainActivity;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Launcher: member number and password log in, store numSocio, accessToken and numGestorCliente,
 * fill LoginUtilities.allManagers and open MainActivity.
 */
public class VirtualGymMainLoginActivity extends AppCompatActivity {

    EditText editTextNumSocio;
    EditText editTextPassword;
    Button buttonLogin;
    SharedPreferences prefs;

    /**
     * The locale of every date format in the app.
     */
    public static Locale getMyLocale() {
        // Returns a new Locale object on every call; date formats built with it use Portuguese
        // month and day names.
        return new Locale("pt", "PT");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_main);
        Objects.requireNonNull(getSupportActionBar()).hide();

        // Other screens open this same preferences file name to read numSocio and accessToken, so
        // the name must stay the same across them.
        prefs = getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        editTextNumSocio = findViewById(R.id.editTextNumSocio);
        editTextPassword = findViewById(R.id.editTextPassword);
        buttonLogin = findViewById(R.id.buttonLogin);

        buttonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        findViewById(R.id.textViewRegist).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(VirtualGymMainLoginActivity.this, VirtualGymRegistActivity.class));
            }
        });
    }

    private void login() {
        // Disabled so further taps cannot start another login while one is pending; both callbacks
        // enable it again.
        buttonLogin.setEnabled(false);
        JSONObject json = new JSONObject();
        try {
            json.put("numSocio", editTextNumSocio.getText().toString());
            json.put("password", editTextPassword.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Login does not set RestClient.currentToken, so this request carries whatever token that
        // field already holds.
        RestClient.postJson(this, Constants.BASE_URL, "apiUsers.php?method=login", new StringEntity(json.toString(), "UTF-8"), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                buttonLogin.setEnabled(true);
                try {
                    JSONObject jObject = new JSONObject(new String(responseBody, StandardCharsets.UTF_8));
                    // getInt throws JSONException when successLogin is missing, which lands in the
                    // catch below like any other malformed reply.
                    if (jObject.getInt("successLogin") == 1) {
                        prefs.edit()
                                .putString("numSocio", jObject.getString("numSocio"))
                                .putString("accessToken", jObject.getString("accessToken"))
                                .putString("numGestorCliente", jObject.getString("numGestorCliente"))
                                .apply();

                        // Cleared first so the managers of an earlier login do not linger; two
                        // entries with the same tipo keep the later one.
                        LoginUtilities.allManagers.clear();
                        JSONArray managers = jObject.getJSONArray("managers");
                        for (int i = 0; i < managers.length(); i++) {
                            JSONObject manager = managers.getJSONObject(i);
                            LoginUtilities.allManagers.put(manager.getInt("tipo"),
                                    new LoginUtilities.Manager(manager.getString("nickname"), manager.getInt("fk_numFuncionario")));
                        }

                        // finish removes the login screen, so Back from MainActivity does not
                        // return to it.
                        startActivity(new Intent(VirtualGymMainLoginActivity.this, MainActivity.class));
                        finish();
                    } else {
                        // optString gives an empty string for a missing title or message instead
                        // of throwing.
                        LayoutUtilities.showAlertDialogMessage(VirtualGymMainLoginActivity.this, jObject.optString("title"), jObject.optString("message"));
                    }
                } catch (JSONException e) {
                    LayoutUtilities.showAlertDialogMessage(VirtualGymMainLoginActivity.this, getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                buttonLogin.setEnabled(true);
                LayoutUtilities.showAlertDialogMessage(VirtualGymMainLoginActivity.this, getString(R.string.no_comunication), getString(R.string.no_comunication_message));
            }
        });
    }
}

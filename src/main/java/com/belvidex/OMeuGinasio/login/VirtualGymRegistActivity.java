package com.belvidex.OMeuGinasio.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.belvidex.OMeuGinasio.R;

import java.util.Objects;

/**
 * Registration screen: the code that the lead step hands back shows here.
 */
public class VirtualGymRegistActivity extends AppCompatActivity {

    /**
     * Set while this screen is alive, so the lead step can hand the code back.
     */
    public static VirtualGymRegistActivity virtualGymRegistActivity;

    EditText editTextRegistCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.regist_main);
        Objects.requireNonNull(getSupportActionBar()).hide();
        // Set here and cleared in onDestroy, so any caller must check it for null.
        virtualGymRegistActivity = this;

        editTextRegistCode = findViewById(R.id.editTextRegistCode);
        findViewById(R.id.buttonRegistLead).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(VirtualGymRegistActivity.this, VirtualGymRegistLeadStep.class));
            }
        });

        // Loaded now, so the gym list is there when the lead screen opens
        VirtualGymRegistLeadStep.getAllGyms();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        virtualGymRegistActivity = null;
    }

    /**
     * Writes to the EditText, so it must be called on the main thread.
     */
    public void setRegistCode(String codRegisto) {
        editTextRegistCode.setText(codRegisto);
    }
}

package com.belvidex.OMeuGinasio.login;

import static com.belvidex.OMeuGinasio.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvidex.OMeuGinasio.R;
import com.belvidex.OMeuGinasio.TestSupport;

import gymserver.GymServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class VirtualGymRegistLeadStepTest {

    GymServer server;
    VirtualGymRegistActivity regist;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** From the launcher to the lead screen, as a new user goes. */
    private VirtualGymRegistLeadStep openLeadStep() {
        VirtualGymMainLoginActivity login = Robolectric.setupActivity(VirtualGymMainLoginActivity.class);
        login.findViewById(R.id.textViewRegist).performClick();
        regist = Robolectric.buildActivity(VirtualGymRegistActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        waitUntil(() -> VirtualGymRegistLeadStep.gymIds.size() == 3);
        regist.findViewById(R.id.buttonRegistLead).performClick();
        return Robolectric.buildActivity(VirtualGymRegistLeadStep.class, shadowOf(regist).getNextStartedActivity()).setup().get();
    }

    private void send(VirtualGymRegistLeadStep lead, String email) {
        ((EditText) lead.findViewById(R.id.editTextFirstName)).setText("Ana");
        ((EditText) lead.findViewById(R.id.editTextLastName)).setText("Silva");
        ((EditText) lead.findViewById(R.id.editTextTel)).setText("912345678");
        ((EditText) lead.findViewById(R.id.editTextEmail)).setText(email);
        lead.findViewById(R.id.buttonSend).performClick();
    }

    @Test
    public void leadPicksGymAndCodeComesBack() throws Exception {
        VirtualGymRegistLeadStep lead = openLeadStep();
        TextView chooseGym = lead.findViewById(R.id.textViewChooseGym);
        assertEquals(View.VISIBLE, chooseGym.getVisibility());
        chooseGym.performClick();
        ((LinearLayout) lead.findViewById(R.id.linearLayoutGyms)).getChildAt(1).performClick();
        assertEquals("Porto", chooseGym.getText().toString());

        send(lead, "ana@example.pt");
        EditText code = regist.findViewById(R.id.editTextRegistCode);
        waitUntil(() -> code.getText().length() > 0);

        JSONObject stored = server.state.getJSONArray("leads").getJSONObject(0);
        assertEquals(2, stored.getInt("idGinasio"));
        assertEquals("Ana Silva", stored.getString("nome"));
        assertEquals(stored.getString("codRegisto"), code.getText().toString());
        assertEquals(code.getText().toString(), lead.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("codRegisto", ""));
    }

    @Test
    public void refusedLeadShowsMessageAndButtonWorksAgain() {
        VirtualGymRegistLeadStep lead = openLeadStep();
        send(lead, "ana.example.pt");
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.custom_dialog_message)).getText().toString().contains("mail"));
        assertTrue(lead.findViewById(R.id.buttonSend).isEnabled());
        assertEquals(0, server.state.getJSONArray("leads").length());
    }
}

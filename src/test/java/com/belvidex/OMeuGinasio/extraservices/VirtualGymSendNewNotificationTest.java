/*
 * Member 1002 has no extra services, so the screen shows the no-services text, hides the periods
 * and offers to send a message to the manager. An empty message is refused with a dialog. A
 * written one returns to the extra-services screen and is stored on the server with the member and
 * employee numbers.
 */
package com.belvidex.OMeuGinasio.extraservices;

import static com.belvidex.OMeuGinasio.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belvidex.OMeuGinasio.R;
import com.belvidex.OMeuGinasio.notifications.VirtualGymSendNewNotificationFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class VirtualGymSendNewNotificationTest extends ExtraServicesTestBase {

    @Test
    public void memberWithoutExtraServicesWritesToTheManager() throws Exception {
        openExtraServices("1002");
        View screen = ptInfo.getView();
        assertEquals(main.getString(R.string.nao_tem_servicos_extra), ((TextView) screen.findViewById(R.id.textViewNoGoals)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.relativeLayoutPeriods).getVisibility());
        // The message screen names its recipient; sending with an empty text brings up a dialog
        // asking the member to write.
        screen.findViewById(R.id.buttonSendNotification).performClick();

        View message = ((VirtualGymSendNewNotificationFragment) shown()).getView();
        assertEquals("Para: Miguel", ((TextView) message.findViewById(R.id.textViewTo)).getText().toString());
        message.findViewById(R.id.buttonSend).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_message) != null);
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_message)).getText().toString().contains("Escreva"));

        ((EditText) message.findViewById(R.id.editTextMessage)).setText("Quero saber dos treinos personalizados.");
        message.findViewById(R.id.buttonSend).performClick();
        // Success shows as the return to the extra-services screen; the stored notification
        // carries member 1002 and employee 502.
        waitUntil(() -> shown() == ptInfo);
        JSONObject sent = server.state.getJSONArray("notifications").getJSONObject(0);
        assertEquals("1002", sent.getString("fk_numSocio"));
        assertEquals("502", sent.getString("fk_numFuncionario"));
        assertEquals("Quero saber dos treinos personalizados.", sent.getString("mensagem"));
    }
}

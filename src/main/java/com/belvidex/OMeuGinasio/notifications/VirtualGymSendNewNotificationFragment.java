/*
 * Lets the member write a message to one manager. onCreateView reads clientManager and
 * clientManagerNum from the arguments and fills the recipient line. The send button posts the
 * member number, manager number and message as JSON while a progress dialog shows. A reply with
 * successSendNotification 1 closes this fragment through MainActivity. Any other reply, a
 * malformed reply or a failed request shows an alert instead.
 */
package com.belvidex.OMeuGinasio.notifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belvidex.OMeuGinasio.R;
import com.belvidex.OMeuGinasio.library.Constants;
import com.belvidex.OMeuGinasio.library.LayoutUtilities;
import com.belvidex.OMeuGinasio.library.RestClient;
import com.belvidex.OMeuGinasio.navigationdrawer.MainActivity;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message from the member to a manager (clientManager, number clientManagerNum).
 */
public class VirtualGymSendNewNotificationFragment extends Fragment {

	private MainActivity mainActivity;
	private String clientManagerNum;
	private EditText editTextMessage;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.send_new_notification, container, false);
		mainActivity = (MainActivity) getActivity();

		// getArguments must be non-null here, so the fragment has to be created with a Bundle;
		// missing keys fall back to an empty string.
		Bundle bundle = getArguments();
		clientManagerNum = bundle.getString("clientManagerNum", "");

		TextView textViewTo = rootView.findViewById(R.id.textViewTo);
		textViewTo.setText(getString(R.string.notification_to_format, bundle.getString("clientManager", "")));
		editTextMessage = rootView.findViewById(R.id.editTextMessage);

		rootView.findViewById(R.id.buttonSend).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				sendNotification();
			}
		});

		return rootView;
	}

	private void sendNotification()
	{
		// numSocio and accessToken come from the preferences that the login screen fills.
		SharedPreferences prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
		final LayoutUtilities.CustomProgressDialog customProgres = LayoutUtilities.CustomProgressDialog.getInstance();
		customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), false);

		JSONObject jsonParams = new JSONObject();
		StringEntity entity = null;
		try {
			jsonParams.put("fk_numSocio", prefs.getString("numSocio", ""));
			jsonParams.put("fk_numFuncionario", clientManagerNum);
			jsonParams.put("mensagem", editTextMessage.getText().toString());
			entity = new StringEntity(jsonParams.toString(), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Stored before postJson because postJson copies currentToken into the Authorization
		// header when it is called. Without a saved token, the literal "accessToken" is sent.
		RestClient.currentToken = prefs.getString("accessToken", "accessToken");

		RestClient.postJson(mainActivity, Constants.BASE_URL, "apiNotifications.php?method=sendNotification", entity, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response)
			{
				customProgres.hideProgress();
				try {
					JSONObject json = new JSONObject(new String(response, StandardCharsets.UTF_8));

					// closeCurrentFragment removes this fragment from the current menu's stack and
					// shows the one below it. If none is left, it shows that menu's first screen.
					if(json.getInt("successSendNotification") == 1)
						mainActivity.closeCurrentFragment(null, null);
					else
						LayoutUtilities.showAlertDialogMessage(mainActivity, json.optString("title", ""), json.optString("message", ""));
				} catch (JSONException e) {
					// Reached when the body is not JSON or lacks successSendNotification.
					LayoutUtilities.showAlertDialogMessage(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e)
			{
				customProgres.hideProgress();
				LayoutUtilities.showAlertDialogMessage(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
			}
		});
	}
}

/*
 * Shows the payments of one period, or, when the bundle's period id is 0, the reservations without
 * a period of the type selected on VirtualGymPTInfoActivity. Three check boxes refilter the list.
 * init builds a CustomListPaymentsAdapter from the shared ListPayments and ListLooseReservations
 * data and works out whether the period has ended or not yet begun. Tapping a not-reserved row of
 * a current period opens the adapter's date and time picker. insertReservationOfPt posts the
 * chosen session and, on success, asks VirtualGymPTInfoActivity to reload the payments, passing
 * this fragment along.
 */
package com.belvidex.OMeuGinasio.extraservices;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belvidex.OMeuGinasio.R;
import com.belvidex.OMeuGinasio.library.Constants;
import com.belvidex.OMeuGinasio.library.LayoutUtilities;
import com.belvidex.OMeuGinasio.library.RestClient;
import com.belvidex.OMeuGinasio.login.VirtualGymMainLoginActivity;
import com.belvidex.OMeuGinasio.navigationdrawer.MainActivity;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The payments of one period (or, for period 0, the reservations without a period of the selected
 * type), filtered by state; a session of a current period can be registered for a past date and time,
 * or booked through VirtualGymConfirmSession.
 */
public class VirtualGymPeriodDetailsActivity extends Fragment {

	// date of the last session booked from VirtualGymConfirmSession
	public static Date seletedDate;

	MainActivity mainActivity;

	private Integer idClientesPeriodosSessoes;
	private String dataInicial, dataFinal;

	private CustomListPaymentsAdapter adapter;
	private ListView listViewPayments;
	private TextView textViewPeriod;
	private CheckBox checkBoxReserved, checkBoxNotReserved, checkBoxInactive;

	/**
	 * Three patterns in the app locale: the server's dates, the dates shown to the member, and the
	 * timestamp sent as dataSessao.
	 */
	private final SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd", VirtualGymMainLoginActivity.getMyLocale());
	private final SimpleDateFormat formattedData = new SimpleDateFormat("dd-MM-yyyy", VirtualGymMainLoginActivity.getMyLocale());
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", VirtualGymMainLoginActivity.getMyLocale());

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.period_details, container, false);
		mainActivity = (MainActivity) getActivity();

		Bundle bundle = getArguments();
		// A missing id reads as 0, which selects the loose-reservations view.
		idClientesPeriodosSessoes = bundle.getInt("idClientesPeriodosSessoes", 0);
		dataInicial = bundle.getString("dataInicial");
		dataFinal = bundle.getString("dataFinal");

		listViewPayments = rootView.findViewById(R.id.listViewPayments);
		textViewPeriod = rootView.findViewById(R.id.textViewPeriod);
		checkBoxReserved = rootView.findViewById(R.id.checkBoxReserved);
		checkBoxNotReserved = rootView.findViewById(R.id.checkBoxNotReserved);
		checkBoxInactive = rootView.findViewById(R.id.checkBoxInactive);

		CompoundButton.OnCheckedChangeListener filterListener = new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				// Any check box change refilters with the current state of all three boxes.
				filter();
			}
		};
		checkBoxReserved.setOnCheckedChangeListener(filterListener);
		checkBoxNotReserved.setOnCheckedChangeListener(filterListener);
		checkBoxInactive.setOnCheckedChangeListener(filterListener);

		// init needs the views found above and the bundle's period data, so it runs last.
		init();

		return rootView;
	}

	private Date parse(String date)
	{
		try {
			return parser.parse(date);
		} catch (Exception e) {
			// Returns null when the text is null or does not parse; expired and future below are
			// then false.
			return null;
		}
	}

	/**
	 * Builds the list from the data VirtualGymPTInfoActivity loaded; runs again after each reload.
	 */
	public void init()
	{
		ArrayList<PtPayment> items = new ArrayList<PtPayment>();
		boolean sessoesSoltas = idClientesPeriodosSessoes == 0;

		if(sessoesSoltas)
		{
			VirtualGymPTInfoActivity ptInfo = VirtualGymPTInfoActivity.virtualGymPTInfoActivity;
			// The type comes from the period screen's current selection, so that screen's shared
			// instance must be set.
			Integer typeId = ptInfo.reservationTypesIds.get(ptInfo.selectedIndex);
			items.addAll(ListLooseReservations.getSingletonInstance().getReservationsOfType(typeId));
			textViewPeriod.setText(R.string.loose_sessions_label);
		}
		else
		{
			// items is a new list, so the adapter can change it without touching the list held by
			// ListPayments; the PtPayment objects themselves are shared.
			items.addAll(ListPayments.getSingletonInstance().getPayments(idClientesPeriodosSessoes));
			textViewPeriod.setText(getString(R.string.period_dates_format, formattedData.format(parse(dataInicial)), formattedData.format(parse(dataFinal))));
		}

		// Midnight today: a period that ended yesterday is expired and one that ends today is not;
		// one starting tomorrow is future and one starting today is not.
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);

		Date dataInitialDate = parse(dataInicial);
		Date dataFinalDate = parse(dataFinal);
		final boolean expired = dataFinalDate != null && dataFinalDate.before(today.getTime());
		final boolean future = dataInitialDate != null && dataInitialDate.after(today.getTime());

		// A new adapter on each run, so a reload after insertReservationOfPt shows fresh data;
		// filter() then applies the current check boxes to it.
		adapter = new CustomListPaymentsAdapter(mainActivity, items, sessoesSoltas, dataInitialDate, this, expired, future);
		listViewPayments.setAdapter(adapter);
		filter();

		listViewPayments.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				PtPayment item = adapter.getItem(position);

				// Only a row of a period current today, not sent to another period, and whose
				// estado equals the not-reserved text opens the picker.
				if(!expired && !future && item.sentTo == null && item.estado.equals(getString(R.string.not_reserved)))
				{
					// The picker is started from the current moment.
					adapter.date = new Date();
					adapter.showDateTimePicker(item);
				}
			}
		});
	}

	private void filter()
	{
		adapter.filter(checkBoxReserved.isChecked(), checkBoxNotReserved.isChecked(), checkBoxInactive.isChecked());
	}

	public void goToConfirmSession(PtPayment item)
	{
		// putInt unboxes, so a null fk_idTipoPeriodoReserva, duracao or idPagamentoSessoes throws
		// while the bundle is built.
		Fragment fragment = new VirtualGymConfirmSession();
		Bundle bundle = new Bundle();
		bundle.putInt("idOpcoesReserva", item.idOpcoesReserva);
		bundle.putInt("fk_idTiposReserva", item.fk_idTiposReserva);
		bundle.putInt("fk_idTiposPeriodoReserva", item.fk_idTipoPeriodoReserva);
		bundle.putInt("duracao", item.duracao);
		bundle.putInt("idPagamentoSessoes", item.idPagamentoSessoes);
		bundle.putString("dataInicial", dataInicial);
		bundle.putString("dataFinal", dataFinal);
		fragment.setArguments(bundle);
		mainActivity.changeFragment(mainActivity.getSafeString(R.string.confirm_session_title), false, fragment);
	}

	/**
	 * Registers the session of the payment at the given date, then reloads the periods and this list.
	 */
	public void insertReservationOfPt(Integer duracao, Integer idPagamentoSessoes, Date date)
	{
		// Member and manager numbers come from the app's shared preferences; a missing value is
		// sent as empty text.
		SharedPreferences sharedPreferences = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
		final LayoutUtilities.CustomProgressDialog customProgres = LayoutUtilities.CustomProgressDialog.getInstance();
		// Not cancellable by the member; each of the two callbacks hides it.
		customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), false);

		JSONObject jsonParams = new JSONObject();
		StringEntity entity = null;
		try {
			jsonParams.put("fk_numSocio", sharedPreferences.getString("numSocio", ""));
			jsonParams.put("fk_numFuncionario", sharedPreferences.getString("numGestorCliente", ""));
			jsonParams.put("duracao", duracao);
			jsonParams.put("idPagamento", idPagamentoSessoes);
			// dataSessao goes out as yyyy-MM-dd HH:mm:ss in the app locale.
			jsonParams.put("dataSessao", dateFormat.format(date));
			entity = new StringEntity(jsonParams.toString(), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The stored access token is set on RestClient before the post.
		RestClient.currentToken = sharedPreferences.getString("accessToken", "accessToken");

		final VirtualGymPeriodDetailsActivity details = this;

		RestClient.postJson(mainActivity, Constants.BASE_URL, "apiPTServices.php?method=addReservationOfPt", entity, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response)
			{
				customProgres.hideProgress();
				try {
					JSONObject json = new JSONObject(new String(response, StandardCharsets.UTF_8));

					// A flag of 1 means the session was registered, and this fragment is passed to
					// getClientPaymentsData; otherwise the server's title and message are shown,
					// empty when absent.
					if(json.getInt("successAddReservationOfPt") == 1)
						VirtualGymPTInfoActivity.virtualGymPTInfoActivity.getClientPaymentsData(details);
					else
						LayoutUtilities.showAlertDialogMessage(mainActivity, json.optString("title", ""), json.optString("message", ""));
				} catch (JSONException e) {
					// A reply that is not JSON or lacks the flag is shown as a communication
					// error.
					LayoutUtilities.showAlertDialogMessage(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e)
			{
				customProgres.hideProgress();
				// Any HTTP failure shows the same communication error.
				LayoutUtilities.showAlertDialogMessage(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
			}
		});
	}
}

/*
 * Loads one member's PT session periods and payments from the server and shows the periods of one
 * reservation type at a time in a filterable list. The call order is onCreateView, then
 * getClientPaymentsData; on success the response handler fills the periods map and the
 * ListPayments and ListLooseReservations stores, then runs configChooseTypeButton, configLayout,
 * setAdapter, filter and showList. If the response has no payments and no loose reservations,
 * hideList shows an empty-state panel with a button to write a message instead. selectedIndex, the
 * parallel reservation-type lists and the two Filter objects are shared by the tab indicators,
 * swipe handler, adapter and filter code. Several lists and the instance pointer are static, so
 * other screens read them while this fragment is attached.
 */
package com.belvidex.OMeuGinasio.extraservices;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.LayoutRes.OnSwipeTouchListener;
import com.belvidex.OMeuGinasio.R;
import com.belvidex.OMeuGinasio.filters.Filter;
import com.belvidex.OMeuGinasio.filters.FilterArrayList;
import com.belvidex.OMeuGinasio.filters.FilterItem;
import com.belvidex.OMeuGinasio.filters.Filtrable;
import com.belvidex.OMeuGinasio.filters.VirtualGymFiltersFragment;
import com.belvidex.OMeuGinasio.library.LayoutUtilities;
import com.belvidex.OMeuGinasio.library.RestClient;
import com.belvidex.OMeuGinasio.login.LoginUtilities;
import com.belvidex.OMeuGinasio.login.VirtualGymMainLoginActivity;
import com.belvidex.OMeuGinasio.navigationdrawer.MainActivity;
import com.belvidex.OMeuGinasio.navigationdrawer.MainBottomMenuFragment;
import com.belvidex.OMeuGinasio.notifications.VirtualGymSendNewNotificationFragment;

import cz.msebera.android.httpclient.Header;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that implements Filtrable; filter() is the hook that re-applies the current
 * active/inactive and date selections to the adapter and refreshes the empty-state panel.
 */
public class VirtualGymPTInfoActivity extends Fragment implements Filtrable
{
	/**
	 * Points at the live instance. It is set in onCreateView and onResume and cleared in onDetach,
	 * so it is null whenever the fragment is detached.
	 */
	public static VirtualGymPTInfoActivity virtualGymPTInfoActivity;

	/**
	 * Kept after inflation because configChooseTypeButton attaches the swipe listener to the whole
	 * root view.
	 */
	private View rootView;

	// member number
	private String numSocio;

	// shared preferences
	private SharedPreferences prefs;

	// main activity
	MainActivity mainActivity;

	// list adapter
	private CustomListPeriodsAdapter adapter;

	// progress dialog instance
	private LayoutUtilities.CustomProgressDialog customProgres;

	private LinearLayout linearLayoutMain;

	/**
	 * relativeLayoutNoGoal is the empty or no-results panel; showList and hideList toggle it
	 * against the filter and period areas.
	 */
	private RelativeLayout relativeLayoutNoGoal, relativeLayoutFilter, relativeLayoutPeriods;
	private TextView textViewNoGoals;
	private Button buttonSendNotification;

	// options
	static public ArrayList<Integer> optionsIds, optionsReservationTypeIds, optionTypePeriodReserv;
	/**
	 * Index-aligned with optionsIds and the other option lists above.
	 */
	static public ArrayList<String> optionsDescs;

	// reservationTypesIds
	ArrayList<Integer> reservationTypesIds;
	/**
	 * Index-aligned with reservationTypesIds; selectedIndex picks from both, and its size sets how
	 * many tabs exist and where swiping wraps.
	 */
	private ArrayList<String> reservationTypesDescs;
	/**
	 * Holds the subset of reservationTypesIds whose associarReserva is 1; setAdapter uses it to
	 * decide whether period rows open the details screen.
	 */
	static public ArrayList<Integer> reservationTypesIdsThatCanReserve;

	// layout elements
	private TextView textViewTabTitle;
	private LinearLayout linearLayoutOptions;
	/**
	 * imageViewFilter opens the filters screen; imageViewFilterAtive is the marker that filter()
	 * shows while any selection is in force.
	 */
	private ImageView imageViewFilter, imageViewFilterAtive; 
	private ListView listViewPeriods;
	/**
	 * One indicator image per reservation type, in the same order as reservationTypesDescs, so
	 * changeSpinnerText can highlight by index.
	 */
	private final ArrayList<ImageView> allImageViewTabs = new ArrayList<ImageView>();
	LayoutInflater inflater;

	// filter
	private ArrayList<Filter> filterArrayList;
	/**
	 * Raw filter definitions from the response. They are only replaced when the response contains
	 * "filters", so a reply without them keeps the earlier definitions.
	 */
	public static JSONArray filters;

	/**
	 * actives wraps the filter with id 1 and date the filter with id 2; both are created in
	 * configLayout and read on every filter() call.
	 */
	Filter actives, date;

	private static final int MIN_YEAR = 2016;
	private static final int MAX_YEAR = 2030;

	/**
	 * Periods keyed by idClientesPeriodosSessoes. Payment parsing increments their counters, so
	 * the map is recreated per request to keep the counts from doubling.
	 */
	private HashMap<Integer, PtPeriod> periods;

	/**
	 * Binds every view field from the inflated layout; it must run before any method that touches
	 * these views.
	 */
	private void importarAssets(View view)
	{

		// Progress dialog from a shared getInstance accessor, shown and hidden around each
		// request.
		customProgres = LayoutUtilities.CustomProgressDialog.getInstance();

		listViewPeriods = view.findViewById(R.id.listViewPeriods);
		textViewTabTitle = view.findViewById(R.id.textViewTabTitle);
		linearLayoutOptions = view.findViewById(R.id.linearLayoutOptions);
		imageViewFilter = view.findViewById(R.id.imageViewFilter);
		imageViewFilterAtive = view.findViewById(R.id.imageViewFilterAtive);
		linearLayoutMain= view.findViewById(R.id.linearLayoutMain);
		relativeLayoutNoGoal = view.findViewById(R.id.relativeLayoutNoGoal);
		textViewNoGoals = view.findViewById(R.id.textViewNoGoals);
		buttonSendNotification = view.findViewById(R.id.buttonSendNotification);
		relativeLayoutFilter = view.findViewById(R.id.relativeLayoutFilter);
		relativeLayoutPeriods = view.findViewById(R.id.relativeLayoutPeriods);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-registers the static pointer when the fragment returns to the foreground.
		virtualGymPTInfoActivity = this;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so nothing reaches this fragment after it leaves its activity.
		virtualGymPTInfoActivity = null;
	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// initialize the rootView
		rootView = inflater.inflate(R.layout.pt_periods_info, container, false);

		// get the mainActivity object
		mainActivity = (MainActivity) getActivity();

		// include the toolbar menu options
		setHasOptionsMenu(true);

		// getShared preferences
		prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
		// Member number sent as fk_numSocio; it falls back to an empty string when the preference
		// is missing.
		numSocio = prefs.getString("numSocio", "");

		importarAssets(rootView);

		// Starts the asynchronous load; the lists and tabs are filled later in the response
		// handler, not before this returns.
		getClientPaymentsData();

		virtualGymPTInfoActivity = this;

		return rootView;
	}

	/**
	 * Reload with no follow-up callback, used by the swipe-down refresh and the retry dialog.
	 */
	public void getClientPaymentsData()
	{
		getClientPaymentsData(null);
	}

	/**
	 * When ec is given, ec.init() runs only after a successful parse, so a details screen can
	 * rebuild from the freshly filled stores.
	 */
	public void getClientPaymentsData(final VirtualGymPeriodDetailsActivity ec)
	{

		// show the progress dialog
		customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);

		// The period map is rebuilt here because the handler increments its counters rather than
		// assigning them.
		periods = new HashMap<Integer, PtPeriod>();  

		// Both shared stores are removed and fetched again before the request is sent, so a reload
		// fills a fresh instance.
		ListPayments.removeSingletonInstance();
		final ListPayments listPayments = ListPayments.getSingletonInstance();

		ListLooseReservations.removeSingletonInstance();
		final ListLooseReservations listLooseReservations = ListLooseReservations.getSingletonInstance();

		// create the parameters associated to the request
		RequestParams params = new RequestParams();
		params.put("fk_numSocio", numSocio);
		// newVersion=1 is sent with every request from this screen.
		params.put("newVersion", 1);

		// get the current valid access token
		RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString(
				"accessToken", "accessToken");

		// The handler runs later; everything below it depends on the JSON keys checked inside.
		RestClient.get("apiPTServices.php?method=getClientPaymentsDataMobile", params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response)
			{
				// Response bytes are decoded as UTF-8 before JSON parsing.
				String responseString = new String(response, StandardCharsets.UTF_8);
				try {

					JSONObject jsonObject = new JSONObject(responseString);
					// Only the value 1 leads to parsing; any other value shows the retry dialog,
					// and a missing key throws JSONException, which the catch at the end handles.
					Integer successGetClientPaymentsData = jsonObject.getInt("successGetClientPaymentsData");

					if(successGetClientPaymentsData == 1){

						if(jsonObject.has("filters")){

							filters = jsonObject.getJSONArray("filters");
						}

						reservationTypesIds = new ArrayList<Integer>();
						reservationTypesIdsThatCanReserve = new ArrayList<Integer>();
						reservationTypesDescs = new ArrayList<String>();

						JSONArray typeOfReservation = new JSONArray();

						// Each array below is optional: a missing key leaves an empty JSONArray,
						// so its loop simply does not run.
						if(jsonObject.has("typeOfReservation"))
							typeOfReservation = jsonObject.getJSONArray("typeOfReservation");

						for(int i = 0; i < typeOfReservation.length(); i++)							
						{	
							JSONObject type = typeOfReservation.getJSONObject(i);

							reservationTypesIds.add(type.getInt("idTipoPeriodoReserva"));
							// Types flagged with associarReserva 1 are also listed as able to
							// reserve.
							if(type.getInt("associarReserva") == 1)
								reservationTypesIdsThatCanReserve.add(type.getInt("idTipoPeriodoReserva"));
							
							reservationTypesDescs.add(type.getString("descricao"));
						}

						optionsIds = new ArrayList<Integer>();
						optionsReservationTypeIds = new ArrayList<Integer>();
						optionsDescs = new ArrayList<String>();
						optionTypePeriodReserv = new ArrayList<Integer>();

						JSONArray options = new JSONArray();

						if(jsonObject.has("options"))
							options = jsonObject.getJSONArray("options");

						for(int i = 0; i < options.length(); i++)							
						{	
							JSONObject option = options.getJSONObject(i);

							// All four option lists are appended together, which keeps them
							// index-aligned.
							optionsIds.add(option.getInt("idOpcoesReserva"));
							optionsReservationTypeIds.add(option.getInt("fk_idTiposReserva"));
							optionsDescs.add(option.getString("textoSenha"));
							optionTypePeriodReserv.add(option.getInt("fk_idTiposPeriodoReserva"));
						}

						JSONArray clientPeriods = new JSONArray();

						if(jsonObject.has("clientPeriods"))
							clientPeriods = jsonObject.getJSONArray("clientPeriods");

						for(int i = 0; i < clientPeriods.length(); i++)							
						{	
							JSONObject period = clientPeriods.getJSONObject(i);
							Integer idClientesPeriodosSessoes = period.getInt("idClientesPeriodosSessoes");

							// A repeated id replaces the earlier PtPeriod in the map, while
							// addPeriod below is still called once per array entry.
							periods.put(idClientesPeriodosSessoes, new PtPeriod
									(
											idClientesPeriodosSessoes,
											period.getString("dataInicial"),
											period.getString("dataFinal"),
											period.getInt("active"),
											period.getInt("fk_idTipoPeriodoReserva"),
											period.getInt("numTotalPagamentos")));

							// The period is registered in the payment store first, so payments in
							// the next loop can be filed under it.
							listPayments.addPeriod(period.getInt("idClientesPeriodosSessoes"));
						}

						JSONArray clientPayments = new JSONArray();

						if(jsonObject.has("clientPayments"))
							clientPayments = jsonObject.getJSONArray("clientPayments");

						// Each payment counts toward its own period and, when periodoAnterior is
						// above 0, toward that previous period as well. For example, an active
						// reserved payment with periodId 10 and prevPeriodId 4 adds 1 to
						// totalReservations and totalSessions of both period 10 and period 4.
						for(int i = 0; i < clientPayments.length(); i++)							
						{	
							JSONObject payment = clientPayments.getJSONObject(i);

							Integer periodId = payment.getInt("fk_idClientesPeriodosSessoes");
							Integer type = payment.getInt("fk_idTipoPeriodoReserva");
							Integer prevPeriodId = payment.getInt("periodoAnterior");
							Integer idPagamentoSessoes = payment.getInt("idPagamentoSessoes");
							Integer duracao = payment.getInt("duracao");
							Integer numFuncionarioAtribuidor = payment.getInt("numFuncionarioAtribuidorSessao"); 
							String dataRegisto = payment.getString("dataRegisto"); 

							String status = "";

							// Inactive is tested first, so an inactive payment that also has a
							// reservation id counts only in totalInactive and never as a session.
							if(payment.getInt("active") == 0){

								status = mainActivity.getSafeString(R.string.inativated);
								periods.get(periodId).totalInactive ++;

								if(prevPeriodId > 0)
									periods.get(prevPeriodId).totalInactive ++;
							}else if(payment.getInt("fk_idReservasSessoesPT") > 0){

								status = mainActivity.getSafeString(R.string.reserved); 
								periods.get(periodId).totalReservations ++;
								periods.get(periodId).totalSessions ++;

								if(prevPeriodId > 0){

									periods.get(prevPeriodId).totalReservations ++;
									periods.get(prevPeriodId).totalSessions ++;
								}
							}else{

								status = mainActivity.getSafeString(R.string.not_reserved);
								periods.get(periodId).totalSessions ++;

								if(prevPeriodId > 0)
									periods.get(prevPeriodId).totalSessions ++;
							}

							String dataSessao = payment.getString("dataSessao");
							String dataInativacao = payment.getString("dataInativacao");
							String nicknameFuncSessao = payment.getString("nicknameFuncSessao");
							Integer numFuncionarioSessao;
							
							// A JSON null reads back through getString as the text "null", so it
							// is compared as a string and mapped to 0 before calling getInt.
							if(payment.getString("numFuncionarioSessao").equals("null"))
								numFuncionarioSessao = 0;
							else
								numFuncionarioSessao = payment.getInt("numFuncionarioSessao");

							// A carried-over payment is stored twice. The copy under the previous
							// period gets 1 and the current period's range text, and the copy
							// under the current period gets 2 and the previous period's range
							// text. Ordinary payments go in once with 0.
							if(payment.getInt("periodoAnterior") != 0){

								// Period dates come as yyyy-MM-dd and are redisplayed as
								// dd-MM-yyyy, joined with " / " into a range label.
								SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd", VirtualGymMainLoginActivity.getMyLocale());
								SimpleDateFormat formattedData = new SimpleDateFormat("dd-MM-yyyy", VirtualGymMainLoginActivity.getMyLocale());

								String currentPeriodString = null, prevPeriodString;

								try {

									// If this first parse throws, currentPeriodString stays null
									// and prevPeriodString is set to null in the catch, so both
									// fall back to the raw strings below.
									currentPeriodString = formattedData.format(parser.parse(periods.get(periodId).dataInicial)) + 
											" / " +
											formattedData.format(parser.parse(periods.get(periodId).dataFinal));

									prevPeriodString = formattedData.format(parser.parse(periods.get(payment.getInt("periodoAnterior")).dataInicial)) + 
											" / " +
											formattedData.format(parser.parse(periods.get(payment.getInt("periodoAnterior")).dataFinal));

								} catch (ParseException e) {

									prevPeriodString = null;
								}

								// The fallback uses the unparsed server dates; the current range
								// uses " / " while the previous range uses " - ".
								if(currentPeriodString == null)
									currentPeriodString = 
									periods.get(periodId).dataInicial +
									" / " +
									periods.get(periodId).dataFinal;

								if(prevPeriodString == null)
									prevPeriodString = periods.get(payment.getInt("periodoAnterior")).dataInicial +
									" - " +									
									periods.get(payment.getInt("periodoAnterior")).dataFinal;

								// The origin id and name are optional; a missing key or JSON null
								// keeps 0 and an empty string.
								Integer fk_idOrigemReservas = 0;
								String origemReserva = "";

								if(payment.has("fk_idOrigemReservas") && !payment.getString("fk_idOrigemReservas").equals("null"))
									fk_idOrigemReservas = payment.getInt("fk_idOrigemReservas");

								if(payment.has("origemReserva") && !payment.getString("origemReserva").equals("null"))
									origemReserva = payment.getString("origemReserva");

								listPayments.addPayment(payment.getInt("periodoAnterior"), new PtPayment
										(
												idPagamentoSessoes, 
												payment.getInt("periodoAnterior"), 
												duracao, 
												numFuncionarioAtribuidor, 
												dataRegisto, 
												status, 
												dataSessao, 
												numFuncionarioSessao,
												nicknameFuncSessao,
												dataInativacao, 
												1, 
												null, 
												currentPeriodString,
												fk_idOrigemReservas,
												origemReserva,
												type,
												""));

								listPayments.addPayment(periodId, new PtPayment
										(
												idPagamentoSessoes, 
												periodId, 
												duracao, 
												numFuncionarioAtribuidor, 
												dataRegisto, 
												status, 
												dataSessao, 
												numFuncionarioSessao, 
												nicknameFuncSessao,
												dataInativacao, 
												2, 
												prevPeriodString,
												null,
												fk_idOrigemReservas,
												origemReserva,
												type,
												""));
							}else{

								Integer fk_idOrigemReservas = 0;
								String origemReserva = "";

								if(payment.has("fk_idOrigemReservas") && !payment.getString("fk_idOrigemReservas").equals("null"))
									fk_idOrigemReservas = payment.getInt("fk_idOrigemReservas");

								if(payment.has("origemReserva") && !payment.getString("origemReserva").equals("null"))
									origemReserva = payment.getString("origemReserva");

								listPayments.addPayment(periodId, new PtPayment
										(
												idPagamentoSessoes, 
												periodId, 
												duracao, 
												numFuncionarioAtribuidor, 
												dataRegisto, 
												status, 
												dataSessao, 
												numFuncionarioSessao, 
												nicknameFuncSessao,
												dataInativacao, 
												0, 
												null, 
												null,
												fk_idOrigemReservas,
												origemReserva,
												type,
												""));
							}

						}

						// Other payments count only toward their own period, with no carry-over.
						// duracao and descricao may be JSON null, and they become 0 and an empty
						// string.
						JSONArray clientOtherPayments = new JSONArray();

						if(jsonObject.has("clientOtherPayments"))
							clientOtherPayments = jsonObject.getJSONArray("clientOtherPayments");

						for(int i = 0; i < clientOtherPayments.length(); i++)							
						{	
							JSONObject payment = clientOtherPayments.getJSONObject(i);

							Integer periodId = payment.getInt("fk_idClientesPeriodosSessoes");
							Integer type = payment.getInt("fk_idTipoPeriodoReserva");
							Integer idPagamentoSessoes = payment.getInt("idPagamentoSessoes");

							Integer duracao;
							
							// duracao is checked as text because a JSON null arrives as "null" and
							// getInt would throw.
							if(payment.getString("duracao").equals("null"))
								duracao = 0;
							else
								duracao = payment.getInt("duracao");

							Integer numFuncionarioAtribuidor = payment.getInt("numFuncionarioAtribuidorSessao"); 
							String dataRegisto = payment.getString("dataRegisto"); 

							String status = "";

							// The same status order as above applies: inactive first, then
							// reserved when fk_idReservasSessoesPT is above 0, otherwise not
							// reserved.
							if(payment.getInt("active") == 0){

								status = mainActivity.getSafeString(R.string.inativated);
								periods.get(periodId).totalInactive ++;
							}else if(payment.getInt("fk_idReservasSessoesPT") > 0){

								status = mainActivity.getSafeString(R.string.reserved); 
								periods.get(periodId).totalReservations ++;
								periods.get(periodId).totalSessions ++;
							}else{

								status = mainActivity.getSafeString(R.string.not_reserved);
								periods.get(periodId).totalSessions ++;
							}

							String dataSessao = payment.getString("dataSessao");
							String dataInativacao = payment.getString("dataInativacao");
							String nicknameFuncSessao = payment.getString("nicknameFuncSessao");
							Integer numFuncionarioSessao = payment.getString("numFuncionarioSessao").equals("null") ? 0 : payment.getInt("numFuncionarioSessao");

							Integer fk_idOrigemReservas = 0;
							String origemReserva = "";

							if(payment.has("fk_idOrigemReservas") && !payment.getString("fk_idOrigemReservas").equals("null"))
								fk_idOrigemReservas = payment.getInt("fk_idOrigemReservas");

							if(payment.has("origemReserva") && !payment.getString("origemReserva").equals("null"))
								origemReserva = payment.getString("origemReserva");

							String descricao = "";

							if(payment.has("descricao") && !payment.getString("descricao").equals("null"))
								descricao = payment.getString("descricao");

							PtPayment p = new PtPayment
									(
											idPagamentoSessoes, 
											periodId, 
											duracao, 
											numFuncionarioAtribuidor, 
											dataRegisto, 
											status, 
											dataSessao, 
											numFuncionarioSessao, 
											nicknameFuncSessao,
											dataInativacao, 
											0, 
											null, 
											null,
											fk_idOrigemReservas,
											origemReserva,
											type,
											descricao);

							// These two fields are set after construction because no PtPayment
							// constructor takes them.
							p.idOpcoesReserva = payment.getInt("idOpcoesReserva");
							p.fk_idTiposReserva = payment.getInt("fk_idTiposReserva");

							listPayments.addPayment(periodId, p);
						}

						// Loose reservations belong to no period; they go to the separate
						// loose-reservation store and are always labelled as reserved.
						JSONArray looseReservations = new JSONArray();

						if(jsonObject.has("looseReservations"))
							looseReservations = jsonObject.getJSONArray("looseReservations");

						for(int i = 0; i < looseReservations.length(); i++)							
						{	
							JSONObject looseReservation = looseReservations.getJSONObject(i);

							Integer fk_idOrigemReservas = 0;

							if(looseReservation.has("fk_idOrigemReservas") && !looseReservation.getString("fk_idOrigemReservas").equals("null"))
								fk_idOrigemReservas = looseReservation.getInt("fk_idOrigemReservas");

							PtPayment p = new PtPayment
									(
											looseReservation.getInt("duracao"),
											looseReservation.getInt("fk_numFuncionarioAtribuidor"),
											looseReservation.getInt("fk_numFuncionario"),
											mainActivity.getSafeString(R.string.reserved),
											looseReservation.getString("nickname"),
											looseReservation.getString("dataSessao"),
											fk_idOrigemReservas);

							listLooseReservations.addLooseReservation(p);
						}

						JSONArray otherReservations = new JSONArray();

						// This array is read under the singular key "otherReservation", and its
						// entries are grouped by idTipoPeriodoReserva in the loose-reservation
						// store.
						if(jsonObject.has("otherReservation"))
							otherReservations = jsonObject.getJSONArray("otherReservation");

						for(int i = 0; i < otherReservations.length(); i++)							
						{	
							JSONObject otherReservation = otherReservations.getJSONObject(i);

							PtPayment p = new PtPayment
									(
											otherReservation.getInt("idPagamentoSessoes"),
											otherReservation.getString("descricaoOpcaoReserva"), 
											otherReservation.getInt("fk_numFuncionarioAtribuidor"), 
											otherReservation.getString("fk_numFuncionario").equals("null") ? 0 : otherReservation.getInt("fk_numFuncionario"), 
											mainActivity.getSafeString(R.string.reserved), 
											otherReservation.getString("nickname"), 
											otherReservation.getString("data_reserva"), 
											0);

							listLooseReservations.addOtherReservation(otherReservation.getInt("idTipoPeriodoReserva"), p);								
						}

						// configChooseTypeButton must come first: it sets selectedIndex to 0 on
						// the first load, and configLayout and setAdapter index the type lists
						// with it.
						configChooseTypeButton();
						configLayout();

						// The details screen is refreshed only on success; on failure it keeps its
						// old data.
						if(ec != null)
							ec.init();
					}
					else
						showAlertDialogGetFailure(mainActivity.getSafeString(R.string.warning), mainActivity.getSafeString(R.string.request_not_completed));

					// retirar lista
					if( ((!jsonObject.has("clientPayments")) || jsonObject.getJSONArray("clientPayments").length() == 0) &&
							((!jsonObject.has("clientOtherPayments")) || jsonObject.getJSONArray("clientOtherPayments").length() == 0) &&
							((!jsonObject.has("looseReservations")) || jsonObject.getJSONArray("looseReservations").length() == 0) )					
					{
						hideList();
					}

				} catch (JSONException e) {

					// Any JSON error, including a missing required field in one entry, abandons
					// the rest of the parse and offers the retry dialog.
					e.printStackTrace();
					showAlertDialogGetFailure(mainActivity.getSafeString(R.string.warning), mainActivity.getSafeString(R.string.request_not_completed));
				}

				// hide the progress dialog
				customProgres.hideProgress();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e)
			{
				// hide the progress dialog
				customProgres.hideProgress();
				// A network or HTTP failure offers the same retry dialog with a
				// communication-error message.
				showAlertDialogGetFailure(mainActivity.getSafeString(R.string.warning), mainActivity.getSafeString(R.string.server_comunication_error_message));
			}
		});
	}

	/**
	 * qParticipations is the count returned by the adapter's filter. A value of 3 hides the panel,
	 * while a value of 1 shows it with the no-results label.
	 */
	private void showList(int qParticipations) {

		relativeLayoutFilter.setVisibility(View.VISIBLE);
		relativeLayoutPeriods.setVisibility(View.VISIBLE);

		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)relativeLayoutNoGoal.getLayoutParams();
		// The panel is pushed 120 dp below the top; for example, 240 px on a screen with density
		// 2.0.
		params.topMargin = dp2px(120);
		relativeLayoutNoGoal.setLayoutParams(params);
		relativeLayoutNoGoal.setVisibility(qParticipations > 1 ? View.GONE : View.VISIBLE);
		textViewNoGoals.setText(R.string.no_results_label);
		// In this state the message button is hidden and given a listener that does nothing.
		buttonSendNotification.setVisibility(View.GONE);

		buttonSendNotification.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {


			}
		});
	}

	/**
	 * Empty-state layout for a member with no payments or reservations: the filter and period
	 * areas are hidden, and a button lets the member write a message instead.
	 */
	private void hideList() 
	{
		relativeLayoutFilter.setVisibility(View.GONE);
		relativeLayoutPeriods.setVisibility(View.GONE);

		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)relativeLayoutNoGoal.getLayoutParams();
		params.topMargin = dp2px(120);
		relativeLayoutNoGoal.setLayoutParams(params);
		relativeLayoutNoGoal.setVisibility(View.VISIBLE);
		textViewNoGoals.setText(R.string.nao_tem_servicos_extra);
		buttonSendNotification.setVisibility(View.VISIBLE);

		buttonSendNotification.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				String linkedNickname = "";
				String linkedManagerNum = "";		

				// The manager stored under key 2 is preferred, then key 0; when neither exists,
				// both values are passed as empty strings.
				if(LoginUtilities.allManagers.containsKey(2)){

					LoginUtilities.Manager manager = LoginUtilities.allManagers.get(2);
					linkedNickname = manager.nickname;
					linkedManagerNum = String.valueOf(manager.fk_numFuncionario);
				}else if(LoginUtilities.allManagers.containsKey(0)){

					LoginUtilities.Manager manager = LoginUtilities.allManagers.get(0);
					linkedNickname = manager.nickname;
					linkedManagerNum = String.valueOf(manager.fk_numFuncionario);
				}

				Fragment fragment = new VirtualGymSendNewNotificationFragment();
				Bundle bundle = new Bundle();
				bundle.putString("clientManager", linkedNickname);
				bundle.putString("clientManagerNum", linkedManagerNum);
				// changeDest false is passed to the new-message screen together with the chosen
				// manager.
				bundle.putBoolean("changeDest", false);
				fragment.setArguments(bundle);
				mainActivity.changeFragment(mainActivity.getSafeString(R.string.new_message_title), false, fragment);
			}
		});
	}

	/**
	 * selectedIndex is null until the first configChooseTypeButton call and is kept across
	 * reloads, so the chosen tab survives a refresh. It indexes reservationTypesIds and
	 * reservationTypesDescs.
	 */
	Integer selectedIndex = null;

	public void configChooseTypeButton()
	{
		// Only the first call picks index 0 and sets the title; later calls keep the user's
		// choice.
		if(selectedIndex == null){

			selectedIndex = 0;
			changeSpinnerText();
		}

		if(inflater == null)
			inflater = LayoutInflater.from(mainActivity.getApplicationContext());

		// Tabs and swipe handling exist only with two or more types; with one type, only the title
		// set above is shown.
		if(reservationTypesDescs.size() > 1)
		{	
			// Old tabs are removed first so a reload does not append a second set of indicators.
			linearLayoutOptions.removeAllViews();
			allImageViewTabs.clear();

			int i = 0;

			for (final String reservationTypesDesc : reservationTypesDescs) 
			{	
				View v = inflater.inflate(R.layout.image_view_aux, null);
				ImageView imageView = v.findViewById(R.id.imageView);

				if(i == selectedIndex)
					imageView.setImageResource(R.drawable.bar_selected);
				else
					imageView.setImageResource(R.drawable.bar_unselected);

				allImageViewTabs.add(imageView);

				// The index is captured per tab so each click selects its own position.
				final int finalI = i;
				v.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						selectedIndex = finalI;

						changeSpinnerText();
						configLayout();
					}
				});
				linearLayoutOptions.addView(v);

				i ++;
			}

			// The root view and the list both get swipe handling, the list through the constructor
			// that takes a type argument.
			rootView.setOnTouchListener(new OnSwipeTouchListenerAux(mainActivity));
			listViewPeriods.setOnTouchListener(new OnSwipeTouchListenerAux(mainActivity, 1));
		}
	}

	/**
	 * Swiping left or right steps through reservation types and wraps at both ends; swiping down
	 * reloads the data.
	 */
	class OnSwipeTouchListenerAux extends OnSwipeTouchListener{

		public OnSwipeTouchListenerAux(Context ctx){

			super(ctx);
		}

		public OnSwipeTouchListenerAux(Context ctx, int type){

			super(ctx, type);
		}

		@Override
		public void onSwipeRight() 
		{
			// With 3 types, swiping right at index 0 gives -1, which wraps to 2.
			selectedIndex --;
			if(selectedIndex < 0)
				selectedIndex = reservationTypesDescs.size() - 1;

			changeSpinnerText();
			configLayout();
		}

		@Override
		public void onSwipeLeft() 
		{
			// With 3 types, swiping left at index 2 gives 3, which wraps to 0.
			selectedIndex ++;
			if(selectedIndex > (reservationTypesDescs.size() - 1))
				selectedIndex = 0;

			changeSpinnerText();
			configLayout();
		}

		@Override
		public void onSwipeBottom()
		{

			// The reload starts only when the list is scrolled to its first row, so a downward
			// swipe in the middle of the list does not refetch.
			if(listViewPeriods.getFirstVisiblePosition() == 0)
				getClientPaymentsData();

		}
	}

	/**
	 * Highlights the indicator at selectedIndex, dims the others, and shows that type's
	 * description as the title.
	 */
	public void changeSpinnerText()
	{
		for(int i = 0; i < allImageViewTabs.size(); i ++)
		{
			ImageView imageView = allImageViewTabs.get(i);

			if(i == selectedIndex)
				imageView.setImageResource(R.drawable.bar_selected);
			else
				imageView.setImageResource(R.drawable.bar_unselected);
		}

		textViewTabTitle.setText(reservationTypesDescs.get(selectedIndex));
	}

	protected int dp2px(int sizeInDp)
	{
		// Converts dp to px with rounding to the nearest pixel: 120 dp at density 1.5 gives 180.5,
		// which truncates to 180.
		float scale = mainActivity.getResources().getDisplayMetrics().density;

		sizeInDp = (int) (sizeInDp * scale + 0.5f);

		return sizeInDp;
	}

	public void configLayout()
	{
		// The filter list is built only once per fragment instance, so later tab switches and
		// reloads keep the user's selections and do not attach the filter-button listener again.
		if(filterArrayList == null)
		{
			filterArrayList = new ArrayList<Filter>();

			for(int i = 0; i < filters.length(); i ++)
			{
				try {

					JSONObject filter = filters.getJSONObject(i);

					JSONArray listOptions = filter.getJSONArray("listOptions");
					int id = filter.getInt("id");

					// Only filter ids 1 and 2 are kept; any other definition is ignored.
					if(id == 1 || id == 2)
					{
						ArrayList<FilterItem> filterItems = new ArrayList<FilterItem>();

						for(int j = 0; j < listOptions.length(); j ++) 							
						{	
							JSONObject listOption = listOptions.getJSONObject(j);

							filterItems.add(new FilterItem
									(
											listOption.getInt("id"), 
											listOption.getString("desc"), 
											listOption.getBoolean("selected")												
											));
						}

						if(id == 1){

							actives = new Filter
									(
											id,
											filter.getString("desc"), 
											filter.getInt("type"),
											filterItems, 
											filter.getInt("order"));

							filterArrayList.add(actives);
						}else if(id == 2){

							date = new Filter
									(
											id,
											filter.getString("desc"), 
											filter.getInt("type"),
											filterItems, 
											filter.getInt("order"));

							filterArrayList.add(date);
						}
					}					

				} catch (JSONException e) {
					// A malformed filter entry is skipped and the remaining entries are still
					// read.
					e.printStackTrace();
				}
			}

			// Sorted by Filter's own ordering, then wrapped in a FilterArrayList that is handed to
			// the filters screen as a Serializable argument.
			Collections.sort(filterArrayList);
			// This local shadows the field of the same name inside the click listener.
			final FilterArrayList filterArrayList = new FilterArrayList(this.filterArrayList);

			imageViewFilter.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					try{

						Fragment fragment = new VirtualGymFiltersFragment();
						Bundle bundle = new Bundle();
						bundle.putSerializable("filterArrayList", filterArrayList);
						fragment.setArguments(bundle);
						mainActivity.changeFragment(mainActivity.getSafeString(R.string.filtros_exercise_albel), false, fragment);
					}catch(Exception e){};
				}
			});
		}

		// The adapter is rebuilt on every call, including each tab switch.
		setAdapter();
	}

	public void setAdapter()
	{		
		// searchIndex holds the reservation type id at the selected position, not the position
		// itself.
		final Integer searchIndex = reservationTypesIds.get(selectedIndex);
		Collection<PtPeriod> periodsAux = periods.values();

		ArrayList<PtPeriod> listAux = new ArrayList<PtPeriod>(periodsAux);
		final ArrayList<PtPeriod> ptPeriods = new ArrayList<PtPeriod>();

		// Keeps only the periods of the selected type, then orders them by PtPeriod's own
		// ordering.
		for(int i = 0; i < listAux.size(); i ++)

			if(listAux.get(i).fk_idTipoPeriodoReserva.intValue() == searchIndex.intValue())
				ptPeriods.add(listAux.get(i));

		Collections.sort(ptPeriods);

		final ArrayList<PtPeriod> itemsFiltered = new ArrayList<PtPeriod>();		

		// A blank PtPeriod always sits at position 0, so the adapter sees one extra row and clicks
		// at that position get the placeholder's fields; showList hides the no-results panel only
		// when the count is above 1, because the count includes this extra row.
		itemsFiltered.add(new PtPeriod());
		itemsFiltered.addAll(ptPeriods);

		// A new adapter gets the selected position, the type id list and the rows, including the
		// leading placeholder.
		adapter = new CustomListPeriodsAdapter (selectedIndex, reservationTypesIds, mainActivity, mainActivity, itemsFiltered);

		listViewPeriods.setAdapter(adapter);	

		// filter here

		filter();

		// Rows open the period details only for type id 1 or a type that can reserve; otherwise
		// the listener is cleared so an earlier tab's listener does not remain.
		if(searchIndex == 1 || reservationTypesIdsThatCanReserve.contains(searchIndex))
		{
			listViewPeriods.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
				{
					Fragment fragment = new VirtualGymPeriodDetailsActivity();
					Bundle bundle = new Bundle();
					// The clicked position indexes itemsFiltered directly, so position 0 passes
					// the placeholder's fields.
					bundle.putInt("idClientesPeriodosSessoes", itemsFiltered.get(position).idClientesPeriodosSessoes);
					bundle.putString("dataInicial", itemsFiltered.get(position).dataInicial);
					bundle.putString("dataFinal", itemsFiltered.get(position).dataFinal);
					fragment.setArguments(bundle);
					mainActivity.changeFragment(mainActivity.getSafeString(R.string.period_details), false, fragment);
				}
			});			
		}else // set onclick do nothing
			listViewPeriods.setOnItemClickListener(null);


	}

	private void showAlertDialogGetFailure(String title, String message){
		
		// The dialog uses the activity, and show() is guarded, so a show failure is silently
		// ignored. Choosing "yes" runs the request again.
		AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
		builder.setTitle(title);
		builder.setMessage(message);
		// The dialog cannot be dismissed with back or an outside tap, so the user must choose yes
		// or no.
		builder.setCancelable(false);
		builder.setPositiveButton(mainActivity.getSafeString(R.string.yes), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				getClientPaymentsData();
			}
		});
		// "No" only closes the dialog; the screen keeps whatever it showed before.
		builder.setNegativeButton(mainActivity.getSafeString(R.string.no), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});

		AlertDialog dialog = builder.create();

		try{
			
			dialog.show();
		}catch(Exception e){};
	}

	@Override
	public void filter() 
	{		
		// The first two items of the id-1 filter are read as the active and inactive choices.
		boolean activosSelected = actives.filterItems.get(0).selected;
		boolean inactivosSelected = actives.filterItems.get(1).selected;

		// The filter-active marker appears when either status choice is selected or the date
		// filter holds a non-empty result.
		imageViewFilterAtive.setVisibility(activosSelected || inactivosSelected || (date.filterResult != null && !date.filterResult.equals("")) ? View.VISIBLE : View.GONE);

		// nothing selected means show both
		if(!activosSelected && !inactivosSelected)
			activosSelected = inactivosSelected = true;

		int qParticipations;

		// An empty date result means only the status choices are applied.
		if(date.filterResult.equals(""))
			qParticipations = adapter.filter(activosSelected, inactivosSelected);
		else{

			SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd", VirtualGymMainLoginActivity.getMyLocale());

			try {

				// The date result is expected as the "dateFilter=1?" prefix followed by start and
				// end dates in yyyy-MM-dd, split on "##"; the prefix is removed, leaving two
				// strings.
				String[] dates = date.filterResult.replace("dateFilter=1?", "").split("##");
				Date dataInicio = parser.parse(dates[0]);
				Date dataFim = parser.parse(dates[1]);

				qParticipations = adapter.filter(activosSelected, inactivosSelected, dataInicio, dataFim);
			} catch (Exception e) {

				// A parse failure or a missing second date falls back to filtering by status
				// alone.
				e.printStackTrace();
				qParticipations = adapter.filter(activosSelected, inactivosSelected);
			}	
		}

		// If the bottom menu fragment is registered, its main background is switched each time the
		// filter runs.
		if(MainBottomMenuFragment.mainBottomMenuFragment != null)
			MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(true);

		// Shows the list areas and sets the no-results panel from the count the adapter returned.
		showList(qParticipations);
	}
}

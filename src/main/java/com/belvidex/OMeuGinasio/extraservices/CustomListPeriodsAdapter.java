/*
 * Adapts a list of PtPeriod rows to a ListView, drawing each row as its dates, active state and
 * session, reservation and inactive counts. The row with period id 0 takes its counts from
 * ListLooseReservations for the reservation type chosen at construction. filter() narrows the rows
 * by state and by date overlap. It rebuilds the caller's items list from the full copy taken at
 * construction, then calls notifyDataSetChanged so the ListView redraws.
 */
package com.belvidex.OMeuGinasio.extraservices;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belvidex.OMeuGinasio.R;
import com.belvidex.OMeuGinasio.login.VirtualGymMainLoginActivity;
import com.belvidex.OMeuGinasio.navigationdrawer.MainActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * One row per period of the selected reservation type. Row 0 is the empty period that stands for the
 * sessions without a period. items is the caller's list: filter() clears and refills it from allItems,
 * so positions in the caller's list stay those of the rows.
 */
public class CustomListPeriodsAdapter extends BaseAdapter {

	private final ArrayList<PtPeriod> items;
	/**
	 * Copy of the rows as they were at construction; filter() always starts from it, so periods
	 * dropped by one filter come back with the next.
	 */
	private final ArrayList<PtPeriod> allItems;
	private final Context context;
	private final Integer typeId;
	private final SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd", VirtualGymMainLoginActivity.getMyLocale());
	private final SimpleDateFormat formattedData = new SimpleDateFormat("dd-MM-yyyy", VirtualGymMainLoginActivity.getMyLocale());

	public CustomListPeriodsAdapter(Integer selectedIndex, ArrayList<Integer> typeIds, Context context, MainActivity mainActivity, ArrayList<PtPeriod> items)
	{
		// The reservation type is read once from the selected position in typeIds; a later change
		// of selection needs a new adapter.
		this.typeId = typeIds.get(selectedIndex);
		this.context = context;
		this.items = items;

		allItems = new ArrayList<PtPeriod>(items);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public PtPeriod getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;

		// A recycled row keeps its old visibility and alpha, so both are set again below on every
		// pass.
		if(view == null)
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_periods, parent, false);

		TextView textViewPeriodDates = view.findViewById(R.id.textViewPeriodDates);
		TextView textViewPeriodState = view.findViewById(R.id.textViewPeriodState);
		TextView textViewSessions = view.findViewById(R.id.textViewSessions);
		TextView textViewReservations = view.findViewById(R.id.textViewReservations);
		TextView textViewInactive = view.findViewById(R.id.textViewInactive);
		View viewActiveColor = view.findViewById(R.id.viewActiveColor);

		PtPeriod period = items.get(position);
		int sessions = period.totalSessions, reservations = period.totalReservations, inactive = period.totalInactive;
		boolean active = period.active == 1;

		if(period.idClientesPeriodosSessoes == 0)
		{
			// For the loose row both counts are the number of reservations of the type, while
			// totalInactive still comes from the PtPeriod.
			reservations = ListLooseReservations.getSingletonInstance().getReservationsOfType(typeId).size();
			sessions = reservations;
			textViewPeriodDates.setText(R.string.loose_sessions_label);
			textViewPeriodState.setVisibility(View.GONE);
		}
		else
		{
			textViewPeriodDates.setText(context.getString(R.string.period_dates_format, format(period.dataInicial), format(period.dataFinal)));
			textViewPeriodState.setText(active ? R.string.period_active : R.string.period_inactive);
			textViewPeriodState.setVisibility(View.VISIBLE);
		}

		textViewSessions.setText(context.getString(R.string.period_sessions_format, sessions));
		textViewReservations.setText(context.getString(R.string.period_reservations_format, reservations));
		textViewInactive.setText(context.getString(R.string.period_inactive_format, inactive));

		// Green for active and grey otherwise; inactive rows are also drawn at 60% opacity.
		viewActiveColor.setBackgroundColor(context.getResources().getColor(active ? R.color.extra_services_green : R.color.extra_services_grey));
		view.setAlpha(active ? 1f : 0.6f);

		return view;
	}

	private String format(String date)
	{
		try {
			// Turns yyyy-MM-dd into dd-MM-yyyy; text that does not parse is shown as it came.
			return formattedData.format(parser.parse(date));
		} catch (ParseException e) {
			return date;
		}
	}

	public int filter(Boolean actives, Boolean inactives)
	{
		return filter(actives, inactives, null, null);
	}

	/**
	 * Keeps row 0 and the periods of the chosen states; with dates, only those that overlap from..to.
	 * Returns the number of rows, row 0 included.
	 */
	public int filter(Boolean actives, Boolean inactives, Date from, Date to)
	{
		items.clear();
		// Row 0 is kept whatever the filters say; allItems must hold at least that row or get(0)
		// throws.
		items.add(allItems.get(0));

		for(int i = 1; i < allItems.size(); i ++)
		{
			PtPeriod period = allItems.get(i);
			boolean active = period.active == 1;

			// The Boolean for the row's state is unboxed here, so passing null throws. Example:
			// actives true and inactives false keep only periods with active == 1.
			if(!(active ? actives : inactives))
				continue;

			// Date filtering runs only when both bounds are given; with either one null, no row is
			// dropped for its dates.
			if(from != null && to != null)
			{
				try {
					// Overlap test with inclusive ends: a period is dropped only if it starts
					// after to or ends before from. A period whose dates do not parse is dropped
					// too.
					if(parser.parse(period.dataInicial).after(to) || parser.parse(period.dataFinal).before(from))
						continue;
				} catch (ParseException e) {
					continue;
				}
			}

			items.add(period);
		}

		notifyDataSetChanged();
		return items.size();
	}
}

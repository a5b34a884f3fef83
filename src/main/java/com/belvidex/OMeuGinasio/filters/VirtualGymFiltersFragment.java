/*
 * Builds one title per filter, then either two date fields or one check box per option. checkBoxes
 * and checkBoxItems are filled in step, so index i of one always pairs with index i of the other,
 * and apply relies on this pairing. A date range is stored as the prefix followed by from##to; on
 * the way in, filterResult is split back into the two fields.
 */
package com.belvidex.OMeuGinasio.filters;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belvidex.OMeuGinasio.R;
import com.belvidex.OMeuGinasio.login.VirtualGymMainLoginActivity;
import com.belvidex.OMeuGinasio.navigationdrawer.MainActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the bundle's filters (tick boxes for the options, two dates for a date range); apply writes the
 * choices into those Filter objects, closes this screen and has the Filtrable screen below filter again.
 */
public class VirtualGymFiltersFragment extends Fragment {

	private static final String DATE_PREFIX = "dateFilter=1?";

	private MainActivity mainActivity;
	private FilterArrayList filterArrayList;
	private final ArrayList<CheckBox> checkBoxes = new ArrayList<CheckBox>();
	private final ArrayList<FilterItem> checkBoxItems = new ArrayList<FilterItem>();
	private EditText editTextDateFrom, editTextDateTo;
	/**
	 * Only the last date-range filter in the list is kept, together with its two fields.
	 */
	private Filter dateFilter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.filters_fragment, container, false);
		mainActivity = (MainActivity) getActivity();
		filterArrayList = (FilterArrayList) getArguments().getSerializable("filterArrayList");

		LinearLayout linearLayoutFilters = rootView.findViewById(R.id.linearLayoutFilters);

		for(Filter filter : filterArrayList.filters)
		{
			TextView title = (TextView) inflater.inflate(R.layout.filter_title_item, linearLayoutFilters, false);
			title.setText(filter.desc);
			linearLayoutFilters.addView(title);

			if(filter.type == Filter.TYPE_DATE_RANGE)
			{
				View dates = inflater.inflate(R.layout.filter_date_item, linearLayoutFilters, false);
				editTextDateFrom = dates.findViewById(R.id.editTextDateFrom);
				editTextDateTo = dates.findViewById(R.id.editTextDateTo);
				dateFilter = filter;

				// Without the prefix, for instance when filterResult is empty, both date fields
				// start empty.
				if(filter.filterResult.startsWith(DATE_PREFIX))
				{
					// The text after the prefix is split at ##; with no ## the to field is left
					// empty.
					String[] range = filter.filterResult.substring(DATE_PREFIX.length()).split("##");
					editTextDateFrom.setText(range[0]);
					editTextDateTo.setText(range.length > 1 ? range[1] : "");
				}
				linearLayoutFilters.addView(dates);
			}
			else
			{
				for(FilterItem item : filter.filterItems)
				{
					CheckBox checkBox = (CheckBox) inflater.inflate(R.layout.filter_option_item, linearLayoutFilters, false);
					checkBox.setText(item.desc);
					// setChecked unboxes, so an option whose selected is null throws.
					checkBox.setChecked(item.selected);
					checkBoxes.add(checkBox);
					checkBoxItems.add(item);
					linearLayoutFilters.addView(checkBox);
				}
			}
		}

		rootView.findViewById(R.id.buttonApplyFilters).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				apply();
			}
		});

		return rootView;
	}

	private void apply()
	{
		// Writes each box's state back into its paired FilterItem, which is the same object the
		// calling screen holds.
		for(int i = 0; i < checkBoxes.size(); i ++)
			checkBoxItems.get(i).selected = checkBoxes.get(i).isChecked();

		if(dateFilter != null)
			dateFilter.filterResult = dateRange(editTextDateFrom.getText().toString().trim(), editTextDateTo.getText().toString().trim());

		// the screen that opened this one is the one below it in the stack
		Fragment below = null;
		// Every stack is searched; if this fragment is first in its stack or absent (index 0 or
		// -1), below stays null and nothing refilters.
		for(List<Fragment> stack : mainActivity.fragmentsStack.values())
		{
			int index = stack.indexOf(this);
			if(index > 0)
				below = stack.get(index - 1);
		}

		// below is found before this close, while this fragment is still in its stack.
		mainActivity.closeCurrentFragment(null, null);

		if(below instanceof Filtrable)
			((Filtrable) below).filter();
	}

	// both dates valid gives the range, anything else clears it
	private String dateRange(String from, String to)
	{
		SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd", VirtualGymMainLoginActivity.getMyLocale());
		// Strict parsing refuses out-of-range fields, such as month 13 or a day past the month's
		// end, instead of rolling them over.
		parser.setLenient(false);

		try {
			parser.parse(from);
			parser.parse(to);
		} catch (Exception e) {
			// An empty or unparsable field clears the whole range, so one date alone is never
			// stored.
			return "";
		}

		// The stored text keeps the strings as typed, not the parsed dates.
		return DATE_PREFIX + from + "##" + to;
	}
}

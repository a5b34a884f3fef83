package com.belvidex.OMeuGinasio.filters;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A filter of the filters screen: options to tick (filterItems) or, for the date-range type, the chosen
 * range in filterResult ("dateFilter=1?yyyy-MM-dd##yyyy-MM-dd", "" when none).
 */
public class Filter implements Serializable, Comparable<Filter> {

	/**
	 * Any other type is shown as a list of options to tick.
	 */
	public static final int TYPE_DATE_RANGE = 2;

	public Integer id;
	public String desc;
	public Integer type;
	public ArrayList<FilterItem> filterItems;
	public Integer order;
	/**
	 * Starts as "", never null, so the screen's prefix check needs no null test.
	 */
	public String filterResult = "";

	public Filter(Integer id, String desc, Integer type, ArrayList<FilterItem> filterItems, Integer order)
	{
		this.id = id;
		this.desc = desc;
		this.type = type;
		this.filterItems = filterItems;
		this.order = order;
	}

	@Override
	public int compareTo(Filter other)
	{
		// Ascending by order; both filters need an order set.
		return order.compareTo(other.order);
	}
}

package com.belvidex.OMeuGinasio.filters;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The filters handed to the filters screen; it changes these same Filter objects.
 */
public class FilterArrayList implements Serializable {

	public ArrayList<Filter> filters;

	public FilterArrayList(ArrayList<Filter> filters)
	{
		// Holds the given list itself; it is not copied.
		this.filters = filters;
	}
}

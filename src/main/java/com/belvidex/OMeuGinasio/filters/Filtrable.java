package com.belvidex.OMeuGinasio.filters;

/**
 * A screen that opens the filters screen and filters again when the choices are applied.
 */
public interface Filtrable {

	/**
	 * Called after the filters screen closes, with the new choices already written into the Filter
	 * objects.
	 */
	void filter();
}

package com.belvidex.OMeuGinasio.navigationdrawer;

/**
 * A fragment that tells MainActivity how to show it: getSoftInput() becomes the window's
 * soft-input mode while it is shown.
 */
public interface FragmentConfiguration {

    /**
     * A soft-input mode value for Window.setSoftInputMode, applied each time MainActivity shows
     * the fragment.
     */
    int getSoftInput();

    int getFragmentType();
}

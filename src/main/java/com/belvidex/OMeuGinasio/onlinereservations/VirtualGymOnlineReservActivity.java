package com.belvidex.OMeuGinasio.onlinereservations;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.belvidex.OMeuGinasio.R;

/**
 * Group classes entry of the bottom menu: holds the class list as a child fragment.
 */
public class VirtualGymOnlineReservActivity extends Fragment {
    public Fragment newFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.classes_online_reserv, container, false);
        // Only the first view creation adds the list. The field keeps the child when the view is
        // rebuilt, so the list is not replaced or reloaded from scratch each time.
        if (newFragment == null) {
            newFragment = new VirtualGymListClassesActivity();
            getChildFragmentManager().beginTransaction().replace(R.id.frameLayoutClassesList, newFragment).commit();
        }
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Shown again after a details screen: the bookings may have changed there.
        if (!hidden && newFragment instanceof VirtualGymListClassesActivity)
            ((VirtualGymListClassesActivity) newFragment).getAllClasses(null, null);
    }
}

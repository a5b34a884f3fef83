/*
 * Inflates the bottom menu and wires its three entries, so each tap calls MainActivity.showMenu
 * with that entry's constant. The static mainBottomMenuFragment points at the live instance from
 * view creation until onDestroy, giving static access to changeLinearLayoutMainBackground during
 * that time.
 */
package com.belvidex.OMeuGinasio.navigationdrawer;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.belvidex.OMeuGinasio.R;

/**
 * The bottom menu: schedule, group classes and extra services, each switching to its own stack.
 */
public class MainBottomMenuFragment extends Fragment {

    public static MainBottomMenuFragment mainBottomMenuFragment;

    private LinearLayout linearLayoutMain;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.main_bottom_menu, container, false);
        linearLayoutMain = view.findViewById(R.id.linearLayoutMain);
        setEntry(view, R.id.textViewMenuSchedule, MainActivity.MENU_SCHEDULE);
        setEntry(view, R.id.textViewMenuGroupClasses, MainActivity.MENU_GROUP_CLASSES);
        setEntry(view, R.id.textViewMenuExtraServices, MainActivity.MENU_EXTRA_SERVICES);
        mainBottomMenuFragment = this;
        return view;
    }

    /**
     * entry is final, so each listener keeps its own constant. The cast assumes the fragment is
     * hosted by MainActivity, which adds it in its onCreate.
     */
    private void setEntry(View view, int id, final int entry) {
        view.findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).showMenu(entry);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mainBottomMenuFragment = null;
    }

    /**
     * White behind the menu, or the light grey of the screens without a white background.
     */
    public void changeLinearLayoutMainBackground(boolean white) {
        // linearLayoutMain is set in onCreateView, so calling this before the view exists throws a
        // NullPointerException.
        linearLayoutMain.setBackgroundColor(white ? Color.WHITE : Color.parseColor("#EEEEEE"));
    }
}

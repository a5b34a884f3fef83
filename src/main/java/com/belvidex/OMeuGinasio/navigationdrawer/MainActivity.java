package com.belvidex.OMeuGinasio.navigationdrawer;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.belvidex.OMeuGinasio.R;
import com.belvidex.OMeuGinasio.extraservices.VirtualGymPTInfoActivity;
import com.belvidex.OMeuGinasio.extraservices.VirtualGymPeriodDetailsActivity;
import com.belvidex.OMeuGinasio.onlinereservations.VirtualGymOnlineReservActivity;
import com.belvidex.OMeuGinasio.schedule.VirtualGymScheduleFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Main screen: a title, the fragment area and the bottom menu. Each bottom-menu entry has its own
 * stack of fragments; the last one of the current stack is shown and those below it are hidden,
 * so they keep their views and state.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * These values are the keys of fragmentsStack.
     */
    public static final int MENU_SCHEDULE = 0, MENU_GROUP_CLASSES = 1, MENU_EXTRA_SERVICES = 2;

    /**
     * Each list runs from bottom to top, and the last element is the one shown for that entry.
     */
    public Map<Integer, List<Fragment>> fragmentsStack = new HashMap<>();
    private final Map<Fragment, String> titles = new HashMap<>();
    private int currentMenu = MENU_SCHEDULE;
    private Fragment shownFragment;
    private View bottomMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        bottomMenu = findViewById(R.id.frameLayoutBottomMenu);
        // commitNow attaches the menu fragment before showMenu runs, rather than on a later frame.
        getSupportFragmentManager().beginTransaction().replace(R.id.frameLayoutBottomMenu, new MainBottomMenuFragment()).commitNow();
        showMenu(MENU_SCHEDULE);
    }

    /**
     * getString throws for an unknown id. That case returns an empty string instead.
     */
    public String getSafeString(int id) {
        try {
            return getString(id);
        } catch (Exception e) {
            return "";
        }
    }

    public void hideBottomMenu() {
        bottomMenu.setVisibility(View.GONE);
    }

    public void showBottomMenu() {
        bottomMenu.setVisibility(View.VISIBLE);
    }

    /**
     * Switches to the stack of a bottom-menu entry, starting it with its first screen when empty.
     */
    public void showMenu(int entry) {
        currentMenu = entry;
        List<Fragment> stack = fragmentsStack.get(entry);
        // A stack that already exists is shown again as it was, keeping its fragments' state. Only
        // a missing or empty stack starts over with the entry's first screen.
        if (stack != null && !stack.isEmpty()) {
            show(getSupportFragmentManager().beginTransaction(), stack.get(stack.size() - 1));
        } else if (entry == MENU_SCHEDULE) {
            changeFragment(getSafeString(R.string.menu_schedule), true, new VirtualGymScheduleFragment());
        } else if (entry == MENU_GROUP_CLASSES) {
            changeFragment(getSafeString(R.string.menu_group_classes), true, new VirtualGymOnlineReservActivity());
        } else {
            changeFragment(getSafeString(R.string.menu_extra_services), true, new VirtualGymPTInfoActivity());
        }
    }

    /**
     * Shows the fragment with its title on top of the current stack; clearStack first drops the
     * fragments that stack holds.
     */
    public void changeFragment(String title, Boolean clearStack, Fragment fragment) {
        // The stack for a menu entry is created lazily, the first time a fragment is pushed on it.
        List<Fragment> stack = fragmentsStack.get(currentMenu);
        if (stack == null) {
            stack = new ArrayList<>();
            fragmentsStack.put(currentMenu, stack);
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The old fragments are removed in the same transaction that adds the new one, so both
        // changes land in one commit.
        if (clearStack) {
            for (Fragment f : stack) {
                transaction.remove(f);
            }
            stack.clear();
        }
        stack.add(fragment);
        titles.put(fragment, title);
        transaction.add(R.id.frameLayoutContent, fragment);
        show(transaction, fragment);
    }

    /**
     * Drops the shown fragment and shows the last one left in its stack, with title when given.
     * With "update", period details shown again reload their data.
     */
    public void closeCurrentFragment(String action, String title) {
        // Expects a stack for currentMenu and a shown fragment.
        List<Fragment> stack = fragmentsStack.get(currentMenu);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment closed = shownFragment;
        stack.remove(closed);
        titles.remove(closed);
        transaction.remove(closed);
        // Cleared before show(), so show() does not try to hide the fragment that was just
        // removed.
        shownFragment = null;
        // If nothing is left, the removal is committed and showMenu starts the entry afresh with
        // its first screen.
        if (stack.isEmpty()) {
            transaction.commitNow();
            showMenu(currentMenu);
            return;
        }
        Fragment next = stack.get(stack.size() - 1);
        // A null title keeps the title the next fragment already had.
        if (title != null)
            titles.put(next, title);
        show(transaction, next);

        // Reloads only while the PT info screen is alive to fetch the data.
        if ("update".equals(action) && next instanceof VirtualGymPeriodDetailsActivity && VirtualGymPTInfoActivity.virtualGymPTInfoActivity != null)
            VirtualGymPTInfoActivity.virtualGymPTInfoActivity.getClientPaymentsData((VirtualGymPeriodDetailsActivity) next);
    }

    /**
     * Drops every fragment of the given fragment's class from the stacks. The shown one stays on
     * screen until it is closed.
     */
    public void removeAllFragmentsFromByName(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (List<Fragment> stack : fragmentsStack.values()) {
            for (Iterator<Fragment> it = stack.iterator(); it.hasNext(); ) {
                Fragment f = it.next();
                // Matches the exact class only, not subclasses.
                if (f.getClass() == fragment.getClass()) {
                    it.remove();
                    // The shown fragment stays attached. Because it is no longer in its stack,
                    // onBackPressed will close it.
                    if (f != shownFragment)
                        transaction.remove(f);
                }
            }
        }
        transaction.commitNow();
    }

    private void show(FragmentTransaction transaction, Fragment fragment) {
        // The previous fragment is hidden, not removed, so its views and state survive.
        if (shownFragment != null && shownFragment != fragment)
            transaction.hide(shownFragment);
        transaction.show(fragment);
        // Committed at once, so shownFragment always matches what is on screen.
        transaction.commitNow();
        shownFragment = fragment;
        setTitle(titles.get(fragment));
        // Fragments that do not implement FragmentConfiguration keep the soft-input mode that was
        // set last.
        if (fragment instanceof FragmentConfiguration)
            getWindow().setSoftInputMode(((FragmentConfiguration) fragment).getSoftInput());
    }

    @Override
    public void onBackPressed() {
        List<Fragment> stack = fragmentsStack.get(currentMenu);
        // Closes when there is a fragment below, or when the shown one was already dropped from
        // its stack. Otherwise Back falls through to the default, which leaves the activity.
        if (stack.size() > 1 || !stack.contains(shownFragment))
            closeCurrentFragment(null, null);
        else
            super.onBackPressed();
    }
}

/*
 * Supplies five tab fragments to a pager: map position, map path, chat, moves and alarms, in that
 * index order. The fragments are created once per adapter instance, and the same ones are returned
 * each time. With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible fragment is resumed.
 */
package com.elsazo.safewatch_kiddo.adapters;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.elsazo.safewatch_kiddo.Utils;
import com.elsazo.safewatch_kiddo.activities.BaseTabsActivity;
import com.elsazo.safewatch_kiddo.fragments.FragmentAlarms;
import com.elsazo.safewatch_kiddo.fragments.FragmentChat;
import com.elsazo.safewatch_kiddo.fragments.FragmentMapPath;
import com.elsazo.safewatch_kiddo.fragments.FragmentMapPosition;
import com.elsazo.safewatch_kiddo.fragments.FragmentMoves;

public class FragmentsPagerAdapter extends FragmentPagerAdapter {
	
    private Fragment[] fragments = {new FragmentMapPosition(), new FragmentMapPath(), new FragmentChat(), new FragmentMoves(), new FragmentAlarms()};
    BaseTabsActivity activity;
 
    public FragmentsPagerAdapter(Activity act, FragmentManager fm) {
        super(fm,FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        // The activity passed in must be a BaseTabsActivity, or this cast throws
        // ClassCastException.
        activity = (BaseTabsActivity)act;
    }

    @Override
    public Fragment getItem(int index) {
        Utils.logData("Fragment requested: " + index + " (" + fragments[index].getClass().getName() + ")");
        // An index outside 0 to 4 throws ArrayIndexOutOfBoundsException.
        return fragments[index];
    }
 
    @Override
    public int getCount() {
        return fragments.length;
    }
 
    @Override
    public CharSequence getPageTitle(int position) {
    	// Tabs get no title text from this adapter.
    	return null;
    }
}

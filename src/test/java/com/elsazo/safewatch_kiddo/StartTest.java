package com.elsazo.safewatch_kiddo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.TextView;

import com.elsazo.safewatch_kiddo.activities.BaseTabsActivity;
import com.elsazo.safewatch_kiddo.activities.MainActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestBase {

    @Test
    public void appStartShowsTheLoginScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(activity.findViewById(R.id.et_profile_name));
        assertNotNull(activity.findViewById(R.id.et_password));
        assertNotNull(activity.findViewById(R.id.btn_enter_profile));
    }

    @Test
    public void seededParentLogsInAndReachesTheWatchTabs() {
        BaseTabsActivity activity = openTabs(signIn(USER, PASSWORD)).get();
        assertEquals(5, ((TabLayout) activity.findViewById(R.id.tabs)).getTabCount());
        idleUntil(() -> "Mia".equals(((TextView) activity.findViewById(R.id.txt_nickname)).getText().toString()));
    }
}

package com.lorvalix.view.debug;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;

import com.lorvalix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DebugDashboardActivityTest {

    @Test
    public void showsTheRpcStatsAndLogPages() {
        DebugDashboardActivity activity = Robolectric.setupActivity(DebugDashboardActivity.class);
        ViewPager pager = activity.findViewById(R.id.pager);
        // RPC, seven statistics groups, the log.
        assertEquals(9, pager.getAdapter().getCount());
    }
}

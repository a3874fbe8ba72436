package com.elririo.xddzs.itrustoor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.net.DatagramSocket;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        ((DatagramSocket) ReflectionHelpers.getField(activity, "socket")).close();
    }

    @Test
    public void startShowsWifiSectionAndListensOnPort60016() {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_wifi).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_address).getVisibility());
        assertEquals(60016, ((DatagramSocket) ReflectionHelpers.getField(activity, "socket")).getLocalPort());
    }
}

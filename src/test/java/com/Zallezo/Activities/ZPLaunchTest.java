package com.Zallezo.Activities;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;

import com.Zallezo.R;
import com.Zallezo.ZPAppDriver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZPLaunchTest {

    @Rule
    public ZPAppDriver app = new ZPAppDriver();

    @Test
    public void launchWithoutSessionLandsOnLandingPage() {
        Activity landed = app.launchAndLand(null);
        assertTrue(landed.getClass().getName(), landed instanceof ZPLoginLandingPage);
    }

    @Test
    public void skipThenRelaunchLandsOnHome() {
        Activity landing = app.launchAndLand(null);
        ((ViewPager) landing.findViewById(R.id.pager)).setCurrentItem(3);
        ZPAppDriver.idle();
        ZPAppDriver.shown(landing, R.id.skip).performClick();
        Activity home = app.followWhenOpened();
        assertTrue(home.getClass().getName(), home instanceof ZPHomeScreen2);
        Activity again = app.launchAndLand(null);
        assertTrue(again.getClass().getName(), again instanceof ZPHomeScreen2);
    }
}

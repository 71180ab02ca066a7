package com.Zallezo.Activities;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.Zallezo.ZPAppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZPLaunchTest {

    @Test
    public void launchWithoutSessionLandsOnLandingPage() {
        ZPAppDriver driver = new ZPAppDriver();
        Activity landed = driver.launchAndLand(null);
        assertTrue(landed.getClass().getName(), landed instanceof ZPLoginLandingPage);
    }
}

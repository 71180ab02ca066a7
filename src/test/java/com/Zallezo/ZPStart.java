package com.Zallezo;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.Zallezo.Activities.ZPLaunchActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The start command (README): starts the replacement server, runs the app from its launcher under
 * Robolectric as on a phone, and prints the screen it lands on and what that screen shows. Not a
 * test (its name is outside surefire's default includes); run it with
 * {@code mvn -B -q test -Dtest=ZPStart}.
 */
@RunWith(RobolectricTestRunner.class)
public class ZPStart {

    @Rule
    public ZPAppDriver app = new ZPAppDriver();

    @Test
    public void start() {
        System.out.println("Replacement server: " + ZPTestServer.baseUrl());
        int before = ZPTestServer.get().getRequests().size();
        Activity landed = app.launchAndLand(null);
        List<String> requests = ZPTestServer.get().getRequests();
        System.out.println("The app asked the server: " + requests.subList(before, requests.size()));
        System.out.println("Launched " + ZPLaunchActivity.class.getSimpleName() + ", landed on: "
                + landed.getClass().getName());
        print(landed.getWindow().getDecorView());
    }

    /** Prints the texts and buttons the user sees, top to bottom as laid out. */
    private static void print(View view) {
        if (!view.isShown() || view.getAlpha() == 0f || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString().trim();
            if (!text.isEmpty()) {
                System.out.println((view instanceof Button ? "  [" + text + "]" : "  " + text));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}

package com.Zallezo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import com.Zallezo.Activities.ZPLaunchActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the app as a phone does: starts it from its launcher, starts each screen that a screen
 * opens (pausing and stopping the one below, destroying those that finished), brings a singleTop
 * screen its new intent, and runs the main looper while the app's network and background work
 * come back.
 */
public final class ZPAppDriver {

    private static final long TIMEOUT_MS = 15000;
    private final List<ActivityController<? extends Activity>> mStack = new ArrayList<>();

    /** Host setup of a phone without the Play services app's ad-identifier service. */
    public ZPAppDriver() {
        shadowOf(app()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the app from its launcher icon, or from a link when data isn't null. */
    public ZPLaunchActivity launch(Uri data) {
        Intent intent = data == null
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, data);
        intent.setClass(app(), ZPLaunchActivity.class);
        return start(intent);
    }

    /** Starts the app and returns the screen it lands on once the launch screen has finished. */
    public Activity launchAndLand(Uri data) {
        final Activity launch = launch(data);
        waitUntil("the launch screen finishes", launch::isFinishing);
        return follow();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T start(Intent intent) {
        Class<T> cls;
        try {
            cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ActivityController<? extends Activity> existing = find(cls);
        if (existing != null && reusesInstance(existing, intent)) {
            while (top() != existing) {
                ActivityController<? extends Activity> above = mStack.remove(mStack.size() - 1);
                above.pause().stop().destroy();
            }
            existing.pause();
            existing.newIntent(intent);
            existing.resume();
            idle();
            return (T) existing.get();
        }
        ActivityController<? extends Activity> below = top();
        if (below != null) {
            below.pause();
        }
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
        mStack.add(controller);
        controller.setup();
        if (below != null) {
            if (below.get().isFinishing()) {
                below.stop().destroy();
                mStack.remove(below);
            } else {
                below.stop();
            }
        }
        idle();
        return controller.get();
    }

    /** Starts the screen that the app opened last and returns it. */
    public <T extends Activity> T follow() {
        Intent next = shadowOf(app()).getNextStartedActivity();
        if (next == null) {
            throw new AssertionError("no screen was opened");
        }
        return start(next);
    }

    /** Waits until the app opens a screen, then starts it. */
    public <T extends Activity> T followWhenOpened() {
        final Intent[] next = new Intent[1];
        waitUntil("a screen opens", () -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
        return start(next[0]);
    }

    /** Presses Back on the top screen; a screen that finished is destroyed, the one below resumes. */
    public Activity back() {
        ActivityController<? extends Activity> top = top();
        top.get().onBackPressed();
        idle();
        return settle();
    }

    /** Takes finished screens off the top and resumes what is left; returns the top screen. */
    public Activity settle() {
        boolean removed = false;
        while (top() != null && top().get().isFinishing()) {
            ActivityController<? extends Activity> finished = mStack.remove(mStack.size() - 1);
            finished.pause().stop().destroy();
            removed = true;
        }
        if (removed && top() != null) {
            top().restart().start().resume();
        }
        idle();
        return top() == null ? null : top().get();
    }

    public Activity current() {
        return top() == null ? null : top().get();
    }

    /** Runs the main looper (and lets background threads answer) until the condition holds. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting until " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ActivityController<? extends Activity> top() {
        return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
    }

    private ActivityController<? extends Activity> find(Class<?> cls) {
        for (int i = mStack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = mStack.get(i);
            if (controller.get().getClass() == cls && !controller.get().isFinishing()) {
                return controller;
            }
        }
        return null;
    }

    private static int launchMode(Intent intent) {
        try {
            return app().getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** singleTop (manifest or flag) on top, or CLEAR_TOP with single top, keeps the instance. */
    private boolean reusesInstance(ActivityController<? extends Activity> existing, Intent intent) {
        boolean singleTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
                || launchMode(intent) == ActivityInfo.LAUNCH_SINGLE_TOP;
        boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
        return singleTop && (clearTop || existing == top());
    }
}

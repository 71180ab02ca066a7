package com.Zallezo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.Zallezo.Activities.ZPLaunchActivity;
import com.Zallezo.Common.ZPApplication;
import com.Zallezo.Config.ZPConfig;
import com.Zallezo.Core.Firewall.ZPFirewall;
import com.Zallezo.Core.Server.User.ZPUserManagerProvider;
import com.Zallezo.Managers.ZPZallezoManager;

import com.parse.Parse;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Runs the app as a phone does: starts it from its launcher, starts each screen that a screen
 * opens (pausing and stopping the one below, destroying those that finished), brings a singleTop
 * screen its new intent, and runs the main looper while the app's network and background work
 * come back.
 */
public final class ZPAppDriver implements TestRule {

    private static final long TIMEOUT_MS = 15000;
    private final List<ActivityController<? extends Activity>> mStack = new ArrayList<>();
    private final Set<ShadowActivity.PermissionsRequest> mAnswered = new HashSet<>();
    /** Each started screen's intent and the screen below it then, for handing back results. */
    private final Map<ActivityController<? extends Activity>, Intent> mIntents = new HashMap<>();
    private final Map<ActivityController<? extends Activity>, ActivityController<? extends Activity>> mCallers = new HashMap<>();
    private static final List<ServiceController<? extends Service>> sServices = new ArrayList<>();

    /**
     * Use as a JUnit rule: each test is a fresh run of the app on a phone without the Play services
     * app's ad-identifier service, and the app's process ends with the test. -Dzallezo.log prints
     * the app's log.
     */
    @Override
    public Statement apply(final Statement base, Description description) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                if (System.getProperty("zallezo.log") != null) {
                    ShadowLog.stream = System.out;
                }
                // the manifest's install-time permissions
                shadowOf(app()).grantPermissions(Manifest.permission.INTERNET,
                        Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE);
                shadowOf(app()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
                bindFirewall();
                // and ZPPicturesManager's the pictures folder (each run has its own folders)
                setStatic(com.Zallezo.Pictures.ZPPicturesManager.class, "STORAGE_DIR_FILE",
                        app().getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES));
                // Parse retries a failed request (here the launch's push subscription) after 1 s
                // and more; with no wait, the answer comes within the test that made the request
                Method retryDelay = Class.forName("com.parse.ParseRequest")
                        .getMethod("setDefaultInitialRetryDelay", long.class);
                retryDelay.setAccessible(true);
                retryDelay.invoke(null, 0L);
                try {
                    base.evaluate();
                } finally {
                    try {
                        finishBackgroundWork();
                        for (ServiceController<? extends Service> service : sServices) {
                            service.destroy();
                        }
                    } finally {
                        // even after a crash of the app, so that the next test's run starts afresh
                        sServices.clear();
                        endProcess();
                    }
                }
            }
        };
    }

    /**
     * Robolectric gives every test a new application, preferences and databases but keeps the
     * classes loaded, so the app's singletons would outlive them. As when Android ends the app's
     * process, they are dropped: every static reference field of the app's classes that holds an
     * app or Android object is cleared, and the Parse SDK is reset.
     */
    private static void endProcess() throws Exception {
        Path classes = Paths.get(ZPApplication.class.getResource("ZPApplication.class").toURI())
                .getParent().getParent().getParent().getParent();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(classes.resolve("com/Zallezo"))) {
            files = walk.filter(f -> f.toString().endsWith(".class")).collect(Collectors.toList());
        }
        ClassLoader loader = ZPApplication.class.getClassLoader();
        for (Path file : files) {
            String name = classes.relativize(file).toString().replace('/', '.').replaceAll("\\.class$", "");
            if (name.equals("com.Zallezo.R") || name.startsWith("com.Zallezo.R$")) {
                continue;
            }
            for (Field field : Class.forName(name, false, loader).getDeclaredFields()) {
                int modifiers = field.getModifiers();
                String type = field.getType().getName();
                if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)
                        && (type.startsWith("com.Zallezo.") || type.startsWith("android."))) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // the Parse SDK's own process state (its command cache never started here)
        setStatic(Parse.class, "eventuallyQueue", null);
        Method destroy = Parse.class.getDeclaredMethod("destroy");
        destroy.setAccessible(true);
        destroy.invoke(null);
    }

    /**
     * Waits until the background work still running (the loaders', the app's, its HTTP client's
     * and the Parse SDK's) has finished and handed in its results.
     */
    public static void awaitBackgroundWork() throws Exception {
        Field loads = Class.forName("android.support.v4.content.ModernAsyncTask").getDeclaredField("THREAD_POOL_EXECUTOR");
        loads.setAccessible(true);
        // Parse's requests, their failures and callbacks, and its retries
        Field parseRequests = Class.forName("com.parse.ParseRequest").getDeclaredField("NETWORK_EXECUTOR");
        parseRequests.setAccessible(true);
        Method parseRetries = Class.forName("com.parse.ParseExecutors").getDeclaredMethod("scheduled");
        parseRetries.setAccessible(true);
        java.util.concurrent.ThreadPoolExecutor[] executors = {
                (java.util.concurrent.ThreadPoolExecutor) loads.get(null),
                (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR,
                (java.util.concurrent.ThreadPoolExecutor) parseRequests.get(null),
                (java.util.concurrent.ThreadPoolExecutor) bolts.Task.BACKGROUND_EXECUTOR,
                (java.util.concurrent.ThreadPoolExecutor) parseRetries.invoke(null)};
        // quiet, and still quiet once the results handed in have run
        waitUntil("the background work finishes", () -> {
            if (busy(executors)) {
                return false;
            }
            idle();
            return !busy(executors);
        });
    }

    /** Lets the work finish while this run of the app is alive, so none lands in the next test's. */
    private static void finishBackgroundWork() throws Exception {
        try {
            awaitBackgroundWork();
        } catch (AssertionError e) {
            // a test that failed may leave work that never ends; its own failure is reported
        }
    }

    private static boolean busy(java.util.concurrent.ThreadPoolExecutor[] executors) {
        for (java.util.concurrent.ThreadPoolExecutor executor : executors) {
            if (executor.getActiveCount() > 0 || !executor.getQueue().isEmpty()) {
                return true;
            }
        }
        // the app's own threads and its HTTP client's calls
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey() == Thread.currentThread()) {
                continue;
            }
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().startsWith("com.Zallezo.")
                        || frame.getClassName().equals("com.squareup.okhttp.Call$AsyncCall")) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the app from its launcher icon, or from a link when data isn't null. */
    private ZPLaunchActivity launch(Uri data) {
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

    /**
     * Android kills the app's process (its screens get no more calls; its files and preferences
     * stay) and starts it again, as before the next launch: the application's onCreate runs anew.
     */
    public void restartProcess() throws Exception {
        mStack.clear();
        while (shadowOf(app()).getNextStartedActivity() != null) {
            // screens the old process opened are gone with it
        }
        endProcess();
        app().onCreate();
        bindFirewall();
    }

    /** ZPFirewall's class initialiser takes the singletons of the process that loaded it. */
    private static void bindFirewall() throws Exception {
        setStatic(ZPFirewall.class, "userManager", ZPUserManagerProvider.getUser());
        setStatic(ZPFirewall.class, "zallezoManager", ZPZallezoManager.getSharedInstance());
        setStatic(ZPFirewall.class, "config", ZPConfig.getSharedInstance());
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T start(Intent intent) {
        Class<T> cls;
        try {
            if (intent.getComponent() == null) throw new AssertionError("implicit " + intent);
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
            below.windowFocusChanged(false).pause();
        }
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
        mStack.add(controller);
        mIntents.put(controller, intent);
        mCallers.put(controller, below);
        controller.create();
        // as on Android, a screen that finishes in onCreate is destroyed without being shown
        boolean shown = !controller.get().isFinishing();
        if (shown) {
            controller.start().postCreate(null).resume().visible().windowFocusChanged(true);
        } else {
            controller.destroy();
            mStack.remove(controller);
        }
        if (below != null) {
            if (below.get().isFinishing()) {
                below.stop().destroy();
                mStack.remove(below);
            } else if (shown) {
                below.stop();
            } else if (shadowOf(app()).peekNextStartedActivity() == null) {
                below.resume().windowFocusChanged(true);
            }
        }
        idle();
        return controller.get();
    }

    /** Starts the screen that the app opened last and returns it. */
    public <T extends Activity> T follow() {
        Intent next = nextStarted();
        if (next == null) {
            throw new AssertionError("no screen was opened");
        }
        return start(next);
    }

    /** Waits until the app opens a screen, then starts it. */
    public <T extends Activity> T followWhenOpened() {
        final Intent[] next = new Intent[1];
        waitUntil("a screen opens", () -> (next[0] = nextStarted()) != null);
        return start(next[0]);
    }

    /**
     * The next intent the app started, after answering the permission prompts before it as a user
     * who allows them.
     */
    public Intent nextStarted() {
        Intent next;
        while ((next = shadowOf(app()).getNextStartedActivity()) != null
                && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
            allowRequestedPermissions();
        }
        return next;
    }

    private void allowRequestedPermissions() {
        for (int i = mStack.size() - 1; i >= 0; i--) {
            Activity activity = mStack.get(i).get();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request != null && mAnswered.add(request)) {
                shadowOf(app()).grantPermissions(request.requestedPermissions);
                int[] results = new int[request.requestedPermissions.length];
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                idle();
                return;
            }
        }
    }

    /** Presses Back on the top screen; a screen that finished is destroyed, the one below resumes. */
    public Activity back() {
        ActivityController<? extends Activity> top = top();
        top.get().onBackPressed();
        idle();
        return settle();
    }

    /** Turns the phone: the top screen is recreated from its saved state; returns the new one. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T rotate() {
        top().recreate();
        idle();
        return (T) top().get();
    }

    /** Takes finished screens off the top and resumes what is left; returns the top screen. */
    public Activity settle() {
        boolean removed = false;
        while (top() != null && top().get().isFinishing()) {
            ActivityController<? extends Activity> finished = mStack.remove(mStack.size() - 1);
            finished.pause().stop().destroy();
            deliverResult(finished);
            removed = true;
        }
        if (removed && top() != null) {
            top().restart().start().resume().windowFocusChanged(true);
        }
        idle();
        return top() == null ? null : top().get();
    }

    /** As Android does, hands a finished screen's result to the screen that started it for one. */
    private void deliverResult(ActivityController<? extends Activity> finished) {
        Intent intent = mIntents.remove(finished);
        ActivityController<? extends Activity> caller = mCallers.remove(finished);
        if (caller == null || !mStack.contains(caller)) {
            return;
        }
        try {
            Object instrumentation = Shadow.extract(InstrumentationRegistry.getInstrumentation());
            Method find = ShadowInstrumentation.class.getDeclaredMethod("getTargetAndRequestCodeForIntent", Intent.class);
            find.setAccessible(true);
            Object target = find.invoke(instrumentation, intent);
            Field requestCode = target.getClass().getDeclaredField("requestCode");
            requestCode.setAccessible(true);
            if (requestCode.getInt(target) < 0) {
                return;
            }
        } catch (InvocationTargetException e) {
            return; // started by the test, not by the app
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ShadowActivity done = shadowOf(finished.get());
        shadowOf(caller.get()).receiveResult(intent, done.getResultCode(), done.getResultIntent());
        idle();
    }

    /**
     * Runs the services the app started, as Android does: each is created once and handed its
     * intents (an IntentService works on its own thread); those that stopped themselves are
     * destroyed.
     */
    public static void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            try {
                Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                ServiceController<? extends Service> running = null;
                for (ServiceController<? extends Service> service : sServices) {
                    if (service.get().getClass() == cls && !shadowOf(service.get()).isStoppedBySelf()) {
                        running = service;
                    }
                }
                if (running != null) {
                    running.withIntent(intent).startCommand(0, sServices.size() + 1);
                    continue;
                }
                sServices.add(Robolectric.buildService(cls, intent).create().startCommand(0, sServices.size() + 1));
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        for (ServiceController<? extends Service> service : new ArrayList<>(sServices)) {
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                sServices.remove(service);
            }
        }
    }

    /**
     * Delivers a broadcast to the receivers the manifest declares for it, as Android does (the
     * host registers no manifest receivers from a resource apk); returns how many took it.
     */
    public static int broadcastToManifestReceivers(Intent intent) throws Exception {
        List<ResolveInfo> receivers = app().getPackageManager().queryBroadcastReceivers(intent, 0);
        for (ResolveInfo receiver : receivers) {
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).getDeclaredConstructor().newInstance())
                    .onReceive(app(), intent);
        }
        idle();
        return receivers.size();
    }

    /** The view with this id that the user sees (pages of a pager hold views with the same ids). */
    @SuppressWarnings("unchecked")
    public static <V extends View> V shown(Activity activity, int id) {
        List<View> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), id, found);
        for (View view : found) {
            if (view.isShown()) {
                return (V) view;
            }
        }
        throw new AssertionError("no shown view " + activity.getResources().getResourceEntryName(id));
    }

    private static void collect(View view, int id, List<View> found) {
        if (view.getId() == id) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), id, found);
            }
        }
    }

    /** A finger's tap at (5, 5) of the view. */
    public static void tap(View view) {
        long down = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 5, 5, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
            idle();
        }
    }

    /** The app's asset as text. */
    public static String asset(String name) throws IOException {
        try (InputStream in = app().getAssets().open(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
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

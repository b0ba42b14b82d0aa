package com.veldelia.brite;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veldelia.brite.stubs.BackendStub;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Base of the app's tests: the backend stand-in runs before App is created, as in the start command. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    /** Runs in Robolectric's sandbox before the first App of the class is created: each class gets fresh seed data. */
    @BeforeClass
    public static void startBackend() throws java.io.IOException {
        BackendStub.stop();
        BackendStub.start();
    }

    /**
     * Closes what a test opened, as when the app's process ends: its activities (with their timers and locks), the trip, and
     * FileProvider's static cache of folders (the next test's app has other ones).
     */
    @After
    public void closeApp() throws ReflectiveOperationException {
        for (ActivityController<?> activity : opened) if (!activity.get().isDestroyed()) activity.close();
        opened.clear();
        com.veldelia.brite.constant.TripData.getInstance().clear();
        Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** A known user of the stand-in, signed in with the given system chosen, as after the SMS code and system choice. */
    public static void signIn(String phone, String system) {
        App.userData.setAccessToken(BackendStub.signIn(phone));
        App.userData.saveSystemName(system);
    }

    /** Runs the main looper (where Retrofit answers arrive) until done, for at most 30 seconds. */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Starts the manifest's launcher activity and follows the activities it starts until one stays. */
    public static Activity launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        Activity shown = start(main.setClassName(info.activityInfo.packageName, info.activityInfo.name));
        for (Intent next; (next = nextStarted(shown)) != null; ) {
            shown = start(next);
        }
        return shown;
    }

    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return open(type, intent).get();
    }

    public static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        ActivityController<T> activity = Robolectric.buildActivity(type, intent).setup();
        opened.add(activity);
        return activity;
    }

    /** The activity that this one starts, once it does. */
    public static Intent started(Activity activity) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** A call on the backend stand-in, as the app's API makes it, that must succeed. */
    public static <T> T call(retrofit2.Call<T> call) throws java.io.IOException {
        retrofit2.Response<T> response = call.execute();
        assertTrue(response.toString(), response.isSuccessful());
        return response.body();
    }

    /** The activity that this one starts within 5 seconds, or null. */
    public static Intent nextStarted(Activity activity) {
        for (int i = 0; i < 50; i++) {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) return next;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return null;
    }

    /** The showing dialog with a text containing text, once there is one. */
    public static Dialog alert(String... texts) {
        Dialog[] found = {null};
        waitFor(() -> (found[0] = dialogWith(texts)) != null);
        return found[0];
    }

    /** The newest showing dialog holding all these texts. */
    public static Dialog dialogWith(String... texts) {
        List<Dialog> dialogs = new ArrayList<>(ShadowDialog.getShownDialogs());
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog d = dialogs.get(i);
            if (d.isShowing() && Arrays.stream(texts).allMatch(t -> withText(d.getWindow().getDecorView(), t, false) != null)) return d;
        }
        return null;
    }

    /** The shown text view under v holding text (exactly, for a button, which must be clickable). */
    public static View withText(View v, String text, boolean button) {
        if (v instanceof TextView && v.isShown() && (button ? v.hasOnClickListeners() && ((TextView) v).getText().toString().equals(text)
                : ((TextView) v).getText().toString().contains(text))) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = withText(((ViewGroup) v).getChildAt(i), text, button);
            if (found != null) return found;
        }
        return null;
    }

    public static void click(Dialog dialog, String button) {
        withText(dialog.getWindow().getDecorView(), button, true).performClick();
    }
}

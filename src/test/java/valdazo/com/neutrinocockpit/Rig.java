/*
 * A JUnit rule that sets up each Robolectric test. before() puts the non-final static fields of
 * DISTIData, HomeActivity and CircuitBreakerSetActivity back to the values first recorded, grants
 * the Bluetooth permissions, turns on the LE feature and the adapter, and builds a fresh DistiBox.
 * Activities launched through start or opened are recorded in controllers, with the foreground
 * ones in resumed, and after() uses both to tear them down. The static helpers pump the main
 * looper, where the app's ticks and the box's replies are delivered.
 */
package valdazo.com.neutrinocockpit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The host's part for a test: permissions, the adapter on with BLE, the stand-in box, the app's
 * static state as at start, and waiting on the app's own 333 ms ticks.
 */
public class Rig extends ExternalResource {
    /**
     * Static so the snapshot outlives one rule instance: the first before() records each field,
     * and later tests restore from it, not from whatever the previous test left behind.
     */
    private static final Map<Field, Object> initial = new HashMap<>();
    /**
     * Launch order, so after() can tear down every controller the rule created.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    /**
     * Only these are paused and stopped before destroy; the rest were already stopped.
     */
    private final Set<ActivityController<?>> resumed = new HashSet<>();
    DistiBox box;

    @Override
    protected void before() throws Exception {
        // Final statics are skipped because field.set cannot change them.
        for (Class<?> type : new Class<?>[]{DISTIData.class, HomeActivity.class, CircuitBreakerSetActivity.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    // The snapshot is taken only once, and it is copied so that a test writing
                    // into an array does not change it.
                    if (!initial.containsKey(field)) {
                        initial.put(field, copy(field.get(null)));
                    }
                    // Copied again so each test gets its own array and cannot alter the snapshot.
                    field.set(null, copy(initial.get(field)));
                }
            }
        }
        Application app = RuntimeEnvironment.getApplication();
        // Granted before any activity starts, so the app's permission checks pass from the first
        // launch.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // A new box each test, so its flags and received frames start fresh.
        box = new DistiBox(BluetoothAdapter.getDefaultAdapter());
    }

    /**
     * Copies one level only: an int[] becomes a new array, but a byte[][] shares its rows with the
     * original.
     */
    private static Object copy(Object value) {
        if (value == null || !value.getClass().isArray()) {
            return value;
        }
        Object copy = Array.newInstance(value.getClass().getComponentType(), Array.getLength(value));
        System.arraycopy(value, 0, copy, 0, Array.getLength(value));
        return copy;
    }

    @Override
    protected void after() {
        for (ActivityController<?> controller : controllers) {
            if (resumed.contains(controller)) {
                controller.pause().stop();
            }
            controller.destroy();
        }
    }

    <T extends Activity> T start(Class<T> type) {
        return start(Robolectric.buildActivity(type));
    }

    private <T extends Activity> T start(ActivityController<T> controller) {
        // setup() takes the activity through create, start and resume, so it counts as resumed.
        controllers.add(controller.setup());
        resumed.add(controller);
        return controller.get();
    }

    /** Takes the screen that a click on from opened, pausing from as Android does. */
    <T extends Activity> T opened(Activity from, Class<T> type) {
        // Consumes the intent the click started; if nothing was started it is null and the test
        // fails here.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        for (ActivityController<?> controller : controllers) {
            if (controller.get() == from) {
                // The old screen is paused and stopped before the new one is created, in Android's
                // order.
                controller.pause().stop();
                resumed.remove(controller);
            }
        }
        return start(Robolectric.buildActivity(type, intent));
    }

    /** Recreates a screen with its saved state, as a rotation does. */
    @SuppressWarnings("unchecked")
    <T extends Activity> T recreate(T activity) {
        for (ActivityController<?> controller : controllers) {
            if (controller.get() == activity) {
                // The controller keeps its place in controllers, and get() now returns the new
                // instance.
                return (T) controller.recreate().get();
            }
        }
        throw new AssertionError("not started by the rig");
    }

    /** Back to an earlier screen, as the back key does: the screen in front is paused. */
    void back(Activity to) {
        for (ActivityController<?> controller : controllers) {
            // remove returns true only for a controller that was present, so only the foreground
            // screen is paused.
            if (resumed.remove(controller)) {
                controller.pause().stop();
            }
        }
        for (ActivityController<?> controller : controllers) {
            if (controller.get() == to) {
                controller.restart().resume();
                resumed.add(controller);
            }
        }
    }

    /** Starts the dashboard and lets it link with the box and finish the handshake. */
    HomeActivity connect() {
        HomeActivity home = start(HomeActivity.class);
        box.advertise();
        // All three must hold: version and temperature received, and the status text shows the
        // link.
        waitFor(() -> DISTIData.isVersionReceivedFlag() && DISTIData.isTemperatureReceivedFlag()
                && "Connected".equals(text(home, R.id.connectionStatus)));
        return home;
    }

    /** Runs the main looper, where the ticks and the box's replies land, until done holds. */
    static void waitFor(BooleanSupplier done) {
        // The deadline is in wall-clock time because the ticks and the box's posts need real time
        // to pass.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                // The sleep lets time pass between idles, so delayed tasks become due.
                Thread.sleep(40);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not reached in 15 s");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity activity, int id) {
        // Throws a ClassCastException if the id is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks the view that shows the given text, as a user does. */
    static void click(Activity activity, String label) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        // Takes the first view whose text contains the label, ignoring case; if none is found,
        // get(0) throws.
        found.get(0).performClick();
    }
}

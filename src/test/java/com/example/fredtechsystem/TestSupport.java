package com.example.fredtechsystem;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.FileProvider;
import androidx.lifecycle.LiveData;

import com.example.fredtechsystem.database.AppDatabase;
import com.example.fredtechsystem.database.ProductEntity;
import com.example.fredtechsystem.license.MulluLicense;
import com.example.fredtechsystem.sync.CloudAuth;
import com.example.fredtechsystem.sync.CloudSync;
import com.example.fredtechsystem.sync.SyncPrefs;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

/**
 * Shared by the tests: the app and its database, a signed-in session, waiting for background work, and the reset
 * between tests.
 */
public final class TestSupport {

    private static final ExecutorService BG = Executors.newSingleThreadExecutor();

    private TestSupport() {}

    /** What a test waits for; it may read the database, and so throw. */
    public interface Condition {
        boolean holds() throws Exception;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static AppDatabase db() {
        return AppDatabase.getDatabase(app());
    }

    /** The stock the database holds for {@code p}. */
    public static int stock(ProductEntity p) throws Exception {
        return bg(() -> db().productDao().getStock(p.id, p.userEmail));
    }

    /** The session LoginActivity leaves after a Google sign-in with this account; the licence heartbeat stays here. */
    public static void signIn(Context c, String email) {
        Session.setAccount(c, email);
        Session.setEmail(c, email);
        Access.loadFor(c, email);
        licenceHere(c);
    }

    /** The licence heartbeat goes to this machine, where nothing answers: the trial goes on. */
    public static void licenceHere(Context c) {
        c.getSharedPreferences("MulluLicencia", 0).edit()
                .putString(MulluLicense.K_API, "http://127.0.0.1:9/").commit();
    }

    /** Signs in to the cloud as the login screen does: the account picker's ID token goes to Firebase. */
    public static void signInToCloud(Context c, String email) throws Exception {
        Session.setAccount(c, email);
        Session.setEmail(c, SyncPrefs.scopeEmailFor(c, email));
        boolean[] done = {false, false};
        CloudAuth.signIn(GooglePicker.account(email), (ok, err) -> { done[0] = true; done[1] = ok; });
        await(() -> done[0]);
        assertTrue(done[1]);
    }

    /** Another phone: its own database, session, sync settings and device id. */
    public static void newPhone() {
        CloudSync.stop();
        AppDatabase.closeInstance();
        app().deleteDatabase(AppDatabase.DATABASE_NAME);
        Session.prefs(app()).edit().clear().commit();
        app().getSharedPreferences("FredTechSync", Context.MODE_PRIVATE).edit().clear().commit();
    }

    /** Runs the main looper until {@code done} holds (15 s at most): AppExecutors' work posts back to it. */
    public static void await(Condition done) {
        assertTrue("timed out", waitFor(done));
    }

    /** {@link #await}, saying whether {@code done} came to hold instead of failing: for a caller's own assertion. */
    public static boolean waitFor(Condition done) {
        long end = System.currentTimeMillis() + 15_000;
        try {
            while (!done.holds()) {
                if (System.currentTimeMillis() >= end) return false;
                idle();
                Thread.sleep(5);
            }
            return true;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Lets posted work run, such as a dialog's show listener. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets Room, the DB executor and the main looper settle: 300 ms of idling. */
    public static void settle() {
        long until = System.currentTimeMillis() + 300;
        await(() -> System.currentTimeMillis() > until);
    }

    /** The first value of {@code data} that passes {@code ready}. */
    public static <T> T await(LiveData<T> data, Predicate<T> ready) {
        data.observeForever(v -> { });
        await(() -> data.getValue() != null && ready.test(data.getValue()));
        return data.getValue();
    }

    /** Runs database work off the main thread, as Room requires, and returns its result. */
    public static <T> T bg(Callable<T> work) throws Exception {
        return BG.submit(work).get();
    }

    /**
     * Leaves no state behind for the next test: the sync loop, the database, the cart, the staff actor, and the
     * libraries' static state that outlives Robolectric's per-test application: FileProvider's cache of folders
     * (each test has a new data folder), and AppCompat's night mode with its list of live activities (a night
     * mode change would recreate the earlier tests' activities).
     */
    public static void reset() {
        CloudSync.stop();
        AppDatabase.closeInstance();
        CartManager.clearCart();
        StaffSession.setFixed(null);
        StaffSession.clear();
        StaffSession.setEnabled(false);
        try {
            ((Map<?, ?>) staticField(FileProvider.class, "sCache").get(null)).clear();
            ((Collection<?>) staticField(AppCompatDelegate.class, "sActivityDelegates").get(null)).clear();
            staticField(AppCompatDelegate.class, "sDefaultNightMode").setInt(null, AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field staticField(Class<?> owner, String name) throws NoSuchFieldException {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}

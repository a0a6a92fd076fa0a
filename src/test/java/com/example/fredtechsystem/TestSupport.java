package com.example.fredtechsystem;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.FileProvider;
import androidx.lifecycle.LiveData;

import com.example.fredtechsystem.database.AppDatabase;
import com.example.fredtechsystem.sync.CloudSync;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** Shared by the tests: a signed-in session, waiting for background work, and the reset between tests. */
public final class TestSupport {

    private static final ExecutorService BG = Executors.newSingleThreadExecutor();

    private TestSupport() {}

    /** The session LoginActivity leaves after a Google sign-in with this account. */
    public static void signIn(Context c, String email) {
        Session.setAccount(c, email);
        Session.setEmail(c, email);
        Access.loadFor(c, email);
    }

    /** Runs the main looper until {@code done} holds (15 s at most): AppExecutors' work posts back to it. */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets posted work run, such as a dialog's show listener. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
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

package com.example.fredtechsystem;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.fredtechsystem.database.AppDatabase;
import com.example.fredtechsystem.database.StaffEntity;
import com.example.fredtechsystem.license.MulluLicense;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** The shop the start and home tests run in: licence heartbeat here, staff with PINs, views by text. */
public final class Shop {

    private static final List<ActivityController<?>> OPEN = new ArrayList<>();

    private Shop() {}

    /** The licence heartbeat goes to this machine, where nothing answers: the trial goes on. */
    public static void licenceHere(Context c) {
        c.getSharedPreferences("MulluLicencia", 0).edit()
                .putString(MulluLicense.K_API, "http://127.0.0.1:9/").commit();
    }

    /** A user of {@code email}'s account with this role and PIN, as StaffActivity stores one. */
    public static StaffEntity staff(Context c, String email, String name, int role, String pin) throws Exception {
        StaffEntity s = new StaffEntity();
        s.userEmail = email;
        s.name = name;
        s.role = role;
        s.pinSalt = PinHasher.newSalt();
        s.pinHash = PinHasher.hash(pin, s.pinSalt);
        s.createdAt = System.currentTimeMillis();
        s.id = TestSupport.bg(() -> AppDatabase.getDatabase(c).staffDao().insert(s));
        return s;
    }

    /** Starts {@code screen} as Android does, kept open until {@link #closeAll}. */
    public static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return start(screen, intent).get();
    }

    /** {@link #open}, giving the controller that drives the screen's lifecycle. */
    public static <T extends Activity> ActivityController<T> start(Class<T> screen, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
        OPEN.add(c);
        return c;
    }

    public static <T extends Activity> T open(Class<T> screen) {
        return open(screen, null);
    }

    /**
     * Destroys the screens the test opened: a home screen left resumed would still watch the
     * process-wide cloud status in the next test.
     */
    public static void closeAll() {
        for (ActivityController<?> c : OPEN) c.close();
        OPEN.clear();
    }

    /** Clicks {@code v} and runs what the click posted (dialog buttons, shown dialogs). */
    public static void click(View v) {
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view under {@code root} showing {@code text}, or null. */
    public static TextView text(View root, String text) {
        return (TextView) find(root, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    /** The first view under {@code root}, itself included, that passes {@code test}, or null. */
    public static View find(View root, Predicate<View> test) {
        if (test.test(root)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), test);
                if (found != null) return found;
            }
        }
        return null;
    }
}

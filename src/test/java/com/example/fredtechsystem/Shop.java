package com.example.fredtechsystem;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.example.fredtechsystem.database.AppDatabase;
import com.example.fredtechsystem.database.StaffEntity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** The shop the start and home tests run in: staff with PINs, and the screens they open. */
public final class Shop {

    private static final List<ActivityController<?>> OPEN = new ArrayList<>();

    private Shop() {}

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
}

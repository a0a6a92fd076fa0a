package com.example.fredtechsystem;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The app's two threads of work: database and I/O off the main thread, UI work posted back to it. */
public final class AppExecutors {

    // A pool, so a PIN check does not queue behind a slow license heartbeat or a backup.
    private static final ExecutorService DB = Executors.newFixedThreadPool(3);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private AppExecutors() {}

    public static void db(Runnable task) {
        DB.execute(task);
    }

    public static void main(Runnable task) {
        MAIN.post(task);
    }
}

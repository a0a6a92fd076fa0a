/*
 * Follows a crash end to end. An uncaught exception on a background thread leaves a record file in
 * the app's files directory. The next MainActivity shows it in a dialog and deletes the file. The
 * dialog's positive button shares the report as plain text through a chooser. The licence server
 * lives only inside the try block and is stopped in finally.
 */
package com.example.fredtechsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.example.fredtechsystem.license.MulluLicense;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import stubs.servers.LicenseStandIn;

/** A crash is written by the handler FredTechApp installs, offered on the next home screen, and sent. */
@RunWith(RobolectricTestRunner.class)
public class CrashLogTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> home;

    @After
    public void tearDown() {
        // home is assigned inside the test, after the licence server is running.
        home.pause().stop().destroy();
        TestSupport.reset();
    }

    @Test
    public void crashIsOfferedOnTheNextHomeScreenAndSent() throws Exception {
        // The thread is named "cobro" so the report's "hilo cobro" can be checked. join() waits
        // until the thread has died and the handler has run.
        Thread cobro = new Thread(() -> {
            throw new IllegalStateException("caja sin papel");
        }, "cobro");
        cobro.start();
        cobro.join();
        File record = new File(app.getFilesDir(), "ultimo_error.txt");
        assertTrue(record.exists());

        LicenseStandIn server = new LicenseStandIn(0).start();
        try {
            TestSupport.signIn(app, "dueno@tienda.ec");
            app.getSharedPreferences("MulluLicencia", Context.MODE_PRIVATE).edit()
                    .putString(MulluLicense.K_API, "http://127.0.0.1:" + server.port() + "/").commit();
            home = Robolectric.buildActivity(MainActivity.class).setup();
            String shown = ScreenKit.message(ScreenKit.dialog());
            assertTrue(shown.contains("Dónde: La app se cerró (hilo cobro)"));
            assertTrue(shown.contains("IllegalStateException: caja sin papel"));
            // The file is deleted once its content is shown, so the same crash is offered only
            // once.
            assertFalse(record.exists());

            ScreenKit.press(AlertDialog.BUTTON_POSITIVE);
            Intent chooser = shadowOf(home.get()).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("text/plain", send.getType());
            assertEquals("Error en Mullu", send.getStringExtra(Intent.EXTRA_SUBJECT));
            // The shared text carries the stack trace, including a frame from this test class,
            // where the lambda threw.
            assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("at " + getClass().getName()));
        } finally {
            server.stop();
        }
    }
}

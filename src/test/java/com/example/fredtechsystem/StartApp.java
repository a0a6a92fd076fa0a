package com.example.fredtechsystem;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Starts the app under Robolectric as Android does (its manifest's FredTechApp, then the launcher
 * SplashActivity) and prints the screen reached: its activity and visible texts. With
 * {@code -Daccount=email} the Google account picker answers Login's sign-in with that account.
 * Not a test of the suite: run it with {@code mvn -q test -Dtest=StartApp
 * -Dsurefire.failIfNoSpecifiedTests=false [-Daccount=email]}.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        TestSupport.licenceHere(RuntimeEnvironment.getApplication());
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        Activity screen = Shop.open(SplashActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        screen = next(screen);
        String account = System.getProperty("account", "");
        if (screen instanceof LoginActivity && !account.isEmpty()) {
            ScreenKit.click(screen, R.id.btnGoogleLogin);
            System.out.println("Google account picker: " + account);
            GooglePicker.pick(screen, account);
            screen = next(screen);
        }
        TestSupport.idle();
        System.out.println("Screen reached: " + screen.getClass().getName());
        ScreenKit.find(screen.getWindow().getDecorView(), v -> {
            if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) {
                System.out.println("  " + ((TextView) v).getText());
            }
            return false;
        });
        Shop.closeAll();
        TestSupport.reset();
    }

    /** Opens the screen {@code from} started. */
    private static Activity next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Shop.open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }
}

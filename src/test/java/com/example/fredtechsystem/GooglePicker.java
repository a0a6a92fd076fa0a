package com.example.fredtechsystem;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.SignInAccount;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;

/**
 * Google's account picker, played by a run or a test: answers the sign-in intent an activity
 * launched. The intent goes to play-services-auth's own SignInHubActivity, which asks Play
 * services' picker, stores the account it gets back (GoogleSignIn.getLastSignedInAccount) and
 * returns the result the caller reads. Play services is not installed here, so the library asks
 * for its no-implementation path; the hub is started as a phone with Play services starts it.
 */
public final class GooglePicker {

    private GooglePicker() {}

    /** Picks {@code email}'s account. */
    public static void pick(Activity caller, String email) throws Exception {
        GoogleSignInAccount account = account(email);
        Constructor<SignInAccount> c = SignInAccount.class.getDeclaredConstructor(
                String.class, GoogleSignInAccount.class, String.class);
        c.setAccessible(true);
        answer(caller, new Intent().putExtra("signInAccount", c.newInstance(email, account, account.getId())));
    }

    /** The Google account of {@code email} as the picker returns it; its ID token is a JWT whose claims name it. */
    public static GoogleSignInAccount account(String email) throws Exception {
        String claims = base64("{\"email\":\"" + email + "\",\"name\":\"" + email + "\"}");
        return GoogleSignInAccount.zab("{\"id\":\"" + email.hashCode()
                + "\",\"tokenId\":\"" + base64("{\"alg\":\"none\"}") + "." + claims + ".c2ln\","
                + "\"email\":\"" + email + "\",\"displayName\":\"" + email + "\","
                + "\"expirationTime\":\"9999999999\",\"grantedScopes\":[\"email\",\"profile\",\"openid\"],"
                + "\"obfuscatedIdentifier\":\"" + email + "\"}");
    }

    /** The picker ends with Play services' error code instead of an account. */
    public static void fail(Activity caller, int errorCode) {
        answer(caller, new Intent().putExtra("errorCode", errorCode));
    }

    private static void answer(Activity caller, Intent pickerResult) {
        IntentForResult asked = shadowOf(caller).getNextStartedActivityForResult();
        assertNotNull("no sign-in intent", asked);
        Intent toHub = new Intent(asked.intent).setAction("com.google.android.gms.auth.GOOGLE_SIGN_IN");
        SignInHubActivity hub = Robolectric.buildActivity(SignInHubActivity.class, toHub).setup().get();
        IntentForResult picker = shadowOf(hub).getNextStartedActivityForResult();
        shadowOf(hub).receiveResult(picker.intent, Activity.RESULT_OK, pickerResult);
        TestSupport.await(hub::isFinishing);
        shadowOf(caller).receiveResult(asked.intent, shadowOf(hub).getResultCode(), shadowOf(hub).getResultIntent());
    }

    private static String base64(String s) {
        return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}

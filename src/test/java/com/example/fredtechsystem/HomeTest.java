/*
 * Robolectric tests of the home screen. Each test starts from a Google sign-in made in setUp and
 * ends with sign-out and the Shop and TestSupport cleanup. Tests seed state first, through shared
 * preferences, database inserts off the main thread, staff records or the cloud business document.
 * They then open MainActivity and check its views, dialogs and the next activity it starts.
 * Started activities are taken from Robolectric's shadow queue one at a time, so each tap is
 * checked against the single screen it starts. pinOnWithSellerIn, ownerPin and trialStartedDaysAgo
 * hold steps that several tests repeat.
 */
package com.example.fredtechsystem;

import static com.example.fredtechsystem.ScreenKit.click;
import static com.example.fredtechsystem.ScreenKit.dialog;
import static com.example.fredtechsystem.ScreenKit.first;
import static com.example.fredtechsystem.ScreenKit.press;
import static com.example.fredtechsystem.ScreenKit.text;
import static com.example.fredtechsystem.TestSupport.db;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.example.fredtechsystem.database.InvoiceEntity;
import com.example.fredtechsystem.database.ProductEntity;
import com.example.fredtechsystem.license.LicenseActivity;
import com.example.fredtechsystem.restaurant.KitchenActivity;
import com.example.fredtechsystem.restaurant.RestaurantReportActivity;
import com.example.fredtechsystem.restaurant.TablesActivity;
import com.example.fredtechsystem.sync.Business;
import com.example.fredtechsystem.sync.CloudSync;
import com.example.fredtechsystem.sync.SyncPrefs;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.material.R.id;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** The home screen: greeting, banners, cards, owner PIN, licence, backups and cloud restart. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private static final String EMAIL = "ana@tienda.ec";
    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000; trialStartedDaysAgo multiplies it by a day
     * count.
     */
    private static final long DAY = 86_400_000L;
    private final FredTechApp app = (FredTechApp) RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.signIn(app, EMAIL);
    }

    @After
    public void tearDown() {
        GoogleSignIn.getClient(app, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
        Shop.closeAll();
        TestSupport.reset();
    }

    @Test
    public void homeShowsTheBusinessAndBannersAndEachCardOpensItsScreen() throws Exception {
        // commit rather than apply, so the values are on disk before home reads them; rest_enabled
        // is what makes groupRestaurant visible below.
        Session.prefs(app).edit().putString("business_name", "Tienda Ana").putBoolean("rest_enabled", true).commit();
        ProductEntity p = new ProductEntity();
        p.userEmail = EMAIL;
        p.name = "Pan";
        // A stock of 1 is enough for the low-stock banner checked below.
        p.stock = 1;
        InvoiceEntity inv = new InvoiceEntity();
        inv.userEmail = EMAIL;
        // An invoice in the returned state counts as not authorized for the SRI pending banner.
        inv.sriStatus = InvoiceEntity.SRI_RETURNED;
        TestSupport.bg(() -> {
            db().productDao().insertProduct(p);
            return db().invoiceDao().insertInvoice(inv);
        });
        MainActivity home = Shop.open(MainActivity.class);
        assertEquals("Tienda Ana", text(home, R.id.tvAdminName));
        // The banners are filled asynchronously, so the test waits until both cards show before
        // reading their text.
        TestSupport.await(() -> home.findViewById(R.id.cardLowStock).isShown() && home.findViewById(R.id.cardSriPending).isShown());
        assertEquals("1 producto con stock bajo o agotado", text(home, R.id.tvLowStockBanner));
        assertEquals("1 comprobante sin autorizar por el SRI", text(home, R.id.tvSriPendingBanner));
        assertEquals(View.VISIBLE, home.findViewById(R.id.groupRestaurant).getVisibility());
        // views and screens are parallel arrays: the view at index i must start the activity at
        // index i. For example, navMore and cardSettings both lead to SettingsActivity, and the
        // two banner cards lead to InventoryActivity and InvoiceListActivity.
        int[] views = {R.id.cardNewInvoice, R.id.cardProducts, R.id.cardInventory, R.id.cardCustomers,
                R.id.cardReports, R.id.cardSettings, R.id.cardTables, R.id.cardKitchen, R.id.cardRestaurantReport,
                R.id.navProducts, R.id.navInvoices, R.id.navMore, R.id.cardLowStock, R.id.cardSriPending};
        Class<?>[] screens = {CartActivity.class, ProductListActivity.class, InventoryActivity.class,
                CustomerListActivity.class, ReportsActivity.class, SettingsActivity.class, TablesActivity.class,
                KitchenActivity.class, RestaurantReportActivity.class, ProductListActivity.class,
                InvoiceListActivity.class, SettingsActivity.class, InventoryActivity.class, InvoiceListActivity.class};
        for (int i = 0; i < views.length; i++) {
            click(home, views[i]);
            // getNextStartedActivity removes the intent it returns, so each pass sees only what
            // its own click started.
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
        click(home, R.id.navHome);
        // Home is already showing, so its own nav item must start nothing.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void ownerOnlyCardsAskAnOwnerPinWhenThePinIsOn() throws Exception {
        pinOnWithSellerIn();
        MainActivity home = Shop.open(MainActivity.class);
        click(home, R.id.cardNewInvoice);
        // A seller may start a sale without the owner PIN.
        assertEquals(CartActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        int[] owners = {R.id.cardInventory, R.id.cardReports, R.id.cardSettings, R.id.cardRestaurantReport, R.id.navMore};
        Class<?>[] screens = {InventoryActivity.class, ReportsActivity.class, SettingsActivity.class,
                RestaurantReportActivity.class, SettingsActivity.class};
        for (int i = 0; i < owners.length; i++) {
            click(home, owners[i]);
            // An owner-only card starts nothing until the owner PIN is accepted.
            assertNull(shadowOf(home).getNextStartedActivity());
            // The seller's own PIN is tried only on the first card; it must be rejected while the
            // dialog stays open.
            if (i == 0) assertEquals("PIN incorrecto", ownerPin("5678"));
            // The owner's PIN closes the dialog, after which the card's screen is started.
            assertNull(ownerPin("1234"));
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void currentUserLineLocksTheAppToChangeUser() throws Exception {
        pinOnWithSellerIn();
        MainActivity home = Shop.open(MainActivity.class);
        TextView user = home.findViewById(R.id.tvCurrentUser);
        // The line shows the staff member's name and role followed by the change action.
        assertEquals("Vero · Vendedor · Cambiar", user.getText().toString());
        click(user);
        // Tapping it ends the staff session as well as opening the PIN lock screen.
        assertNull(StaffSession.current());
        assertEquals(PinLockActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anEndedTrialBlocksHomeWithTheLicenceScreen() {
        // Sixteen days and an hour after the first run is past the trial, as the assertions below
        // expect.
        trialStartedDaysAgo(16);
        MainActivity home = Shop.open(MainActivity.class);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(LicenseActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(LicenseActivity.EXTRA_BLOCKING, false));
        // Home finishes itself besides opening the licence screen in blocking mode.
        assertTrue(home.isFinishing());
    }

    @Test
    public void theTrialsLastDaysRemindOnceADay() {
        // Eleven days and an hour in, the reminder is expected to say 4 days are left.
        trialStartedDaysAgo(11);
        MainActivity home = Shop.open(MainActivity.class);
        AlertDialog reminder = dialog();
        assertNotNull(first(reminder.getWindow().getDecorView(), TextView.class, "Te quedan 4 días de prueba"));
        press(reminder, AlertDialog.BUTTON_POSITIVE);
        assertEquals(LicenseActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // A second home the same day shows no new dialog, so the latest dialog is still the first
        // reminder.
        Shop.open(MainActivity.class);
        assertEquals(reminder, dialog());
    }

    @Test
    public void anAnnouncedUpdateOpensItsDownload() {
        // An update announced in the licence preferences; the test expects home to offer it and
        // open upd_url.
        app.getSharedPreferences("MulluLicencia", 0).edit().putInt("upd_code", 99).putString("upd_name", "2.0")
                .putString("upd_url", "https://vendor.example/descargar-mullu.php").commit();
        MainActivity home = Shop.open(MainActivity.class);
        AlertDialog update = dialog();
        assertNotNull(first(update.getWindow().getDecorView(), TextView.class, "Hay una versión nueva de Mullu"));
        press(update, AlertDialog.BUTTON_POSITIVE);
        Intent next = shadowOf(home).getNextStartedActivity();
        // The positive button opens the download address with a view intent.
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("https://vendor.example/descargar-mullu.php", next.getDataString());
    }

    @Test
    public void anOwnerWithSalesIsRemindedToMailABackup() throws Exception {
        InvoiceEntity inv = new InvoiceEntity();
        inv.userEmail = EMAIL;
        // A single invoice is enough sales for the backup reminder.
        TestSupport.bg(() -> db().invoiceDao().insertInvoice(inv));
        MainActivity home = Shop.open(MainActivity.class);
        View content = home.findViewById(android.R.id.content);
        TestSupport.await(() -> first(content, TextView.class, "Aún no has enviado un respaldo a tu Gmail") != null);
        // The search starts at the root view, so Material's snackbar_action button is found
        // wherever the snackbar was attached.
        click(content.getRootView(), id.snackbar_action);
        assertEquals(SettingsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anotherPhoneTakingTheBusinessRestartsHomeWithTheNotice() throws Exception {
        LoginActivity login = Shop.open(LoginActivity.class);
        // A login through the picker signs in the account that the cloud business is then created
        // under.
        click(login, R.id.btnGoogleLogin);
        GooglePicker.pick(login, EMAIL);
        boolean[] created = {false};
        Business.create(app, new Business.Result<Void>() {
            @Override public void ok(Void v) { created[0] = true; }
            @Override public void fail(String message) { throw new AssertionError(message); }
        });
        // Waits for both the creation callback and CloudSync's status state 3 before home opens.
        TestSupport.await(() -> created[0] && CloudSync.STATUS.getValue().state == 3);
        Shop.open(MainActivity.class);
        // Clears earlier started activities, so the wait below sees only the restart.
        shadowOf(app).clearNextStartedActivities();
        // A different device id is merged into the business document, leaving its other fields as
        // they were; home reacts to this change.
        FirebaseFirestore.getInstance().collection("businesses").document(SyncPrefs.bizId(app))
                .set(Collections.singletonMap("ownerDeviceId", "otro-celular"), SetOptions.merge());
        // Any home screen still open restarts itself.
        TestSupport.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent again = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), again.getComponent().getClassName());
        // CLEAR_TASK with NEW_TASK replaces the whole task; the flags are compared exactly.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, again.getFlags());
        // Opening home with the restart intent must show the Sincronización notice.
        Shop.open(MainActivity.class, again);
        assertNotNull(first(dialog().getWindow().getDecorView(), TextView.class, "Sincronización"));
    }

    private void pinOnWithSellerIn() throws Exception {
        Shop.staff(app, EMAIL, "Dueño", StaffSession.ROLE_OWNER, "1234");
        Access.setPinEnabled(app, EMAIL, true);
        // Two staff records under one account: an owner with PIN 1234 and a seller with PIN 5678.
        // With the seller logged in and the PIN on, owner-only cards ask for the owner PIN.
        StaffSession.login(Access.toActor(Shop.staff(app, EMAIL, "Vero", StaffSession.ROLE_SELLER, "5678")));
    }

    /** Types {@code pin} in the owner PIN dialog; returns its error, or null once it closed. */
    private String ownerPin(String pin) {
        AlertDialog dialog = dialog();
        com.google.android.material.textfield.TextInputLayout til = dialog.findViewById(R.id.tilOwnerPin);
        // Clears an error left by an earlier try, so the wait below cannot end on a stale one.
        til.setError(null);
        ((EditText) dialog.findViewById(R.id.etOwnerPin)).setText(pin);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        // Ends once the dialog has closed or validation has set an error.
        TestSupport.await(() -> !dialog.isShowing() || til.getError() != null);
        return dialog.isShowing() ? til.getError().toString() : null;
    }

    private void trialStartedDaysAgo(int days) {
        // For 16 days the first run is set 16 × 86,400,000 + 3,600,000 = 1,386,000,000 ms back.
        // The extra hour keeps the count off an exact day boundary. DAY is a long, so days × DAY
        // is computed in long and cannot overflow int.
        app.getSharedPreferences("MulluLicencia", 0).edit()
                .putLong("first_run", System.currentTimeMillis() - days * DAY - 3_600_000L).commit();
    }
}

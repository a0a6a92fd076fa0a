/*
 * Runs cloud sync across simulated phones. An owner creates a business and pushes data;
 * TestSupport.newPhone plus a fresh sign-in then stand for a second device that restores, joins or
 * is removed. Business operations report through Business.Result callbacks, which call() turns
 * into a blocking return. Sync progress is read from CloudSync.STATUS, and awaitState compares it
 * against the value captured before the triggering action. Capturing that value first matters,
 * because a status published by an earlier cycle could otherwise satisfy the wait.
 */
package com.example.fredtechsystem.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.example.fredtechsystem.TestSupport.await;
import static com.example.fredtechsystem.TestSupport.bg;

import android.app.Activity;
import android.app.Application;
import android.database.Cursor;

import com.example.fredtechsystem.CartManager;
import com.example.fredtechsystem.SaleService;
import com.example.fredtechsystem.Session;
import com.example.fredtechsystem.TestSupport;
import com.example.fredtechsystem.database.AppDatabase;
import com.example.fredtechsystem.database.ProductEntity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.function.Consumer;

/** Cloud sync as CloudActivity drives it: Business for the team, CloudSync for the data. */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    @Test
    public void saleReachesTheStoreAndComesBackOnAFreshDevice() throws Exception {
        String email = "dueno2@tienda.ec";
        // Two units at 100 cents give 200 cents of goods for customer Ana. The restore checks look
        // for a 230-cent invoice and one stock movement.
        ownerOnline(email);
        sell(email, product(email, "Pan"));
        awaitPushed(email);

        TestSupport.newPhone();
        TestSupport.signInToCloud(app, email);
        Business.Existing biz = call(cb -> Business.findOwned(app, cb));
        // The business was created on the first phone, so it is not reported as this device's.
        assertFalse(biz.sameDevice);
        CloudSync.Status before = CloudSync.STATUS.getValue();
        // After connecting, the test waits for state 3, the same state ownerOnline waits for at
        // the end of a first cycle.
        this.<Void>call(cb -> Business.connectExisting(app, biz, true, cb));
        awaitState(before, 3);
        // Each count checks a different restored table for the same owner: the customer, the
        // invoice line joined to its product, and the stock movement.
        assertEquals(1, count("SELECT COUNT(*) FROM customers WHERE userEmail = ? AND name = 'Ana'", email));
        assertEquals(1, count("SELECT COUNT(*) FROM invoice_items i JOIN invoices v ON v.id = i.invoiceId"
                + " JOIN products p ON p.id = i.productId WHERE v.userEmail = ? AND p.name = 'Pan'"
                + " AND v.totalCents = 230", email));
        assertEquals(1, count("SELECT COUNT(*) FROM stock_movements WHERE userEmail = ?", email));
    }

    @Test
    public void approvedSellerWorksOnTheOwnersData() throws Exception {
        approvedSeller("dueno3@tienda.ec", "vende3@tienda.ec");
        assertEquals("dueno3@tienda.ec", Session.getEmail(app));
        // The seller's phone now works under the owner's email, as a member device with the
        // emission point 002 the owner assigned.
        assertTrue(SyncPrefs.isMemberDevice(app));
        assertEquals("002", SyncPrefs.ptoEmi(app));
        assertEquals(1, count("SELECT COUNT(*) FROM products WHERE userEmail = ? AND name = 'Pan'",
                "dueno3@tienda.ec"));
    }

    @Test
    public void removedSellerIsDetachedAndWiped() throws Exception {
        approvedSeller("dueno4@tienda.ec", "vende4@tienda.ec");
        CloudSync.Status before = CloudSync.STATUS.getValue();
        // Removes the member whose uid is the one signed in on this phone, the seller, and waits
        // for state 8.
        this.<Void>call(cb -> Business.removeMember(app, CloudAuth.uid(), cb));
        awaitState(before, 8);
        // After removal, the session returns to the seller's own email and the owner's products
        // are gone from this phone.
        assertEquals("vende4@tienda.ec", Session.getEmail(app));
        assertNull(SyncPrefs.bizId(app));
        assertEquals(0, count("SELECT COUNT(*) FROM products WHERE userEmail = ?", "dueno4@tienda.ec"));
    }

    @Test
    public void signedOutStoreRefusalShowsTheError() throws Exception {
        String email = "dueno5@tienda.ec";
        ownerOnline(email);
        CloudSync.Status before = CloudSync.STATUS.getValue();
        // Signing out before the write makes the store refuse the next push. awaitState accepts
        // state 5 here only because 5 is the state awaited.
        CloudAuth.signOut();
        product(email, "Sal");
        awaitState(before, 5);
        assertTrue(CloudSync.STATUS.getValue().message.contains("permiso"));
    }

    // ------------------------------------------------------------------ the devices

    /** The owner, signed in on this phone, turns the cloud on and the first cycle ends. */
    private void ownerOnline(String email) throws Exception {
        TestSupport.signInToCloud(app, email);
        Session.prefs(app).edit().putString("business_name", "Tienda " + email).commit();
        CloudSync.Status before = CloudSync.STATUS.getValue();
        this.<Void>call(cb -> Business.create(app, cb));
        awaitState(before, 3);
    }

    /** The owner invites, a second phone asks to join, the owner approves it. */
    private void approvedSeller(String owner, String seller) throws Exception {
        ownerOnline(owner);
        product(owner, "Pan");
        awaitPushed(owner);
        // The invite code is the only value carried from the owner's phone to the new one.
        String code = call(cb -> Business.createInvite(app, cb));

        TestSupport.newPhone();
        TestSupport.signInToCloud(app, seller);
        this.<String>call(cb -> Business.join(app, code, cb));
        assertTrue(SyncPrefs.isPendingMember(app));
        // listenMembers takes an Activity, so a bare one is built to host the listener.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // call returns at the first callback, so team is the first member list delivered.
        List<Business.Member> team = call(cb -> Business.listenMembers(screen, cb));
        assertEquals(seller, team.get(0).email);
        assertTrue(team.get(0).isPending());

        CloudSync.Status before = CloudSync.STATUS.getValue();
        // Approves the pending member under the name Vero with emission point 002, then waits for
        // state 7.
        this.<Void>call(cb -> Business.saveMember(app, team.get(0).uid, "Vero", "002", true, false, cb));
        awaitState(before, 7);
    }

    private ProductEntity product(String email, String name) throws Exception {
        ProductEntity p = new ProductEntity();
        p.userEmail = email;
        p.name = name;
        p.priceCents = 100;
        p.stock = 5;
        // The generated row id is written back so that the caller holds a product with its
        // database id.
        p.id = bg(() -> AppDatabase.getDatabase(app).productDao().insertProduct(p));
        return p;
    }

    private void sell(String email, ProductEntity p) throws Exception {
        // Two units go into the shared CartManager, and its snapshot becomes the sale's item list.
        CartManager.addProduct(p, 2);
        SaleService.CustomerInput c = new SaleService.CustomerInput();
        c.idType = "05";
        c.document = "0102030405";
        c.name = "Ana";
        bg(() -> SaleService.performSale(app, email, c, null, CartManager.snapshot()));
    }

    private void awaitPushed(String email) throws Exception {
        SyncStore store = CloudSync.storeFor(app, email);
        // Waits until the store for that email has no pending changes.
        await(() -> bg(store::pendingCount) == 0);
    }

    // ------------------------------------------------------------------ waiting


    /** Waits for a status published after {@code before} with the given state. */
    private static void awaitState(CloudSync.Status before, int state) throws InterruptedException {
        await(() -> {
            CloudSync.Status s = CloudSync.STATUS.getValue();
            // Any state 5 seen after the action fails the test at once with its message, unless 5
            // is the state being awaited.
            assertTrue("state " + s.state + ": " + s.message, s == before || s.state != 5 || state == 5);
            return s != before && s.state == state;
        });
    }

    @SuppressWarnings("unchecked")
    private <T> T call(Consumer<Business.Result<T>> op) throws InterruptedException {
        // Arrays let the anonymous callback write results that this method reads after await: slot
        // 0 holds the value and slot 1 a failure message.
        Object[] out = new Object[2];
        boolean[] done = {false};
        op.accept(new Business.Result<T>() {
            @Override public void ok(T value) { out[0] = value; done[0] = true; }
            @Override public void fail(String message) { out[1] = message; done[0] = true; }
        });
        await(() -> done[0]);
        // A failure message fails the test, even though ok was never called.
        assertNull((String) out[1]);
        return (T) out[0];
    }


    private long count(String sql, String email) throws Exception {
        return bg(() -> {
            try (Cursor c = AppDatabase.getDatabase(app).getOpenHelper().getReadableDatabase()
                    .query(sql, new Object[] {email})) {
                // COUNT(*) returns exactly one row, so moveToFirst needs no check.
                // try-with-resources closes the cursor.
                c.moveToFirst();
                return c.getLong(0);
            }
        });
    }
}

/*
 * Seeds one service dish, opens table 4 for two guests, adds two portions with a note and sends
 * them to the kitchen, all through TestSupport.bg off the main thread. KitchenActivity must then
 * show exactly one ticket with the table, quantity, dish and note. Pressing that ticket's ready
 * button must empty the list and store the line as KITCHEN_READY with a ready time.
 */
package com.example.fredtechsystem.restaurant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.fredtechsystem.TestSupport;
import com.example.fredtechsystem.R;
import com.example.fredtechsystem.Session;
import com.example.fredtechsystem.database.AppDatabase;
import com.example.fredtechsystem.database.OrderItemEntity;
import com.example.fredtechsystem.database.ProductEntity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class KitchenActivityTest {

    private static final String EMAIL = "cocina@example.com";

    @After
    public void close() {
        TestSupport.reset();
    }

    @Test
    public void dishSentToKitchenShowsAsTicketAndListoMarksItReady() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The session email matches EMAIL, so the rows written below and the screen use the same
        // account.
        Session.setEmail(app, EMAIL);
        AppDatabase db = AppDatabase.getDatabase(app);
        ProductEntity p = new ProductEntity();
        p.userEmail = EMAIL;
        p.name = "Seco de pollo";
        // 450 cents, i.e. $4.50 per portion.
        p.priceCents = 450;
        p.isService = true;
        // bg runs the block off the main thread and returns the new order id for the database
        // check at the end.
        String order = TestSupport.bg(() -> {
            p.id = db.productDao().insertProduct(p);
            // Table 4 for 2 guests, which is the table named in the ticket title.
            String o = RestaurantService.openTable(app, EMAIL, 4, 2);
            RestaurantService.addItem(app, EMAIL, o, p, 2, null, "sin cebolla");
            RestaurantService.sendToKitchen(app, EMAIL, o);
            return o;
        });

        KitchenActivity a = Robolectric.buildActivity(KitchenActivity.class).setup().get();
        RecyclerView rv = a.findViewById(R.id.rvKitchen);
        // Waits until the single ticket has been bound.
        TestSupport.await(() -> rv.getChildCount() == 1);
        TextView title = rv.getChildAt(0).findViewById(R.id.tvTicketTitle);
        TextView items = rv.getChildAt(0).findViewById(R.id.tvTicketItems);
        assertEquals("Mesa 4", title.getText().toString());
        assertTrue(items.getText().toString().contains("2 × Seco de pollo"));
        assertTrue(items.getText().toString().contains("sin cebolla"));

        rv.getChildAt(0).findViewById(R.id.btnTicketReady).performClick();
        // Marking the ticket ready removes it from the list; the line is then read back from the
        // database.
        TestSupport.await(() -> rv.getChildCount() == 0);
        OrderItemEntity line = TestSupport.bg(() -> db.restaurantDao().getItems(EMAIL, order).get(0));
        assertEquals(OrderItemEntity.KITCHEN_READY, line.kitchenStatus);
        // Any positive timestamp passes, since the exact time is set when the ticket is marked.
        assertTrue(line.readyAt > 0);
    }
}

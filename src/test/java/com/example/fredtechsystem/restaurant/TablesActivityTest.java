/*
 * Exercises the tables screen with the restaurant on. It opens a free table through the
 * guest-count picker and a named takeaway order through a text dialog, and reaches the kitchen
 * screen from the toolbar menu. Each started intent is caught with started() rather than launched.
 * The order id it carries is looked up through Resto.order to check what was stored.
 */
package com.example.fredtechsystem.restaurant;

import static com.example.fredtechsystem.ScreenKit.inDialog;
import static com.example.fredtechsystem.ScreenKit.row;
import static com.example.fredtechsystem.ScreenKit.started;
import static com.example.fredtechsystem.ScreenKit.text;
import static com.example.fredtechsystem.TestSupport.await;
import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.example.fredtechsystem.R;
import com.example.fredtechsystem.TestSupport;
import com.example.fredtechsystem.database.RestaurantOrderEntity;
import com.google.android.material.appbar.MaterialToolbar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The table map: open a table with its guests, a takeaway order, and the kitchen screen. */
@RunWith(RobolectricTestRunner.class)
public class TablesActivityTest {

    @Before
    public void setUp() {
        // Every test needs the restaurant on.
        Resto.open();
    }

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    @Test
    public void freeTableOpensWithItsGuestsAndThenShowsItsOrder() throws Exception {
        ActivityController<TablesActivity> screen = Robolectric.buildActivity(TablesActivity.class).setup();
        TablesActivity a = screen.get();
        RecyclerView rv = a.findViewById(R.id.rvTables);
        // Ten rows, the table count the settings give when Resto.open has changed only the enabled
        // flag.
        assertEquals(10, rv.getAdapter().getItemCount());

        // Row index 3 is table 4, as the stored tableNumber below shows: rows count tables from 1.
        row(rv, 3).performClick();
        // Picks 3 guests from the dialog's list; choosing opens the order at once.
        Resto.pick("3");
        Intent opened = started(a);
        assertEquals(OrderActivity.class.getName(), opened.getComponent().getClassName());
        String id = opened.getStringExtra(OrderActivity.EXTRA_ORDER);
        RestaurantOrderEntity o = Resto.order(id);
        assertEquals(4, o.tableNumber);
        assertEquals(3, o.guests);

        // The row updates from the database asynchronously, so its state is awaited before its
        // amount is read. A new order has no items, hence $0.00.
        await(() -> "Ocupada".equals(text(row(rv, 3), R.id.tvTableState)));
        assertEquals("$0.00 · 3 pers.", text(row(rv, 3), R.id.tvTableAmount));
        // After pause and resume the row still points at the open order, so a second tap reopens
        // the same id instead of asking for guests again.
        screen.pause().resume();
        row(rv, 3).performClick();
        assertEquals(id, started(a).getStringExtra(OrderActivity.EXTRA_ORDER));
    }

    @Test
    public void takeawayTabTakesANamedOrder() throws Exception {
        ActivityController<TablesActivity> screen = Robolectric.buildActivity(TablesActivity.class).setup();
        TablesActivity a = screen.get();
        TestSupport.settle();
        Resto.click(a, R.id.btnTabTakeaway);
        Resto.click(a, R.id.btnNewTakeaway);
        // The dialog's text field takes the customer name that the title shows below.
        inDialog(EditText.class, null).setText("Ana");
        Resto.press(DialogInterface.BUTTON_POSITIVE);
        String id = started(a).getStringExtra(OrderActivity.EXTRA_ORDER);
        RestaurantOrderEntity o = Resto.order(id);
        // Takeaway orders are stored with table number 0, and title() puts "Para llevar · " before
        // the name.
        assertEquals(0, o.tableNumber);
        assertEquals("Para llevar · Ana", o.title());

        RecyclerView rv = a.findViewById(R.id.rvTables);
        // The list now shows takeaway orders and fills asynchronously; the tab label counts them,
        // "· 1".
        await(() -> rv.getAdapter().getItemCount() == 1);
        assertEquals("Para llevar · Ana", text(row(rv, 0), R.id.tvTableNumber));
        assertEquals("Para llevar · 1", text(a, R.id.btnTabTakeaway));

        // Takeaway turned off in the settings meanwhile: back on this screen, the tables show.
        RestaurantSettings s = RestaurantSettings.load(a);
        s.takeaway = false;
        RestaurantSettings.save(a, s);
        // Pause then resume, not a new activity, is what makes this same screen read the changed
        // settings again.
        screen.pause().resume();
        assertEquals(View.GONE, a.findViewById(R.id.toggleTables).getVisibility());
        assertEquals(10, rv.getAdapter().getItemCount());
    }

    @Test
    public void kitchenMenuOpensTheKitchenScreen() {
        TablesActivity a = Resto.screen(TablesActivity.class, null);
        MaterialToolbar toolbar = a.findViewById(R.id.toolbarTables);
        // The kitchen entry is the toolbar menu's first item; its action is performed directly.
        toolbar.getMenu().performIdentifierAction(toolbar.getMenu().getItem(0).getItemId(), 0);
        assertEquals(KitchenActivity.class.getName(), started(a).getComponent().getClassName());
    }
}

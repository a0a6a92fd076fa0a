/*
 * Tests OrderActivity, the screen for one table's running bill, using Resto's helpers. setUp opens
 * the restaurant and creates two dishes, only one of which has options. Each test creates a table
 * order, adds lines, opens the screen with screen(id) and works through its buttons, toolbar menu
 * and dialogs. Outcomes are checked on screen and by reading the order and its lines back from the
 * database. Order and kitchen states are compared as plain numbers reached by the actions shown,
 * and menu(a, n) fires toolbar items by their ids.
 */
package com.example.fredtechsystem.restaurant;

import static com.example.fredtechsystem.ScreenKit.dialog;
import static com.example.fredtechsystem.ScreenKit.inDialog;
import static com.example.fredtechsystem.ScreenKit.row;
import static com.example.fredtechsystem.ScreenKit.started;
import static com.example.fredtechsystem.ScreenKit.text;
import static com.example.fredtechsystem.TestSupport.app;
import static com.example.fredtechsystem.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.fredtechsystem.R;
import com.example.fredtechsystem.StaffSession;
import com.example.fredtechsystem.TestSupport;
import com.example.fredtechsystem.database.OrderItemEntity;
import com.example.fredtechsystem.database.ProductEntity;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.chip.Chip;
import com.google.android.material.button.MaterialButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;

/** The running bill of a table: dishes from the menu, the kitchen, the bill and the table's moves. */
@RunWith(RobolectricTestRunner.class)
public class OrderActivityTest {

    private ProductEntity lomo;
    private ProductEntity jugo;

    @Before
    public void setUp() throws Exception {
        Resto.open();
        // One option per line, a name optionally followed by " | " and a price: Extra queso adds
        // 0.75 and Sin cebolla nothing, as the picker label and the 925 unit price below show.
        lomo = Resto.dish("Lomo saltado", 850, 15, p -> {
            p.category = "Platos";
            p.optionsSpec = "Extra queso | 0.75\nSin cebolla";
        });
        // A second category, so the picker has two category chips to filter by.
        jugo = Resto.dish("Jugo de piña", 200, 0, p -> p.category = "Bebidas");
    }

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    @Test
    public void menuPickerAddsDishesWithOptionsAndNotes() throws Exception {
        String id = Resto.table(2, 2);
        OrderActivity a = screen(id);
        Resto.click(a, R.id.btnOrderAdd);
        Dialog picker = dialog();
        RecyclerView menu = picker.findViewById(R.id.rvMenuProducts);
        // Before any filter, both dishes from setUp are listed.
        await(() -> menu.getAdapter().getItemCount() == 2);

        // The Bebidas chip narrows the list to the juice alone.
        inDialog(Chip.class, "Bebidas").performClick();
        assertEquals(1, menu.getAdapter().getItemCount());
        // Tapping a dish without options adds it directly, so two taps give the "2 platos" count
        // on the added label.
        row(menu, 0).performClick();
        row(menu, 0).performClick();
        TextView added = picker.findViewById(R.id.tvMenuAdded);
        await(() -> added.getText().toString().endsWith("(2 platos en esta vez)"));

        inDialog(Chip.class, "Todo").performClick();
        ((EditText) picker.findViewById(R.id.etMenuSearch)).setText("lomo");
        assertEquals(1, menu.getAdapter().getItemCount());
        // A dish with options opens a dialog with a checkbox per option, a + button for quantity
        // and a note field.
        row(menu, 0).performClick();
        inDialog(MaterialCheckBox.class, "Extra queso  (+$0.75)").performClick();
        // Raises the quantity from 1 to 2.
        inDialog(MaterialButton.class, "+").performClick();
        inDialog(EditText.class, null).setText("bien cocido");
        Resto.press(DialogInterface.BUTTON_POSITIVE);
        await(() -> added.getText().toString().startsWith("✓ 2 × Lomo saltado"));

        List<OrderItemEntity> items = Resto.items(id);
        assertEquals(2, items.size());
        assertEquals(2, items.get(0).quantity);
        OrderItemEntity l = items.get(1);
        // The unit price is 850 + 75 = 925 with Extra queso; fullName adds the chosen option in
        // parentheses.
        assertEquals("2 × Lomo saltado (+ Extra queso) · bien cocido · 925",
                l.quantity + " × " + l.fullName() + " · " + l.note + " · " + l.unitPriceCents);
        picker.dismiss();
        // Total: 2 × 200 for the juice + 2 × 925 for the lomo = 400 + 1850 = 2250 cents, shown as
        // $22.50.
        await(() -> "$22.50".equals(text(a, R.id.tvOrderTotal)));
        // The send button counts the portions not yet sent: 2 juices + 2 lomos = 4.
        assertEquals("Enviar a cocina (4)", text(a, R.id.btnOrderSend));
        // The row at index 1 is the lomo line, and its detail shows the note.
        assertEquals("Nota: bien cocido", text(row(a.findViewById(R.id.rvOrderLines), 1), R.id.tvLineDetail));
    }

    @Test
    public void dishesSentToTheKitchenArePrintedOnTheChosenPrinter() throws Exception {
        BluetoothDevice printer = Resto.pairedPrinter();
        // The printer is chosen by its address; the ticket is later read back from the same
        // device.
        RestaurantSettings.setPrinter(app(), printer.getAddress(), "PT-210", true);
        StaffSession.setEnabled(true);
        // A staff actor is logged in, and the ticket's waiter line carries that actor's name.
        StaffSession.login(new StaffSession.Actor(3, "Ana", StaffSession.ROLE_SELLER, false));
        String id = Resto.table(4, 2);
        TestSupport.bg(() -> {
            RestaurantService.addItem(app(), Resto.EMAIL, id, lomo, 2,
                    ProductOptions.parse(lomo.optionsSpec).subList(1, 2), "bien cocido");
            return null;
        });
        Resto.add(id, jugo, 1);
        OrderActivity a = screen(id);

        Resto.click(a, R.id.btnOrderSend);
        // The toast counts two, matching the two lines, although the lomo line holds two portions.
        await(() -> "2 platos enviados a cocina".equals(ShadowToast.getTextOfLatestToast()));
        // Every line moves to kitchen status 1 once it is sent.
        for (OrderItemEntity it : Resto.items(id)) assertEquals(1, it.kitchenStatus);
        String ticket = Resto.ticket(printer);
        // The ticket begins with ESC @, the ESC/POS printer initialise command.
        assertTrue(ticket.startsWith("\u001b@"));
        assertTrue(ticket.contains("Mesa 4\n"));
        assertTrue(ticket.contains("Mesero: Ana\nPersonas: 2\n"));
        assertTrue(ticket.contains("2 x Lomo saltado (Sin cebolla)\n"));
        assertTrue(ticket.contains("Nota: bien cocido\n"));
        // The accent of piña is dropped on the printed ticket.
        assertTrue(ticket.contains("1 x Jugo de pina\n"));
    }

    @Test
    public void readyDishesAreMarkedServed() throws Exception {
        String id = Resto.table(1, 2);
        Resto.add(id, lomo, 1);
        OrderActivity a = screen(id);
        Resto.click(a, R.id.btnOrderSend);
        // Any toast is taken as the sign that sending has finished.
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        TestSupport.bg(() -> {
            // Marks the dishes ready from outside the screen; the screen must notice this by
            // itself and show it in the info line.
            RestaurantService.markReady(app(), Resto.EMAIL, id);
            return null;
        });
        TextView info = a.findViewById(R.id.tvOrderInfo);
        await(() -> info.getText().toString().contains("1 plato listo"));

        // Tapping a line opens its list of actions, and Resto.pick chooses one by its label.
        row(a.findViewById(R.id.rvOrderLines), 0).performClick();
        Resto.pick("Marcar como servido");
        // A served line reaches kitchen status 3.
        await(() -> Resto.items(id).get(0).kitchenStatus == 3);
    }

    @Test
    public void unsentLineChangesQuantityAndNote() throws Exception {
        String id = Resto.table(1, 2);
        Resto.add(id, lomo, 1);
        OrderActivity a = screen(id);
        row(a.findViewById(R.id.rvOrderLines), 0).performClick();
        Resto.pick("Cambiar cantidad o nota");
        // The quantity field is found by its current text "1" and the note field by its empty
        // text.
        inDialog(EditText.class, "1").setText("3");
        inDialog(EditText.class, "").setText("sin sal");
        Resto.press(DialogInterface.BUTTON_POSITIVE);
        await(() -> Resto.items(id).get(0).quantity == 3);
        assertEquals("sin sal", Resto.items(id).get(0).note);
    }

    @Test
    public void sentDishAndThenTheWholeOrderAreCancelled() throws Exception {
        String id = Resto.table(1, 2);
        Resto.add(id, lomo, 1);
        Resto.add(id, jugo, 1);
        // Both lines are sent before the screen opens; removing the first leaves one line.
        TestSupport.bg(() -> RestaurantService.sendToKitchen(app(), Resto.EMAIL, id));
        OrderActivity a = screen(id);
        row(a.findViewById(R.id.rvOrderLines), 0).performClick();
        Resto.pick("Quitar de la cuenta");
        await(() -> "Quitado".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, Resto.items(id).size());

        // Toolbar item 4, confirmed with the positive button, cancels the whole order (status 2)
        // and closes the screen.
        menu(a, 4);
        Resto.press(DialogInterface.BUTTON_POSITIVE);
        await(() -> Resto.order(id).status == 2);
        await(a::isFinishing);
    }

    @Test
    public void orderMovesToAFreeTableThenMergesIntoAnOccupiedOne() throws Exception {
        String id = Resto.table(1, 2);
        Resto.add(id, lomo, 1);
        // A second occupied table, table 3 with one guest, serves as the merge target.
        String other = Resto.table(3, 1);
        Resto.add(other, jugo, 1);
        OrderActivity a = screen(id);
        // Toolbar item 1 lists tables; table 5 is free, so the order only changes its table
        // number.
        menu(a, 1);
        Resto.pick("Mesa 5");
        await(() -> "Cuenta movida a la mesa 5".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(5, Resto.order(id).tableNumber);

        menu(a, 1);
        // Table 3 is occupied, so the orders merge: this order ends at status 2, while table 3
        // holds both lines and 1 + 2 = 3 guests.
        Resto.pick("Mesa 3");
        await(() -> Resto.order(id).status == 2);
        assertEquals(2, Resto.items(other).size());
        assertEquals(3, Resto.order(other).guests);
        await(a::isFinishing);
    }

    @Test
    public void orderWithADishAlreadyPaidIsNotMerged() throws Exception {
        String id = Resto.table(1, 2);
        Resto.add(id, lomo, 1);
        Resto.add(id, jugo, 1);
        // The first line is charged on its own, so the later merge is refused and the order stays
        // at status 0.
        Resto.charge(id, 0, Collections.singletonList(Resto.items(id).get(0).id));
        Resto.add(Resto.table(3, 1), jugo, 1);
        OrderActivity a = screen(id);
        menu(a, 1);
        Resto.pick("Mesa 3");
        await(() -> "No se pueden juntar cuentas que ya tienen partes cobradas.".equals(
                ShadowToast.getTextOfLatestToast()));
        assertEquals(0, Resto.order(id).status);
    }

    @Test
    public void tableAsksForTheBillSetsItsGuestsAndGoesToCheckout() throws Exception {
        String id = Resto.table(1, 2);
        Resto.add(id, lomo, 1);
        OrderActivity a = screen(id);
        // Asking for the bill sets status 1 and shows it at the end of the info line.
        Resto.click(a, R.id.btnOrderBill);
        TextView info = a.findViewById(R.id.tvOrderInfo);
        await(() -> info.getText().toString().endsWith("pidió la cuenta"));
        assertEquals(1, Resto.order(id).status);

        // Toolbar item 2 offers guest counts; choosing 5 updates the toolbar subtitle.
        menu(a, 2);
        Resto.pick("5");
        MaterialToolbar toolbar = a.findViewById(R.id.toolbarOrder);
        await(() -> "5 personas".contentEquals(toolbar.getSubtitle()));

        Resto.click(a, R.id.btnOrderPay);
        // Pay starts RestaurantCheckoutActivity with the order id as EXTRA_ORDER.
        android.content.Intent checkout = started(a);
        assertEquals(RestaurantCheckoutActivity.class.getName(), checkout.getComponent().getClassName());
        assertEquals(id, checkout.getStringExtra(RestaurantCheckoutActivity.EXTRA_ORDER));
    }

    @Test
    public void noDishesAreAddedWhileSplitPartsAreCollected() throws Exception {
        String id = Resto.table(1, 2);
        Resto.add(id, lomo, 1);
        // Charges one of two even parts; while parts are being collected, the add button only
        // shows a toast and opens no dialog.
        Resto.charge(id, 2, null);
        OrderActivity a = screen(id);
        Resto.click(a, R.id.btnOrderAdd);
        assertEquals("Ya se están cobrando partes de esta cuenta.", ShadowToast.getTextOfLatestToast());
        assertEquals(null, org.robolectric.shadows.ShadowDialog.getLatestDialog());

        // The second of the two parts settles the bill, and the screen closes with the closed-bill
        // toast.
        Resto.charge(id, 2, null);
        await(a::isFinishing);
        assertEquals("Mesa 1: cuenta cobrada y cerrada", ShadowToast.getTextOfLatestToast());
    }

    /** The order's screen once it shows the order and its lines. */
    private static OrderActivity screen(String id) throws Exception {
        OrderActivity a = Resto.screen(OrderActivity.class, id);
        RecyclerView lines = a.findViewById(R.id.rvOrderLines);
        // Counted from the database, so the wait knows how many rows the list must show.
        int count = Resto.items(id).size();
        // Also waits until the send button no longer shows the bare label, i.e. the screen has
        // filled in its count.
        await(() -> lines.getAdapter().getItemCount() == count
                && !"Enviar a cocina".contentEquals(((TextView) a.findViewById(R.id.btnOrderSend)).getText()));
        return a;
    }

    private static void menu(OrderActivity a, int item) {
        ((MaterialToolbar) a.findViewById(R.id.toolbarOrder)).getMenu().performIdentifierAction(item, 0);
        TestSupport.settle();
    }
}

/*
 * Drives the day's close report end to end. It first charges a table order and a takeaway order
 * through the Resto helpers, then opens the report from the home screen's card. It checks the four
 * cards, the text handed to the share chooser, and the step back to the previous day. Both orders
 * are charged before the activity is built, because the report is checked only once it has loaded
 * them.
 */
package com.example.fredtechsystem.restaurant;

import static com.example.fredtechsystem.ScreenKit.started;
import static com.example.fredtechsystem.TestSupport.app;
import static com.example.fredtechsystem.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.fredtechsystem.MainActivity;
import com.example.fredtechsystem.R;
import com.example.fredtechsystem.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The day's close of the restaurant, opened from the home screen, and shared. */
@RunWith(RobolectricTestRunner.class)
public class RestaurantReportActivityTest {

    /**
     * JUnit runs this after every test, including a failed one, so TestSupport.reset is reached
     * even when an assertion throws.
     */
    @After
    public void tearDown() {
        TestSupport.reset();
    }

    @Test
    public void daysCloseShowsTheClosedOrdersAndIsShared() throws Exception {
        Resto.open();
        // Table 2 with 3 guests; those 3 guests are what the first card's "3 personas" is checked
        // against.
        String table = Resto.table(2, 3);
        // Two Lomo at 1150 cents and one Arroz at 50 cents sum to $23.50. The expected $25.55
        // total is exactly $2.05 above that, the "Servicio cobrado" line.
        Resto.add(table, Resto.dish("Lomo", 1150, 15, null), 2);
        Resto.charge(table, 0, null);
        String takeaway = TestSupport.bg(() -> RestaurantService.openTakeaway(app(), Resto.EMAIL, "Ana"));
        // Arroz is turned from a service into a stocked product with 2 in stock, the only such
        // dish, so it is the only line in the last card.
        Resto.add(takeaway, Resto.dish("Arroz", 50, 0, p -> { p.isService = false; p.stock = 2; }), 1);
        Resto.charge(takeaway, 0, null);

        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Resto.click(home, R.id.cardRestaurantReport);
        Intent opened = started(home);
        assertEquals(RestaurantReportActivity.class.getName(), opened.getComponent().getClassName());
        RestaurantReportActivity a = Robolectric.buildActivity(RestaurantReportActivity.class, opened).setup().get();
        LinearLayout ll = a.findViewById(R.id.llReport);
        // await polls until the layout holds its four cards; asserting right after setup could see
        // a layout not yet filled.
        await(() -> ll.getChildCount() == 4);
        assertEquals("$25.55\n2 ventas · 1 mesa · 1 para llevar · 3 personas\nServicio cobrado: $2.05", card(ll, 0));
        assertEquals("2 × Lomo\n1 × Arroz", card(ll, 1));
        assertEquals("Sin mesero · 2 cuentas · $25.55", card(ll, 2));
        assertEquals("Arroz: 1", card(ll, 3));
        // On today's report Next starts disabled; after Prev below moves to an earlier day, it
        // becomes enabled.
        assertFalse(a.findViewById(R.id.btnReportNext).isEnabled());

        Resto.click(a, R.id.btnReportShare);
        Intent share = started(a);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The chooser carries the real send intent in EXTRA_INTENT, so the report text is read
        // from that inner intent.
        String text = share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        // The share text is passed as the failure message, so a mismatch prints the whole text.
        assertTrue(text, text.startsWith("Cierre del día · "));
        assertTrue(text, text.contains("Ventas: $25.55 (2)\nMesas: 1 · Para llevar: 1\nServicio: $2.05"));

        Resto.click(a, R.id.btnReportPrev);
        // The previous day has no closed orders, so the second card holds the empty-day message
        // instead of dishes.
        await(() -> "Aún no hay cuentas cerradas este día.".equals(card(ll, 1)));
        assertTrue(a.findViewById(R.id.btnReportNext).isEnabled());
    }

    /**
     * Reads card i: each child of the report layout wraps a column, and the column's second child
     * is the body text compared above.
     */
    private static String card(LinearLayout ll, int i) {
        ViewGroup col = (ViewGroup) ((ViewGroup) ll.getChildAt(i)).getChildAt(0);
        return ((TextView) col.getChildAt(1)).getText().toString();
    }
}

/*
 * Exercises the sales report screen over sales made through SaleService and invoices inserted
 * directly, with an owner signed in and a business name set in setUp. open builds the activity and
 * waits for the progress view to turn invisible, which every test uses as the sign that a load has
 * finished. Tests then switch periods, pick a custom range, read breakdown rows, type cash amounts
 * and export. daySales builds the shared day of sales whose figures most tests assert, and helpers
 * walk view trees, the chooser intent and the xlsx zip.
 */
package com.example.fredtechsystem;

import static com.example.fredtechsystem.ScreenKit.*;
import static com.example.fredtechsystem.TestSupport.db;
import static com.example.fredtechsystem.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.example.fredtechsystem.database.CreditNoteEntity;
import com.example.fredtechsystem.database.InvoiceEntity;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.datepicker.MaterialDatePicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/** SalesReportActivity's jobs over sales made through SaleService, with a signed-in owner. */
@RunWith(RobolectricTestRunner.class)
public class SalesReportActivityTest {

    private static final String EMAIL = "dueno@example.com";
    /**
     * Twelve hours in milliseconds, added to a day's start so an inserted invoice falls mid-day.
     */
    private static final long NOON = 12 * 3_600_000L;
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Kept so a test can pause and resume the same screen to make it reload.
     */
    private ActivityController<SalesReportActivity> controller;

    @Before
    public void setUp() {
        TestSupport.signIn(app, EMAIL);
        // The business name appears in the shared closing text and in the workbook summary.
        Session.prefs(app).edit().putString("business_name", "Tienda Andina").commit();
    }

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    @Test
    public void eachPresetPeriodReportsItsSales() throws Exception {
        long now = System.currentTimeMillis();
        // Each entry is {time, cents}: an $11.50 coffee sale now, $20.00 at noon yesterday, and
        // $40.00 at noon on the first day of last month.
        long[][] sales = {{now, 1150}, {ReportPeriod.yesterday(now).from + NOON, 2000},
                {ReportPeriod.lastMonth(now).from + NOON, 4000}};
        // Only the first sale goes through SaleService; the other two are raw invoices.
        sell("01", null, coffee(1));
        insert(sales[1][0], sales[1][1]);
        insert(sales[2][0], sales[2][1]);
        SalesReportActivity a = open();

        int[] chips = {R.id.chipToday, R.id.chipYesterday, R.id.chipWeek, R.id.chipMonth, R.id.chipLastMonth};
        ReportPeriod[] periods = {ReportPeriod.today(now), ReportPeriod.yesterday(now), ReportPeriod.last7Days(now),
                ReportPeriod.thisMonth(now), ReportPeriod.lastMonth(now)};
        for (int i = 0; i < chips.length; i++) {
            // Today is the screen's default period, so the first chip needs no tap.
            if (i > 0) pick(a, chips[i]);
            long total = 0;
            // The expected total is recomputed per period over its half-open [from, to) window, so
            // it holds whether yesterday falls in this month or the last.
            for (long[] s : sales) if (s[0] >= periods[i].from && s[0] < periods[i].to) total += s[1];
            assertEquals(periods[i].label, text(a, R.id.tvPeriodLabel));
            // The period label doubles as the assertion message, naming the period that fails.
            assertEquals(periods[i].label, Money.format(total), text(a, R.id.tvReportTotal));
        }
    }

    @Test
    public void customRangeComesFromTheDatePicker() throws Exception {
        long now = System.currentTimeMillis();
        sell("01", null, coffee(1));
        insert(ReportPeriod.yesterday(now).from + NOON, 2000);
        SalesReportActivity a = open();
        pick(a, R.id.chipWeek);
        ChipGroup group = a.findViewById(R.id.chipGroupPeriod);

        a.findViewById(R.id.chipCustom).performClick();
        // Cancelling the picker leaves the previously chosen week chip checked.
        datePicker(a).getDialog().cancel();
        idle();
        assertEquals(R.id.chipWeek, group.getCheckedChipId());

        a.findViewById(R.id.chipCustom).performClick();
        MaterialDatePicker<?> picker = datePicker(a);
        ReportPeriod today = ReportPeriod.today(now), yesterday = ReportPeriod.yesterday(now);
        // On the first of the month the range starts today; otherwise it starts yesterday. Either
        // way both taps stay inside the current month.
        long start = ReportPeriod.thisMonth(now).from < today.from ? yesterday.pickerStartUtc() : today.pickerStartUtc();
        // day finds and taps the calendar cell whose value is that day's UTC midnight.
        assertTrue(day(picker.getDialog().getWindow().getDecorView(), start));
        assertTrue(day(picker.getDialog().getWindow().getDecorView(), today.pickerStartUtc()));
        picker.getDialog().findViewById(com.google.android.material.R.id.confirm_button).performClick();
        awaitLoad(a);

        ReportPeriod custom = ReportPeriod.fromPickerUtc(start, today.pickerStartUtc());
        assertEquals(custom.label, text(a, R.id.tvPeriodLabel));
        // Today alone gives 1150 cents; adding yesterday's 2000 gives 3150.
        assertEquals(Money.format(start == today.pickerStartUtc() ? 1150 : 3150), text(a, R.id.tvReportTotal));
        assertEquals(R.id.chipCustom, group.getCheckedChipId());
    }

    @Test
    public void reportShowsTotalsTaxPaymentSellerAndProductBreakdowns() throws Exception {
        daySales();
        SalesReportActivity a = open();

        // From daySales: 2500 (two coffees at 1150 plus four Pan at 50) + 1150 = 3650 cents over 2
        // sales, averaging 1825. Units are 2 + 4 + 1 = 7.
        assertEquals("$36.50", text(a, R.id.tvReportTotal));
        assertEquals("2", text(a, R.id.tvReportCount));
        assertEquals("$18.25", text(a, R.id.tvReportAverage));
        assertEquals("7", text(a, R.id.tvReportUnits));
        // The annulled 50-cent Pan sale is listed separately and added to no total.
        assertEquals("1 venta anulada por $0.50 (no se suman)", text(a, R.id.tvReportAnnulled));
        // Profit is 3 coffees × (1000 − 400) = 1800, and the margin is 1800 / 3000 of taxed coffee
        // revenue = 60.0%. Pan has no cost, so it is left out and noted.
        assertEquals("$18.00", text(a, R.id.tvReportProfit));
        assertEquals("60.0% margen", text(a, R.id.tvReportMargin));
        assertEquals("1 producto(s) vendido(s) sin costo registrado no se cuentan", text(a, R.id.tvReportProfitNote));
        // 200 cents at 0% plus 3000 taxed give 450 of tax; the 200-cent credit note brings 3650
        // down to 3450.
        assertEquals(Arrays.asList("Subtotal 0%|$2.00", "Subtotal gravado|$30.00", "IVA|$4.50", "Total|$36.50",
                "Devoluciones (notas de crédito)|1 nota de crédito|−$2.00", "Total neto|$34.50"),
                rows(a, R.id.llTaxBreakdown));
        List<String> payments = rows(a, R.id.llPayments);
        // One row per payment code plus a final row for cash refunds.
        assertEquals(PaymentMethods.ALL_CODES.length + 1, payments.size());
        assertEquals(Arrays.asList("Efectivo|1 venta|$25.00", "Tarjeta de débito|0 ventas|$0.00",
                "Tarjeta de crédito|1 venta|$11.50"), payments.subList(0, 3));
        // That last row subtracts the $2.00 credit note paid in cash.
        assertEquals("Devoluciones en efectivo|Notas de crédito de ventas en efectivo|−$2.00", payments.get(8));
        assertEquals(View.VISIBLE, a.findViewById(R.id.cardSellers).getVisibility());
        // Each seller row gives the sales count, the cash taken and the total; the card seller
        // took no cash.
        assertEquals(Arrays.asList("Ana|1 venta · efectivo $25.00|$25.00", "Luis|1 venta · efectivo $0.00|$11.50"),
                rows(a, R.id.llSellers));
        // By default Pan, with 4 units, ranks above Café with 3; sorting by amount puts Café's
        // 3450 cents first.
        assertEquals(Arrays.asList("1|Pan|4 unidades · sin costo registrado|$2.00",
                "2|Café|3 unidades · ganancia $18.00|$34.50"), rows(a, R.id.llTopProducts));
        a.findViewById(R.id.chipSortAmount).performClick();
        assertEquals("1|Café|3 unidades · ganancia $18.00|$34.50", rows(a, R.id.llTopProducts).get(0));
    }

    @Test
    public void topProductsShowTenUntilAllAreAskedFor() throws Exception {
        CartManager.CartItem[] items = new CartManager.CartItem[11];
        // Eleven distinct products of one unit each, one more than the ten shown at first.
        for (int i = 0; i < items.length; i++) items[i] = new CartManager.CartItem(0, "X" + i, "Producto " + i, 100, false, 0, 0, 1);
        sell("01", null, items);
        SalesReportActivity a = open();
        TextView all = a.findViewById(R.id.btnShowAllProducts);
        assertEquals(10, rows(a, R.id.llTopProducts).size());
        assertEquals("Ver todos (11)", all.getText().toString());

        all.performClick();
        assertEquals(11, rows(a, R.id.llTopProducts).size());
        assertEquals("Ver solo los 10 primeros", all.getText().toString());
    }

    @Test
    public void newSalesShowWhenTheScreenComesBack() throws Exception {
        SalesReportActivity a = open();
        assertEquals("0", text(a, R.id.tvReportCount));
        assertEquals(View.VISIBLE, a.findViewById(R.id.tvTopEmpty).getVisibility());
        a.findViewById(R.id.btnExportExcel).performClick();
        // With no sales, the export stops at a toast.
        assertEquals("No hay ventas en este periodo para exportar", ShadowToast.getTextOfLatestToast());

        sell("01", null, coffee(1));
        // Pausing and resuming makes the screen load again and pick up the sale made in between.
        controller.pause().resume();
        awaitLoad(a);
        assertEquals("1", text(a, R.id.tvReportCount));
        back(a.findViewById(R.id.toolbarSalesReport));
        assertTrue(a.isFinishing());
    }

    @Test
    public void cashCountComparesCountedWithExpectedCash() throws Exception {
        daySales();
        SalesReportActivity a = open();
        type(a, R.id.etOpeningCash, "20");
        // Expected cash is opening 2000 + cash sales 2500 − cash refund 200 = 4300 cents.
        assertEquals("$43.00", text(a, R.id.tvExpectedCash));
        assertEquals("Escribe el efectivo contado para cuadrar la caja", text(a, R.id.tvCashDifference));

        // Each pair is a typed count and its expected message: 43 matches, 40.5 is 2.50 short, and
        // "$44" is accepted with its sign and is 1.00 over.
        String[][] counts = {{"43", "La caja cuadra"}, {"40.5", "Faltante: $2.50"}, {"$44", "Sobrante: $1.00"}};
        for (String[] c : counts) {
            type(a, R.id.etCountedCash, c[0]);
            assertEquals(c[1], text(a, R.id.tvCashDifference));
        }
        // Three decimals are rejected on the counted field, and text that is not a number is
        // rejected on the opening field.
        type(a, R.id.etCountedCash, "1.234");
        assertEquals("Máximo 2 decimales", String.valueOf(
                ((com.google.android.material.textfield.TextInputLayout) a.findViewById(R.id.tilCountedCash)).getError()));
        type(a, R.id.etOpeningCash, "abc");
        assertEquals("Monto inválido", String.valueOf(
                ((com.google.android.material.textfield.TextInputLayout) a.findViewById(R.id.tilOpeningCash)).getError()));
    }

    @Test
    public void closingIsSharedAsText() throws Exception {
        daySales();
        SalesReportActivity a = open();
        type(a, R.id.etOpeningCash, "20");
        type(a, R.id.etCountedCash, "43");
        a.findViewById(R.id.btnShareClosing).performClick();

        Intent send = shared(a);
        String label = ReportPeriod.today(System.currentTimeMillis()).label;
        assertEquals("text/plain", send.getType());
        assertEquals("Cierre de caja - " + label, send.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // Only the start and end of the text are checked, and the full text is the assertion
        // message.
        assertTrue(text, text.startsWith("CIERRE DE CAJA - Tienda Andina\n" + label + "\n\nVentas: 2 | Total: $36.50\n"));
        assertTrue(text, text.endsWith("Efectivo esperado en caja: $43.00\nEfectivo contado: $43.00\nLa caja cuadra\n"));
    }

    @Test
    public void excelIsSharedAsAWorkbook() throws Exception {
        daySales();
        SalesReportActivity a = open();
        a.findViewById(R.id.btnExportExcel).performClick();
        // Option 0 of the export dialog shares the file; option 1, in the next test, saves it to a
        // chosen document.
        choose(dialog("Exportar a Excel"), 0);

        Intent send = shared(a);
        assertEquals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", send.getType());
        // Read permission is granted on the URI so the receiving app can open the file.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.example.fredtechsystem.fileprovider", stream.getAuthority());
        assertEquals("/reports/" + fileName(), stream.getPath());
        // The URI path maps under the cache dir, where the file is read back.
        assertWorkbook(new FileInputStream(new File(app.getCacheDir(), stream.getPath())));
    }

    @Test
    public void excelIsSavedToTheChosenDocument() throws Exception {
        daySales();
        SalesReportActivity a = open();
        a.findViewById(R.id.btnExportExcel).performClick();
        choose(dialog("Exportar a Excel"), 1);

        Intent create = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals(fileName(), create.getStringExtra(Intent.EXTRA_TITLE));
        // The screen writes to whatever URI comes back with RESULT_OK; registering an output
        // stream for it captures the bytes written.
        Uri doc = Uri.parse("content://com.android.externalstorage.documents/document/primary%3A" + fileName());
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(doc, saved);
        shadowOf(a).receiveResult(create, Activity.RESULT_OK, new Intent().setData(doc));
        // The save runs after the result arrives, so the test waits for a toast before checking
        // its text.
        TestSupport.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Excel guardado", ShadowToast.getTextOfLatestToast());
        assertWorkbook(new ByteArrayInputStream(saved.toByteArray()));
    }

    /** Today: a cash sale by Ana, a card sale by Luis, an annulled sale and a $2.00 cash refund. */
    private void daySales() throws Exception {
        // The cash sale comes to 2 coffees + 4 Pan = 2500 cents; the card sale below is 1 coffee =
        // 1150.
        sell("01", "Ana", coffee(2), new CartManager.CartItem(0, "P1", "Pan", 50, false, 0, 0, 4));
        sell("19", "Luis", coffee(1));
        // The id is kept so this sale can be annulled below.
        long annulled = sell("01", "Ana", new CartManager.CartItem(0, "P1", "Pan", 50, false, 0, 0, 1));
        TestSupport.bg(() -> {
            SaleService.annulSale(app, EMAIL, annulled, "Error de cobro");
            CreditNoteEntity refund = new CreditNoteEntity();
            refund.userEmail = EMAIL;
            refund.originDevice = "test";
            refund.createdAt = System.currentTimeMillis();
            refund.paymentMethod = "01";
            // A 200-cent credit note with the same payment code as the cash sales, inserted
            // directly.
            refund.totalCents = 200;
            return db().creditNoteDao().insert(refund);
        });
    }

    private static CartManager.CartItem coffee(int quantity) {
        // Each unit adds 1000 cents before tax, 150 of tax and 600 of profit to the report
        // figures, from the 15 and 400 passed here.
        return new CartManager.CartItem(0, "C1", "Café", 1000, false, 15, 400, quantity);
    }

    private long sell(String method, String seller, CartManager.CartItem... items) throws Exception {
        // The actor's id is the name's length, so the two sellers get distinct ids; a null seller
        // clears any fixed actor.
        StaffSession.setFixed(seller == null ? null
                : new StaffSession.Actor(seller.length(), seller, StaffSession.ROLE_SELLER, false));
        SaleService.CustomerInput consumidorFinal = new SaleService.CustomerInput();
        consumidorFinal.idType = "07";
        SaleService.PaymentInput payment = new SaleService.PaymentInput();
        payment.method = method;
        return TestSupport.bg(() -> SaleService.performSale(app, EMAIL, consumidorFinal, payment,
                Arrays.asList(items)).invoice.id);
    }

    private static String fileName() {
        return "Reporte_ventas_" + ReportPeriod.today(System.currentTimeMillis()).fileSuffix() + ".xlsx";
    }

    private void insert(long at, long totalCents) throws Exception {
        InvoiceEntity inv = new InvoiceEntity();
        inv.userEmail = EMAIL;
        // The sequential is derived from the amount, so direct inserts with different amounts get
        // different numbers.
        inv.sequential = (int) (totalCents + 100_000);
        inv.createdAt = at;
        inv.paymentMethod = "01";
        // The whole amount goes in at 0% tax.
        inv.subtotal0Cents = totalCents;
        inv.totalCents = totalCents;
        TestSupport.bg(() -> db().invoiceDao().insertInvoice(inv));
    }

    private SalesReportActivity open() {
        controller = Robolectric.buildActivity(SalesReportActivity.class).setup();
        awaitLoad(controller.get());
        return controller.get();
    }

    private static void awaitLoad(Activity a) {
        TestSupport.await(() -> a.findViewById(R.id.progressReport).getVisibility() == View.INVISIBLE);
    }

    private static void pick(Activity a, int chip) {
        a.findViewById(chip).performClick();
        awaitLoad(a);
    }

    private static MaterialDatePicker<?> datePicker(SalesReportActivity a) {
        // Idling first lets the transaction that shows the picker complete before the picker is
        // looked up by its tag.
        idle();
        return (MaterialDatePicker<?>) a.getSupportFragmentManager().findFragmentByTag("rango_reporte");
    }

    /** Taps the calendar cell of this day (UTC midnight). */
    private static boolean day(View root, long utcDay) {
        // Any GridView found is searched for an adapter item equal to the day as a Long; other
        // groups are searched depth-first.
        if (root instanceof GridView) {
            GridView grid = (GridView) root;
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                if (Long.valueOf(utcDay).equals(grid.getAdapter().getItem(i))) {
                    grid.performItemClick(null, i, i);
                    // Idles so the selection takes effect before the caller goes on.
                    idle();
                    return true;
                }
            }
        } else if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) if (day(group.getChildAt(i), utcDay)) return true;
        }
        return false;
    }

    /** Each row as "rank|title|subtitle|value", of the parts shown. */
    private static List<String> rows(Activity a, int list) {
        ViewGroup group = a.findViewById(list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            View row = group.getChildAt(i);
            // Children without a title view, such as headers, are skipped.
            if (row.findViewById(R.id.tvRowTitle) == null) continue;
            List<String> parts = new ArrayList<>();
            for (int id : new int[]{R.id.tvRowRank, R.id.tvRowTitle, R.id.tvRowSubtitle, R.id.tvRowValue}) {
                TextView part = row.findViewById(id);
                // Hidden parts are left out, so a row string may have fewer than four fields.
                if (part.getVisibility() == View.VISIBLE) parts.add(part.getText().toString());
            }
            out.add(String.join("|", parts));
        }
        return out;
    }

    /** The ACTION_SEND the screen offered through the chooser. */
    private static Intent shared(Activity a) {
        Intent chooser = started(a);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    /** Opens the file as a workbook and checks the summary sheet's figures of daySales(). */
    private static void assertWorkbook(InputStream xlsx) throws Exception {
        Map<String, String> summary = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(xlsx)) {
            // The xlsx is a zip; each worksheet's XML is parsed, and each row maps its first
            // cell's text to its second's.
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (!e.getName().startsWith("xl/worksheets/")) continue;
                NodeList rows = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new ByteArrayInputStream(zip.readAllBytes())).getElementsByTagName("row");
                Map<String, String> sheet = new HashMap<>();
                for (int r = 0; r < rows.getLength(); r++) {
                    NodeList cells = ((Element) rows.item(r)).getElementsByTagName("c");
                    if (cells.getLength() == 0) continue;
                    sheet.put(cells.item(0).getTextContent(), cells.getLength() > 1 ? cells.item(1).getTextContent() : "");
                }
                // The summary is whichever sheet has a "Total vendido" row.
                if (sheet.containsKey("Total vendido")) summary = sheet;
            }
        }
        assertTrue(summary.containsKey("Tienda Andina"));
        assertEquals("2", summary.get("Ventas (sin anuladas)"));
        assertEquals("4.50", summary.get("IVA"));
        assertEquals("36.50", summary.get("Total vendido"));
        assertEquals("34.50", summary.get("Total neto"));
        assertEquals("18.00", summary.get("Ganancia (sin IVA)"));
    }
}

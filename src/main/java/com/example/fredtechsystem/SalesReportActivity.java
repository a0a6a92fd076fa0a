package com.example.fredtechsystem;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.util.Pair;

import com.example.fredtechsystem.database.AppDatabase;
import com.example.fredtechsystem.database.InvoiceDao;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.datepicker.CalendarConstraints;
import com.google.android.material.datepicker.DateValidatorPointBackward;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;

/**
 * Reporte de ventas. Muestra resumen, desglose por impuesto y por forma de pago,
 * vendedores, cierre/arqueo de caja y productos más vendidos.
 *
 * Todo el informe sale de {@link SalesReport}. Esta Activity solo arma las consultas,
 * aplica los filtros y repinta; para exportar usa {@link SalesReportExcel} en segundo plano.
 *
 * Filtros: chips de periodo preestablecido + "Personalizado…" con
 * {@link MaterialDatePicker#dateRangePicker()} limitado por {@link DateValidatorPointBackward}
 * hasta hoy. El arqueo se calcula sobre el periodo ya filtrado y no se guarda.
 */
public class SalesReportActivity extends AppCompatActivity {

    /** Cantidad de productos mostrados antes de "Ver todos". */
    private static final int TOP_LIMIT = 10;
    private static final String XLSX_MIME =
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

    private String userEmail;
    private InvoiceDao dao;

    // Periodo activo y el último reporte pintado.
    private ReportPeriod period;
    private SalesReport report;
    private int loadToken;

    // Vistas de los bloques.
    private TextView tvPeriodLabel;
    private TextView tvTotal, tvCount, tvAverage, tvUnits, tvAnnulled;
    private TextView tvProfit, tvProfitNote, tvMargin;
    private TextView tvExpectedCash, tvCashDifference;
    private TextView tvTopEmpty;
    private LinearLayout llTax, llPayments, llTopProducts;
    private ChipGroup chipGroupPeriod;
    private TextInputEditText etOpening, etCounted;
    private TextInputLayout tilOpening, tilCounted;
    private View progress;
    private View btnShowAll;

    // Estado de la lista de productos.
    private boolean sortByAmount; // false = por cantidad (default), true = por importe.
    private boolean showAllProducts;
    /** Guardas de los chips de periodo: ignorar cambios mientras se restaura el chip activo. */
    private boolean restoringChip;
    /** Ultimo preset elegido -> a que chip volver si se cancela el selector personalizado. */
    private int lastPresetChipId = R.id.chipToday;

    /** Guardar como... (CreateDocument): escribe el Excel en el destino elegido. */
    private final ActivityResultLauncher<Intent> saveExcelLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                // The launcher is registered as a field initializer, which happens before the
                // Activity is started, as the result API requires. A cancel, or a result with no
                // URI, is ignored.
                if (result.getResultCode() != RESULT_OK || result.getData() == null
                        || result.getData().getData() == null) return;
                saveExcelTo(result.getData().getData());
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        userEmail = Session.requireEmail(this);
        // Without an email the layout is never set and period stays null. The period != null check
        // in onResume then skips load(), which would otherwise touch unbound views.
        if (userEmail == null) return;

        setContentView(R.layout.activity_sales_report);

        dao = AppDatabase.getDatabase(getApplicationContext()).invoiceDao();

        MaterialToolbar toolbar = findViewById(R.id.toolbarSalesReport);
        toolbar.setNavigationOnClickListener(v -> finish());

        tvPeriodLabel = findViewById(R.id.tvPeriodLabel);
        tvTotal = findViewById(R.id.tvReportTotal);
        tvCount = findViewById(R.id.tvReportCount);
        tvAverage = findViewById(R.id.tvReportAverage);
        tvUnits = findViewById(R.id.tvReportUnits);
        tvAnnulled = findViewById(R.id.tvReportAnnulled);
        tvProfit = findViewById(R.id.tvReportProfit);
        tvProfitNote = findViewById(R.id.tvReportProfitNote);
        tvMargin = findViewById(R.id.tvReportMargin);
        tvExpectedCash = findViewById(R.id.tvExpectedCash);
        tvCashDifference = findViewById(R.id.tvCashDifference);
        tvTopEmpty = findViewById(R.id.tvTopEmpty);
        llTax = findViewById(R.id.llTaxBreakdown);
        llPayments = findViewById(R.id.llPayments);
        llTopProducts = findViewById(R.id.llTopProducts);
        etOpening = findViewById(R.id.etOpeningCash);
        etCounted = findViewById(R.id.etCountedCash);
        tilOpening = findViewById(R.id.tilOpeningCash);
        tilCounted = findViewById(R.id.tilCountedCash);
        progress = findViewById(R.id.progressReport);
        btnShowAll = findViewById(R.id.btnShowAllProducts);

        chipGroupPeriod = findViewById(R.id.chipGroupPeriod);
        chipGroupPeriod.setOnCheckedStateChangeListener((group, checkedIds) -> {
            // Ignorar restauraciones programáticas del chip (cancelar selector personalizado).
            if (restoringChip || checkedIds.isEmpty()) return;
            int chipId = checkedIds.get(0);
            // The custom chip does not change the period here. Only a confirmed pick in
            // openDatePicker does that.
            if (chipId == R.id.chipCustom) return; // el setOnClickListener abre el selector
            lastPresetChipId = chipId;
            long now = System.currentTimeMillis();
            if (chipId == R.id.chipYesterday) period = ReportPeriod.yesterday(now);
            else if (chipId == R.id.chipWeek) period = ReportPeriod.last7Days(now);
            else if (chipId == R.id.chipMonth) period = ReportPeriod.thisMonth(now);
            else if (chipId == R.id.chipLastMonth) period = ReportPeriod.lastMonth(now);
            else period = ReportPeriod.today(now);
            load();
        });
        // "Personalizado…" siempre abre el selector, aunque ya este marcado: el listener del
        // chipGroup solo dispara al cambiar la seleccion, no al repetir click sobre el chip activo.
        findViewById(R.id.chipCustom).setOnClickListener(v -> openDatePicker());

        ChipGroup chipGroupSort = findViewById(R.id.chipGroupSort);
        chipGroupSort.setOnCheckedStateChangeListener((group, checkedIds) -> {
            // With no sort chip checked, the list falls back to ordering by quantity.
            sortByAmount = !checkedIds.isEmpty() && checkedIds.get(0) == R.id.chipSortAmount;
            renderTopProducts();
        });
        btnShowAll.setOnClickListener(v -> { showAllProducts = !showAllProducts; renderTopProducts(); });

        // Arqueo de caja: dos montos del usuario, sin guardar.
        TextWatcher cashWatcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) { renderCash(); }
        };
        etOpening.addTextChangedListener(cashWatcher);
        etCounted.addTextChangedListener(cashWatcher);

        findViewById(R.id.btnShareClosing).setOnClickListener(v -> shareClosing());
        findViewById(R.id.btnExportExcel).setOnClickListener(v -> askExport());

        // Arrancar en "Hoy"; la carga ocurre en onResume.
        period = ReportPeriod.today(System.currentTimeMillis());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recargar al volver a primer plano para reflejar ventas nuevas.
        if (period != null) load();
    }

    /** Recalcula el reporte con el periodo activo (consulta por rango + agregación pura). */
    private void load() {
        // The period is captured once, so the label, the three queries and the result all use the
        // same range even if a chip changes it meanwhile.
        final ReportPeriod p = period;
        // Each load takes a fresh token. When a result arrives, it is painted only if no later
        // load() has started since, so a slow query for an old filter cannot overwrite a newer
        // one.
        final int token = ++loadToken;
        tvPeriodLabel.setText(p.label);
        progress.setVisibility(View.VISIBLE);
        AppExecutors.db(() -> {
            final SalesReport built = SalesReport.build(p,
                    dao.getInvoicesBetween(userEmail, p.from, p.to),
                    dao.getActiveItemsBetween(userEmail, p.from, p.to),
                    AppDatabase.getDatabase(getApplicationContext()).creditNoteDao()
                            .getBetween(userEmail, p.from, p.to));
            AppExecutors.main(() -> {
                // Stale or late results are dropped here, on the main thread, where loadToken is
                // read and written. The finishing and destroyed checks keep views from being
                // touched after the Activity is gone.
                if (token != loadToken || isFinishing() || isDestroyed()) return; // filtro obsoleto
                progress.setVisibility(View.INVISIBLE);
                report = built;
                render();
            });
        });
    }

    /** Abre el selector de rango MD3 con el rango actual preseleccionado; al confirmar recalcula. */
    private void openDatePicker() {
        CalendarConstraints constraints = new CalendarConstraints.Builder()
                .setValidator(DateValidatorPointBackward.now()) // no mirar al futuro
                .build();
        MaterialDatePicker.Builder<Pair<Long, Long>> builder =
                MaterialDatePicker.Builder.dateRangePicker()
                        .setTitleText("Elige el rango de fechas")
                        .setCalendarConstraints(constraints);
        if (period != null) {
            builder.setSelection(new Pair<>(period.pickerStartUtc(), period.pickerEndUtc()));
        }
        MaterialDatePicker<Pair<Long, Long>> picker = builder.build();
        // This is a one-element array so the lambda can set it. The dismiss listener runs after OK
        // as well, and must tell a confirmed pick from a cancel.
        final boolean[] positiveClicked = {false};
        picker.addOnPositiveButtonClickListener(selection -> {
            // An incomplete selection leaves positiveClicked false, so dismissing afterwards
            // restores the last preset chip as if the picker had been cancelled.
            if (selection == null || selection.first == null) return; // selección incompleta
            positiveClicked[0] = true;
            long startUtc = selection.first;
            // A range with only a start is treated as a single day, start to start.
            long endUtc = selection.second != null ? selection.second : selection.first;
            period = ReportPeriod.fromPickerUtc(startUtc, endUtc);
            load();
        });

        // Cancelar el selector sin elegir un rango no debe dejar "Personalizado…" como chip
        // activo si el periodo cargado sigue siendo un preset: se vuelve al último preset elegido.
        picker.addOnDismissListener(dialog -> {
            if (positiveClicked[0]) return; // hubo OK: load() ya pintó el periodo elegido
            if (chipGroupPeriod.getCheckedChipId() == R.id.chipCustom && !isCustomPeriodLoaded()) {
                // check() fires the chip group listener right away. The flag makes that listener
                // return, so restoring the chip does not replace the period or reload.
                restoringChip = true;
                chipGroupPeriod.check(lastPresetChipId);
                restoringChip = false;
            }
        });

        picker.show(getSupportFragmentManager(), "rango_reporte");
    }

    /**
     * True si {@link #period} es un rango personalizado: no coincide en
     * {@link ReportPeriod#from}/{@link ReportPeriod#to}/{@link ReportPeriod#label} con ninguno de
     * los presets Hoy / Ayer / Últimos 7 días / Este mes / Mes pasado calculados ahora.
     */
    private boolean isCustomPeriodLoaded() {
        if (period == null) return false;
        long now = System.currentTimeMillis();
        ReportPeriod[] presets = {
                ReportPeriod.today(now),
                ReportPeriod.yesterday(now),
                ReportPeriod.last7Days(now),
                ReportPeriod.thisMonth(now),
                ReportPeriod.lastMonth(now)
        };
        for (ReportPeriod preset : presets) {
            // The label is compared too. A custom range that has the same bounds as a preset but a
            // different label still counts as custom. Presets are rebuilt from the current time,
            // so after midnight a preset loaded earlier no longer matches and is treated as
            // custom.
            if (preset.from == period.from && preset.to == period.to
                    && preset.label.equals(period.label)) {
                return false;
            }
        }
        return true;
    }

    // ---------------------------------------------------------------------------------------
    // Render
    // ---------------------------------------------------------------------------------------

    private void render() {
        SalesReport r = report;
        if (r == null) return;

        // Resumen
        tvTotal.setText(Money.format(r.totalCents));
        tvCount.setText(String.valueOf(r.salesCount));
        tvAverage.setText(Money.format(r.averageTicketCents()));
        tvUnits.setText(String.valueOf(r.unitsSold));
        if (r.annulledCount > 0) {
            tvAnnulled.setVisibility(View.VISIBLE);
            tvAnnulled.setText((r.annulledCount == 1
                    ? "1 venta anulada"
                    : r.annulledCount + " ventas anuladas")
                    + " por " + Money.format(r.annulledTotalCents) + " (no se suman)");
        } else {
            tvAnnulled.setVisibility(View.GONE);
        }

        // Ganancia del periodo: venta sin IVA menos el costo de compra.
        tvProfit.setText(Money.format(r.profitCents));
        // Locale.US keeps the dot as the decimal separator whatever the device locale, e.g. "12.5%
        // margen".
        tvMargin.setText(String.format(Locale.US,
                "%.1f%% margen", r.marginPercent()));
        tvProfitNote.setText(r.linesWithoutCost > 0
                ? r.linesWithoutCost + " producto(s) vendido(s) sin costo registrado no se cuentan"
                : "Venta sin IVA menos el costo de compra");

        // Desglose por impuesto
        while (llTax.getChildCount() > 1) llTax.removeViewAt(1); // conservar el título (índice 0)
        addRow(llTax, "Subtotal 0%", null, Money.format(r.subtotal0Cents), 0);
        addRow(llTax, "Subtotal gravado", null, Money.format(r.subtotalTaxedCents), 0);
        if (r.discountCents > 0) {
            // U+2212 is the typographic minus sign, placed before an amount that is subtracted.
            addRow(llTax, "Descuentos (sin IVA)", null, "\u2212" + Money.format(r.discountCents), 0);
        }
        addRow(llTax, "IVA", null, Money.format(r.ivaCents), 0);
        addRow(llTax, "Total", null, Money.format(r.totalCents), 0);
        // Devoluciones (notas de crédito): solo si hubo notas en el periodo; se muestran
        // restadas junto con el total neto.
        if (r.creditNoteCount > 0) {
            addRow(llTax, "Devoluciones (notas de crédito)",
                    r.creditNoteCount == 1 ? "1 nota de crédito"
                            : r.creditNoteCount + " notas de crédito",
                    "\u2212" + Money.format(r.creditNoteTotalCents), 0);
            addRow(llTax, "Total neto", null, Money.format(r.netTotalCents()), 0);
        }

        // Desglose por forma de pago
        llPayments.removeAllViews();
        for (SalesReport.PaymentRow row : r.payments) {
            addRow(llPayments, row.label,
                    row.count == 1 ? "1 venta" : row.count + " ventas",
                    Money.format(row.totalCents), 0);
        }

        // Devoluciones en efectivo como línea aparte del desglose de pagos.
        if (r.creditNoteCashCents > 0) {
            addRow(llPayments, "Devoluciones en efectivo", "Notas de crédito de ventas en efectivo",
                    "\u2212" + Money.format(r.creditNoteCashCents), 0);
        }

        // Desglose por vendedor (oculto si no hay vendedores)
        View cardSellers = findViewById(R.id.cardSellers);
        LinearLayout llSellers = findViewById(R.id.llSellers);
        llSellers.removeAllViews();
        cardSellers.setVisibility(r.sellers.isEmpty() ? View.GONE : View.VISIBLE);
        for (SalesReport.SellerRow row : r.sellers) {
            String sub = (row.count == 1 ? "1 venta" : row.count + " ventas")
                    + " \u00b7 efectivo " + Money.format(row.cashCents);
            addRow(llSellers, row.name, sub, Money.format(row.totalCents), 0);
        }

        renderCash();
        renderTopProducts();
    }

    /** Repinta el arqueo de caja con los montos que haya escrito el usuario (sin guardar nada). */
    private void renderCash() {
        SalesReport r = report;
        if (r == null) return;
        Long opening = readCents(etOpening, tilOpening);
        Long counted = readCents(etCounted, tilCounted);
        // An empty or invalid opening amount counts as 0, so the expected cash is still shown. The
        // field shows the error.
        long openCents = opening == null ? 0 : opening;

        tvExpectedCash.setText(Money.format(r.expectedCashCents(openCents)));

        // The difference is shown only for a valid counted amount. Otherwise a prompt replaces it.
        if (counted == null) { // nada contado todavía, o el monto es inválido
            tvCashDifference.setText("Escribe el efectivo contado para cuadrar la caja");
            tint(tvCashDifference, R.color.bg_surface_variant, R.color.text_secondary);
            return;
        }
        // Any nonzero difference changes the colour: positive is a surplus, negative a shortfall.
        long diff = r.cashDifferenceCents(openCents, counted);
        tvCashDifference.setText(SalesReport.differenceLabel(diff));
        if (diff == 0) {
            tint(tvCashDifference, R.color.pastel_mint, R.color.pastel_mint_ink);  // cuadra
        } else if (diff > 0) {
            tint(tvCashDifference, R.color.state_warning_container, R.color.state_warning); // sobra
        } else {
            tint(tvCashDifference, R.color.state_danger_container, R.color.state_danger);   // falta
        }
    }

    /** (Re)pinta los productos más vendidos con el orden y el tope activos. */
    private void renderTopProducts() {
        SalesReport r = report;
        if (r == null) return;
        List<SalesReport.ProductRow> all = sortByAmount ? r.productsByAmount() : r.productsByQuantity();
        llTopProducts.removeAllViews();
        tvTopEmpty.setVisibility(all.isEmpty() ? View.VISIBLE : View.GONE);

        // Collapsed, the list shows at most TOP_LIMIT rows. For example, 23 products show 10.
        // Expanded, it shows all 23.
        int limit = showAllProducts ? all.size() : Math.min(TOP_LIMIT, all.size());
        for (int i = 0; i < limit; i++) {
            SalesReport.ProductRow row = all.get(i);
            StringBuilder sub = new StringBuilder()
                    .append(row.quantity == 1 ? "1 unidad" : row.quantity + " unidades");
            // Ganancia por producto solo si tiene costo registrado.
            if (row.costCents > 0) {
                sub.append(" \u00b7 ganancia ").append(Money.format(row.profitCents));
            } else {
                sub.append(" \u00b7 sin costo registrado");
            }
            addRow(llTopProducts, row.name, sub.toString(),
                    Money.format(row.totalCents), i + 1);
        }

        // This is based on the full list size, not on the rows shown. When expanded, the button
        // stays visible so the list can be collapsed again.
        boolean hasMore = all.size() > TOP_LIMIT;
        btnShowAll.setVisibility(hasMore ? View.VISIBLE : View.GONE);
        if (hasMore) {
            ((TextView) btnShowAll).setText(
                    showAllProducts ? "Ver solo los 10 primeros" : "Ver todos (" + all.size() + ")");
        }
    }

    /** Infla una fila del reporte y la cablea. rank>0 muestra el numerito (las listas ranqueadas). */
    private void addRow(ViewGroup parent, String title, String subtitle, String value, int rank) {
        // Rows are inflated without attaching, then added once by addView at the end. Attaching
        // here and adding again would put the same view in the parent twice.
        View row = LayoutInflater.from(this).inflate(R.layout.item_report_row, parent, false);
        ((TextView) row.findViewById(R.id.tvRowTitle)).setText(title);
        TextView tvSub = row.findViewById(R.id.tvRowSubtitle);
        // Subtitle and rank are only ever made visible, never hidden. This works because every row
        // is freshly inflated in the layout's default state.
        if (subtitle != null && !subtitle.isEmpty()) {
            tvSub.setVisibility(View.VISIBLE);
            tvSub.setText(subtitle);
        }
        ((TextView) row.findViewById(R.id.tvRowValue)).setText(value);
        TextView tvRank = row.findViewById(R.id.tvRowRank);
        if (rank > 0) {
            tvRank.setVisibility(View.VISIBLE);
            tvRank.setText(String.valueOf(rank));
        }
        parent.addView(row);
    }

    /** Tinta un TextView con un color de fondo y uno de texto. */
    private void tint(TextView tv, int bgColorRes, int textColorRes) {
        tv.setBackgroundTintList(ContextCompat.getColorStateList(this, bgColorRes));
        tv.setTextColor(ContextCompat.getColor(this, textColorRes));
    }

    // ---------------------------------------------------------------------------------------
    // Arqueo y helpers de entrada
    // ---------------------------------------------------------------------------------------

    /** Parsea un monto con Money; null si está vacío o es inválido (el error se muestra en el campo). */
    private Long readCents(TextInputEditText et, TextInputLayout til) {
        // Reading a field also sets or clears its error as a side effect, both when repainting the
        // cash count and when sharing the closing.
        String text = et.getText() == null ? "" : et.getText().toString().trim();
        if (text.isEmpty()) { til.setError(null); return null; }
        try {
            long cents = Money.parseToCents(text);
            til.setError(null);
            return cents;
        } catch (NumberFormatException | ArithmeticException e) {
            // Mostrar por qué en vez de un genérico cuando sobran decimales.
            til.setError("M\u00e1ximo 2 decimales".equals(e.getMessage()) ? "M\u00e1ximo 2 decimales" : "Monto inv\u00e1lido");
            return null;
        }
    }

    /** Nombre del negocio guardado en las preferencias de la sesión. */
    private String businessName() {
        return Session.prefs(this).getString("business_name", "");
    }

    // ---------------------------------------------------------------------------------------
    // Compartir cierre (texto)
    // ---------------------------------------------------------------------------------------

    private void shareClosing() {
        if (report == null) return;
        Long opening = readCents(etOpening, tilOpening);
        Long counted = readCents(etCounted, tilCounted);
        // A null counted amount is passed on as is, so the closing text can leave out the
        // difference. A missing opening amount becomes 0.
        String text = report.closingText(businessName(),
                opening == null ? 0 : opening, counted);

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, "Cierre de caja - " + report.period.label);
        share.putExtra(Intent.EXTRA_TEXT, text);
        try {
            startActivity(Intent.createChooser(share, "Compartir cierre de caja"));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No hay una app para compartir", Toast.LENGTH_SHORT).show();
        }
    }

    // ---------------------------------------------------------------------------------------
    // Exportar a Excel (en segundo plano)
    // ---------------------------------------------------------------------------------------

    private void askExport() {
        if (report == null) return;
        // With no invoices in the period there is nothing to write, so neither export path starts.
        if (report.invoices.isEmpty()) {
            Toast.makeText(this, "No hay ventas en este periodo para exportar", Toast.LENGTH_SHORT).show();
            return;
        }
        String[] options = {"Compartir (WhatsApp, correo, Drive\u2026)", "Guardar en el tel\u00e9fono"};
        new MaterialAlertDialogBuilder(this)
                .setTitle("Exportar a Excel")
                .setItems(options, (dialog, which) -> {
                    if (which == 0) {
                        shareExcel();
                    } else {
                        Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                        create.addCategory(Intent.CATEGORY_OPENABLE);
                        create.setType(XLSX_MIME);
                        create.putExtra(Intent.EXTRA_TITLE, SalesReportExcel.fileName(report));
                        // Sin app para ACTION_CREATE_DOCUMENT: caer al compartir.
                        try {
                            // The chosen URI comes back through saveExcelLauncher. The report is
                            // read again there, not captured now.
                            saveExcelLauncher.launch(create);
                        } catch (ActivityNotFoundException e) {
                            // If no app handles document creation, sharing is used so the export
                            // still happens.
                            shareExcel();
                        }
                    }
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

    /** Genera el Excel en caché y lo entrega a una app para compartir (FileProvider). */
    private void shareExcel() {
        // The report and business name are read on the main thread before handing off, so the
        // background write does not read fields that a reload may replace.
        final SalesReport r = report;
        final String business = businessName();
        progress.setVisibility(View.VISIBLE);
        AppExecutors.db(() -> {
            File out = null;
            try {
                File dir = new File(getCacheDir(), "reports");
                if (!dir.exists() && !dir.mkdirs()) throw new IOException("No se pudo crear la carpeta");
                File[] stale = dir.listFiles();
                // Old files in the folder are deleted first, so the cache holds only the report
                // being shared.
                if (stale != null) for (File f : stale) f.delete(); // no acumular reportes viejos
                out = new File(dir, SalesReportExcel.fileName(r));
                try (OutputStream os = new FileOutputStream(out)) {
                    SalesReportExcel.write(os, r, business);
                }
            } catch (Exception e) {
                // Any failure, including a partly written file, is reported as a failure to create
                // the file and nothing is shared.
                out = null;
            }
            final File finalOut = out;
            AppExecutors.main(() -> {
                if (isFinishing() || isDestroyed()) return;
                progress.setVisibility(View.INVISIBLE);
                if (finalOut == null) {
                    Toast.makeText(this, "No se pudo crear el Excel", Toast.LENGTH_LONG).show();
                    return;
                }
                // getUriForFile throws if no FileProvider is declared with this authority. It also
                // requires the file to be in a path that provider exposes.
                Uri uri = FileProvider.getUriForFile(this,
                        getPackageName() + ".fileprovider", finalOut);
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType(XLSX_MIME);
                share.putExtra(Intent.EXTRA_STREAM, uri);
                share.putExtra(Intent.EXTRA_SUBJECT, "Reporte de ventas - " + r.period.label);
                // Without this flag, the receiving app cannot open the content URI.
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    startActivity(Intent.createChooser(share, "Compartir reporte"));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, "No hay una app para compartir", Toast.LENGTH_SHORT).show();
                }
            });
        });
    }

    /** Guarda el Excel en el URI elegido por el usuario (ACTION_CREATE_DOCUMENT). */
    private void saveExcelTo(Uri dest) {
        final SalesReport r = report;
        // If no report has been loaded by the time the destination comes back, nothing is written
        // and no message is shown.
        if (r == null) return;
        final String business = businessName();
        progress.setVisibility(View.VISIBLE);
        AppExecutors.db(() -> {
            boolean ok = false;
            // Mode "wt" truncates the target, so overwriting a larger existing file leaves no old
            // bytes at the end.
            try (OutputStream os = getContentResolver().openOutputStream(dest, "wt")) {
                // openOutputStream can return null. That is handled as a failed save, not a crash.
                if (os == null) throw new IOException("sin destino");
                SalesReportExcel.write(os, r, business);
                ok = true;
            } catch (Exception ignore) { ok = false; }
            final boolean saved = ok;
            AppExecutors.main(() -> {
                if (isFinishing() || isDestroyed()) return;
                progress.setVisibility(View.INVISIBLE);
                Toast.makeText(this, saved ? "Excel guardado" : "No se pudo guardar el Excel",
                        Toast.LENGTH_LONG).show();
            });
        });
    }
}

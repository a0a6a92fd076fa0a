/*
 * Lets the signed-in user set up electronic invoicing with the SRI: fill loads the saved SriConfig
 * into the form, read turns the form back into a config, and save checks it before storing it
 * through SriSettings. The same screen imports a .p12 signature after asking for its password, and
 * it can fetch issuer data from a RUC lookup to prefill the form. A checklist is built from the
 * saved config, whether a signature is stored, and the counts of authorized invoices. The loading
 * flag and the regime index are shared by the form methods. Slow work runs through AppExecutors.db
 * or its own thread, and results return through AppExecutors.main, which first checks that the
 * activity is still alive.
 */
package com.example.fredtechsystem;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.example.fredtechsystem.database.AppDatabase;
import com.example.fredtechsystem.database.InvoiceDao;
import com.example.fredtechsystem.sri.P12Signature;
import com.example.fredtechsystem.sri.SriConfig;
import com.example.fredtechsystem.sri.SriQueue;
import com.example.fredtechsystem.sri.SriRucLookup;
import com.example.fredtechsystem.sri.SriSettings;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Configures electronic billing: ambiente, datos del emisor (autocompletados desde
 * el RUC del SRI) y la firma electrónica .p12.
 */
public class SriSettingsActivity extends AppCompatActivity {

    /**
     * Display labels whose array index is the regime number stored in the config; read copies the
     * index straight into SriConfig.regime, so reordering this array changes what already-saved
     * numbers mean.
     */
    private static final String[] REGIMES = {"Régimen general", "RIMPE Emprendedor", "RIMPE Negocio Popular"};

    /**
     * Signed-in account email; refreshGuide uses it to scope the authorized-invoice counts and the
     * last rejection it queries.
     */
    private String userEmail;

    private MaterialSwitch switchEnabled;
    private MaterialSwitch switchObligado;
    private MaterialButtonToggleGroup toggleEnv;
    private TextInputEditText etRuc, etRazon, etComercial, etDirMatriz, etDirEst;
    private TextInputEditText etEstab, etPto, etStartSeq, etStartSeqNc, etEspecial, etAgente;
    private TextInputLayout tilRuc;
    private MaterialAutoCompleteTextView actvRegime;
    private TextView tvStatus, tvFirma, tvGuide;
    private View progress;
    /**
     * Index into REGIMES of the chosen regime. The dropdown click, fill and applyLookup set it,
     * and read copies it into the config, because the dropdown's text is never parsed back.
     */
    private int regime;
    /**
     * True only while fill pushes saved values into the widgets, so checking the production button
     * there is not treated as a user switch needing confirmation.
     */
    private boolean loading;

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity is started. A cancelled pick or a result without a document URI is
     * ignored; otherwise the password dialog opens for that URI.
     */
    private final ActivityResultLauncher<Intent> firmaPicker = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() != RESULT_OK || result.getData() == null) return;
                Uri uri = result.getData().getData();
                if (uri != null) askFirmaPassword(uri);
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null email ends onCreate here, before setContentView, so every view field stays null
        // for the rest of the activity's life.
        userEmail = Session.requireEmail(this);
        if (userEmail == null) return;
        setContentView(R.layout.activity_sri_settings);

        MaterialToolbar toolbar = findViewById(R.id.toolbarSri);
        toolbar.setNavigationOnClickListener(v -> finish());

        switchEnabled = findViewById(R.id.switchSriEnabled);
        switchObligado = findViewById(R.id.switchSriObligado);
        toggleEnv = findViewById(R.id.toggleSriEnv);
        etRuc = findViewById(R.id.etSriRuc);
        tilRuc = findViewById(R.id.tilSriRuc);
        etRazon = findViewById(R.id.etSriRazon);
        etComercial = findViewById(R.id.etSriComercial);
        etDirMatriz = findViewById(R.id.etSriDirMatriz);
        etDirEst = findViewById(R.id.etSriDirEst);
        etEstab = findViewById(R.id.etSriEstab);
        etPto = findViewById(R.id.etSriPto);
        etStartSeq = findViewById(R.id.etSriStartSeq);
        etStartSeqNc = findViewById(R.id.etSriStartSeqNc);
        etEspecial = findViewById(R.id.etSriEspecial);
        etAgente = findViewById(R.id.etSriAgente);
        actvRegime = findViewById(R.id.actvSriRegime);
        tvStatus = findViewById(R.id.tvSriStatus);
        tvFirma = findViewById(R.id.tvFirmaStatus);
        progress = findViewById(R.id.progressSri);
        tvGuide = findViewById(R.id.tvSriGuide);

        findViewById(R.id.btnSriLookup).setOnClickListener(v -> lookupRuc());
        findViewById(R.id.btnSriGuideHelp).setOnClickListener(v -> showGuideHelp());

        actvRegime.setSimpleItems(REGIMES);
        // Only a click on a list item changes the regime; the stored index stays as fill or
        // applyLookup last set it until then.
        actvRegime.setOnItemClickListener((parent, view, position, id) -> regime = position);

        // Filling happens before the environment listener is attached below, so the saved
        // environment never triggers the production warning on open.
        fill(SriSettings.load(this));

        // Production invoices are real: ask before switching to it.
        toggleEnv.addOnButtonCheckedListener((group, checkedId, isChecked) -> {
            // Reacts only when the user checks production. Cancel, or dismissing the dialog,
            // re-checks the test button, and that re-enters this listener with a checkedId it
            // returns on at once. The positive button has no action, so production simply stays
            // checked.
            if (loading || !isChecked || checkedId != R.id.btnEnvProd) return;
            new MaterialAlertDialogBuilder(this)
                    .setTitle("Cambiar a PRODUCCIÓN")
                    .setMessage("Desde ahora las facturas serán REALES y válidas ante el SRI. "
                            + "Antes debes tener la autorización de producción en SRI en línea."
                            + "\n\nRevisa el \"Primer secuencial a usar\" (normalmente 1 la primera vez en producción).")
                    .setPositiveButton("Sí, producción", null)
                    .setNegativeButton("Cancelar", (d, w) -> toggleEnv.check(R.id.btnEnvTest))
                    .setOnCancelListener(d -> toggleEnv.check(R.id.btnEnvTest))
                    .show();
        });

        findViewById(R.id.btnLoadFirma).setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                    "application/x-pkcs12", "application/pkcs12",
                    "application/octet-stream", "application/x-x509-ca-cert"});
            firmaPicker.launch(intent);
        });

        findViewById(R.id.btnDeleteFirma).setOnClickListener(v ->
                new MaterialAlertDialogBuilder(this)
                        .setTitle("Quitar la firma")
                        .setMessage("Se borra la firma de este teléfono. Mientras no cargues otra, las facturas quedarán pendientes.")
                        .setPositiveButton("Quitar", (d, w) -> {
                            // After deleting, both the signature card and the checklist are
                            // refreshed, because step 2 of the guide depends on the signature
                            // being present.
                            SriSettings.deleteFirma(this);
                            refreshFirma();
                            refreshGuide();
                        })
                        .setNegativeButton("Cancelar", null)
                        .show());

        findViewById(R.id.btnSaveSri).setOnClickListener(v -> save());
        findViewById(R.id.btnSendPendingSri).setOnClickListener(v -> {
            // The toast appears right after kicking the queue and says nothing about whether any
            // invoice was actually sent.
            SriQueue.kick(this);
            android.widget.Toast.makeText(this, "Enviando las facturas pendientes…",
                    android.widget.Toast.LENGTH_SHORT).show();
        });

        // The signature card is refreshed only here and after a signature changes; the guide
        // instead refreshes in onResume, which also runs right after onCreate.
        refreshFirma();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-queries on every return to the screen, so invoices authorized in the background show
        // up in the checklist.
        refreshGuide();
    }

    // ── form <-> config ──────────────────────────────────────────────

    private void fill(SriConfig cfg) {
        loading = true;
        switchEnabled.setChecked(cfg.enabled);
        // isProduction decides which of the two environment buttons is checked; there is no third
        // state in the form.
        toggleEnv.check(cfg.isProduction() ? R.id.btnEnvProd : R.id.btnEnvTest);
        etRuc.setText(cfg.ruc);
        etRazon.setText(cfg.razonSocial);
        etComercial.setText(cfg.nombreComercial);
        etDirMatriz.setText(cfg.dirMatriz);
        etDirEst.setText(cfg.dirEstablecimiento);
        etEstab.setText(cfg.estab);
        etPto.setText(cfg.ptoEmi);
        // Sequentials are shown as plain numbers, so a stored 0 appears as "0" and read parses it
        // back.
        etStartSeq.setText(String.valueOf(cfg.startSequential));
        etStartSeqNc.setText(String.valueOf(cfg.startSequentialCreditNote));
        switchObligado.setChecked(cfg.obligadoContabilidad);
        etEspecial.setText(cfg.contribuyenteEspecial);
        etAgente.setText(cfg.agenteRetencion);
        // Clamps a stored regime into the array's range: 5 becomes 2 and -1 becomes 0, so
        // REGIMES[regime] can't throw.
        regime = Math.max(0, Math.min(REGIMES.length - 1, cfg.regime));
        // Passing false sets the text without filtering, so the dropdown still offers every regime
        // afterwards.
        actvRegime.setText(REGIMES[regime], false);
        loading = false;
        // renderStatus runs after loading is cleared and uses the given config, not the widgets.
        renderStatus(cfg);
    }

    private SriConfig read() {
        SriConfig c = new SriConfig();
        c.enabled = switchEnabled.isChecked();
        // 2 = producción, 1 = pruebas
        c.environment = toggleEnv.getCheckedButtonId() == R.id.btnEnvProd
                ? 2 : 1;
        c.ruc = text(etRuc);
        c.razonSocial = text(etRazon);
        c.nombreComercial = text(etComercial);
        c.dirMatriz = text(etDirMatriz);
        c.dirEstablecimiento = text(etDirEst);
        // Establishment and emission point are zero-padded here, so "1" is saved as "001"; values
        // that are not 1–3 digits are saved as typed.
        c.estab = pad3(text(etEstab));
        c.ptoEmi = pad3(text(etPto));
        try {
            // Empty or non-numeric input, or a number outside the int range, falls back to 0 in
            // the catch; a typed "-5" parses and is kept as -5.
            c.startSequential = Integer.parseInt(text(etStartSeq));
        } catch (NumberFormatException e) {
            c.startSequential = 0;
        }
        try {
            c.startSequentialCreditNote = Integer.parseInt(text(etStartSeqNc));
        } catch (NumberFormatException e) {
            c.startSequentialCreditNote = 0;
        }
        c.obligadoContabilidad = switchObligado.isChecked();
        c.contribuyenteEspecial = text(etEspecial);
        c.agenteRetencion = text(etAgente);
        c.regime = regime;
        return c;
    }

    private void save() {
        SriConfig cfg = read();
        // Clears the previous inline error so it can't outlive a corrected RUC.
        tilRuc.setError(null);

        List<String> problems = cfg.problems();
        if (!problems.isEmpty()) {
            // Only a RUC problem is shown inline.
            if (problems.get(0).startsWith("RUC")) tilRuc.setError(problems.get(0));
            // With invoicing off, problems do not block saving: control falls through and the
            // incomplete config is stored normally.
            if (cfg.enabled) {
                // Incomplete data must not silently leave invoicing on.
                cfg.enabled = false;
                switchEnabled.setChecked(false);
                SriSettings.save(this, cfg);
                renderStatus(cfg);
                new MaterialAlertDialogBuilder(this)
                        .setTitle("Faltan datos para activar")
                        .setMessage("• " + TextUtils.join("\n• ", problems))
                        .setPositiveButton("Entendido", null)
                        .show();
                return;
            }
        }

        // Second gate, reached only when the data checks passed or invoicing is off: enabling also
        // needs a stored signature.
        if (cfg.enabled && !SriSettings.hasFirma(this)) {
            cfg.enabled = false;
            switchEnabled.setChecked(false);
            SriSettings.save(this, cfg);
            renderStatus(cfg);
            android.widget.Toast.makeText(this,
                    "Carga tu firma electrónica antes de activar",
                    android.widget.Toast.LENGTH_LONG).show();
            return;
        }

        SriSettings.save(this, cfg);
        // Writes the padded values back, so the user sees "001" after saving "1".
        etEstab.setText(cfg.estab);
        etPto.setText(cfg.ptoEmi);
        renderStatus(cfg);
        refreshGuide();
        android.widget.Toast.makeText(this,
                cfg.enabled ? "Guardado. Las próximas ventas serán facturas electrónicas."
                        : "Guardado",
                android.widget.Toast.LENGTH_LONG).show();
        // The queue is kicked only when invoicing is on after the save.
        if (cfg.enabled) SriQueue.kick(this);
    }

    private void renderStatus(SriConfig cfg) {
        String text;
        int bg;
        int ink;
        // The disabled case is tested first, so the environment is ignored while invoicing is off.
        if (!cfg.enabled) {
            text = "Apagado. Las ventas son notas de venta internas.";
            bg = R.color.bg_surface_variant;
            ink = R.color.text_secondary;
        } else if (cfg.isProduction()) {
            text = "Encendido en PRODUCCIÓN: las facturas son reales.\nSerie " + cfg.series();
            bg = R.color.pastel_mint;
            ink = R.color.pastel_mint_ink;
        } else {
            text = "Encendido en PRUEBAS: las facturas no tienen validez tributaria.\nSerie " + cfg.series();
            bg = R.color.pastel_peach;
            ink = R.color.pastel_peach_ink;
        }
        tvStatus.setText(text);
        tvStatus.setBackgroundTintList(ContextCompat.getColorStateList(this, bg));
        tvStatus.setTextColor(ContextCompat.getColor(this, ink));
    }

    // ── firma ────────────────────────────────────────────────────────

    private void refreshFirma() {
        // With no stored signature the card is set at once, without background work or the
        // progress indicator.
        if (!SriSettings.hasFirma(this)) {
            showFirma("Sin firma cargada", R.color.bg_surface_variant, R.color.text_secondary);
            return;
        }
        progress.setVisibility(View.VISIBLE);
        // Loading and reading the .p12 runs through AppExecutors.db; only the resulting text and
        // colors are passed to AppExecutors.main.
        AppExecutors.db(() -> {
            int bg;
            int ink;
            String line;
            try {
                P12Signature firma = SriSettings.loadFirma(this);
                Date vence = firma.expiresAt();
                // Whole days left, truncated toward zero: 36 hours left gives 1, and 12 hours past
                // expiry also gives 0, not -1.
                long dias = (vence.getTime() - System.currentTimeMillis()) / 86_400_000L;
                // "VENCIDA" takes precedence over the countdown. Otherwise 30 days or fewer shows
                // "vence en N días", which can read "vence en 0 días" on the last day.
                line = "Titular: " + firma.holderName()
                        + "\nEmitida por: " + firma.issuerName()
                        + "\nVence: " + new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(vence)
                        + (firma.isExpired(new Date()) ? "  ·  VENCIDA"
                        : dias <= 30 ? "  ·  vence en " + dias + " días" : "");
                // An expired signature and one within 30 days of expiry get the same danger
                // colors.
                boolean problem = firma.isExpired(new Date()) || dias <= 30;
                bg = problem ? R.color.state_danger_container : R.color.pastel_mint;
                ink = problem ? R.color.state_danger : R.color.pastel_mint_ink;
            } catch (P12Signature.FirmaException e) {
                line = e.getMessage();
                bg = R.color.state_danger_container;
                ink = R.color.state_danger;
            }
            // Copies into effectively final locals because the lambda below can't capture the
            // reassigned variables.
            String finalLine = line;
            int finalBg = bg;
            int finalInk = ink;
            AppExecutors.main(() -> {
                // The activity may have finished while the signature was read; its views are then
                // left alone.
                if (isFinishing() || isDestroyed()) return;
                progress.setVisibility(View.INVISIBLE);
                showFirma(finalLine, finalBg, finalInk);
            });
        });
    }

    private void showFirma(String msg, int bg, int ink) {
        tvFirma.setText(msg);
        tvFirma.setBackgroundTintList(ContextCompat.getColorStateList(this, bg));
        tvFirma.setTextColor(ContextCompat.getColor(this, ink));
    }

    private void askFirmaPassword(Uri uri) {
        // The picked file's display name is shown in the dialog and passed on to importFirma.
        String fileName = displayName(uri);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_firma_password, null);
        ((TextView) view.findViewById(R.id.tvFirmaFile)).setText("Archivo: " + fileName);
        TextInputLayout til = view.findViewById(R.id.tilFirmaPassword);
        TextInputEditText etPass = view.findViewById(R.id.etFirmaPassword);

        AlertDialog dialog = new MaterialAlertDialogBuilder(this)
                .setTitle("Clave de la firma")
                .setView(view)
                .setPositiveButton("Cargar", null)
                .setNegativeButton("Cancelar", null)
                .create();

        // The positive button is given a null listener at build time and a real one here, after
        // showing. The replacement click handler does not dismiss the dialog, so it stays open
        // after an empty password or a failed import.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(click -> {
            String pass = etPass.getText() != null ? etPass.getText().toString() : "";
            if (pass.isEmpty()) {
                til.setError("Escribe la clave");
                return;
            }
            // The button is disabled while importing so a second tap can't start a parallel
            // import; both outcomes below re-enable it.
            click.setEnabled(false);
            progress.setVisibility(View.VISIBLE);
            AppExecutors.db(() -> {
                String err = null;
                String holder = null;
                try {
                    // importFirma takes the URI, the password and the file name; on success only
                    // the holder's name is kept for the toast.
                    P12Signature firma = SriSettings.importFirma(this, uri, pass, fileName);
                    holder = firma.holderName();
                } catch (P12Signature.FirmaException e) {
                    err = e.getMessage();
                }
                String finalErr = err;
                String finalHolder = holder;
                AppExecutors.main(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    progress.setVisibility(View.INVISIBLE);
                    click.setEnabled(true);
                    // On an error the dialog stays open with the message under the password field,
                    // so the user can retype and retry.
                    if (finalErr != null) {
                        til.setError(finalErr);
                        return;
                    }
                    dialog.dismiss();
                    android.widget.Toast.makeText(this,
                            "Firma de " + finalHolder + " cargada", android.widget.Toast.LENGTH_LONG).show();
                    // After a successful import the card and checklist are refreshed and the queue
                    // is kicked, since pending invoices can now be signed.
                    refreshFirma();
                    refreshGuide();
                    SriQueue.kick(this);
                });
            });
        }));
        dialog.show();
    }

    // ── autocompletado por RUC ───────────────────────────────────────

    private void lookupRuc() {
        String ruc = text(etRuc);
        tilRuc.setError(null);
        // The RUC is validated locally first, so no request is made for input that fails the
        // check.
        if (!DocumentValidator.isValidRuc(ruc)) {
            tilRuc.setError("Escribe un RUC válido de 13 dígitos");
            return;
        }
        View btn = findViewById(R.id.btnSriLookup);
        btn.setEnabled(false);
        progress.setVisibility(View.VISIBLE);
        // The lookup runs on its own thread named "sri-ruc", not on the database executor.
        new Thread(() -> {
            SriRucLookup.Result data = null;
            String err = null;
            try {
                data = SriRucLookup.fetch(ruc);
            } catch (SriRucLookup.LookupException e) {
                err = e.getMessage();
            } catch (RuntimeException e) {
                err = "No se pudo consultar el SRI. Llena los datos a mano.";
            }
            SriRucLookup.Result finalData = data;
            String finalErr = err;
            AppExecutors.main(() -> {
                // The button and progress are touched only if the activity is still alive when the
                // result arrives.
                if (isFinishing() || isDestroyed()) return;
                btn.setEnabled(true);
                progress.setVisibility(View.INVISIBLE);
                if (finalErr != null) {
                    new MaterialAlertDialogBuilder(this)
                            .setTitle("Consulta del SRI")
                            .setMessage(finalErr)
                            .setPositiveButton("Entendido", null)
                            .show();
                    return;
                }
                confirmLookup(finalData);
            });
        }, "sri-ruc").start();
    }

    private void confirmLookup(SriRucLookup.Result r) {
        StringBuilder msg = new StringBuilder();
        msg.append(r.razonSocial).append("\n");
        if (!r.isActive()) {
            // An empty estado is shown as "inactivo"; otherwise the state text from the lookup is
            // shown as given.
            msg.append("\n⚠ El RUC está ").append(r.estado.isEmpty() ? "inactivo" : r.estado)
                    .append(": el SRI no autoriza facturas de un RUC que no esté ACTIVO.\n");
        }
        // The same clamping as in fill, so an out-of-range regime from the lookup still picks a
        // label.
        msg.append("\nRégimen: ").append(REGIMES[Math.max(0, Math.min(REGIMES.length - 1, r.regime))]);
        msg.append("\nObligado a llevar contabilidad: ").append(r.obligadoContabilidad ? "SÍ" : "NO");
        msg.append("\nAgente de retención: ").append(r.agenteRetencion ? "SÍ" : "NO");
        msg.append("\nContribuyente especial: ").append(r.contribuyenteEspecial ? "SÍ" : "NO");
        // The open establishments are computed once and reused by the positive-button callback
        // below.
        List<SriRucLookup.Establishment> open = r.openEstablishments();
        msg.append("\nEstablecimientos abiertos: ").append(open.size());
        if (r.regime == SriConfig.REGIME_RIMPE_NEGOCIO_POPULAR) {
            msg.append("\n\nComo Negocio Popular vendes sin IVA y la factura electrónica es opcional para ti.");
        }
        msg.append("\n\n¿Uso estos datos? Puedes revisarlos antes de guardar.");

        new MaterialAlertDialogBuilder(this)
                .setTitle("Datos encontrados en el SRI")
                .setMessage(msg.toString())
                .setPositiveButton("Usar estos datos", (d, w) -> {
                    // Several open establishments ask the user to choose; exactly one is used
                    // directly; none falls back to r.matriz(), and applyLookup also accepts a null
                    // establishment.
                    if (open.size() > 1) {
                        chooseEstablishment(r, open);
                    } else {
                        applyLookup(r, open.isEmpty() ? r.matriz() : open.get(0));
                    }
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

    private void chooseEstablishment(SriRucLookup.Result r, List<SriRucLookup.Establishment> open) {
        String[] items = new String[open.size()];
        // Labels keep the list order, so the clicked index maps straight back to open.get(which).
        for (int i = 0; i < items.length; i++) items[i] = open.get(i).label();
        new MaterialAlertDialogBuilder(this)
                .setTitle("¿Desde qué local vas a facturar?")
                .setItems(items, (d, which) -> applyLookup(r, open.get(which)))
                .setNegativeButton("Cancelar", null)
                .show();
    }

    private void applyLookup(SriRucLookup.Result r, SriRucLookup.Establishment est) {
        // An empty RUC from the lookup keeps what the user typed.
        etRuc.setText(r.ruc.isEmpty() ? text(etRuc) : r.ruc);
        if (!r.razonSocial.isEmpty()) etRazon.setText(r.razonSocial);

        // Clamped as in fill; the form's regime and dropdown change together.
        regime = Math.max(0, Math.min(REGIMES.length - 1, r.regime));
        actvRegime.setText(REGIMES[regime], false);
        switchObligado.setChecked(r.obligadoContabilidad);

        SriRucLookup.Establishment matriz = r.matriz();
        // The head-office address is replaced only when the lookup has a non-empty one; otherwise
        // the typed address stays.
        if (matriz != null && !matriz.address.isEmpty()) etDirMatriz.setText(matriz.address);
        if (est != null) {
            etEstab.setText(est.code);
            if (!est.address.isEmpty()) etDirEst.setText(est.address);
            // The commercial name is set only when it is non-empty and differs, ignoring case,
            // from the legal name; otherwise the field keeps its current text.
            if (!est.name.isEmpty() && !est.name.equalsIgnoreCase(r.razonSocial)) {
                etComercial.setText(est.name);
            }
        }

        // Clear resolution numbers that no longer apply; the SRI does not publish
        // them, so the admin has to type them.
        if (!r.contribuyenteEspecial) etEspecial.setText("");
        // Clearing happens before the checks below, so the prompts list only flags that are set
        // and whose field is still empty; a number already typed is kept.
        if (!r.agenteRetencion) etAgente.setText("");

        StringBuilder missing = new StringBuilder();
        if (r.contribuyenteEspecial && text(etEspecial).isEmpty()) {
            missing.append("\n• Eres contribuyente especial: escribe tu número de resolución.");
        }
        if (r.agenteRetencion && text(etAgente).isEmpty()) {
            missing.append("\n• Eres agente de retención: escribe tu número de resolución.");
        }
        // With something missing a dialog lists each item; otherwise a short toast. In both cases
        // nothing is saved until the user taps Save.
        if (missing.length() > 0) {
            new MaterialAlertDialogBuilder(this)
                    .setTitle("Falta un dato")
                    .setMessage("El SRI no publica estos números:" + missing
                            + "\n\nLuego toca Guardar.")
                    .setPositiveButton("Entendido", null)
                    .show();
        } else {
            android.widget.Toast.makeText(this,
                    "Datos llenados. Revisa y toca Guardar.",
                    android.widget.Toast.LENGTH_LONG).show();
        }
    }

    // ── guide + SRI history ──────────────────────────────────────────

    private void refreshGuide() {
        // tvGuide is null when onCreate returned early for lack of an email, and onResume still
        // calls this method.
        if (tvGuide == null) return;
        // The checklist reads the saved config and signature, not the form, so unsaved edits don't
        // tick any step.
        SriConfig cfg = SriSettings.load(this);
        boolean firma = SriSettings.hasFirma(this);
        AppExecutors.db(() -> {
            InvoiceDao dao = AppDatabase.getDatabase(getApplicationContext()).invoiceDao();
            int okTest = dao.countSriAuthorized(userEmail, 1);
            int okProd = dao.countSriAuthorized(userEmail, 2);
            // The last rejection is queried only when no invoice in either environment has been
            // authorized.
            String rejection = (okTest + okProd) == 0 ? dao.lastSriRejection(userEmail) : null;
            AppExecutors.main(() -> {
                if (isFinishing() || isDestroyed()) return;
                tvGuide.setText(buildGuide(cfg, firma, okTest, okProd, rejection));
            });
        });
    }

    private static String buildGuide(SriConfig cfg, boolean firma, int okTest, int okProd, String rejection) {
        boolean datos = cfg.problems().isEmpty();
        // Any authorized invoice in test or production counts as enabled in the SRI.
        boolean habilitado = okTest > 0 || okProd > 0;
        StringBuilder sb = new StringBuilder();
        if (cfg.regime == SriConfig.REGIME_RIMPE_NEGOCIO_POPULAR) {
            sb.append("Eres RIMPE Negocio Popular: la factura electrónica es opcional para ti y vendes sin IVA.\n\n");
        }
        sb.append(mark(datos)).append("1. Datos del emisor completos y guardados\n");
        sb.append(mark(firma)).append("2. Firma electrónica (.p12) cargada\n");
        sb.append(mark(habilitado)).append("3. Habilitado en SRI en línea (ambiente de pruebas)\n");
        // Step 4 counts as done once any invoice was authorized, even if invoicing is now off. For
        // example, okTest 2, okProd 0 and enabled false tick steps 3, 4 and 5 but not 6.
        sb.append(mark(cfg.enabled || habilitado)).append("4. Facturación encendida en PRUEBAS\n");
        sb.append(mark(habilitado)).append("5. Primera factura de prueba autorizada por el SRI\n");
        sb.append(mark(okProd > 0)).append("6. Habilitado en producción y facturando de verdad");
        if (rejection != null && !rejection.trim().isEmpty()) {
            String r = rejection.trim();
            // Rejections longer than 220 characters are cut to their first 220 and end with an
            // ellipsis.
            if (r.length() > 220) r = r.substring(0, 220) + "…";
            sb.append("\n\nÚltimo rechazo del SRI: ").append(r);
        }
        if (okProd > 0) sb.append("\n\n¡Listo! Ya emites facturas electrónicas válidas.");
        return sb.toString();
    }

    private static String mark(boolean done) {
        // Returns the check-mark prefix for each checklist line.
        return done ? "✅ " : "⬜ ";
    }

    private void showGuideHelp() {
        new MaterialAlertDialogBuilder(this)
                .setTitle("Cómo hacer cada paso")
                .setMessage("1. Datos del emisor: escribe tu RUC, toca \"Traer mis datos del SRI\", "
                        + "revisa y toca Guardar.\n\n"
                        + "2. Firma electrónica: cómprala en archivo .p12 (Registro Civil / Banco "
                        + "Central, Security Data, ANF, Uanataca, etc.). Toca \"Cargar firma\" y "
                        + "escribe su clave. Vence: renuévala a tiempo.\n\n"
                        + "3. Habilitarte en pruebas: entra a srienlinea.sri.gob.ec con tu RUC y "
                        + "clave › Facturación electrónica › Pruebas › Autorización › Solicitud de "
                        + "emisión. Marca Factura y Notas de Crédito, acepta y envía. Es gratis.\n\n"
                        + "4. Aquí arriba: deja el ambiente en PRUEBAS, activa la facturación y guarda.\n\n"
                        + "5. Haz una venta pequeña. Si el SRI la autoriza, todo está bien. Si la "
                        + "rechaza, el motivo aparece en esta lista.\n\n"
                        + "6. Producción: en SRI en línea › Facturación electrónica › Producción › "
                        + "Autorización, haz la misma solicitud. Luego cambia aquí a PRODUCCIÓN "
                        + "(secuencial inicial 1 la primera vez).\n\n"
                        + "Si no puedes hacer algún paso, tu contador puede ayudarte.")
                .setPositiveButton("Entendido", null)
                .show();
    }

    // ── helpers ──────────────────────────────────────────────────────

    private String displayName(Uri uri) {
        // The cursor is closed by try-with-resources, which allows a null cursor. An empty result,
        // a null cursor or any exception falls back to "firma.p12".
        try (Cursor cursor = getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
        } catch (Exception ignored) {
        }
        return "firma.p12";
    }

    private static String text(TextInputEditText et) {
        // Trimmed text, or an empty string when the field has no text, so callers never get null.
        return et.getText() != null ? et.getText().toString().trim() : "";
    }

    /** "1" -> "001"; anything that is not 1–3 digits is returned unchanged. */
    private static String pad3(String value) {
        // The regex must match the whole string, so parseInt gets at most three digits and can't
        // fail. For example, "7" becomes "007" and "999" stays "999".
        if (value.matches("\\d{1,3}")) return String.format(Locale.US, "%03d", Integer.parseInt(value));
        return value;
    }
}

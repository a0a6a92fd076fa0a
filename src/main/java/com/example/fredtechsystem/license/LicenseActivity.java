/*
 * Shows the phone's install code and the current license state, and lets the user pay, request
 * activation, paste an offline key or send a backup. onCreate wires the buttons, draws the state
 * card from MulluLicense.status, then starts a silent online check. Each path that can change the
 * license re-renders the card: the check callback, the key dialog, and the return from card
 * payment through onResume. The blocking flag is read once from the launching intent. It decides
 * whether back leaves the app, whether the continue button shows, and whether goToApp starts
 * MainActivity in a fresh task before finishing.
 */
package com.example.fredtechsystem.license;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.example.fredtechsystem.AppExecutors;
import com.example.fredtechsystem.BackupManager;
import com.example.fredtechsystem.MainActivity;
import com.example.fredtechsystem.R;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;

/**
 * Pantalla única de licencia:
 *   - Muestra el código del celular + WhatsApp con mensaje prellenado.
 *   - Botón principal "Ya pagué: revisar activación" que consulta la licencia en línea.
 *   - Botón secundario para pegar una Clave de licencia offline.
 *   - Modo bloqueado (sin licencia/prueba): único camino es activar o respaldar.
 */
public class LicenseActivity extends AppCompatActivity {

    /**
     * Boolean extra read in onCreate; when it is absent the screen opens in non-blocking mode.
     */
    public static final String EXTRA_BLOCKING = "blocking";
    /** WhatsApp del negocio (sin +). */
    private static final String WA_NUMBER = "10000000000";

    /**
     * When true, the screen is the only way forward: there is no toolbar back arrow, and back
     * closes the app while the license can't be used.
     */
    private boolean blocking;

    private TextView tvTitle, tvDetail;
    private MaterialCardView card;
    private MaterialButton btnCheck, btnContinue;
    /**
     * Set when the card-payment page is opened so the next onResume runs one silent check; it is
     * cleared there so later resumes don't check again.
     */
    private boolean wentToPay;

    /**
     * CLEAR_TASK removes the app screens behind this one so back can't reach them, and NEW_TASK
     * lets a non-Activity context start it.
     */
    public static Intent blockingIntent(Context ctx) {
        return new Intent(ctx, LicenseActivity.class)
                .putExtra(EXTRA_BLOCKING, true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license);

        blocking = getIntent().getBooleanExtra(EXTRA_BLOCKING, false);

        MaterialToolbar tb = findViewById(R.id.toolbarLicense);
        // Only non-blocking mode gets an up arrow; in blocking mode leaving is handled solely by
        // the back callback below.
        if (!blocking) {
            tb.setNavigationIcon(R.drawable.ic_arrow_back);
            tb.setNavigationOnClickListener(v -> finish());
        }

        tvTitle = findViewById(R.id.tvLicTitle);
        tvDetail = findViewById(R.id.tvLicDetail);
        card = findViewById(R.id.cardLicState);
        btnCheck = findViewById(R.id.btnLicCheck);
        btnContinue = findViewById(R.id.btnLicContinue);

        // Computed once and captured by the copy, card-payment and WhatsApp listeners, so all of
        // them use the same code.
        final String code = MulluLicense.installCode(this);
        ((TextView) findViewById(R.id.tvLicCode)).setText(code);

        findViewById(R.id.btnLicCopy).setOnClickListener(v -> {
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("Código Mullu", code));
            Toast.makeText(this, "Código copiado", Toast.LENGTH_SHORT).show();
        });
        // Pago con tarjeta: al volver a la app se revisa la activación.
        findViewById(R.id.btnLicCard).setOnClickListener(v -> {
            wentToPay = true;
            // The code goes in as an encoded query parameter; wentToPay makes the return to the
            // app trigger a check.
            openUrl("https://tienda.example/comprar.php?app=mullu&codigo=" + Uri.encode(code));
        });
        findViewById(R.id.btnLicBuy).setOnClickListener(v -> openUrl("https://wa.me/" + WA_NUMBER
                + "?text=" + Uri.encode("Hola, quiero activar Mullu. El código de mi celular es " + code)));
        findViewById(R.id.btnLicPlans).setOnClickListener(v ->
                openUrl("https://tienda.example/mullu.php#precios"));
        btnCheck.setOnClickListener(v -> check(true));
        findViewById(R.id.btnLicKey).setOnClickListener(v -> askKey());
        findViewById(R.id.btnLicBackup).setOnClickListener(v -> backup());

        btnContinue.setOnClickListener(v -> goToApp());

        // In blocking mode without a usable license, finishAffinity closes the whole app instead
        // of exposing other screens. Blocking with a usable license behaves like the continue
        // button, and the normal mode just closes this screen.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                if (blocking && !MulluLicense.canUse(LicenseActivity.this)) {
                    finishAffinity(); // sin licencia válida → salir de la app
                } else if (blocking) {
                    goToApp();
                } else {
                    finish();
                }
            }
        });

        // The cached status is drawn first so the card is never empty; check(false) then refreshes
        // it online without a toast.
        render();
        check(false); // valida al entrar sin avisar al usuario
    }

    /**
     * Maps the status state to card colors and texts; the default branch covers any state not
     * listed, showing st.message or a WhatsApp fallback when it is empty.
     */
    private void render() {
        MulluLicense.Status st = MulluLicense.status(this);
        int bgRes, fgRes;
        String title, detail;
        switch (st.state) {
            case TRIAL:
                bgRes = R.color.pastel_blue;
                fgRes = R.color.pastel_blue_ink;
                // For example, daysLeft 1 gives the singular sentence and daysLeft 5 gives "Te
                // quedan 5 días de prueba".
                title = st.daysLeft == 1 ? "Te queda 1 día de prueba"
                        : "Te quedan " + st.daysLeft + " días de prueba";
                detail = "Mullu funciona completa durante 15 días. Para seguir usándola después, "
                        + "activa tu licencia.";
                break;
            case TRIAL_ENDED:
                bgRes = R.color.pastel_peach;
                fgRes = R.color.pastel_peach_ink;
                title = "Tu prueba de 15 días terminó";
                detail = "Tus datos están guardados. Activa tu licencia para seguir vendiendo.";
                break;
            case ACTIVE:
                bgRes = R.color.pastel_mint;
                fgRes = R.color.pastel_mint_ink;
                // For example, an empty expires gives "Plan X · sin vencimiento.", and a non-empty
                // client is added on its own line.
                detail = "Plan " + st.plan + (st.expires.isEmpty() ? " · sin vencimiento."
                        : " · vence el " + st.expires + ".")
                        + (st.client.isEmpty() ? "" : "\n" + st.client);
                title = "Licencia activa";
                break;
            case EXPIRED:
                bgRes = R.color.pastel_peach;
                fgRes = R.color.pastel_peach_ink;
                title = "Tu licencia venció";
                detail = "Venció el " + st.expires
                        + ". Renueva tu plan para seguir vendiendo; tus datos están guardados.";
                break;
            case NEEDS_CHECK:
                bgRes = R.color.state_warning_container;
                fgRes = R.color.state_warning;
                title = "Conéctate a internet";
                detail = "Hace más de 30 días que Mullu no valida tu licencia. "
                        + "Conéctate y toca «Revisar activación».";
                break;
            default:
                bgRes = R.color.state_danger_container;
                fgRes = R.color.state_danger;
                title = "Mullu está desactivada en este celular";
                detail = st.message.isEmpty() ? "Escríbenos por WhatsApp para revisarlo." : st.message;
                break;
        }
        // Si no se puede usar y la validación dio un motivo concreto, se muestra en la tarjeta.
        String err = MulluLicense.lastError(this);
        // The last validation error is appended after a blank line only when the license can't be
        // used, so a usable license hides any leftover error.
        String shownDetail = (st.canUse() || err.isEmpty()) ? detail : detail + "\n\n" + err;
        card.setCardBackgroundColor(ContextCompat.getColor(this, bgRes));
        tvTitle.setTextColor(ContextCompat.getColor(this, fgRes));
        tvTitle.setText(title);
        tvDetail.setText(shownDetail);
        // Continue only appears in blocking mode once the app is usable; in normal mode the
        // toolbar arrow or back closes the screen.
        btnContinue.setVisibility(blocking && st.canUse() ? View.VISIBLE : View.GONE);
    }

    @Override protected void onResume() {
        super.onResume();
        if (wentToPay) { wentToPay = false; check(false); }
    }

    // ── Acciones ──────────────────────────────────────────────────────────────

    private void check(boolean byUser) {
        // The button stays disabled until the refresh callback runs, so repeated taps don't start
        // overlapping checks.
        btnCheck.setEnabled(false);
        btnCheck.setText("Revisando…");
        MulluLicense.refreshAsync(this, true, () -> {
            // The callback can arrive after the screen has closed; in that case views are not
            // touched.
            if (isFinishing() || isDestroyed()) return;
            btnCheck.setEnabled(true);
            btnCheck.setText("Ya pagué: revisar activación");
            // The state is read once after the refresh and used for both the toast and the
            // automatic continue.
            MulluLicense.State st = MulluLicense.status(this).state;
            render();
            if (byUser) {
                // Mostrar el motivo real de la validación en vez de un mensaje genérico.
                String err = MulluLicense.lastError(this);
                // A non-empty lastError wins; otherwise the message depends only on whether the
                // state is ACTIVE.
                String msg = err.isEmpty()
                        ? (st == MulluLicense.State.ACTIVE
                            ? "¡Licencia activa!"
                            : "Aún no hay una licencia para este celular.")
                        : err;
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            }
            // Requiring ACTIVE as well as canUse means a still-usable trial does not leave the
            // blocking screen on its own.
            if (blocking && MulluLicense.canUse(this) && st == MulluLicense.State.ACTIVE) {
                goToApp();
            }
        });
    }

    private void askKey() {
        final EditText input = new EditText(this);
        input.setHint("FTL1-…");
        // No suggestions and multi-line input keep the keyboard from altering a long pasted key.
        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setMinLines(3);
        FrameLayout box = new FrameLayout(this);
        // Converts 20 dp to pixels; at density 2.0 that is 40 px on the sides and 20 px on top.
        int p = (int) (20 * getResources().getDisplayMetrics().density);
        box.setPadding(p, p / 2, p, 0);
        box.addView(input);

        new MaterialAlertDialogBuilder(this)
                .setTitle("Clave de licencia")
                .setMessage("Pega la clave que te enviamos para el código "
                        + MulluLicense.installCode(this) + ".")
                .setView(box)
                .setPositiveButton("Activar", (d, w) -> {
                    // applyKey returns null on success and a message to show otherwise.
                    String err = MulluLicense.applyKey(this, input.getText().toString());
                    if (err != null) {
                        new MaterialAlertDialogBuilder(this)
                                .setTitle("No se pudo activar")
                                .setMessage(err)
                                .setPositiveButton("Entendido", null)
                                .show();
                    } else {
                        Toast.makeText(this, "¡Licencia activa!", Toast.LENGTH_LONG).show();
                        render();
                        if (blocking) goToApp();
                    }
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

    private void backup() {
        // The backup is built on the database executor, off the main thread; any exception leaves
        // the file null and ends in the error toast.
        AppExecutors.db(() -> {
            File f = null;
            try { f = BackupManager.createShareableBackup(this); } catch (Exception ignored) {}
            final File file = f;
            // The toast and the email intent must run on the main thread, so the result is posted
            // back there.
            AppExecutors.main(() -> {
                if (isFinishing() || isDestroyed()) return;
                if (file == null) {
                    Toast.makeText(this, "Error al crear el respaldo", Toast.LENGTH_LONG).show();
                    return;
                }
                try {
                    startActivity(BackupManager.emailIntent(this, file));
                    // Runs only if startActivity did not throw, so the backup is marked as emailed
                    // only when a mail app was actually launched.
                    BackupManager.markEmailed(this);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, "No hay una app de correo instalada", Toast.LENGTH_LONG).show();
                }
            });
        });
    }

    private void openUrl(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // Without an app that can open the link, the URL itself is shown so the user can open
            // it by hand.
            Toast.makeText(this, url, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * In blocking mode the task was cleared, so a new MainActivity is started in a fresh task;
     * otherwise finishing returns to the previous screen.
     */
    private void goToApp() {
        if (blocking) {
            startActivity(new Intent(this, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        }
        finish();
    }
}

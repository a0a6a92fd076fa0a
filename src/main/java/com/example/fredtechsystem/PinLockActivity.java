/*
 * Shows a PIN keypad that stands in front of the app for the staff of the business account held in
 * Session, and closes at once when there is no such email or StaffSession reports staff mode off.
 * Staff are read on the database executor and turned into one chip each, with the last member to
 * unlock picked in advance. The typed PIN is checked off the main thread against that member's
 * salt and hash; a match logs the member into StaffSession and closes the screen. While Access
 * reports a lockout, a main-looper runnable refreshes a wait message each second. The forgot-PIN
 * path checks a Google sign-in against the business email, then unlocks the first owner and opens
 * StaffActivity to edit that owner.
 */
package com.example.fredtechsystem;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.GridLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.example.fredtechsystem.database.AppDatabase;
import com.example.fredtechsystem.database.StaffEntity;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;

/** Pantalla de bloqueo con teclado numérico en pantalla. */
public class PinLockActivity extends AppCompatActivity {

    /**
     * Business account email; it keys the staff queries, the last-unlocker preference and the
     * Google account check.
     */
    private String email;
    private TextView tvUser, tvDots, tvError;
    private ChipGroup chipGroup;
    private final List<StaffEntity> staff = new ArrayList<>();
    /**
     * Member whose PIN is being typed; it stays null until loadStaff finishes, and onKey ignores
     * every key until then.
     */
    private StaffEntity selected;
    /**
     * Digits typed so far; onKey caps it at 6, and it is cleared when the member changes and after
     * every check.
     */
    private final StringBuilder pin = new StringBuilder();
    /**
     * True while a PIN check runs in the background, so onKey drops keys and a second submit
     * cannot start meanwhile.
     */
    private boolean checking;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself every 1000 ms while Access reports lock time left; once it reports 0, it
     * clears the message and stops posting.
     */
    private final Runnable countdown = new Runnable() {
        @Override public void run() {
            long left = Access.remainingLockMs(PinLockActivity.this);
            if (left > 0) {
                tvError.setText(Access.waitMessage(left));
                handler.postDelayed(this, 1000);
            } else {
                tvError.setText("");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        email = Session.getEmail(this);
        // return is needed because finish() does not end onCreate; without it the layout and a
        // staff query would still be set up.
        if (email == null || !StaffSession.isEnabled()) { finish(); return; }
        setContentView(R.layout.activity_pin_lock);

        tvUser = findViewById(R.id.tvLockUser);
        tvDots = findViewById(R.id.tvPinDots);
        tvError = findViewById(R.id.tvPinError);
        chipGroup = findViewById(R.id.chipGroupStaff);

        // A missing, empty or blank business name falls back to the default label.
        String biz = Session.prefs(this).getString("business_name", "");
        ((TextView) findViewById(R.id.tvLockBusiness)).setText(biz.trim().isEmpty() ? "Mullu" : biz);

        buildKeypad();
        renderDots();

        // Email is requested so that onGoogleVerified can compare the chosen account with the
        // business email.
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail().build();
        googleClient = GoogleSignIn.getClient(this, options);

        findViewById(R.id.btnForgotPin).setOnClickListener(v -> showForgot());

        // Back sends the whole task to the background instead of closing this screen, so back
        // cannot get past the lock.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() { moveTaskToBack(true); }
        });

        // Takes the first checked id; an empty list when the check is cleared is ignored, so the
        // earlier member stays selected.
        chipGroup.setOnCheckedStateChangeListener((group, ids) -> {
            if (ids.isEmpty()) return;
            View chip = group.findViewById(ids.get(0));
            if (chip != null && chip.getTag() instanceof StaffEntity) select((StaffEntity) chip.getTag());
        });

        loadStaff();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Removing first keeps each resume from starting a second countdown chain beside one
        // already posted.
        handler.removeCallbacks(countdown);
        handler.post(countdown);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(countdown);
        super.onPause();
    }

    private void loadStaff() {
        // The query runs on the database executor and the chips are built back on main, after
        // checking the activity still exists.
        AppExecutors.db(() -> {
            List<StaffEntity> active = AppDatabase.getDatabase(this).staffDao().getAll(email);
            AppExecutors.main(() -> {
                if (isFinishing() || isDestroyed()) return;
                if (active.isEmpty()) {
                    // PIN encendido sin nadie en el equipo: nunca dejar a nadie fuera.
                    Access.setPinEnabled(this, email, false);
                    finish();
                    return;
                }
                staff.clear();
                staff.addAll(active);
                // Preseleccionar al último usuario que desbloqueó el equipo.
                long lastId = Access.lastStaffId(this, email);
                // Defaults to the first member; the loop replaces it with the member whose id
                // matches the stored last unlocker.
                StaffEntity preselect = active.get(0);
                chipGroup.removeAllViews();
                for (StaffEntity member : active) {
                    Chip chip = new Chip(this, null, com.google.android.material.R.attr.chipStyle);
                    chip.setId(View.generateViewId());
                    chip.setText(member.name);
                    chip.setCheckable(true);
                    chip.setTag(member);
                    chip.setChipBackgroundColorResource(R.color.chip_filter_bg);
                    chip.setTextColor(ContextCompat.getColorStateList(this, R.color.chip_filter_text));
                    chip.setChipStrokeColorResource(R.color.stroke_soft);
                    // Converts a 1 dp stroke to pixels for this screen's density.
                    chip.setChipStrokeWidth(android.util.TypedValue.applyDimension(
                            android.util.TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));
                    chip.setCheckedIconVisible(false);
                    chipGroup.addView(chip);
                    if (member.id == lastId) preselect = member;
                }
                // With a single member the prompt and chips are hidden, and that member is
                // selected automatically.
                findViewById(R.id.tvLockPrompt).setVisibility(active.size() > 1 ? View.VISIBLE : View.GONE);
                chipGroup.setVisibility(active.size() > 1 ? View.VISIBLE : View.GONE);
                // Seleccionar el chip del último usuario y sincronizar el estado interno.
                for (int i = 0; i < chipGroup.getChildCount(); i++) {
                    View c = chipGroup.getChildAt(i);
                    // Identity comparison works because each tag is the same object taken from
                    // active.
                    if (c.getTag() == preselect) chipGroup.check(c.getId());
                }
                // select is called directly so the member and greeting are set even when the group
                // is hidden.
                select(preselect);
            });
        });
    }

    /**
     * Changing member discards any digits already typed for the previous one.
     */
    private void select(StaffEntity member) {
        selected = member;
        pin.setLength(0);
        renderDots();
        tvUser.setText("Hola, " + member.name + " (" + StaffSession.roleLabel(member.role) + ") · escribe tu PIN");
    }

    /**
     * Builds twelve round buttons in array order: digits, then backspace, 0 and the accent confirm
     * key, each sending its label to onKey.
     */
    private void buildKeypad() {
        GridLayout grid = findViewById(R.id.gridKeypad);
        String[] keys = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "⌫", "0", "✓"};
        int size = dp(76), margin = dp(7);
        for (String key : keys) {
            MaterialButton b = new MaterialButton(this, null, com.google.android.material.R.attr.materialButtonStyle);
            b.setText(key);
            b.setTextSize(TypedValue.COMPLEX_UNIT_SP, ("✓".equals(key) || "⌫".equals(key)) ? 22 : 24);
            b.setInsetTop(0); b.setInsetBottom(0);
            // A radius of half the 76 dp side makes each button a circle.
            b.setCornerRadius(size / 2);
            b.setPadding(0, 0, 0, 0);
            boolean accent = "✓".equals(key);
            b.setBackgroundTintList(androidx.core.content.ContextCompat.getColorStateList(this,
                    accent ? R.color.brand_primary : R.color.bg_surface));
            b.setTextColor(ContextCompat.getColor(this, accent ? R.color.brand_on_primary : R.color.text_primary));
            b.setStrokeColorResource(R.color.stroke_soft);
            b.setStrokeWidth(accent ? 0 : dp(1));
            b.setContentDescription("⌫".equals(key) ? "Borrar" : accent ? "Entrar" : key);
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = size; lp.height = size;
            lp.setMargins(margin, margin, margin, margin);
            b.setLayoutParams(lp);
            b.setOnClickListener(v -> onKey(key));
            grid.addView(b);
        }
    }

    /**
     * Example: when the sixth digit is typed, six dots are drawn and submit runs without pressing
     * confirm.
     */
    private void onKey(String key) {
        if (checking || selected == null) return;
        if ("⌫".equals(key)) {
            if (pin.length() > 0) pin.setLength(pin.length() - 1);
        } else if ("✓".equals(key)) {
            submit();
            return;
        } else if (pin.length() < 6) {
            pin.append(key);
            // Clears an earlier error once typing resumes, but not during a lockout, so the
            // countdown text stays visible.
            if (Access.remainingLockMs(this) == 0) tvError.setText("");
        }
        renderDots();
        if (pin.length() == 6) submit();
    }

    /**
     * Always draws at least four places: 2 digits give "●●○○", 5 digits give "●●●●●".
     */
    private void renderDots() {
        int show = Math.max(4, pin.length());
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < show; i++) sb.append(i < pin.length() ? '●' : '○');
        tvDots.setText(sb);
    }

    private void submit() {
        // Fewer than 4 digits is rejected before any lockout check or hashing.
        if (pin.length() < 4) {
            tvError.setText("El PIN tiene al menos 4 números");
            return;
        }
        // During a lockout the attempt is dropped, not counted, and the countdown is posted again
        // to show the wait.
        if (Access.remainingLockMs(this) > 0) { pin.setLength(0); renderDots(); handler.post(countdown); return; }
        // Member and digits are copied so the background check uses what was on screen at submit,
        // even if the selection changes.
        StaffEntity member = selected;
        String value = pin.toString();
        checking = true;
        AppExecutors.db(() -> {
            boolean ok = PinHasher.verify(value, member.pinSalt, member.pinHash);
            AppExecutors.main(() -> {
                // The flag is reset before the activity check so it is never left set.
                checking = false;
                if (isFinishing() || isDestroyed()) return;
                pin.setLength(0);
                renderDots();
                if (ok) { unlock(member); return; }
                // A positive result from registerFailure means a lockout began, so the countdown
                // shows it instead of the plain error.
                long locked = Access.registerFailure(this);
                if (locked > 0) handler.post(countdown);
                else tvError.setText("PIN incorrecto");
                // Shake: moves the dots 12 dp right and back over two 60 ms animations.
                tvDots.animate().translationX(dp(12)).setDuration(60)
                        .withEndAction(() -> tvDots.animate().translationX(0).setDuration(60).start()).start();
            });
        });
    }

    /**
     * Failures are reset and the member id is stored so the next lock screen picks this member in
     * advance; finishing skips the exit animation.
     */
    private void unlock(StaffEntity member) {
        Access.resetFailures(this);
        Access.setLastStaffId(this, email, member.id);
        StaffSession.login(Access.toActor(member));
        finish();
        overridePendingTransition(0, 0);
    }

    // ===== Olvidé mi PIN =====
    private GoogleSignInClient googleClient;
    /**
     * Registered as a field initializer, so it exists before the activity starts, as the Activity
     * Result API requires.
     */
    private final ActivityResultLauncher<Intent> googleLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), res -> {
                try {
                    GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(res.getData())
                            .getResult(ApiException.class);
                    // getResult throws ApiException when sign-in failed or was cancelled; the
                    // catch turns any failure into a toast.
                    onGoogleVerified(account != null ? account.getEmail() : null);
                } catch (Exception e) {
                    Toast.makeText(this, "No se completó la verificación con Google", Toast.LENGTH_SHORT).show();
                }
            });

    private void showForgot() {
        new MaterialAlertDialogBuilder(this)
                .setTitle("¿Olvidaste tu PIN?")
                .setMessage("Si eres vendedor, pide al dueño que te ponga un PIN nuevo en Ajustes › Usuarios y PIN.\n\n"
                        + "Si eres el dueño, verifica que eres tú entrando con la cuenta de Google del negocio (" + email + "). "
                        + "Después podrás cambiar tu PIN.")
                .setPositiveButton("Verificar con Google", (d, w) -> googleClient.signOut()
                        .addOnCompleteListener(t -> googleLauncher.launch(googleClient.getSignInIntent())))
                .setNegativeButton("Cancelar", null)
                .show();
    }

    private void onGoogleVerified(String googleEmail) {
        // A null or different email stops here; the comparison ignores case.
        if (googleEmail == null || !googleEmail.equalsIgnoreCase(email)) {
            Toast.makeText(this, "Esa no es la cuenta del negocio", Toast.LENGTH_LONG).show();
            return;
        }
        AppExecutors.db(() -> {
            List<StaffEntity> owners = AppDatabase.getDatabase(this).staffDao().getOwners(email);
            AppExecutors.main(() -> {
                // With no owner rows nothing happens and no message is shown.
                if (isFinishing() || isDestroyed() || owners.isEmpty()) return;
                Toast.makeText(this, "Verificado. Ahora pon un PIN nuevo.", Toast.LENGTH_LONG).show();
                // unlock finishes this screen, and StaffActivity then opens with that owner's id
                // so a new PIN can be set.
                unlock(owners.get(0));
                Intent i = new Intent(this, StaffActivity.class);
                i.putExtra("edit_staff_id", owners.get(0).id);
                startActivity(i);
            });
        });
    }

    /**
     * Converts dp to whole pixels, rounding to the nearest one.
     */
    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(countdown);
        super.onDestroy();
    }
}

package com.example.fredtechsystem;

import android.content.Context;
import android.content.SharedPreferences;

import com.example.fredtechsystem.database.AppDatabase;
import com.example.fredtechsystem.database.StaffEntity;

/**
 * Access control for a shared device: the per-account PIN gate, the PIN
 * timeout, the failed-attempt lockout and owner authorization.
 *
 * The on/off switch, the timeout, the last selected staff and the lockout
 * counters are SharedPreferences; staff and their PINs live in Room.
 */
public final class Access {

    private Access() {
    }

    private static final String KEY_ENABLED_PREFIX = "pin_enabled_";
    private static final String KEY_LAST_STAFF_PREFIX = "pin_last_staff_";
    private static final String KEY_TIMEOUT = "pin_timeout_ms";
    private static final String KEY_FAILS = "pin_fails";
    private static final String KEY_LOCKED_UNTIL = "pin_locked_until";

    /** Default PIN timeout (5 min). */
    public static final long DEFAULT_TIMEOUT_MS = 5 * 60 * 1000L;

    /**
     * Binds this device's in-memory session to {@code email}'s account settings.
     * On a device paired as a member the session is fixed to the member's actor;
     * otherwise the gate follows the account's PIN switch.
     */
    public static void loadFor(Context ctx, String email) {
        // Drops any actor left from the previous account before binding, so nothing carries over
        // between sign-ins.
        StaffSession.clear();
        // A member device with a signed-in email never consults the account's PIN switch; the
        // session is pinned to the member's own actor.
        if (email != null && com.example.fredtechsystem.sync.SyncPrefs.isMemberDevice(ctx)) {
            StaffSession.setFixed(new StaffSession.Actor(0L,
                    com.example.fredtechsystem.sync.SyncPrefs.memberName(ctx),
                    1,
                    com.example.fredtechsystem.sync.SyncPrefs.canDiscount(ctx)));
            return;
        }
        // Unpins a member binding from an earlier call so the gate can follow the switch again.
        StaffSession.setFixed(null);
        // The switch is stored per email and defaults to off; a null email always leaves the gate
        // off.
        StaffSession.setEnabled(email != null && prefs(ctx).getBoolean(KEY_ENABLED_PREFIX + email, false));
    }

    /** Turns the multi-user gate on/off for the current account (and this session). */
    public static void setPinEnabled(Context ctx, String email, boolean on) {
        // apply() writes asynchronously, so the in-memory session is updated directly rather than
        // waiting for the reload.
        prefs(ctx).edit().putBoolean(KEY_ENABLED_PREFIX + email, on).apply();
        StaffSession.setEnabled(on);
    }

    /** PIN timeout in milliseconds. */
    public static long timeoutMs(Context ctx) {
        // The key has no email, so one timeout applies to every account on the device.
        return prefs(ctx).getLong(KEY_TIMEOUT, DEFAULT_TIMEOUT_MS);
    }

    public static void setTimeoutMs(Context ctx, long ms) {
        prefs(ctx).edit().putLong(KEY_TIMEOUT, ms).apply();
    }

    /** Last staff id stored for this account (0 = none). */
    public static long lastStaffId(Context ctx, String email) {
        return prefs(ctx).getLong(KEY_LAST_STAFF_PREFIX + email, 0L);
    }

    public static void setLastStaffId(Context ctx, String email, long staffId) {
        prefs(ctx).edit().putLong(KEY_LAST_STAFF_PREFIX + email, staffId).apply();
    }

    // ---- Lockout ------------------------------------------------------------

    /** Remaining lockout in ms (0 = can try now). */
    public static long remainingLockMs(Context ctx) {
        long until = prefs(ctx).getLong(KEY_LOCKED_UNTIL, 0L);
        // An expired deadline gives 0, never a negative value; e.g. 30000 ms ahead returns 30000.
        return Math.max(0L, until - System.currentTimeMillis());
    }

    /** Registers a failed attempt; returns the resulting lockout in ms. */
    public static long registerFailure(Context ctx) {
        SharedPreferences p = prefs(ctx);
        // The counter is device-wide and shared by the lock screen and owner authorization. It
        // only grows until resetFailures().
        int fails = p.getInt(KEY_FAILS, 0) + 1;
        long lockout = PinHasher.lockoutMillis(fails);
        p.edit().putInt(KEY_FAILS, fails)
                .putLong(KEY_LOCKED_UNTIL, lockout > 0 ? System.currentTimeMillis() + lockout : 0L)
                .apply();
        return lockout;
    }

    public static void resetFailures(Context ctx) {
        prefs(ctx).edit().remove(KEY_FAILS).remove(KEY_LOCKED_UNTIL).apply();
    }

    /** Human wait message for a lockout, e.g. "Demasiados intentos. Espera 1 min" / "Espera 28 s". */
    public static String waitMessage(long lockMs) {
        // Rounds up to whole seconds, then to whole minutes from 60 s: 1 ms shows "1 s", 28001 ms
        // shows "29 s", and 61000 ms shows "2 min".
        long sec = (lockMs + 999) / 1000;
        return sec >= 60
                ? "Demasiados intentos. Espera " + ((sec + 59) / 60) + " min"
                : "Demasiados intentos. Espera " + sec + " s";
    }

    public static StaffSession.Actor toActor(StaffEntity staff) {
        return new StaffSession.Actor(staff.id, staff.name, staff.role, staff.canDiscount);
    }

    private static SharedPreferences prefs(Context ctx) {
        return Session.prefs(ctx);
    }

    // ---- Owner authorization --------------------------------------------------

    /**
     * Bloquea ya mismo la pantalla sin cerrar la sesión. No hace nada si la
     * sesión está fijada.
     */
    public static void lockNow(android.app.Activity activity) {
        // A pinned session, such as a member device, is never locked.
        if (StaffSession.isFixed()) return;
        // Clears the actor first so the lock screen starts with no one signed in.
        StaffSession.clear();
        showLock(activity);
    }

    /** Lanza la pantalla de bloqueo sin animación de transición. */
    static void showLock(android.app.Activity activity) {
        android.content.Intent intent =
                new android.content.Intent(activity, PinLockActivity.class);
        // Reuses a lock screen already on top instead of stacking another.
        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }

    /**
     * Ejecuta {@code action} si el actor actual es el dueño; si no, pide el PIN
     * de un dueño de la cuenta. {@code action} recibe el nombre del autorizador.
     * Los intentos fallidos usan el mismo bloqueo global.
     */
    public static void ownerOnly(android.app.Activity activity, String what,
                                 java.util.function.Consumer<String> action) {
        // An owner runs the action at once, with no dialog and no lockout check.
        if (StaffSession.isOwner()) {
            action.accept(StaffSession.actorName());
            return;
        }
        String email = Session.getEmail(activity);
        // With no signed-in email, nothing happens and the action never runs.
        if (email == null) return;

        android.view.View view = android.view.LayoutInflater.from(activity)
                .inflate(R.layout.dialog_owner_pin, null, false);
        android.widget.TextView tvWhat = view.findViewById(R.id.tvOwnerPinWhat);
        com.google.android.material.textfield.TextInputLayout til =
                view.findViewById(R.id.tilOwnerPin);
        com.google.android.material.textfield.TextInputEditText etPin =
                view.findViewById(R.id.etOwnerPin);
        tvWhat.setText(what);

        androidx.appcompat.app.AlertDialog dialog =
                new com.google.android.material.dialog.MaterialAlertDialogBuilder(activity)
                        .setTitle("Autorización del dueño")
                        .setView(view)
                        .setPositiveButton("Autorizar", null)
                        .setNegativeButton("Cancelar", null)
                        .create();
        // The button listener is replaced after show(), so a click no longer dismisses the dialog
        // automatically and errors stay visible.
        dialog.setOnShowListener(d -> dialog.getButton(
                androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(btn -> {
                    // Checked before reading the PIN so nothing is verified while locked out.
                    long wait = remainingLockMs(activity);
                    if (wait > 0) {
                        til.setError(waitMessage(wait));
                        return;
                    }
                    String pin = etPin.getText() != null
                            ? etPin.getText().toString().trim() : "";
                    if (pin.isEmpty()) {
                        til.setError("Escribe el PIN del dueño");
                        return;
                    }
                    // Blocks repeat submissions while the lookup runs; every branch below
                    // re-enables the button.
                    btn.setEnabled(false);
                    AppExecutors.db(() -> {
                        // Sin dueños con PIN no hay nada contra qué verificar.
                        java.util.List<StaffEntity> owners = AppDatabase.getDatabase(activity)
                                .staffDao().getOwners(email);
                        // Having no owners is not counted as a failed attempt.
                        if (owners.isEmpty()) {
                            AppExecutors.main(() -> {
                                btn.setEnabled(true);
                                til.setError("El dueño aún no tiene PIN. Pídele que "
                                        + "active Ajustes › Usuarios y PIN en su celular.");
                            });
                            return;
                        }
                        StaffEntity authorizer = null;
                        // The first owner whose PIN matches becomes the authorizer.
                        for (StaffEntity owner : owners) {
                            if (PinHasher.verify(pin, owner.pinSalt, owner.pinHash)) {
                                authorizer = owner;
                                break;
                            }
                        }
                        final StaffEntity matched = authorizer;
                        AppExecutors.main(() -> {
                            // Results that arrive after the activity is finishing or destroyed are
                            // dropped.
                            if (activity.isFinishing() || activity.isDestroyed()) return;
                            btn.setEnabled(true);
                            if (matched != null) {
                                resetFailures(activity);
                                dialog.dismiss();
                                action.accept(matched.name);
                            } else {
                                // Counts toward the same global lockout as the PIN lock screen.
                                long lockout = registerFailure(activity);
                                etPin.setText("");
                                til.setError(lockout > 0 ? waitMessage(lockout) : "PIN incorrecto");
                            }
                        });
                    });
                }));
        dialog.show();
    }

    /** {@link #ownerOnly} + abrir la pantalla. */
    public static void openForOwner(android.app.Activity activity, Class<?> screen, String what) {
        // The authorizer's name is ignored here.
        ownerOnly(activity, what,
                authorizer -> activity.startActivity(
                        new android.content.Intent(activity, screen)));
    }

    /** Avisa que la acción es solo para el dueño. */
    public static void toastOwnerOnly(android.content.Context ctx) {
        android.widget.Toast.makeText(ctx,
                "Solo el dueño puede hacer esto", android.widget.Toast.LENGTH_SHORT).show();
    }
}

/*
 * Drives the cloud sync settings screen. render() rebuilds the screen from the device role flags
 * in SyncPrefs and the shared CloudSync.STATUS value, and it runs again on each status change, on
 * restart and whenever the busy flag flips. Button handlers start asynchronous Business
 * operations, and several of them set busy first so the progress bar shows and the buttons are
 * disabled; the shared result() callback clears busy and shows a toast. While this device is the
 * owner, a listener held in membersReg fills the members list, and renderMembers draws one row per
 * member. Dialogs check their input before handing values to Business.
 */
package com.example.fredtechsystem;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import com.example.fredtechsystem.sri.SriSettings;
import com.example.fredtechsystem.sync.Business;
import com.example.fredtechsystem.sync.CloudSync;
import com.example.fredtechsystem.sync.SyncCodec;
import com.example.fredtechsystem.sync.SyncPrefs;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.firestore.ListenerRegistration;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Configuración de la sincronización en la nube.
 *
 * Tres estados posibles:
 *   - Dueño → "nube activada": aquí invita vendedores y los administra.
 *   - Vendedor → "unido a X": aquí ve su serie de facturación y puede salir.
 *   - Apagado → dos entradas: activar la nube (dueño) o unirse con un
 *     código (vendedor).
 */
public class CloudActivity extends AppCompatActivity {

    private TextView tvTitle;
    private TextView tvStatus;
    private ImageView ivIcon;
    /**
     * Shown while an operation started here is in flight, or while the sync status reports state 1
     * or 2.
     */
    private LinearProgressIndicator progress;

    // Bloques alternativos (solo uno visible a la vez).
    private View groupOff;
    /**
     * Shared by the joined-member and pending-request roles; render switches its texts between the
     * two.
     */
    private View groupMember;
    private TextView tvMemberInfo;

    // Panel del dueño.
    private View cardTeam;
    private LinearLayout llMembers;
    private TextView tvMembersEmpty;
    /**
     * Its label and confirmation texts change with the pending flag: leave the business, or cancel
     * the request.
     */
    private MaterialButton btnLeave;

    /**
     * Latest snapshot from the members listener, replaced whole on each update; showMemberDialog
     * also reads it to find emission points already taken.
     */
    private final List<Business.Member> members = new ArrayList<>();
    /**
     * Non-null only while listening; render registers a new listener only when this is null, so it
     * must be set to null after every remove.
     */
    private ListenerRegistration membersReg;
    /**
     * Read by render to keep the progress bar visible; changed only through setBusy so the buttons
     * stay in step.
     */
    private boolean busy;

    /** Estado al momento de abrir la pantalla: si después cambia a un
     *  estado de cierre, se cierra esta pantalla. */
    private CloudSync.Status openedWith;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When no signed-in email is found, setup stops before the layout is set, so no views,
        // listeners or status observer exist for this instance.
        if (Session.requireEmail(this) == null) return;
        setContentView(R.layout.activity_cloud);

        MaterialToolbar toolbar = findViewById(R.id.toolbarCloud);
        toolbar.setNavigationOnClickListener(v -> finish());

        tvTitle = findViewById(R.id.tvCloudTitle);
        tvStatus = findViewById(R.id.tvCloudStatus);
        ivIcon = findViewById(R.id.ivCloudIcon);
        progress = findViewById(R.id.progressCloud);
        groupOff = findViewById(R.id.groupCloudOff);
        groupMember = findViewById(R.id.groupCloudMember);
        tvMemberInfo = findViewById(R.id.tvCloudMemberInfo);
        cardTeam = findViewById(R.id.cardCloudTeam);
        llMembers = findViewById(R.id.llCloudMembers);
        tvMembersEmpty = findViewById(R.id.tvCloudMembersEmpty);
        btnLeave = findViewById(R.id.btnCloudLeave);

        findViewById(R.id.btnCloudEnable).setOnClickListener(v -> enableAsOwner());
        findViewById(R.id.btnCloudJoin).setOnClickListener(v -> showJoinDialog());
        findViewById(R.id.btnCloudInvite).setOnClickListener(v -> invite());
        findViewById(R.id.btnCloudDisconnect).setOnClickListener(v -> confirmDisconnect());
        btnLeave.setOnClickListener(v -> confirmLeave());

        // Captured once. render compares later statuses to it by reference, so any new Status
        // object counts as a change, while the one that was current on opening never closes the
        // screen.
        openedWith = CloudSync.STATUS.getValue();
        // Each status change redraws the whole screen; the observer is bound to this activity's
        // lifecycle.
        CloudSync.STATUS.observe(this, s -> render());
    }

    @Override
    protected void onStop() {
        // Firestore ends an Activity-scoped listener when the Activity stops; render() registers a
        // new one when the screen comes back.
        if (membersReg != null) membersReg.remove();
        membersReg = null;
        super.onStop();
    }

    @Override
    protected void onRestart() {
        // Runs only after onStop, which set membersReg to null, so this render can register the
        // owner listener again.
        super.onRestart();
        render();
    }

    @Override
    protected void onDestroy() {
        // membersReg is normally already null after onStop; this removes any registration still
        // held when the activity is destroyed.
        if (membersReg != null) membersReg.remove();
        super.onDestroy();
    }

    /**
     * Idempotent redraw: every call recomputes visibility, texts, icon colours and the listener
     * state from the current preferences and status, so callers can invoke it after any change
     * without tracking what changed.
     */
    private void render() {
        CloudSync.Status s = CloudSync.STATUS.getValue();
        boolean owner = SyncPrefs.isOwnerDevice(this);
        boolean member = SyncPrefs.isMemberDevice(this);
        // Solicitud pendiente: el vendedor esperando que el dueño apruebe.
        boolean pending = SyncPrefs.isPendingMember(this);
        // A null status maps to 0, which matches none of the numbered cases, so later s.message
        // reads only happen when s is non-null.
        int state = s != null ? s.state : 0;

        // Qué bloque se muestra según el rol de este celular.
        groupOff.setVisibility(owner || member || pending ? View.GONE : View.VISIBLE);
        groupMember.setVisibility(member || pending ? View.VISIBLE : View.GONE);
        cardTeam.setVisibility(owner ? View.VISIBLE : View.GONE);

        progress.setVisibility(busy || state == 1
                || state == 2 ? View.VISIBLE : View.GONE);

        String bizName = SyncPrefs.businessName(this);
        if (owner) {
            // The business name is appended only when present, e.g. "Nube activada · Tienda" for a
            // business named Tienda.
            tvTitle.setText("Nube activada" + (bizName.isEmpty() ? "" : " · " + bizName));
        } else if (member) {
            tvTitle.setText("Vendedor de " + (bizName.isEmpty() ? "el negocio" : bizName));
            // Series is the SRI establishment plus this device's emission point, e.g. estab 001
            // and ptoEmi 003 give "001-003".
            String series = SriSettings.load(this).estab + "-" + SyncPrefs.ptoEmi(this);
            tvMemberInfo.setText("Factura con la serie " + series
                    + "\nFacturas electrónicas: "
                    + (SyncPrefs.canInvoice(this) ? "sí" : "no (notas de venta)")
                    + "\nDescuentos sin PIN del dueño: "
                    + (SyncPrefs.canDiscount(this) ? "sí" : "no"));
            btnLeave.setText("Salir del negocio");
        } else if (pending) {
            tvTitle.setText("Esperando aprobación");
            tvMemberInfo.setText("Le pediste a "
                    + (bizName.isEmpty() ? "el dueño" : bizName)
                    + " unirte con este celular. Cuando el dueño te apruebe "
                    + "en su celular, aquí aparecerán sus productos y podrás vender.");
            btnLeave.setText("Cancelar solicitud");
        } else {
            tvTitle.setText("Sincronización apagada");
        }

        // Mensaje de estado: el del sync, o un texto fijo si la
        // sincronización está apagada.
        String message = s != null ? s.message : null;
        // Active means some role is set; this decides both the status text and the mint icon
        // colour.
        boolean active = owner || member || pending;
        if (!active) {
            // Apagado: aclarar que los datos se guardan solo en el celular.
            message = "Los datos solo están en este celular";
        } else if (s != null && s.lastSyncAt > 0 && state == 3) {
            message += " · " + DateUtils.getRelativeTimeSpanString(
                    s.lastSyncAt, System.currentTimeMillis(),
                    DateUtils.MINUTE_IN_MILLIS);
        }
        tvStatus.setText(message != null ? message : "");

        // Color del ícono: rosa en el estado 5, durazno en el estado 4 o
        // con solicitud pendiente, menta si está activa, azul si apagada.
        int bgRes, fgRes;
        // Checks run in order, so state 5 wins over a pending request and state 4 wins over plain
        // active.
        if (state == 5) {
            bgRes = R.color.pastel_rose; fgRes = R.color.pastel_rose_ink;
        } else if (state == 4 || pending) {
            bgRes = R.color.pastel_peach; fgRes = R.color.pastel_peach_ink;
        } else if (active) {
            bgRes = R.color.pastel_mint; fgRes = R.color.pastel_mint_ink;
        } else {
            bgRes = R.color.pastel_blue; fgRes = R.color.pastel_blue_ink;
        }
        // The background tint colours the circle behind the icon and the image tint colours the
        // glyph, so each state needs both values.
        ivIcon.setBackgroundTintList(
                ContextCompat.getColorStateList(this, bgRes));
        ImageViewCompat.setImageTintList(ivIcon,
                ContextCompat.getColorStateList(this, fgRes));

        // Escuchar a los miembros solo mientras este celular es el dueño.
        if (owner && membersReg == null) {
            membersReg = Business.listenMembers(this, new Business.Result<List<Business.Member>>() {
                @Override public void ok(List<Business.Member> ms) {
                    // The list is replaced rather than merged, so members that were removed in the
                    // cloud disappear on the next update.
                    members.clear();
                    members.addAll(ms);
                    renderMembers();
                }
                @Override public void fail(String m) {
                    // Errors reuse the empty-list label, which renderMembers later overwrites with
                    // its own text.
                    tvMembersEmpty.setText(m);
                    tvMembersEmpty.setVisibility(View.VISIBLE);
                }
            });
        } else if (!owner && membersReg != null) {
            membersReg.remove();
            membersReg = null;
        }

        // Si el estado cambió desde que se abrió la pantalla a 7 u 8,
        // se muestra su mensaje y se cierra esta pantalla.
        if (s != openedWith && (state == 7
                || state == 8)) {
            // state 7 or 8 implies s is non-null because null maps to 0.
            if (s.message != null) toast(s.message);
            finish();
        }
    }

    /**
     * Rebuilds every row from scratch, so it can be called after each listener update without
     * leaving stale rows.
     */
    private void renderMembers() {
        llMembers.removeAllViews();
        List<Business.Member> ordered = new ArrayList<>(members);
        // false sorts before true, and negating isPending puts pending requests first; List.sort
        // is stable, so each group keeps the listener's order.
        ordered.sort((a, b) -> Boolean.compare(!a.isPending(), !b.isPending()));
        LayoutInflater inflater = LayoutInflater.from(this);
        for (Business.Member m : ordered) {
            View row = inflater.inflate(R.layout.item_member, llMembers, false);
            // Falls back to the email when no name is set; if both are empty the initial shows
            // "?".
            String who = m.name.isEmpty() ? m.email : m.name;
            ((TextView) row.findViewById(R.id.tvMemberInitial)).setText(
                    who.isEmpty() ? "?" : who.substring(0, 1).toUpperCase(Locale.ROOT));
            ((TextView) row.findViewById(R.id.tvMemberName)).setText(who);
            TextView tvInfo = row.findViewById(R.id.tvMemberInfo);
            TextView tvChip = row.findViewById(R.id.tvMemberChip);
            if (m.isPending()) {
                tvInfo.setText(m.email + " · quiere unirse");
                tvChip.setText("Solicitud");
                tvChip.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.pastel_peach));
                tvChip.setTextColor(ContextCompat.getColor(this, R.color.pastel_peach_ink));
            } else {
                // The series shown uses the owner's establishment with the member's emission
                // point, matching the format of the member's own info text.
                tvInfo.setText(m.email + " · serie " + SriSettings.load(this).estab + "-" + m.ptoEmi
                        + (m.canInvoice ? " · factura" : ""));
                tvChip.setText("Activo");
                tvChip.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.pastel_mint));
                tvChip.setTextColor(ContextCompat.getColor(this, R.color.pastel_mint_ink));
            }
            // Each row opens the approve dialog for a pending request and the edit dialog for an
            // active member.
            row.setOnClickListener(v -> showMemberDialog(m));
            llMembers.addView(row);
        }
        tvMembersEmpty.setText("Aún no hay vendedores. Invita al primero con un código.");
        // Visibility depends on the unsorted members list, which holds the same items as the rows
        // just drawn.
        tvMembersEmpty.setVisibility(members.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Single place to change busy. It enables or disables the four action buttons, then calls
     * render to show or hide the progress bar.
     */
    private void setBusy(boolean b) {
        busy = b;
        findViewById(R.id.btnCloudEnable).setEnabled(!b);
        findViewById(R.id.btnCloudJoin).setEnabled(!b);
        findViewById(R.id.btnCloudInvite).setEnabled(!b);
        btnLeave.setEnabled(!b);
        render();
    }

    private void toast(String m) {
        Toast.makeText(this, m, Toast.LENGTH_LONG).show();
    }

    // ---- Dueño: quiero sincronizar ----------------------------------

    private void enableAsOwner() {
        // Refuses when the active account differs from the signed-in email, compared
        // case-insensitively, e.g. a device joined to someone else's business.
        String email = Session.getAccount(this);
        if (!email.equalsIgnoreCase(Session.getEmail(this))) {
            toast("Este celular está unido al negocio de otra persona.");
            return;
        }
        setBusy(true);
        // findOwned decides between three paths: create a new business, reconnect a business
        // already tied to this device, or replace local data with one owned from another device.
        Business.findOwned(this, new Business.Result<Business.Existing>() {
            @Override public void ok(Business.Existing existing) {
                // Skips all UI work when the activity is closing, because the dialogs below need a
                // live window.
                if (isFinishing()) return;
                if (existing == null) {
                    // Busy is cleared before the confirmation dialog so that cancelling it leaves
                    // the buttons usable; Activar sets busy again.
                    setBusy(false);
                    new MaterialAlertDialogBuilder(CloudActivity.this)
                            .setTitle("Activar la nube")
                            .setMessage("Se subirán a la nube los productos, clientes, ventas "
                                    + "y la configuración de este celular. Después podrás "
                                    + "invitar a tus vendedores.\n\n"
                                    + "La firma electrónica también se guarda en la nube "
                                    + "(protegida) para que tus vendedores puedan facturar.")
                            .setPositiveButton("Activar", (d, w) -> {
                                setBusy(true);
                                Business.create(CloudActivity.this,
                                        result("¡Nube activada! Ya puedes invitar vendedores."));
                            })
                            .setNegativeButton("Cancelar", null)
                            .show();
                } else if (existing.sameDevice) {
                    // Same device: reconnects without a prompt and without replacing local data
                    // (false), staying busy until result() clears it.
                    Business.connectExisting(CloudActivity.this, existing, false,
                            result("Sincronización reactivada"));
                } else {
                    // El negocio existe en OTRO celular: ¿traer esos datos?
                    setBusy(false);
                    new MaterialAlertDialogBuilder(CloudActivity.this)
                            .setTitle("Ya tienes un negocio en la nube")
                            .setMessage("Tu cuenta ya tiene el negocio \"" + existing.name
                                    + "\" en la nube (de otro celular).\n\n"
                                    + "¿Traer esos datos a este celular? Lo que hay ahora "
                                    + "en este celular se reemplaza, y el celular anterior "
                                    + "dejará de sincronizarse.")
                            .setPositiveButton("Traer los datos", (d, w) -> {
                                setBusy(true);
                                // true asks connectExisting to replace this device's data with the
                                // cloud copy, as the dialog warns.
                                Business.connectExisting(CloudActivity.this, existing, true,
                                        result("Listo. Se están descargando los datos del negocio."));
                            })
                            .setNegativeButton("Cancelar", null)
                            .show();
                }
            }
            @Override public void fail(String msg) {
                setBusy(false);
                toast(msg);
            }
        });
    }

    /**
     * Shared callback for operations that return nothing: clears busy on success and on failure,
     * and toasts okMsg or the error text.
     */
    private Business.Result<Void> result(String okMsg) {
        return new Business.Result<Void>() {
            @Override public void ok(Void v) { setBusy(false); toast(okMsg); }
            @Override public void fail(String msg) { setBusy(false); toast(msg); }
        };
    }

    // ---- Dueño: invitar vendedor -------------------------------------

    private void invite() {
        // Busy stays set until createInvite answers; both callbacks clear it.
        setBusy(true);
        Business.createInvite(this, new Business.Result<String>() {
            @Override public void ok(String code) {
                setBusy(false);
                // Inserts a dash after the first four characters for readability, e.g. ABCD1234
                // becomes ABCD-1234; the join dialog strips it again through cleanCode.
                String formatted = code.substring(0, 4) + "-" + code.substring(4);
                String bizName = SyncPrefs.businessName(CloudActivity.this);
                // The share text is built here so the Compartir button sends the same dashed code
                // shown in the dialog.
                String message = "Únete a " + (bizName.isEmpty() ? "mi negocio" : bizName)
                        + " en Mullu:\n"
                        + "1. Instala la app y entra con TU cuenta de Google.\n"
                        + "2. Ve a Ajustes › Sincronización y equipo › Soy vendedor.\n"
                        + "3. Escribe el código " + formatted + " (vence en 48 horas).";

                // The code is shown in a large selectable TextView so it can be copied from the
                // dialog; setTextSize uses sp and the padding uses pixels.
                TextView tvCode = new TextView(CloudActivity.this);
                tvCode.setText(formatted);
                tvCode.setTextSize(34);
                tvCode.setLetterSpacing(0.12f);
                tvCode.setTextIsSelectable(true);
                tvCode.setGravity(android.view.Gravity.CENTER);
                tvCode.setTextColor(ContextCompat.getColor(CloudActivity.this, R.color.pastel_blue_ink));
                int pad = 24;
                // Less bottom padding (24 / 3 = 8) keeps the code close to the dialog buttons.
                tvCode.setPadding(pad, pad, pad, pad / 3);

                new MaterialAlertDialogBuilder(CloudActivity.this)
                        .setTitle("Código de invitación")
                        .setMessage("El vendedor lo escribe en su celular. Vence en 48 horas. "
                                + "Luego tú apruebas su solicitud aquí.")
                        .setView(tvCode)
                        .setPositiveButton("Compartir", (d, w) -> {
                            // A plain-text send intent wrapped in a chooser lets the owner choose
                            // any sharing app.
                            Intent share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, message);
                            startActivity(Intent.createChooser(share, "Enviar código"));
                        })
                        .setNegativeButton("Cerrar", null)
                        .show();
            }
            @Override public void fail(String msg) {
                setBusy(false);
                toast(msg);
            }
        });
    }

    // ---- Dueño: editar / quitar vendedor ------------------------------

    private void showMemberDialog(Business.Member m) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_member, null);
        ((TextView) view.findViewById(R.id.tvMemberEmail)).setText(m.email);
        TextInputEditText etName = view.findViewById(R.id.etMemberName);
        TextInputEditText etPto = view.findViewById(R.id.etMemberPto);
        TextInputLayout tilPto = view.findViewById(R.id.tilMemberPto);
        MaterialSwitch swInvoice = view.findViewById(R.id.switchMemberInvoice);
        MaterialSwitch swDiscount = view.findViewById(R.id.switchMemberDiscount);
        etName.setText(m.name);

        // Emission points this member may not take: the owner's own SRI value plus every other
        // member's non-empty value; this member's own value is left out so it can keep it.
        List<String> usados = new ArrayList<>();
        usados.add(SriSettings.load(this).ptoEmi);
        for (Business.Member other : members) {
            if (!other.uid.equals(m.uid) && !other.ptoEmi.isEmpty()) usados.add(other.ptoEmi);
        }
        // A member without an emission point gets SyncCodec.nextPtoEmi(usados) as a suggestion
        // based on the used values.
        etPto.setText(m.ptoEmi.isEmpty() ? SyncCodec.nextPtoEmi(usados) : m.ptoEmi);
        // Pending requests start with invoicing switched on; active members show their saved
        // setting.
        swInvoice.setChecked(m.isPending() || m.canInvoice);
        swDiscount.setChecked(m.canDiscount);

        // The positive button gets a null listener here and its real handler in the show listener
        // below, so a validation error leaves the dialog open instead of closing it.
        AlertDialog dialog = new MaterialAlertDialogBuilder(this)
                .setTitle(m.isPending() ? "Aprobar vendedor" : "Editar vendedor")
                .setView(view)
                .setPositiveButton(m.isPending() ? "Aprobar" : "Guardar", null)
                .setNegativeButton("Cancelar", null)
                .setNeutralButton(m.isPending() ? "Rechazar" : "Quitar",
                        (d, w) -> confirmRemove(m))
                .create();
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(v -> {
                    String pto = etPto.getText() != null ? etPto.getText().toString().trim() : "";
                    // Needs exactly three digits other than 000, e.g. 2 and 000 are rejected and
                    // 002 passes.
                    if (!pto.matches("\\d{3}") || "000".equals(pto)) {
                        tilPto.setError("Tres dígitos, por ejemplo 002");
                        return;
                    }
                    // A value already in usados is refused, so no two devices share one emission
                    // point in the establishment's series.
                    if (usados.contains(pto)) {
                        tilPto.setError("Ese punto de emisión ya lo usa otro celular");
                        return;
                    }
                    String name = etName.getText() != null ? etName.getText().toString().trim() : "";
                    // An empty name falls back to the email so the member list always has
                    // something to show.
                    if (name.isEmpty()) name = m.email;
                    // Disabling the button blocks a second save while the first is in flight; fail
                    // enables it again so the user can retry.
                    v.setEnabled(false);
                    Business.saveMember(this, m.uid, name, pto,
                            swInvoice.isChecked(), swDiscount.isChecked(),
                            new Business.Result<Void>() {
                        @Override public void ok(Void x) {
                            // The dialog closes only after saveMember succeeds; the listener then
                            // refreshes the list.
                            dialog.dismiss();
                            toast(m.isPending()
                                    ? "Vendedor aprobado. Su celular se está llenando con tus datos."
                                    : "Guardado");
                        }
                        @Override public void fail(String msg) {
                            v.setEnabled(true);
                            toast(msg);
                        }
                    });
                }));
        dialog.show();
    }

    /**
     * Shared by rejecting a request and removing an active member; the texts depend on isPending,
     * and both call removeMember with the result() callback.
     */
    private void confirmRemove(Business.Member m) {
        String who = m.name.isEmpty() ? m.email : m.name;
        new MaterialAlertDialogBuilder(this)
                .setTitle(m.isPending() ? "Rechazar solicitud" : "Quitar a " + who)
                .setMessage(m.isPending()
                        ? "No podrá entrar al negocio con esa solicitud."
                        : "Su celular dejará de recibir y enviar datos del negocio, "
                        + "y se borrarán de él tus productos, clientes y ventas. "
                        + "Las ventas que ya hizo se quedan en la nube.")
                .setPositiveButton(m.isPending() ? "Rechazar" : "Quitar", (d, w) ->
                        Business.removeMember(this, m.uid,
                                result(m.isPending() ? "Solicitud rechazada" : who + " ya no está en el negocio")))
                .setNegativeButton("Cancelar", null)
                .show();
    }

    // ---- Desconexión --------------------------------------------------

    private void confirmDisconnect() {
        new MaterialAlertDialogBuilder(this)
                .setTitle("Dejar de sincronizar")
                .setMessage("Este celular deja de enviar y recibir cambios. Tus datos se "
                        + "quedan aquí y en la nube, y tus vendedores siguen trabajando. "
                        + "Puedes volver a activarla cuando quieras.")
                .setPositiveButton("Dejar de sincronizar", (d, w) -> {
                    // Business.disconnect takes no callback, so the screen is redrawn right after
                    // the call.
                    Business.disconnect(this);
                    // Removing and clearing the listener here does not depend on the owner flag,
                    // which render would otherwise check before dropping it.
                    if (membersReg != null) {
                        membersReg.remove();
                        membersReg = null;
                    }
                    render();
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

    // ---- Vendedor: tengo un código ------------------------------------
    //
    // El código entra como SOLICITUD y el vendedor espera a que el
    // dueño lo apruebe desde su celular.

    private void showJoinDialog() {
        // The join request goes through the same open-on-error pattern as the member dialog, with
        // the positive button handler attached once the dialog is shown.
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_join_code, null);
        TextInputLayout tilCode = view.findViewById(R.id.tilJoinCode);
        TextInputEditText etCode = view.findViewById(R.id.etJoinCode);

        AlertDialog dialog = new MaterialAlertDialogBuilder(this)
                .setTitle("Unirme a un negocio")
                .setView(view)
                .setPositiveButton("Enviar solicitud", null)
                .setNegativeButton("Cancelar", null)
                .create();
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(v -> {
                    // cleanCode normalises the typed text (for example the dash from a shared
                    // code) before validCode checks it.
                    String code = SyncCodec.cleanCode(etCode.getText() != null
                            ? etCode.getText().toString() : "");
                    if (!SyncCodec.validCode(code)) {
                        tilCode.setError("El código tiene 8 letras y números");
                        return;
                    }
                    v.setEnabled(false);
                    // On success the dialog closes and render shows the pending-request view; on
                    // failure the server message appears on the code field and the button works
                    // again.
                    Business.join(this, code, new Business.Result<String>() {
                        @Override public void ok(String bizName) {
                            dialog.dismiss();
                            toast("Solicitud enviada a "
                                    + (bizName.isEmpty() ? "el dueño" : bizName)
                                    + ". Espera su aprobación.");
                            render();
                        }
                        @Override public void fail(String msg) {
                            v.setEnabled(true);
                            tilCode.setError(msg);
                        }
                    });
                }));
        dialog.show();
    }

    // ---- Vendedor: salir del negocio ----------------------------------

    private void confirmLeave() {
        // Read when the dialog opens; the lambda below captures it, so the button label, the
        // message and the toast all use the same value.
        boolean pending = SyncPrefs.isPendingMember(this);
        new MaterialAlertDialogBuilder(this)
                .setTitle(pending ? "Cancelar solicitud" : "Salir del negocio")
                .setMessage(pending
                        ? "Ya no entrarás al negocio con esta solicitud."
                        : "Se borrarán de este celular los productos, clientes y ventas "
                        + "del negocio, y volverás a tus propios datos. Las ventas que "
                        + "hiciste se quedan en la nube del dueño.")
                .setPositiveButton(pending ? "Cancelar solicitud" : "Salir", (d, w) -> {
                    // Busy stays set until leave answers through result().
                    setBusy(true);
                    Business.leave(this, result(pending ? "Solicitud cancelada"
                            : "Saliste del negocio"));
                })
                .setNegativeButton("Volver", null)
                .show();
    }
}

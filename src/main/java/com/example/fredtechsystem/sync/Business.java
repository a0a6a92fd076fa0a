package com.example.fredtechsystem.sync;

import android.app.Activity;
import android.content.Context;

import com.example.fredtechsystem.AppExecutors;
import com.example.fredtechsystem.Session;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.SetOptions;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * El lado del negocio: crear el equipo, invitar con código, aprobar o
 * sacar miembros, y —del lado del vendedor— unirse con un código
 * o salirse del negocio.
 *
 * Vive en Firestore bajo {@code businesses/{bizId}}. Todo es asíncrono: la UI
 * pide y recibe el resultado por {@link Result}.
 */
public final class Business {

    private Business() {}

    /** Resultado de una operación asíncrona. */
    public interface Result<T> {
        void ok(T value);
        void fail(String message);
    }

    /** Retorno de una búsqueda de negocio del dueño. */
    public static final class Existing {
        public final String bizId;
        public final String name;
        /** true si el doc dice que este dispositivo es su dueño. */
        public final boolean sameDevice;
        final DocumentSnapshot doc;

        Existing(DocumentSnapshot d, String deviceId) {
            // deviceId must be non-null. sameDevice is false when the document has no
            // ownerDeviceId.
            this.doc = d;
            this.bizId = d.getId();
            this.name = orEmpty(d.getString("name"));
            this.sameDevice = deviceId.equals(d.getString("ownerDeviceId"));
        }
    }

    /** Un miembro del negocio, tal como lo ve el dueño. */
    public static final class Member {
        public final String uid;
        public final String email;
        public final String name;
        public final String status;   // "pending" | "active"
        public final String ptoEmi;
        public final boolean canInvoice;
        public final boolean canDiscount;

        Member(DocumentSnapshot d) {
            this.uid = d.getId();
            this.email = orEmpty(d.getString("email"));
            this.name = orEmpty(d.getString("name"));
            this.status = orEmpty(d.getString("status"));
            this.ptoEmi = orEmpty(d.getString("ptoEmi"));
            // A missing or null flag reads as false.
            this.canInvoice = Boolean.TRUE.equals(d.getBoolean("canInvoice"));
            this.canDiscount = Boolean.TRUE.equals(d.getBoolean("canDiscount"));
        }

        public boolean isPending() { return "pending".equals(status); }
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    /** Vigencia de una invitación nueva. */
    public static final long INVITE_HOURS = 48;

    // ---------------------------------------------------------------- dueño

    private static FirebaseFirestore fs() {
        return FirebaseFirestore.getInstance();
    }

    private static DocumentReference biz(String bizId) {
        return fs().collection("businesses").document(bizId);
    }

    // ------------------------------------------------ activar o reanudar la nube

    /**
     * Busca el negocio cuyo dueño es la cuenta con sesión. Entrega null si no
     * hay ninguno.
     */
    public static void findOwned(Context ctx, Result<Existing> cb) {
        final Context app = ctx.getApplicationContext();
        CloudAuth.ensure(app, (ok, msg) -> {
            if (!ok) { cb.fail(msg); return; }
            fs().collection("businesses")
                    .whereEqualTo("ownerUid", CloudAuth.uid()).limit(1).get()
                    .addOnSuccessListener(snap -> {
                        // limit(1) means the loop runs at most once. No match yields ok(null), not
                        // fail.
                        Existing found = null;
                        for (QueryDocumentSnapshot d : snap) {
                            found = new Existing(d, SyncPrefs.deviceId(app));
                        }
                        cb.ok(found);
                    })
                    .addOnFailureListener(e -> cb.fail(friendly(e)));
        });
    }

    /**
     * La cuenta del dueño crea el negocio en la nube. La sincronización se
     * enciende solo si el documento se guardó.
     */
    public static void create(Context ctx, Result<Void> cb) {
        final Context app = ctx.getApplicationContext();
        final String acct = Session.getAccount(app);
        final String email = Session.getEmail(app);
        // Only a session whose account equals its email, ignoring case, may create the business. A
        // null value on either side is rejected.
        if (acct == null || email == null
                || !acct.equalsIgnoreCase(email)) {
            cb.fail("Solo el dueño (con su propia cuenta) puede activar la nube del negocio.");
            return;
        }
        final Map<String, Object> config = CloudSync.configMap(app);
        final String name = String.valueOf(config.get("businessName"));
        final String deviceId = SyncPrefs.deviceId(app);
        final DocumentReference ref = fs().collection("businesses").document();

        Map<String, Object> doc = new HashMap<>();
        doc.put("ownerUid", CloudAuth.uid());
        doc.put("ownerEmail", acct);
        doc.put("name", name);
        doc.put("ownerDeviceId", deviceId);
        doc.put("createdAt", FieldValue.serverTimestamp());
        doc.put("config", config);

        ref.set(doc)
                .addOnSuccessListener(v -> CloudSync.run(() -> {
                    // todo lo local se marca para subir
                    CloudSync.storeFor(app, email).markAllDirty();
                    SyncPrefs.resetCursors(app);
                    SyncPrefs.setOwner(app, ref.getId(), acct, name);
                    AppExecutors.main(() -> { CloudSync.start(app); cb.ok(null); });
                }))
                .addOnFailureListener(e -> cb.fail(friendly(e)));
    }

    /**
     * La cuenta del dueño retoma su negocio desde este celular. Este
     * dispositivo pasa a ser el dueño; el anterior, si era otro, pasa a la
     * lista de dispositivos adoptados.
     */
    public static void connectExisting(Context ctx, Existing e, boolean replaceLocal,
                                       Result<Void> cb) {
        final Context app = ctx.getApplicationContext();
        final String acct = Session.getAccount(app);
        final String email = Session.getEmail(app);
        final String deviceId = SyncPrefs.deviceId(app);
        // Read from the snapshot taken by findOwned, not re-read, so it reflects the owner device
        // at lookup time.
        final String previousDevice = e.doc.getString("ownerDeviceId");

        final Map<String, Object> upd = new HashMap<>();
        upd.put("ownerDeviceId", deviceId);
        // arrayUnion adds the old device only if it is absent, and merge keeps every other field
        // of the business document.
        if (previousDevice != null && !previousDevice.equals(deviceId)) {
            upd.put("pastOwnerDevices", FieldValue.arrayUnion(previousDevice));
        }
        biz(e.bizId).set(upd, SetOptions.merge())
                .addOnSuccessListener(v -> CloudSync.run(() -> {
                    if (previousDevice != null && !previousDevice.equals(deviceId)) {
                        SyncPrefs.addAdoptedDevice(app, previousDevice);
                    }
                    // los adoptados que ya vienen en el doc
                    Object past = e.doc.get("pastOwnerDevices");
                    if (past instanceof List) {
                        for (Object di : (List<?>) past) {
                            if (di instanceof String) SyncPrefs.addAdoptedDevice(app, (String) di);
                        }
                    }
                    // The wipe runs before resetCursors and setOwner, so the restart begins from
                    // an empty local scope.
                    if (replaceLocal) CloudSync.storeFor(app, email).wipeScope();
                    SyncPrefs.resetCursors(app);
                    SyncPrefs.setOwner(app, e.bizId, acct, e.name);
                    AppExecutors.main(() -> { CloudSync.start(app); cb.ok(null); });
                }))
                .addOnFailureListener(err -> cb.fail(friendly(err)));
    }

    /**
     * El dueño apaga la nube en ESTE celular. El doc del negocio no se borra.
     */
    public static void disconnect(Context ctx) {
        Context app = ctx.getApplicationContext();
        // This runs synchronously with no callback and never touches Firestore.
        CloudSync.stop();
        SyncPrefs.clear(app, null);
    }

    // ------------------------------------------------------------- invitación

    /**
     * El dueño genera un código de invitación, vigente
     * {@link #INVITE_HOURS} horas, y obtiene el código en claro para mostrarlo
     * y compartirlo.
     */
    public static void createInvite(Context ctx, Result<String> cb) {
        Context app = ctx.getApplicationContext();
        // The code is the document ID in "invites". set() replaces any existing invite with the
        // same code.
        final String code = SyncCodec.inviteCode(RANDOM);

        // Expects a Firebase session and a business already in prefs. There is no CloudAuth.ensure
        // here, so uid() may be null.
        Map<String, Object> inv = new HashMap<>();
        inv.put("bizId", SyncPrefs.bizId(app));
        inv.put("ownerUid", CloudAuth.uid());
        inv.put("ownerEmail", SyncPrefs.scopeEmail(app));
        inv.put("businessName", SyncPrefs.businessName(app));
        inv.put("createdAt", FieldValue.serverTimestamp());
        // This uses the device clock, not server time: 48 × 3,600,000 = 172,800,000 ms after now.
        // createdAt, by contrast, is server time.
        inv.put("expiresAt", new Timestamp(new Date(
                System.currentTimeMillis() + INVITE_HOURS * 3600_000L)));

        fs().collection("invites").document(code).set(inv)
                .addOnSuccessListener(v -> cb.ok(code))
                .addOnFailureListener(e -> cb.fail(friendly(e)));
    }

    /**
     * Oye en vivo la subcolección de miembros del negocio. Devuelve el
     * registro para poder darlo de baja cuando la pantalla se cierre.
     */
    public static ListenerRegistration listenMembers(Activity screen,
                                                     Result<List<Member>> cb) {
        return biz(SyncPrefs.bizId(screen)).collection("members")
                .addSnapshotListener(screen, (snap, err) -> {
                    if (err != null) { cb.fail(friendly(err)); return; }
                    List<Member> out = new ArrayList<>();
                    if (snap != null) {
                        for (QueryDocumentSnapshot d : snap) out.add(new Member(d));
                    }
                    cb.ok(out);   // el listener ya llega en el hilo principal
                });
    }

    /** Aprueba o actualiza un miembro: lo deja {@code active} con sus datos y permisos. */
    public static void saveMember(Context ctx, String uid, String name, String ptoEmi,
                                  boolean canInvoice, boolean canDiscount,
                                  Result<Void> cb) {
        // With merge, email, deviceId, inviteCode and requestedAt from the join survive.
        // approvedAt is rewritten on every save, and a missing document is created.
        Map<String, Object> patch = new HashMap<>();
        patch.put("status", "active");
        patch.put("name", name);
        patch.put("ptoEmi", ptoEmi);
        patch.put("canInvoice", canInvoice);
        patch.put("canDiscount", canDiscount);
        patch.put("approvedAt", FieldValue.serverTimestamp());
        biz(SyncPrefs.bizId(ctx)).collection("members").document(uid)
                .set(patch, SetOptions.merge())
                .addOnSuccessListener(v -> cb.ok(null))
                .addOnFailureListener(e -> cb.fail(friendly(e)));
    }

    /** Borra el doc del miembro. */
    public static void removeMember(Context ctx, String uid, Result<Void> cb) {
        // Deleting a member document that does not exist still succeeds.
        biz(SyncPrefs.bizId(ctx)).collection("members").document(uid)
                .delete()
                .addOnSuccessListener(v -> cb.ok(null))
                .addOnFailureListener(e -> cb.fail(friendly(e)));
    }

    // ---------------------------------------------------------------- vendedor

    /**
     * El vendedor escribió el código de invitación. Se lee la invitación, se
     * valida, y el vendedor se anota como miembro {@code pending}; luego se
     * enciende su sincronización. Entrega el nombre del negocio.
     */
    public static void join(Context ctx, String typedCode, Result<String> cb) {
        final Context app = ctx.getApplicationContext();
        // The code is cleaned before validation, so the check and the lookup see the same string.
        final String code = SyncCodec.cleanCode(typedCode);
        if (!SyncCodec.validCode(code)) {
            cb.fail("El código tiene 8 letras y números. Revísalo.");
            return;
        }
        final String acct = Session.getAccount(app);

        CloudAuth.ensure(app, (ok, msg) -> {
            if (!ok) { cb.fail(msg); return; }

            // Se lee la invitación directamente de la colección "invites".
            fs().collection("invites").document(code).get()
                    .addOnSuccessListener(doc -> {
                        if (!doc.exists()) {
                            cb.fail("Ese código no existe. Pide al dueño uno nuevo.");
                            return;
                        }
                        Timestamp exp = doc.getTimestamp("expiresAt");
                        // An invite without expiresAt never expires. The comparison uses the
                        // device clock.
                        if (exp != null && exp.toDate().getTime() < System.currentTimeMillis()) {
                            cb.fail("El código ya venció. Pide al dueño uno nuevo.");
                            return;
                        }
                        String bizId = doc.getString("bizId");
                        String ownerEmail = doc.getString("ownerEmail");
                        String bizName = orEmpty(doc.getString("businessName"));
                        // A missing businessName is allowed and becomes "". Without bizId or
                        // ownerEmail the member cannot be written.
                        if (bizId == null || ownerEmail == null) {
                            cb.fail("Código inválido.");
                            return;
                        }
                        // If there is no local account, acct is null and equalsIgnoreCase returns
                        // false, so this check does not reject.
                        if (ownerEmail.equalsIgnoreCase(acct)) {
                            cb.fail("Este código es de tu propio negocio. En el celular "
                                    + "del vendedor entra con la cuenta de Google del vendedor.");
                            return;
                        }

                        // Me anoto yo mismo como pendiente, bajo mi propio uid.
                        String name = CloudAuth.displayName().isEmpty()
                                ? acct : CloudAuth.displayName();
                        Map<String, Object> member = new HashMap<>();
                        member.put("email", acct);
                        member.put("name", name);
                        member.put("status", "pending");
                        member.put("inviteCode", code);
                        member.put("deviceId", SyncPrefs.deviceId(app));
                        member.put("requestedAt", FieldValue.serverTimestamp());

                        // This is a plain set without merge. Joining again replaces the whole
                        // document, so an active member goes back to pending and loses name,
                        // ptoEmi and permissions.
                        biz(bizId).collection("members").document(CloudAuth.uid())
                                .set(member)
                                .addOnSuccessListener(v -> {
                                    // queda "pendiente" hasta que el dueño lo apruebe
                                    SyncPrefs.setPendingMember(app, bizId, acct,
                                            ownerEmail, bizName, name);
                                    CloudSync.start(app);
                                    cb.ok(bizName);
                                })
                                .addOnFailureListener(e -> cb.fail(friendly(e)));
                    })
                    .addOnFailureListener(e -> cb.fail(friendly(e)));
        });
    }

    /** El vendedor se sale del negocio: borra su doc de miembro y suelta los datos locales. */
    public static void leave(Context ctx, Result<Void> cb) {
        String bizId = SyncPrefs.bizId(ctx.getApplicationContext());
        String uid = CloudAuth.uid();
        // With no business or no Firebase user there is nothing remote to delete, so only the
        // local side is detached.
        if (bizId == null || uid == null) {
            CloudSync.detach("Saliste del negocio.", true);
            cb.ok(null);
            return;
        }
        biz(bizId).collection("members").document(uid).delete()
                .addOnCompleteListener(t -> {
                    CloudSync.detach("Saliste del negocio. Se borraron de este celular sus datos.", true);
                    cb.ok(null);   // ok aunque el delete fallara: ya me voy
                });
    }

    // ------------------------------------------------------------------ ayuda

    /** Traduce los errores crudos de Firestore a algo legible. */
    static String friendly(Exception e) {
        String raw = CloudAuth.messageOf(e);
        // Matching is by substring of the raw message. A permission error is checked before
        // connectivity, and "offline" is matched in any case.
        if (raw.contains("PERMISSION_DENIED")) {
            return "La nube no dio permiso. Revisa que las reglas de Firestore estén publicadas.";
        }
        if (raw.contains("UNAVAILABLE") || raw.toLowerCase().contains("offline")) {
            return "Sin conexión a internet. Inténtalo otra vez.";
        }
        // Any other error is shown as its raw message.
        return raw;
    }

    private static String orEmpty(String s) { return s != null ? s : ""; }
}

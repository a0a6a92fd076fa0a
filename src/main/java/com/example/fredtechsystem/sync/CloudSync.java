package com.example.fredtechsystem.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.room.InvalidationTracker;

import com.example.fredtechsystem.Access;
import com.example.fredtechsystem.AppExecutors;
import com.example.fredtechsystem.Session;
import com.example.fredtechsystem.database.AppDatabase;
import com.example.fredtechsystem.sri.P12Signature;
import com.example.fredtechsystem.sri.SriSettings;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.Blob;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.firestore.WriteBatch;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * El motor de la nube. En el celular del dueño o de un vendedor activo sube las filas
 * sucias, las lápidas y las fotos del alcance a {@code businesses/{bizId}/<colección>/{syncId}},
 * y baja lo que cambió después del cursor de cada colección. Vigila además el documento del
 * negocio (dueño) o el propio documento de miembro (vendedor). Todo el trabajo corre en un solo
 * hilo; el estado se publica en {@link #STATUS}.
 */
public final class CloudSync {

    private CloudSync() {}

    /** Un estado publicado: cada cambio es un objeto nuevo. */
    public static final class Status {
        public final int state;
        public final String message;
        public final long lastSyncAt;

        Status(int state, String message, long lastSyncAt) {
            this.state = state;
            this.message = message;
            this.lastSyncAt = lastSyncAt;
        }
    }

    static final int OFF = 0, CONNECTING = 1, SYNCING = 2, SYNCED = 3, WAITING = 4, ERROR = 5,
            JOINED = 7, DETACHED = 8;

    private static final MutableLiveData<Status> STATE = new MutableLiveData<>(new Status(OFF, null, 0L));
    public static final LiveData<Status> STATUS = STATE;

    private static final String TAG = "CloudSync";
    /** Filas por tanda de subida: un WriteBatch admite 500 escrituras. */
    private static final int PUSH = 400;
    /** Documentos por página de bajada; más que una tanda, para que una página nunca quede dentro de un mismo sello. */
    private static final int PULL = 1000;
    private static final int PHOTOS = 20;
    private static final long POLL_MS = 60_000L;
    private static final long MAX_RETRY_MS = 300_000L;

    private static final ScheduledExecutorService WORKER =
            Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, TAG));

    private static volatile Context app;
    /** Sube en cada start/stop: el trabajo de una generación anterior se abandona. */
    private static volatile int gen;
    private static final List<ListenerRegistration> regs = new ArrayList<>();
    /** Observador de cambios locales; no nulo mientras corren los ciclos. */
    private static InvalidationTracker.Observer local;
    private static AppDatabase observed;
    private static ScheduledFuture<?> timer;
    private static final AtomicBoolean queued = new AtomicBoolean();
    /** El próximo ciclo es el primero sobre los datos del dueño: termina publicando 7. */
    private static volatile boolean joining;
    private static long retryMs;
    private static volatile int lastState = OFF;
    private static volatile long lastSyncAt;
    /** Por colección, los documentos ya aplicados con el sello exacto de su cursor. */
    private static final Map<String, Set<String>> atCursor = new ConcurrentHashMap<>();

    // ---------------------------------------------------------------- ciclo de vida

    public static synchronized void start(Context ctx) {
        app = ctx.getApplicationContext();
        halt();
        final int g = gen;
        if (SyncPrefs.bizId(app) == null
                || !(SyncPrefs.isActive(app) || SyncPrefs.isPendingMember(app))) {
            publish(OFF, null);
            return;
        }
        publish(CONNECTING, "Conectando con la nube…");
        CloudAuth.ensure(app, (ok, msg) -> {
            if (g != gen) return;
            if (!ok) publish(ERROR, msg);
            else watch(g);
        });
    }

    public static void stop() {
        halt();
        publish(OFF, null);
        // Quien va a cerrar la base desde otro hilo espera el paso que ya estaba en curso.
        if (Looper.myLooper() != Looper.getMainLooper() && !TAG.equals(Thread.currentThread().getName())) {
            try {
                WORKER.submit(() -> { }).get(5, TimeUnit.SECONDS);
            } catch (Exception ignored) { }
        }
    }

    /** Corre un trabajo en el hilo de la sincronización, en orden con los ciclos. */
    public static void run(Runnable job) {
        WORKER.execute(() -> {
            try {
                job.run();
            } catch (RuntimeException e) {
                Log.e(TAG, "Trabajo de sincronización fallido", e);
            }
        });
    }

    /**
     * Suelta el negocio: apaga la sincronización, vuelve a los datos propios de la cuenta y, si
     * este celular era vendedor, borra su copia de los datos del negocio.
     */
    public static void detach(String message, boolean wipeLocal) {
        Context c = app;
        if (SyncPrefs.bizId(c) == null) {
            SyncPrefs.clear(c, message);
            return;
        }
        String scope = SyncPrefs.scopeEmail(c);
        boolean wasMember = SyncPrefs.ROLE_MEMBER.equals(SyncPrefs.role(c));
        String own = Session.getAccount(c);
        stop();
        SyncPrefs.clear(c, message);
        Session.setEmail(c, own);
        Access.loadFor(c, own);
        run(() -> {
            if (wipeLocal && wasMember && scope != null && !scope.equalsIgnoreCase(own)) {
                storeFor(c, scope).wipeScope();
            }
            publish(DETACHED, message);
        });
    }

    static SyncStore storeFor(Context ctx, String email) {
        return new SyncStore(AppDatabase.getDatabase(ctx), email, SyncPrefs.deviceId(ctx),
                SyncPrefs.adoptedDevices(ctx));
    }

    /** La configuración del negocio que se guarda en la nube para sus vendedores. */
    public static Map<String, Object> configMap(Context ctx) {
        Map<String, Object> m = new HashMap<>();
        for (Map.Entry<String, ?> e : Session.prefs(ctx).getAll().entrySet()) {
            if (isConfigKey(e.getKey())) m.put(e.getKey(), e.getValue());
        }
        m.put("businessName", Session.prefs(ctx).getString("business_name", ""));
        Object[] firma = SriSettings.exportFirma(ctx);
        if (firma != null) {
            Map<String, Object> f = new HashMap<>();
            f.put("p12", Blob.fromBytes((byte[]) firma[0]));
            f.put("password", firma[1]);
            f.put("name", firma[2]);
            m.put("firma", f);
        }
        return m;
    }

    /** Los datos del negocio y de facturación; la clave cifrada de la firma se queda en el celular. */
    private static boolean isConfigKey(String key) {
        return (key.startsWith("business_") || key.startsWith("sri_")) && !SriSettings.isFirmaKey(key);
    }

    private static synchronized void halt() {
        gen++;
        for (ListenerRegistration r : regs) r.remove();
        regs.clear();
        if (timer != null) timer.cancel(false);
        timer = null;
        if (local != null) {
            InvalidationTracker.Observer o = local;
            AppDatabase db = observed;
            WORKER.execute(() -> db.getInvalidationTracker().removeObserver(o));
            local = null;
        }
        joining = false;
        retryMs = 0;
        atCursor.clear();
    }

    private static void publish(int state, String message) {
        if (state == SYNCED || state == JOINED) lastSyncAt = System.currentTimeMillis();
        lastState = state;
        Status s = new Status(state, message, lastSyncAt);
        AppExecutors.main(() -> STATE.setValue(s));
    }

    private static DocumentReference business() {
        return FirebaseFirestore.getInstance().collection("businesses").document(SyncPrefs.bizId(app));
    }

    // ---------------------------------------------------------------- vigilancia

    private static synchronized void watch(int g) {
        if (g != gen) return;
        if (SyncPrefs.isOwnerDevice(app)) {
            regs.add(business().addSnapshotListener((d, err) -> {
                if (g != gen) return;
                if (err != null) publish(ERROR, Business.friendly(err));
                else if (d.exists()) ownerDoc(d);
            }));
            cycles(g);
        } else {
            regs.add(business().collection("members").document(CloudAuth.uid())
                    .addSnapshotListener((d, err) -> {
                        if (g != gen) return;
                        if (err != null) publish(ERROR, Business.friendly(err));
                        else memberDoc(g, d);
                    }));
        }
    }

    private static void ownerDoc(DocumentSnapshot d) {
        if (!SyncPrefs.deviceId(app).equals(d.getString("ownerDeviceId"))) {
            detach("El negocio ahora se sincroniza desde otro celular. Este celular dejó de sincronizarse.", false);
            return;
        }
        String name = d.getString("name");
        if (name != null) SyncPrefs.setBusinessName(app, name);
    }

    private static void memberDoc(int g, DocumentSnapshot d) {
        String biz = SyncPrefs.businessName(app);
        if (!d.exists()) {
            detach(SyncPrefs.isPendingMember(app)
                    ? "Tu solicitud para unirte a " + biz + " ya no está."
                    : "Ya no eres parte de " + biz + ". Se borraron de este celular sus datos.", true);
            return;
        }
        if (!SyncPrefs.STATUS_ACTIVE.equals(d.getString("status"))) {
            publish(WAITING, "Esperando que el dueño apruebe tu solicitud");
            return;
        }
        boolean approved = SyncPrefs.isPendingMember(app);
        SyncPrefs.setMemberData(app, SyncPrefs.STATUS_ACTIVE, orEmpty(d.getString("name")),
                orEmpty(d.getString("ptoEmi")), SyncPrefs.startSequential(app),
                SyncPrefs.startSequentialCreditNote(app), Boolean.TRUE.equals(d.getBoolean("canInvoice")),
                Boolean.TRUE.equals(d.getBoolean("canDiscount")));
        if (approved) {
            Session.setEmail(app, SyncPrefs.scopeEmail(app));
            joining = true;
        }
        Access.loadFor(app, Session.getEmail(app));
        cycles(g);
    }

    /** Enciende los ciclos: uno ahora, otro con cada cambio local y uno cada tanto. */
    private static synchronized void cycles(int g) {
        if (g != gen) return;
        if (local != null) {
            kick();
            return;
        }
        List<String> names = new ArrayList<>();
        for (SyncSchema.Table t : SyncSchema.TABLES) names.add(t.name);
        AppDatabase db = AppDatabase.getDatabase(app);
        InvalidationTracker.Observer o = new InvalidationTracker.Observer(names.toArray(new String[0])) {
            @Override public void onInvalidated(@NonNull Set<String> tables) {
                kick();
            }
        };
        local = o;
        observed = db;
        WORKER.execute(() -> db.getInvalidationTracker().addObserver(o));
        kick();
    }

    private static void kick() {
        if (queued.compareAndSet(false, true)) {
            WORKER.execute(() -> {
                queued.set(false);
                cycle();
            });
        }
    }

    private static synchronized void schedule(int g, long delayMs) {
        if (g != gen || local == null) return;
        if (timer != null) timer.cancel(false);
        timer = WORKER.schedule(CloudSync::kick, delayMs, TimeUnit.MILLISECONDS);
    }

    // ---------------------------------------------------------------- un ciclo

    /** Corta el ciclo si la sincronización se detuvo o reinició. */
    private static void check(int g) {
        if (g != gen) throw new CancellationException();
    }

    private static void cycle() {
        final int g;
        synchronized (CloudSync.class) {
            g = gen;
            if (local == null) return;
        }
        Context c = app;
        boolean owner = SyncPrefs.isOwnerDevice(c);
        if (!owner && !SyncPrefs.isMemberDevice(c)) return;
        boolean first = joining;
        SyncStore store = storeFor(c, SyncPrefs.scopeEmail(c));
        boolean[] worked = {false};
        Runnable working = () -> {
            if (!worked[0]) publish(SYNCING, "Sincronizando…");
            worked[0] = true;
        };
        long next = POLL_MS;
        try {
            DocumentReference biz = business();
            if (first) applyConfig(c, Tasks.await(biz.get()));
            push(g, c, store, biz, owner, working);
            pull(g, c, store, biz, working);
            check(g);
            if (first) {
                joining = false;
                publish(JOINED, "Ya eres parte de " + SyncPrefs.businessName(c)
                        + ". Este celular trabaja ahora con sus datos.");
            } else if (worked[0] || lastState != JOINED) {
                publish(SYNCED, "Sincronizado");
            }
            retryMs = 0;
        } catch (CancellationException e) {
            return;
        } catch (Exception e) {
            if (g != gen) return;
            Exception cause = e instanceof ExecutionException && e.getCause() instanceof Exception
                    ? (Exception) e.getCause() : e;
            Log.w(TAG, "Ciclo fallido", cause);
            if (cause instanceof FirebaseFirestoreException && ((FirebaseFirestoreException) cause).getCode()
                    == FirebaseFirestoreException.Code.UNAVAILABLE) {
                publish(WAITING, "Sin conexión. " + store.pendingCount() + " cambios esperan para subir");
            } else {
                publish(ERROR, Business.friendly(cause));
            }
            retryMs = Math.min(Math.max(retryMs * 2, 5_000L), MAX_RETRY_MS);
            next = retryMs;
        }
        schedule(g, next);
    }

    private static void push(int g, Context c, SyncStore store, DocumentReference biz, boolean owner,
                             Runnable working) throws Exception {
        String device = SyncPrefs.deviceId(c);
        SyncStore.XmlSource xmls = key -> {
            File f = SriSettings.authorizedXml(c, key);
            try {
                return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : null;
            } catch (IOException e) {
                return null;
            }
        };
        for (SyncSchema.Table t : SyncSchema.TABLES) {
            CollectionReference col = biz.collection(t.collection);
            List<Map<String, Object>> rows;
            do {
                check(g);
                rows = store.dirty(t, PUSH);
                if (rows.isEmpty()) break;
                working.run();
                WriteBatch batch = FirebaseFirestore.getInstance().batch();
                for (Map<String, Object> row : rows) {
                    Map<String, Object> doc = store.pushDoc(t, row, owner, xmls);
                    if (doc != null) {
                        batch.set(col.document((String) row.get(SyncSchema.COL_ID)), stamped(doc, device),
                                SetOptions.merge());
                    }
                }
                Tasks.await(batch.commit());
                for (Map<String, Object> row : rows) {
                    store.markClean(t.name, (Long) row.get("id"), (Long) row.get(SyncSchema.COL_VERSION));
                }
            } while (rows.size() == PUSH);
        }

        List<String[]> tombs;
        do {
            check(g);
            tombs = store.tombstones(PUSH);
            if (tombs.isEmpty()) break;
            working.run();
            WriteBatch batch = FirebaseFirestore.getInstance().batch();
            for (String[] tb : tombs) {
                Map<String, Object> doc = new HashMap<>();
                doc.put(SyncCodec.F_DELETED, true);
                batch.set(biz.collection(collectionOf(tb[0])).document(tb[1]), stamped(doc, device),
                        SetOptions.merge());
            }
            Tasks.await(batch.commit());
            for (String[] tb : tombs) store.dropTombstone(tb[0], tb[1]);
        } while (tombs.size() == PUSH);

        if (!SyncPrefs.photosSeeded(c)) {
            store.seedPhotos();
            SyncPrefs.setPhotosSeeded(c);
        }
        CollectionReference photos = biz.collection(SyncSchema.PHOTOS_COLLECTION);
        List<Object[]> queue;
        do {
            check(g);
            queue = store.photoQueue(PHOTOS);
            if (queue.isEmpty()) break;
            working.run();
            WriteBatch batch = FirebaseFirestore.getInstance().batch();
            for (Object[] q : queue) {
                String sid = (String) q[1];
                String uri = (String) q[2];
                byte[] jpeg = uri != null ? PhotoCodec.encode(c, uri) : null;
                // Sin producto, o una foto que no se puede leer: la entrada se descarta sin subir nada.
                if (sid == null || (uri != null && jpeg == null)) continue;
                Map<String, Object> doc = new HashMap<>();
                doc.put("jpeg", jpeg != null ? Blob.fromBytes(jpeg) : FieldValue.delete());
                batch.set(photos.document(sid), stamped(doc, device), SetOptions.merge());
            }
            Tasks.await(batch.commit());
            for (Object[] q : queue) store.dropPhotoQueue((Long) q[0]);
        } while (queue.size() == PHOTOS);
    }

    private static Map<String, Object> stamped(Map<String, Object> doc, String device) {
        doc.put(SyncCodec.F_SERVER_TIME, FieldValue.serverTimestamp());
        doc.put(SyncCodec.F_WRITER, device);
        return doc;
    }

    private static String collectionOf(String table) {
        for (SyncSchema.Table t : SyncSchema.TABLES) {
            if (t.name.equals(table)) return t.collection;
        }
        return table;
    }

    private interface Apply {
        void to(List<DocumentSnapshot> docs) throws IOException;
    }

    private static void pull(int g, Context c, SyncStore store, DocumentReference biz, Runnable working)
            throws Exception {
        for (SyncSchema.Table t : SyncSchema.TABLES) {
            pull(g, c, biz.collection(t.collection), t.collection, working, docs -> {
                List<Map<String, Object>> list = new ArrayList<>();
                for (DocumentSnapshot d : docs) {
                    Map<String, Object> m = d.getData();
                    m.put(SyncCodec.F_DOC_ID, d.getId());
                    list.add(m);
                }
                for (SyncStore.PendingFile f : store.apply(t, list)) {
                    File out = SriSettings.authorizedXml(c, f.accessKey);
                    File dir = out.getParentFile();
                    if (dir != null && !dir.exists() && !dir.mkdirs()) throw new IOException("carpeta");
                    try (FileOutputStream o = new FileOutputStream(out)) {
                        o.write(f.content.getBytes(StandardCharsets.UTF_8));
                    }
                }
            });
        }
        pull(g, c, biz.collection(SyncSchema.PHOTOS_COLLECTION), SyncSchema.PHOTOS_COLLECTION, working, docs -> {
            for (DocumentSnapshot d : docs) {
                Blob jpeg = d.getBlob("jpeg");
                Timestamp su = d.getTimestamp(SyncCodec.F_SERVER_TIME);
                String uri = jpeg == null ? null : PhotoCodec.save(c, d.getId(),
                        su.getSeconds() + ":" + su.getNanoseconds(), jpeg.toBytes());
                String prev = store.applyPhoto(d.getId(), uri);
                if (prev != null && !prev.equals(uri)) PhotoCodec.deleteIfOurs(c, prev);
            }
        });
    }

    /**
     * Baja por páginas lo que tiene sello {@code >=} el cursor. Una escritura en tanda da el mismo
     * sello a todos sus documentos, así que los del sello del cursor se vuelven a pedir y se
     * saltan los ya aplicados.
     */
    private static void pull(int g, Context c, CollectionReference col, String key, Runnable working,
                             Apply apply) throws Exception {
        String su = SyncCodec.F_SERVER_TIME;
        Set<String> seen = atCursor.computeIfAbsent(key, k -> new HashSet<>());
        List<DocumentSnapshot> page;
        do {
            check(g);
            long[] cur = SyncPrefs.cursor(c, key);
            Timestamp from = new Timestamp(cur[0], (int) cur[1]);
            page = Tasks.await(col.whereGreaterThanOrEqualTo(su, from).orderBy(su).limit(PULL).get())
                    .getDocuments();
            List<DocumentSnapshot> fresh = new ArrayList<>();
            for (DocumentSnapshot d : page) {
                if (!(from.equals(d.getTimestamp(su)) && seen.contains(d.getId()))) fresh.add(d);
            }
            if (fresh.isEmpty()) return;
            working.run();
            check(g);
            apply.to(fresh);
            Timestamp last = page.get(page.size() - 1).getTimestamp(su);
            if (!last.equals(from)) seen.clear();
            for (DocumentSnapshot d : page) {
                if (last.equals(d.getTimestamp(su))) seen.add(d.getId());
            }
            SyncPrefs.setCursor(c, key, last.getSeconds(), last.getNanoseconds());
        } while (page.size() == PULL);
    }

    /** El vendedor recibe la configuración del negocio y su firma. */
    @SuppressWarnings("unchecked")
    private static void applyConfig(Context c, DocumentSnapshot biz) {
        Object config = biz.get("config");
        if (!(config instanceof Map)) return;
        SharedPreferences.Editor e = Session.prefs(c).edit();
        for (Map.Entry<String, Object> en : ((Map<String, Object>) config).entrySet()) {
            Object v = en.getValue();
            if (!isConfigKey(en.getKey())) continue;
            // En la nube todo número es Long; los ajustes numéricos del negocio son int.
            if (v instanceof String) e.putString(en.getKey(), (String) v);
            else if (v instanceof Boolean) e.putBoolean(en.getKey(), (Boolean) v);
            else if (v instanceof Number) e.putInt(en.getKey(), ((Number) v).intValue());
        }
        e.apply();
        Object firma = ((Map<String, Object>) config).get("firma");
        if (firma instanceof Map) {
            Map<String, Object> f = (Map<String, Object>) firma;
            try {
                SriSettings.importFirmaBytes(c, ((Blob) f.get("p12")).toBytes(), (String) f.get("password"),
                        (String) f.get("name"));
            } catch (P12Signature.FirmaException ex) {
                Log.w(TAG, "No se pudo instalar la firma del negocio", ex);
            }
        }
    }

    private static String orEmpty(String s) {
        return s != null ? s : "";
    }
}

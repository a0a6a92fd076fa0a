/*
 * Drives electronic invoices and credit notes through the SRI steps (sign, send to reception, poll
 * authorization) and stores each step's outcome on the record. Every entry point runs its work on
 * one single-thread executor, so queue passes, immediate sends and retries never run at the same
 * time. Invoices and credit notes are wrapped in a Doc adapter so that process applies the same
 * status machine to both. The retry methods reset the status and then call the matching send
 * method, which queues a second task behind the current one.
 */
package com.example.fredtechsystem.sri;

import android.content.Context;

import com.example.fredtechsystem.AppExecutors;
import com.example.fredtechsystem.Session;
import com.example.fredtechsystem.database.AppDatabase;
import com.example.fredtechsystem.database.CreditNoteDao;
import com.example.fredtechsystem.database.CreditNoteEntity;
import com.example.fredtechsystem.database.InvoiceDao;
import com.example.fredtechsystem.database.InvoiceEntity;
import com.example.fredtechsystem.sync.SyncPrefs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Mueve los comprobantes por los pasos que el SRI exige: firmar, mandarlo, y
 * preguntar si fue autorizado.
 *
 * La cola se trabaja con un empujón (kick); quien esté mirando un comprobante
 * concreto puede mandarlo al toque, sin esperar la cola.
 */
public final class SriQueue {

    private SriQueue() {}

    /**
     * One worker thread serializes all SRI work, so two tasks never sign or poll the same document
     * at once.
     */
    private static final ExecutorService EXEC = Executors.newSingleThreadExecutor();
    /**
     * True while a queue pass is waiting to start; kick uses it so that at most one pass waits in
     * the executor at a time.
     */
    private static final AtomicBoolean SCHEDULED = new AtomicBoolean();

    public interface Callback {
        void done(InvoiceEntity result);
    }

    public interface CreditCallback {
        void done(CreditNoteEntity result);
    }

    /** Trabaja la cola de pendientes. No estorba si ya hay una pasada en marcha. */
    public static void kick(Context ctx) {
        // The application context is used because the task runs later on the executor, possibly
        // after the caller is gone.
        Context app = ctx.getApplicationContext();
        if (!SriSettings.isEnabled(app)) return;
        // A kick that arrives while a pass is already queued is dropped, because that pass will
        // see the same pending rows.
        if (!SCHEDULED.compareAndSet(false, true)) return;
        EXEC.execute(() -> {
            // The flag is cleared as the pass starts, so a kick during this pass queues one more
            // pass that will pick up documents added meanwhile.
            SCHEDULED.set(false);
            String email = Session.getEmail(app);
            if (email == null) return;
            AppDatabase db = AppDatabase.getDatabase(app);
            // Solo los comprobantes emitidos desde este equipo.
            String device = SyncPrefs.deviceId(app);
            // A false result ends the whole task, so credit notes are skipped too; for example,
            // with no network every later send would fail the same way.
            for (InvoiceEntity inv : db.invoiceDao().getSriQueue(email, device)) {
                if (!process(app, invoiceDoc(db.invoiceDao(), inv))) return; // cortar la pasada entera
            }
            for (CreditNoteEntity cn : db.creditNoteDao().getSriQueue(email, device)) {
                // Here break has the same effect as return, since this loop is the last step of
                // the pass.
                if (!process(app, creditDoc(db, cn))) break;
            }
        });
    }

    /** Manda ESA factura ya mismo, para seguirla desde el ticket. */
    public static void sendNow(Context ctx, long invoiceId, Callback cb) {
        Context app = ctx.getApplicationContext();
        EXEC.execute(() -> {
            String email = Session.getEmail(app);
            InvoiceDao dao = AppDatabase.getDatabase(app).invoiceDao();
            // With no session email the callback still runs, receiving null.
            InvoiceEntity inv = email != null ? dao.getInvoice(invoiceId, email) : null;
            // Only active invoices in PENDING or RECEIVED that this device issued are advanced;
            // any other invoice is handed back to the callback unchanged.
            if (inv != null && inv.status == InvoiceEntity.STATUS_ACTIVE && sendable(inv.sriStatus)
                    && SyncPrefs.isMine(app, inv.originDevice)) {
                process(app, invoiceDoc(dao, inv));
                // Reloaded because process writes the message, key and dates through the DAO,
                // while Doc.update only mirrors sriStatus onto the in-memory entity.
                inv = dao.getInvoice(invoiceId, email);
            }
            if (cb != null) {
                InvoiceEntity result = inv;
                // The callback is posted to the main thread so it can touch the UI.
                AppExecutors.main(() -> cb.done(result));
            }
        });
    }

    /** Reintento a mano desde el ticket (ej. arreglaron los datos del emisor). */
    public static void retry(Context ctx, long invoiceId, Callback cb) {
        Context app = ctx.getApplicationContext();
        EXEC.execute(() -> {
            String email = Session.getEmail(app);
            // Unlike sendNow, a missing session here ends the task without calling the callback.
            if (email == null) return;
            InvoiceDao dao = AppDatabase.getDatabase(app).invoiceDao();
            InvoiceEntity inv = dao.getInvoice(invoiceId, email);
            // Only records in a final non-authorized state, such as RETURNED or NOT_AUTHORIZED,
            // are reset to PENDING with zero attempts, so process signs them again and builds a
            // new access key.
            if (inv != null && inv.isElectronic() && !sendable(inv.sriStatus)
                    && inv.sriStatus != InvoiceEntity.SRI_AUTHORIZED
                    && SyncPrefs.isMine(app, inv.originDevice)) {
                // reintento manual: vuelve al paso de firma
                dao.updateSri(inv.id, InvoiceEntity.SRI_PENDING, inv.sriAccessKey,
                        "Reintentando…", 0L, 0);
            }
            // This queues sendNow behind the current task on the same executor, so it sees the
            // reset status.
            sendNow(app, invoiceId, cb);
        });
    }

    /** Manda la nota de crédito YA mismo, para seguirla desde su localizador. */
    public static void sendCreditNow(Context ctx, long creditNoteId, CreditCallback cb) {
        Context app = ctx.getApplicationContext();
        EXEC.execute(() -> {
            String email = Session.getEmail(app);
            AppDatabase db = AppDatabase.getDatabase(app);
            CreditNoteEntity entity = email != null
                    ? db.creditNoteDao().getById(creditNoteId, email) : null;
            // Credit notes have no active-status check; any PENDING or RECEIVED note from this
            // device is advanced.
            if (entity != null && sendable(entity.sriStatus)
                    && SyncPrefs.isMine(app, entity.originDevice)) {
                process(app, creditDoc(db, entity));
                entity = db.creditNoteDao().getById(creditNoteId, email);
            }
            if (cb != null) {
                CreditNoteEntity result = entity;
                AppExecutors.main(() -> cb.done(result));
            }
        });
    }

    /** Reintento manual de una nota de crédito, como las facturas. */
    public static void retryCredit(Context ctx, long creditNoteId, CreditCallback cb) {
        Context app = ctx.getApplicationContext();
        EXEC.execute(() -> {
            String email = Session.getEmail(app);
            if (email == null) return;
            CreditNoteDao dao = AppDatabase.getDatabase(app).creditNoteDao();
            CreditNoteEntity entity = dao.getById(creditNoteId, email);
            if (entity != null && !sendable(entity.sriStatus)
                    && entity.sriStatus != InvoiceEntity.SRI_AUTHORIZED
                    && SyncPrefs.isMine(app, entity.originDevice)) {
                // Credit notes use the same SRI status codes as InvoiceEntity.
                dao.updateSri(entity.id, InvoiceEntity.SRI_PENDING, entity.sriAccessKey,
                        "Reintentando…", 0L, 0);
            }
            sendCreditNow(app, creditNoteId, cb);
        });
    }

    // -------------------------------------------------------------------- //

    /** Visor común de factura y nota de crédito para no duplicar los pasos. */
    private interface Doc {
        int status();
        String accessKey();
        String series();
        int environment();
        int sequential();
        long createdAt();
        String buildXml(SriConfig cfg, String accessKey);
        String codDoc();
        void update(int sriStatus, String accessKey, String message, long authorizedAt, int attempts);
    }

    /**
     * The adapter reads the entity's fields live, so the status that update sets is what process
     * sees on its next status check.
     */
    private static Doc invoiceDoc(InvoiceDao dao, InvoiceEntity inv) {
        return new Doc() {
            public int status() { return inv.sriStatus; }
            public String accessKey() { return inv.sriAccessKey; }
            public String series() { return inv.sriSeries; }
            public int environment() { return inv.sriEnvironment; }
            public int sequential() { return inv.sriSequential; }
            public long createdAt() { return inv.createdAt; }
            // Document type code that goes into the access key; credit notes use "04".
            public String codDoc() { return "01"; }
            public String buildXml(SriConfig cfg, String accessKey) {
                // Items are loaded only when the XML is built, which happens just in the PENDING
                // step.
                return FacturaXmlBuilder.build(cfg, inv, dao.getItems(inv.id), accessKey, inv.sriSequential);
            }
            public void update(int sriStatus, String accessKey, String message, long authorizedAt, int attempts) {
                inv.sriStatus = sriStatus; // refleja el estado para seguir la máquina
                dao.updateSri(inv.id, sriStatus, accessKey, message, authorizedAt, attempts);
            }
        };
    }

    private static Doc creditDoc(AppDatabase db, CreditNoteEntity cn) {
        CreditNoteDao dao = db.creditNoteDao();
        return new Doc() {
            public int status() { return cn.sriStatus; }
            public String accessKey() { return cn.sriAccessKey; }
            public String series() { return cn.sriSeries; }
            public int environment() { return cn.sriEnvironment; }
            public int sequential() { return cn.sriSequential; }
            public long createdAt() { return cn.createdAt; }
            public String codDoc() { return "04"; }
            public String buildXml(SriConfig cfg, String accessKey) {
                return CreditNoteXmlBuilder.build(cfg, cn, dao.getItems(cn.id), accessKey, cn.sriSequential);
            }
            public void update(int sriStatus, String accessKey, String message, long authorizedAt, int attempts) {
                cn.sriStatus = sriStatus;
                dao.updateSri(cn.id, sriStatus, accessKey, message, authorizedAt, attempts);
            }
        };
    }

    // -------------------------------------------------------------------- //

    /**
     * Avanza el comprobante todo lo posible en esta pasada. Devuelve false cuando
     * conviene cortar la cola (sin red, datos del emisor o firma pendientes); en
     * otro caso se sigue con el siguiente comprobante.
     */
    private static boolean process(Context app, Doc doc) {
        // A fresh config is loaded on each call because the series and environment fields are
        // overwritten below for this document.
        SriConfig cfg = SriSettings.load(app);
        // La serie y el ambiente se toman del comprobante cuando los tiene.
        String[] se = doc.series() != null ? doc.series().split("-")
                : new String[]{cfg.estab, cfg.ptoEmi};
        // A stored series such as "001-002" gives estab "001" and ptoEmi "002"; without a hyphen
        // the configured point of emission is kept.
        cfg.estab = se[0];
        cfg.ptoEmi = se.length > 1 ? se[1] : cfg.ptoEmi;
        // An environment of 0 means the document never stored one, so the current setting applies.
        cfg.environment = doc.environment() != 0 ? doc.environment() : cfg.environment;

        String key = doc.accessKey();

        // ---- FIRMAR Y ENVIAR (estado 1) ------------------------------- //
        if (doc.status() == InvoiceEntity.SRI_PENDING) {
            // Only the first problem is shown; the pass stops because every document would fail
            // the same check.
            List<String> problems = cfg.problems();
            if (!problems.isEmpty()) {
                doc.update(InvoiceEntity.SRI_PENDING, key,
                        "Revisa Ajustes › Facturación electrónica: " + problems.get(0), 0L, 0);
                return false;
            }
            P12Signature firma;
            try {
                firma = SriSettings.loadFirma(app);
            } catch (P12Signature.FirmaException e) {
                doc.update(InvoiceEntity.SRI_PENDING, key, e.getMessage(), 0L, 0);
                return false;
            }
            // An expired signature leaves the document PENDING and stops the pass until a new file
            // is loaded.
            if (firma.isExpired(new Date())) {
                doc.update(InvoiceEntity.SRI_PENDING, key,
                        "Tu firma electrónica está vencida. Renuévala y vuelve a cargarla.", 0L, 0);
                return false;
            }
            // The access key is rebuilt on every signing attempt and replaces whatever key the
            // document stored before.
            try {
                // La clave de acceso se arma al firmar.
                key = AccessKey.build(doc.createdAt(), doc.codDoc(), cfg.ruc, cfg.environment,
                        cfg.estab, cfg.ptoEmi, doc.sequential(),
                        AccessKey.numericCode(doc.sequential(), doc.createdAt()));
                String signedXml = XadesSigner.sign(
                        doc.buildXml(cfg, key), firma.key, firma.cert, new Date());
                // The signed XML is saved under the access key before sending, so the file exists
                // even if reception fails.
                write(SriSettings.signedXml(app, key), signedXml);

                SriWebService.Reception r = SriWebService.send(cfg.environment, signedXml);
                // Already registered or in process count as received, so a resend of a document
                // the SRI already holds goes on to authorization instead of being returned.
                if (r.received() || r.alreadyRegistered() || r.inProcess()) {
                    // Recibido: se sigue con la consulta de autorización.
                    doc.update(InvoiceEntity.SRI_RECEIVED, key, "Recibido por el SRI", 0L, 1);
                } else {
                    // A returned document is no longer sendable, so only a manual retry moves it
                    // again; the pass goes on with the next one.
                    doc.update(InvoiceEntity.SRI_RETURNED, key,
                            "Devuelto: " + SriWebService.join(r.messages), 0L, 1);
                    return true;
                }
            } catch (IOException e) {
                // A network failure keeps the document PENDING for the next kick and stops the
                // pass.
                doc.update(InvoiceEntity.SRI_PENDING, key,
                        "Sin conexión con el SRI. Se reintentará solo.", 0L, 1);
                return false;
            } catch (IllegalArgumentException e) {
                // Error del xml o de la clave: reintentar no lo arregla; hay que avisarlo.
                doc.update(InvoiceEntity.SRI_RETURNED, key, e.getMessage(), 0L, 1);
                return true;
            } catch (Exception e) {
                doc.update(InvoiceEntity.SRI_PENDING, key,
                        "No se pudo firmar: " + e.getMessage(), 0L, 1);
                return false;
            }
        }

        // ---- AUTORIZACIÓN (estado 2) --------------------------------- //
        if (doc.status() == InvoiceEntity.SRI_RECEIVED && key != null) {
            // At most four queries, waiting 0, 1.5, 3 and 4.5 seconds before each, so about 9
            // seconds in all.
            for (int i = 0; i < 4; i++) {
                try {
                    if (i > 0) Thread.sleep(1500L * i);
                    SriWebService.Authorization a = SriWebService.authorize(cfg.environment, key);
                    if (a.authorized()) {
                        write(SriSettings.authorizedXml(app, key), a.authorizedXml());
                        // The authorization time comes from the SRI's reply; the attempts count
                        // goes back to 0.
                        doc.update(InvoiceEntity.SRI_AUTHORIZED, key, null, parseDate(a.date), 0);
                        return true;
                    }
                    if (a.rejected()) {
                        doc.update(InvoiceEntity.SRI_NOT_AUTHORIZED, key,
                                "No autorizado: " + SriWebService.join(a.messages), 0L, 0);
                        return true;
                    }
                } catch (IOException e) {
                    // The document stays RECEIVED so a later kick polls again; the pass stops
                    // because others would fail too.
                    doc.update(InvoiceEntity.SRI_RECEIVED, key,
                            "Sin conexión para consultar la autorización. Se reintentará solo.", 0L, 0);
                    return false;
                } catch (InterruptedException e) {
                    // The interrupt flag is restored so the executor can still see it.
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            // After four polls with no verdict the document stays RECEIVED, and the pass goes on
            // with other documents.
            doc.update(InvoiceEntity.SRI_RECEIVED, key,
                    "El SRI aún lo está procesando. Se consultará otra vez.", 0L, 0);
            return true;
        }
        // Any other status, or RECEIVED without an access key, leaves the document as it is.
        return true;
    }

    /**
     * Creates missing parent folders, then writes the content as UTF-8, replacing any existing
     * file.
     */
    private static void write(File out, String content) throws IOException {
        File dir = out.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) throw new IOException("No se pudo crear la carpeta");
        try (FileOutputStream fos = new FileOutputStream(out)) {
            fos.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * The three patterns are tried in turn; if the text is null or none of them matches, the
     * current time is used, so the stored authorization time is never 0.
     */
    static long parseDate(String sriDate) {
        if (sriDate != null) {
            for (String pattern : new String[]{"yyyy-MM-dd'T'HH:mm:ssXXX",
                    "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "dd/MM/yyyy HH:mm:ss"}) {
                try {
                    Date d = new SimpleDateFormat(pattern, Locale.US).parse(sriDate);
                    if (d != null) return d.getTime();
                } catch (Exception ignore) {}
            }
        }
        return System.currentTimeMillis();
    }

    /**
     * PENDING and RECEIVED are the only states process acts on.
     */
    private static boolean sendable(int status) {
        return status == InvoiceEntity.SRI_PENDING || status == InvoiceEntity.SRI_RECEIVED;
    }
}

// Stand-in for Cloud Firestore (Firebase is not served here): an in-process document store shared
// by every client in the process. Documents live under slash paths (collection/doc/collection/doc);
// a commit applies all its writes at once under one server timestamp, later commits always getting
// a later one. Snapshot listeners get the current state at once and again after each commit that
// changes what they watch, on the main thread. As under security rules that require a signed-in
// user, every request fails with PERMISSION_DENIED while no Firebase user is signed in.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Keeps every document in one map sorted by path and shared by all references in the process;
 * commits, reads and listeners all work on it under its lock.
 */
public class FirebaseFirestore {

    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();
    private static final int MAX_WRITES = 500;

    private final TreeMap<String, Map<String, Object>> docs = new TreeMap<>();
    private final List<Watch> watches = new ArrayList<>();
    private long lastMicros;

    private FirebaseFirestore() {}

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    /**
     * Unlike Firestore, the path is not checked for an odd number of segments.
     */
    public CollectionReference collection(String path) {
        return new CollectionReference(this, path);
    }

    public WriteBatch batch() {
        return new WriteBatch(this);
    }

    /** One write of a commit; {@code data} null deletes the document. */
    static final class Write {
        final String path;
        final Map<?, ?> data;
        final boolean merge;

        Write(String path, Object data, boolean merge) {
            if (data != null && !(data instanceof Map)) {
                throw new IllegalArgumentException("Only maps are stored: " + data.getClass().getName());
            }
            this.path = path;
            this.data = (Map<?, ?>) data;
            this.merge = merge;
        }
    }

    private static FirebaseFirestoreException refusal() {
        return FirebaseAuth.getInstance().getCurrentUser() != null ? null
                : new FirebaseFirestoreException("PERMISSION_DENIED: Missing or insufficient permissions.",
                        FirebaseFirestoreException.Code.PERMISSION_DENIED);
    }

    /**
     * Unlike Firestore, whose write task completes only once the backend answers, the writes are
     * applied before this returns, and the task it returns is already complete.
     */
    Task<Void> commit(List<Write> writes) {
        FirebaseFirestoreException refused = refusal();
        if (refused != null) return Tasks.forException(refused);
        if (writes.size() > MAX_WRITES) {
            return Tasks.forException(new FirebaseFirestoreException(
                    "INVALID_ARGUMENT: maximum " + MAX_WRITES + " writes allowed per request",
                    FirebaseFirestoreException.Code.INVALID_ARGUMENT));
        }
        synchronized (this) {
            long micros = Math.max(System.currentTimeMillis() * 1000L, lastMicros + 1);
            lastMicros = micros;
            Timestamp now = new Timestamp(Math.floorDiv(micros, 1_000_000L),
                    (int) Math.floorMod(micros, 1_000_000L) * 1000);
            Map<String, Map<String, Object>> result = new LinkedHashMap<>();
            for (Write w : writes) {
                Map<String, Object> base = result.containsKey(w.path) ? result.get(w.path) : docs.get(w.path);
                result.put(w.path, w.data == null ? null : Values.write(base, w.data, w.merge, now));
            }
            for (Map.Entry<String, Map<String, Object>> e : result.entrySet()) {
                if (e.getValue() == null) docs.remove(e.getKey());
                else docs.put(e.getKey(), e.getValue());
            }
            for (Watch w : new ArrayList<>(watches)) {
                for (String path : result.keySet()) {
                    if (w.watches(path)) {
                        w.fire();
                        break;
                    }
                }
            }
        }
        return Tasks.forResult(null);
    }

    Task<DocumentSnapshot> get(String path) {
        FirebaseFirestoreException refused = refusal();
        // The task is already complete on return, whereas Firestore completes it later.
        return refused != null ? Tasks.forException(refused) : Tasks.forResult(snapshot(path));
    }

    Task<QuerySnapshot> get(Query q) {
        FirebaseFirestoreException refused = refusal();
        return refused != null ? Tasks.forException(refused) : Tasks.forResult(run(q));
    }

    private synchronized DocumentSnapshot snapshot(String path) {
        Map<String, Object> d = docs.get(path);
        return new DocumentSnapshot(path.substring(path.lastIndexOf('/') + 1),
                d == null ? null : Values.copy(d));
    }

    private synchronized QuerySnapshot run(Query q) {
        String prefix = q.path + "/";
        List<QueryDocumentSnapshot> out = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> e
                : docs.subMap(prefix, prefix + Character.MAX_VALUE).entrySet()) {
            String id = e.getKey().substring(prefix.length());
            if (id.indexOf('/') < 0 && q.matches(e.getValue())) {
                out.add(new QueryDocumentSnapshot(id, Values.copy(e.getValue())));
            }
        }
        if (q.orderBy != null) {
            out.sort((a, b) -> Values.compare(a.data().get(q.orderBy), b.data().get(q.orderBy)));
        }
        return new QuerySnapshot(q.limit >= 0 && out.size() > q.limit
                ? new ArrayList<>(out.subList(0, (int) q.limit)) : out);
    }

    /** Listens to one document ({@code query} null) or to a query. */
    synchronized ListenerRegistration listen(String docPath, Query query, EventListener<?> listener) {
        Watch w = new Watch(docPath, query, listener);
        watches.add(w);
        w.fire();
        return w;
    }

    private final class Watch implements ListenerRegistration {
        final String doc;
        final Query query;
        final EventListener<Object> listener;
        Object last;
        volatile boolean removed;

        @SuppressWarnings("unchecked")
        Watch(String doc, Query query, EventListener<?> listener) {
            this.doc = doc;
            this.query = query;
            this.listener = (EventListener<Object>) listener;
        }

        boolean watches(String path) {
            return doc != null ? doc.equals(path) : query.path.equals(path.substring(0, path.lastIndexOf('/')));
        }

        /** Called holding the store's lock: queues the current state if it changed. */
        void fire() {
            FirebaseFirestoreException refused = refusal();
            Object value = null;
            if (refused != null) {
                watches.remove(this);
            } else {
                value = doc != null ? snapshot(doc) : run(query);
                List<Object> state = new ArrayList<>();
                if (doc != null) state.add(((DocumentSnapshot) value).data());
                else for (QueryDocumentSnapshot d : (QuerySnapshot) value) {
                    state.add(d.getId());
                    state.add(d.data());
                }
                if (Objects.equals(state, last)) return;
                last = state;
            }
            Object v = value;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!removed) listener.onEvent(v, refused);
            });
        }

        @Override public void remove() {
            removed = true;
            synchronized (FirebaseFirestore.this) {
                watches.remove(this);
            }
        }
    }
}

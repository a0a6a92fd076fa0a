// Stand-in for Firestore's DocumentReference (Firebase is not served here).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.Collections;

/**
 * Sends the writes and reads for one document path to the store.
 */
public class DocumentReference {

    private final FirebaseFirestore fs;
    final String path;

    DocumentReference(FirebaseFirestore fs, String path) {
        this.fs = fs;
        this.path = path;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public CollectionReference collection(String name) {
        return new CollectionReference(fs, path + "/" + name);
    }

    /**
     * Only maps are accepted; Firestore's set also turns plain objects into fields.
     */
    public Task<Void> set(Object data) {
        return fs.commit(Collections.singletonList(new FirebaseFirestore.Write(path, data, false)));
    }

    public Task<Void> set(Object data, SetOptions options) {
        return fs.commit(Collections.singletonList(new FirebaseFirestore.Write(path, data, true)));
    }

    public Task<Void> delete() {
        return fs.commit(Collections.singletonList(new FirebaseFirestore.Write(path, null, false)));
    }

    public Task<DocumentSnapshot> get() {
        return fs.get(path);
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return fs.listen(path, null, listener);
    }
}

// Stand-in for Firestore's WriteBatch (Firebase is not served here): writes committed together.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class WriteBatch {

    private final FirebaseFirestore fs;
    private final List<FirebaseFirestore.Write> writes = new ArrayList<>();

    WriteBatch(FirebaseFirestore fs) {
        this.fs = fs;
    }

    /**
     * Options are ignored in this stub, unlike Firestore, which applies them when merging.
     */
    public WriteBatch set(DocumentReference ref, Object data, SetOptions options) {
        writes.add(new FirebaseFirestore.Write(ref.path, data, true));
        return this;
    }

    public Task<Void> commit() {
        return fs.commit(writes);
    }
}

// Stand-in for Firestore's QuerySnapshot (Firebase is not served here): the documents a query
// matched, in query order.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class QuerySnapshot implements Iterable<QueryDocumentSnapshot> {

    private final List<QueryDocumentSnapshot> docs;

    QuerySnapshot(List<QueryDocumentSnapshot> docs) {
        this.docs = docs;
    }

    public List<DocumentSnapshot> getDocuments() {
        return new ArrayList<>(docs);
    }

    @Override public Iterator<QueryDocumentSnapshot> iterator() {
        return docs.iterator();
    }
}

/*
 * Serves one directory on disk through the documents-provider API under the external-storage
 * authority, so code under test can use a folder tree URI as if the user had picked it. install
 * stores the directory and creates it. It then builds this provider with the permissions
 * DocumentsProvider demands, keeps the instance in docs and creates Bridge on the same authority,
 * which forwards resolver calls to that instance. Document ids are TREE for the directory itself
 * and TREE plus "/" plus a file name for each entry directly inside it. dir and docs are static
 * and stay null until install runs.
 */
package com.example.fredtechsystem;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/** The phone's storage as the folder picker hands it to the app: a documents provider over one directory. */
public class FolderProvider extends DocumentsProvider {

    /**
     * The authority of the platform's own external-storage provider, so the returned URI has the
     * shape the system picker answers with.
     */
    private static final String AUTHORITY = "com.android.externalstorage.documents";
    private static final String TREE = "primary:Mullu";
    private static File dir;
    private static FolderProvider docs;

    /** Registers the provider over {@code folder}; returns the tree URI the picker would answer with. */
    static Uri install(File folder) {
        dir = folder;
        folder.mkdirs();
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        // DocumentsProvider checks these on attach and refuses a provider that is not exported,
        // does not grant URI permissions or lacks MANAGE_DOCUMENTS for both read and write.
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        docs = Robolectric.buildContentProvider(FolderProvider.class).create(info).get();
        Robolectric.buildContentProvider(Bridge.class).create(AUTHORITY);
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, TREE);
    }

    private static File file(String id) {
        // A child id drops TREE and its slash: TREE + "/a.zip" keeps the characters from index 14
        // on, which gives a.zip inside dir.
        return id.equals(TREE) ? dir : new File(dir, id.substring(TREE.length() + 1));
    }

    private static void row(MatrixCursor c, File f) {
        // Ids are rebuilt from the bare name, so only dir and its direct entries get ids that
        // file() reads back. Every non-directory is reported as application/zip.
        c.newRow().add(Document.COLUMN_DOCUMENT_ID, f.equals(dir) ? TREE : TREE + "/" + f.getName())
                .add(Document.COLUMN_DISPLAY_NAME, f.getName())
                .add(Document.COLUMN_LAST_MODIFIED, f.lastModified())
                .add(Document.COLUMN_SIZE, f.length())
                .add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "application/zip");
    }

    @Override public boolean onCreate() { return true; }

    @Override public Cursor queryRoots(String[] projection) {
        return new MatrixCursor(projection);
    }

    @Override public Cursor queryDocument(String id, String[] projection) {
        MatrixCursor c = new MatrixCursor(projection);
        row(c, file(id));
        return c;
    }

    @Override public Cursor queryChildDocuments(String parent, String[] projection, String sortOrder) {
        MatrixCursor c = new MatrixCursor(projection);
        // listFiles gives null when the id is not a directory or the listing fails, and then the
        // cursor is empty. sortOrder is not applied.
        File[] files = file(parent).listFiles();
        if (files != null) for (File f : files) row(c, f);
        return c;
    }

    @Override public boolean isChildDocument(String parent, String id) {
        return id.startsWith(parent + "/");
    }

    @Override public String createDocument(String parent, String mimeType, String name) throws FileNotFoundException {
        try {
            // createNewFile returns false for an existing name and that result is dropped, so the
            // same id comes back and the file is left as it was. mimeType is not used.
            new File(file(parent), name).createNewFile();
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return TREE + "/" + name;
    }

    @Override public void deleteDocument(String id) {
        file(id).delete();
    }

    @Override public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(id), ParcelFileDescriptor.parseMode(mode));
    }

    /** Robolectric's resolver queries in the pre-O form, which DocumentsProvider refuses: this hands it on. */
    public static class Bridge extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String sel, String[] args, String order) {
            return docs.query(uri, projection, (Bundle) null, null);
        }
        /**
         * DocumentsContract's create and delete helpers reach a provider through call, so they
         * depend on this forwarding.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) { return docs.call(method, arg, extras); }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return docs.openFile(uri, mode);
        }
        @Override public String getType(Uri uri) { return docs.getType(uri); }
        @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
        @Override public int delete(Uri uri, String sel, String[] args) { throw new UnsupportedOperationException(); }
        @Override public int update(Uri uri, ContentValues v, String sel, String[] args) {
            throw new UnsupportedOperationException();
        }
    }
}

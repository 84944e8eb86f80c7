package me.galnelia.users.watanaby.clipboardfromto;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What a file picker's documents app hands back: content URIs for files in one folder, with their
 * names, types, streams and deletion.
 */
public class TestDocuments extends ContentProvider {
    static final String AUTHORITY = "test.documents";
    /**
     * Static, so every provider instance that Robolectric creates, including TestMediaStore, sees
     * the same folder; install() sets it.
     */
    static File dir;

    static void install() throws Exception {
        // createTempDirectory makes a new, uniquely named folder on each call, so files from one
        // install() do not show up after the next.
        dir = Files.createTempDirectory(RuntimeEnvironment.getTempDirectory().create("docs"), "d").toFile();
        Robolectric.setupContentProvider(TestDocuments.class, AUTHORITY);
    }

    static Uri uri(String name) {
        return Uri.parse("content://" + AUTHORITY + "/" + name);
    }

    /**
     * Files.write creates the file or replaces its earlier content. The folder is not created
     * here, so install() must have run.
     */
    static Uri put(String name, byte[] content) throws Exception {
        Files.write(new File(dir, name).toPath(), content);
        return uri(name);
    }

    static File file(Uri uri) {
        return new File(dir, uri.getLastPathSegment());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** A document that is not written yet, or no longer there, has no row. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // The projection must not be null, because its length sizes the row. Every column holds
        // the file name, whatever the column is: projection {_display_name, mime_type} for
        // .../notes.txt gives the single row {notes.txt, notes.txt}.
        MatrixCursor cursor = new MatrixCursor(projection);
        Object[] row = new Object[projection.length];
        java.util.Arrays.fill(row, uri.getLastPathSegment());
        if (file(uri).exists()) cursor.addRow(row);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String name = uri.getLastPathSegment();
        // The extension is the text after the last dot. A name with no dot gives lastIndexOf -1,
        // so the whole name is compared. The match is case-sensitive: "photo.JPG" gives "JPG" and
        // falls to application/octet-stream.
        String ext = name.substring(name.lastIndexOf('.') + 1);
        switch (ext) {
            case "txt": return "text/plain";
            case "csv": return "text/csv";
            case "jpg": return "image/jpeg";
            case "png": return "image/png";
            default: return "application/octet-stream";
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // parseMode turns the mode string ("r", "w", "rw" and so on) into the open flags, and the
        // real file in dir is opened with them.
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Handles only the call that DocumentsContract.deleteDocument sends, which carries the
        // document URI in extras under "uri". Any other method does nothing, and both return null.
        if (method.equals("android:deleteDocument")) {
            file(extras.getParcelable("uri")).delete();
        }
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Documents cannot be created through insert here: the answer is always null.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // Returns 1 when the file existed and was removed, otherwise 0.
        return file(uri).delete() ? 1 : 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}

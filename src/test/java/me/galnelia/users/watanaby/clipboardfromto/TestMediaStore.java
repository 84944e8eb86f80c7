/*
 * Extends TestDocuments to also answer for MediaStore's authority. insert records a display name
 * and returns an images URI whose id is that name's index in names. query matches names by prefix,
 * and reads, writes and deletes reach the file in dir named by the id through the inherited
 * methods. install() hides the parent's: it sets up the folder, clears the names from an earlier
 * test and registers this class. It must therefore run before the app touches the store.
 */
package me.galnelia.users.watanaby.clipboardfromto;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * The device's shared image store, as far as the hand-off to an image editor uses it: insert,
 * find by name, read, write and delete. Each image is the file named by its id.
 */
public class TestMediaStore extends TestDocuments {
    /**
     * The index is the image id. A deleted image's slot is set to null rather than removed, so
     * later ids still point at their own names.
     */
    static final List<String> names = new ArrayList<>();

    static void install() throws Exception {
        TestDocuments.install();
        names.clear();
        Robolectric.setupContentProvider(TestMediaStore.class, MediaStore.AUTHORITY);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        names.add(values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        // Ids count up from 0 in insert order, whatever URI was asked for: the third insert gets
        // .../images/media/2.
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, names.size() - 1);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(projection);
        // Only the first selection argument is used, with every % stripped, and it is matched as a
        // name prefix: "IMG_%" finds IMG_1.jpg and IMG_2.jpg. There must be at least one argument.
        String prefix = args[0].replace("%", "");
        for (int id = 0; id < names.size(); id++) {
            if (names.get(id) != null && names.get(id).startsWith(prefix)) {
                // Rows are always id, name, 0 in that order, so the projection must name three
                // columns; MatrixCursor rejects a row of any other length.
                cursor.addRow(new Object[] {id, names.get(id), 0});
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // The id is parsed from the last path segment, so a non-numeric one throws
        // NumberFormatException. Nulling the name hides the image from later queries, and
        // super.delete then removes the file named by the id.
        names.set(Integer.parseInt(uri.getLastPathSegment()), null);
        return super.delete(uri, selection, args);
    }
}

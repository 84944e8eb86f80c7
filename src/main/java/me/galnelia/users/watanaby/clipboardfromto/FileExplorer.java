/*
 * Reads and writes whole text documents through content URIs, taking charsets from user
 * preferences. When the reading preference is the auto-detection label, the charset comes from the
 * file's bytes instead. loadStrFromUri and saveStrToUri accept only the content scheme, open a
 * stream through the ContentResolver, and pass it to readAll or writeAll. Those decode or encode
 * with a charset checked against the platform's available charsets, falling back to a resource
 * default. Failures are shown as toasts instead of thrown, so callers get an empty string or
 * nothing written.
 */
package me.galnelia.users.watanaby.clipboardfromto;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Log;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Arrays;

import org.mozilla.universalchardet.UniversalDetector;

public class FileExplorer {
    private static String logTag = FileExplorer.class.getSimpleName();
    Activity act;

    FileExplorer(Activity activity) {
        act = activity;
    }

    /**
     * Returns "" for a null or non-content URI or on failure. The stream is cast to
     * FileInputStream because charset detection rewinds its file channel; a stream of another type
     * makes the cast throw, which the inner catch reports.
     */
    static String loadStrFromUri(Activity ctx, Uri uri) {
        String content = "";
        try {
            if (uri != null && uri.getScheme() != null && uri.getScheme().equals("content")) {
                try (FileInputStream fis = (FileInputStream) ctx.getContentResolver().openInputStream(uri)) {
                    if (fis != null) {
                        content = readAll(ctx, fis);
                    }
                } catch (Exception e) {
                    MyToast.show(ctx, "Cannot open file:" + e, Toast.LENGTH_LONG);
                }
            } else {
                MyToast.show(ctx, "Cannot open file", Toast.LENGTH_LONG);
            }
        } catch (Exception e) {
            MyToast.show(ctx, "Cannot open file:" + e, Toast.LENGTH_LONG);
        }
        return content;
    }

    /**
     * Nothing is written for a null or non-content URI; errors from opening or writing surface
     * only as toasts.
     */
    static void saveStrToUri(Activity ctx, Uri uri, String content) {
        try {
            if (uri != null && uri.getScheme() != null && uri.getScheme().equals("content")) {
                try (OutputStream os = ctx.getContentResolver().openOutputStream(uri)) {
                    if (os != null) {
                        writeAll(ctx, os, content);
                    }
                } catch (Exception e) {
                    MyToast.show(ctx, "Cannot create file:" + e, Toast.LENGTH_LONG);
                }
            } else {
                MyToast.show(ctx, "Cannot create file", Toast.LENGTH_LONG);
            }
        } catch (Exception e) {
            MyToast.show(ctx, "Cannot create file:" + e, Toast.LENGTH_LONG);
        }
    }

    /**
     * Only a missing document is caught, and it is just logged; a non-content URI shows a toast
     * instead.
     */
    static void deleteUri(Activity ctx, Uri uri) {
        if (uri != null && uri.getScheme() != null && uri.getScheme().equals("content")) {
            try {
                DocumentsContract.deleteDocument(ctx.getContentResolver(), uri);
            } catch (FileNotFoundException e) {
                Log.d(logTag, "Cannot find file: " + e);
            }
        } else {
            MyToast.show(ctx, "Cannot delete file", Toast.LENGTH_LONG);
        }
    }

    /**
     * Uses the reading-charset preference. When it equals the auto-detection label the bytes are
     * sniffed first, which consumes the stream, so getAutoDetectCharset rewinds the file before
     * decoding here begins.
     */
    private static String readAll(Activity ctx, FileInputStream fis){
        char[] buf = new char[1024];
        StringBuilder sb = new StringBuilder();

        String charset = getCharsetAtReading(ctx);
        if (charset.equals(ctx.getString(R.string.auto_detection)))
            charset = getAutoDetectCharset(fis);

        BufferedInputStream bis = new BufferedInputStream(fis);

        // A null result from detection, or a name that is not a key of availableCharsets (its keys
        // are canonical names), falls back to the resource default.
        if (charset == null || ! Charset.availableCharsets().containsKey(charset)) {
            charset = ctx.getString(R.string.default_charset);
        }
        try{
            InputStreamReader reader = new InputStreamReader(bis, charset);
            int n;
            // read returns -1 at end of stream, which ends the loop; each chunk of up to 1024
            // chars is appended.
            for(;(n = reader.read(buf, 0, buf.length))>0;) {
                sb.append(buf, 0, n);
            }
            MyToast.show(ctx,  ctx.getString(R.string.read) + " [" + charset + "]", Toast.LENGTH_LONG);
        } catch (Exception e) {
            MyToast.show(ctx, "Exception: " + e, Toast.LENGTH_LONG);
        }
        return sb.toString();
    }

    private static void writeAll(Activity ctx, OutputStream os, String str) {
        // Same charset choice as readAll minus auto-detection: the preference, then the resource
        // default if it is unavailable.
        String charset = getCharsetAtWriting(ctx);
        if (charset == null || ! Charset.availableCharsets().containsKey(charset)) {
            charset = ctx.getString(R.string.default_charset);
        }
        try {
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(os, charset));
            bw.write(str);
            // close() flushes the buffered text and closes os; without it the tail of the content
            // could stay unwritten.
            bw.close();
            MyToast.show(ctx, ctx.getString(R.string.write) + " [" + charset + "]", Toast.LENGTH_LONG);
        } catch (UnsupportedEncodingException e) {
            MyToast.show(ctx, e + "\n" + "Please reset charset.", Toast.LENGTH_LONG);
        } catch (IOException e) {
            MyToast.show(ctx, "IOException: " + e, Toast.LENGTH_LONG);
        }
    }

    private static String getCharsetAtReading(Activity act) {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(act.getApplicationContext());
        return prefs.getString("charset_at_reading", act.getString(R.string.default_charset));
    }

    private static String getCharsetAtWriting(Activity act) {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(act.getApplicationContext());
        return prefs.getString("charset_at_writing", act.getString(R.string.default_charset));
    }

    /**
     * Returns the first row's "_id" column value, not a filesystem path. Returns "" when the query
     * gives no cursor or no row.
     */
    public static String getPath (final Context context, final Uri uri) {
        String path = "";
        Cursor cursor = context.getContentResolver().query(uri, new String[]{"_id"}, null, null, null);
        if (cursor != null){
            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
            cursor.close();
        }
        return path;
    }

    /**
     * Calling equals on the constant makes a null authority return false instead of throwing; the
     * two checks below work the same way.
     */
    private static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    private static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    private static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * Returns the detected charset name, or null when neither the universal detector nor the
     * Japanese round-trip test finds one. Detection reads the file in 8192-byte chunks.
     */
    public static String getAutoDetectCharset(FileInputStream fis) {
        String charset = null;
        byte[] buf = new byte[8192];

        BufferedInputStream bis = new BufferedInputStream(fis);
        // The mark holds whatever detection reads, so reset() can return to the first byte.
        bis.mark(Integer.MAX_VALUE);

        UniversalDetector detector = new UniversalDetector(null);
        try {
            while (true) {
                int availableSize = bis.read(buf);
                // Stops at end of stream, or once the detector is already confident, without
                // reading the rest of the file.
                if (availableSize <= 0 || detector.isDone())
                    break;
                detector.handleData(buf, 0, availableSize);
            }
            // dataEnd makes the detector decide from all data fed so far; getDetectedCharset may
            // still return null.
            detector.dataEnd();
            charset = detector.getDetectedCharset();
            detector.reset();
            // Returns to the mark so the fallback below reads the file's first bytes again.
            bis.reset();
        } catch (Exception ignored) {
        }
        if (charset == null) {
            // Fall back to the first Japanese charset that decodes and re-encodes the bytes unchanged
            String[] charsets = {"Shift_JIS", "EUC_JP", "ISO-2022-JP"};
            boolean hasRead = false;
            try {
                // Reads up to one buffer from the start and rewinds again; an empty file leaves
                // hasRead false and the result null.
                int bytes = bis.read(buf);
                hasRead = bytes > 0;
                bis.reset();
            } catch (Exception e) {
                Log.e(logTag, "Error at reading file: " + e);
            }
            if (hasRead) {
                for (String aCharset : charsets) {
                    try {
                        // A charset qualifies when decoding and re-encoding give back the same
                        // bytes. For example, bytes invalid in Shift_JIS decode to replacement
                        // characters, re-encode to different bytes, and fail the test.
                        if (Arrays.equals(new String(buf, aCharset).getBytes(aCharset), buf)) {
                            charset = aCharset;
                            break;
                        }
                    } catch (UnsupportedEncodingException ignored) {
                    }
                }
            }
        }
        try {
            // Rewinds the file channel under both buffered streams, since detection read ahead
            // from it, so the caller's next stream starts at byte 0; a failure here is ignored.
            fis.getChannel().position(0);
        } catch (Exception ignored) {
        }
        return charset;
    }

    /**
     * True only when the name is a key of availableCharsets, that is, a canonical charset name.
     */
    static Boolean isCharsetExisted(String charset) {
        return Charset.availableCharsets().containsKey(charset);
    }
}

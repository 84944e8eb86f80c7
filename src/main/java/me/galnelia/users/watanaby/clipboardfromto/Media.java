/*
 * Manages media files kept in the app's external "media" directory, which memo text refers to as
 * "Media:" followed by a bare file name. Content URIs are copied into that directory, and names
 * are resolved back to a FileProvider URI paired with the File. From these it builds image and
 * video thumbnails, held in an LRU memory cache keyed by file name plus view type, and it also
 * resizes and rotates bitmaps. The constructor must run before any cache or resource method,
 * because it sets the shared static activity and creates the cache; each new instance replaces
 * both. The instance fields capturedUri and capturedFile hold the capture target prepared by
 * createUriAndFile or createMediaUriAndFileForExtension.
 */
package me.galnelia.users.watanaby.clipboardfromto;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.util.LruCache;
import android.util.Size;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class Media {
    /**
     * Shared by all static methods and replaced by every constructor call. Keys are a file name
     * plus a ViewType name, or "ResourceID=" plus a drawable id.
     */
    static private LruCache<String, Bitmap> memoryCache;

    private static final String logTag = "CFT-Media";

    /**
     * Static activity set by the constructor and used for drawable lookups, viewer launches and
     * capture files; it stays null until a Media is built.
     */
    static Activity act;
    /**
     * Edge length in pixels of the square SMALL thumbnails.
     */
    static int thumbnailSize = 160;

    Uri capturedUri = null;
    File capturedFile = null;

    /**
     * NORMAL is sized to the main view and rebuilt on each request, while SMALL is a square of
     * thumbnailSize and is cached.
     */
    enum ViewType {NORMAL, SMALL}

    Media(Activity activity) {
        act = activity;

        // Budget counted in kilobytes, one eighth of the heap: a 256 MB max heap gives 262144 KB
        // and a cache of 32768 KB.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 8;

        memoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(final String key, final Bitmap bitmap) {
                // Measures entries in KB to match the budget; a 160x160 ARGB_8888 thumbnail is
                // 102400 bytes, so it counts as 100.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    //-----BitmapCache-----

    static void addBitmapToMemoryCache(final String key, final Bitmap bitmap) {
        // A null bitmap is ignored, and an existing entry for the key is kept rather than
        // replaced.
        if (bitmap != null) {
            if (getBitmapFromMemoryCache(key) == null) {
                memoryCache.put(key, bitmap);
            }
        }
    }

    static Bitmap getBitmapFromMemoryCache(final String key) {
        return memoryCache.get(key);
    }

    static void deleteBitmapFromMemoryCache(final String keyBase) {
        // Keys are built by appending the enum name, so "a.jpg" is stored as "a.jpgNORMAL" and
        // "a.jpgSMALL"; both are dropped so stale thumbnails are not served after the file
        // changes.
        memoryCache.remove(keyBase + ViewType.NORMAL);
        memoryCache.remove(keyBase + ViewType.SMALL);
    }

    static UriAndFile getUriAndFileForStr(final Context context, final String str) {
        UriAndFile uriAndFile = null;

        // Requires the "Media:" prefix plus at least one character of file name; anything else
        // yields null.
        if (str != null && str.length() > 6 && str.startsWith("Media:")) {
            uriAndFile = getUriAndFileFromFileName(context, str.substring(6));
        }

        return uriAndFile;
    }

    /**
     * Copies the content at srcUri into the user media directory under its display name and
     * returns the memo reference "Media:name", or null on any failure.
     */
    static String saveUriToUserDir(final Context context, final Uri srcUri) {
        String fileName = "";

        try {
            fileName = getFileNameFromUri(context, srcUri);
            if (fileName != null) {
                // Keeps only the last path segment, so a display name carrying directories cannot
                // place the file elsewhere.
                fileName = new File(fileName).getName();
            }

            final String mimeType = context.getContentResolver().getType(srcUri);
            if (mimeType == null) {
                return null;
            }

            File userMediaDir = getUserMediaDir(context);
            File userFile = new File(userMediaDir, fileName);
            // Second guard: the canonical parent of the target must be the media directory itself,
            // otherwise nothing is written.
            if (!userMediaDir.getCanonicalFile().equals(userFile.getCanonicalFile().getParentFile())) {
                return null;
            }

            Uri destUri = FileProvider.getUriForFile(
                    context,
                    context.getApplicationContext().getPackageName() + ".fileProvider",
                    userFile);

            // A file that already exists with the same name is reused without copying, so
            // importing the same name twice shares one file.
            if (!userFile.exists() && !copyUri(context, srcUri, destUri)) {
                return null;
            }

        } catch (Exception e) {
            Log.d(logTag, "====Error in saveUriToUserDir=" + e.toString());
            return null;
        }

        return "Media:" + fileName;
    }

    /**
     * Resolves a "Media:" reference and returns a thumbnail chosen by MIME type, or null. str must
     * be non-null because startsWith is called on it directly.
     */
    static Bitmap getBitmap(final Context context, final String str, final ViewType viewType) {
        Bitmap bitmap = null;

        if (str.startsWith("Media:")) {
            if (str.length() > 6) {
                String fileName = str.substring(6);

                UriAndFile uriAndFile = Media.getUriAndFileFromFileName(context, fileName);
                if (uriAndFile == null) {
                    return null;
                }

                String mimeType = null;
                ContentResolver contentResolver = context.getContentResolver();
                if (contentResolver != null) {
                    mimeType = contentResolver.getType(uriAndFile.uri);
                }
                if (mimeType == null) {
                    return null;
                }

                // For example "clip.mp4" with SMALL gives the key "clip.mp4SMALL".
                String cacheName = fileName + viewType;

                bitmap = Media.getBitmapFromMemoryCache(cacheName);
                if (bitmap == null) {
                    if (mimeType.startsWith("image/")) {
                        bitmap = createImageThumbnail(context, uriAndFile, viewType);
                    } else if (mimeType.startsWith("video/")) {
                        bitmap = createVideoThumbnail(context, uriAndFile, viewType);
                    }

                    // Only SMALL thumbnails are cached; NORMAL ones are large, view-sized and
                    // regenerated on each call.
                    if (viewType == ViewType.SMALL) {
                        Media.addBitmapToMemoryCache(cacheName, bitmap);
                    }
                }

                // When no frame could be taken from video, or for any audio file, a shared audio
                // icon stands in.
                if (bitmap == null && (mimeType.startsWith("video/") || mimeType.startsWith("audio/"))) {
                    bitmap = getBitmapForResId(R.drawable.ic_baseline_audiotrack_24);
                }
            }
        }

        return bitmap;
    }

    /**
     * Renders a drawable resource into a bitmap at twice its intrinsic size and caches it under
     * "ResourceID=" plus the id, so later calls reuse it. Needs the static activity set by the
     * constructor.
     */
    static Bitmap getBitmapForResId(final int id) {
        final String cacheName = "ResourceID=" + id;

        Bitmap bitmap = Media.getBitmapFromMemoryCache(cacheName);
        if (bitmap == null) {
            try {
                Drawable drawable = ContextCompat.getDrawable(act, id);
                if (drawable == null) {
                    return null;
                }
                bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth() * 2, drawable.getIntrinsicHeight() * 2, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
            } catch (Exception ignored) {
            }
            if (bitmap != null) {
                addBitmapToMemoryCache(cacheName, bitmap);
            }
        }
        return bitmap;
    }

    /**
     * Tries the system thumbnail loader first (Android Q and later), then falls back to decoding
     * the file with subsampling and EXIF rotation. SMALL results are center-cropped to a square.
     */
    private static Bitmap createImageThumbnail(final Context context, final UriAndFile uriAndFile, final ViewType viewType) {

        int width, height;

        if (viewType == ViewType.NORMAL) {
            Point mainViewSize = MainActivity.getMainViewSize();
            width = mainViewSize.x;
            height = mainViewSize.y;
        } else {
            width = thumbnailSize;
            height = thumbnailSize;
        }

        Bitmap bitmap = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver resolver = context.getContentResolver();
            try {
                bitmap = resolver.loadThumbnail(uriAndFile.uri, new Size(width, height), null);
            } catch (Exception ignored) {
            }
        }
        if (bitmap == null) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(uriAndFile.file.getAbsolutePath(), options);
                // Subsampling factor is the smaller of the two ratios so neither side drops below
                // the target. A 4000x3000 image for a 1080x1920 view gives min(3.70, 1.56) = 1.56,
                // truncated to 1.
                options.inSampleSize = (int) Math.min((float) options.outWidth / width, (float) options.outHeight / height);
                options.inJustDecodeBounds = false;
                Bitmap decoded = BitmapFactory.decodeFile(uriAndFile.file.getAbsolutePath(), options);

                // detection orientation
                int orientation = getOrientation(uriAndFile.file);

                // Rotation Bitmap
                Matrix matrix = new Matrix();
                // BitmapFactory ignores the EXIF orientation, so the decoded pixels are rotated
                // here to show upright.
                if (orientation != 0) {
                    matrix.preRotate(orientation);
                    decoded = Bitmap.createBitmap(decoded, 0, 0, options.outWidth, options.outHeight, matrix, false);
                }
                bitmap = decoded;

            } catch (Exception ignored) {
            }
        }

        if (bitmap != null && viewType == ViewType.SMALL) {
            bitmap = ThumbnailUtils.extractThumbnail(bitmap, thumbnailSize, thumbnailSize);
        }

        return bitmap;
    }

    /**
     * Grabs a frame from the video file and scales it so its shorter relative side meets the
     * target; the retriever is released in every path.
     */
    private static Bitmap createVideoThumbnail(final Context context, final UriAndFile uriAndFile, final ViewType viewType) {
        Bitmap source;
        MediaMetadataRetriever mediaMetadataRetriever = null;
        try {
            mediaMetadataRetriever = new MediaMetadataRetriever();
            mediaMetadataRetriever.setDataSource(uriAndFile.file.getAbsolutePath());
            source = mediaMetadataRetriever.getFrameAtTime();
        } catch (Exception ignored) {
            return null;
        } finally {
            if (mediaMetadataRetriever != null) {
                try {
                    mediaMetadataRetriever.release();
                } catch (Exception ignored) {
                }
            }
        }

        if (source == null) {
            return null;
        }

        int width, height;

        if (viewType == ViewType.NORMAL) {
            Point mainViewSize = MainActivity.getMainViewSize();

            width = mainViewSize.x;
            height = mainViewSize.y;
        } else {
            width = thumbnailSize;
            height = thumbnailSize;
        }

        float sourceWidth = source.getWidth();
        float sourceHeight = source.getHeight();
        // Scale by the smaller ratio so the result covers the target box. A 1920x1080 frame for
        // SMALL 160 gives min(12, 6.75) = 6.75, producing 284x160, which the crop below trims to
        // 160x160.
        float rate = Math.min(sourceWidth / width, sourceHeight / height);
        int w = (int) (sourceWidth / rate);
        int h = (int) (sourceHeight / rate);

        Bitmap bitmap = Bitmap.createScaledBitmap(source, w, h, false);

        if (viewType == ViewType.SMALL) {
            bitmap = ThumbnailUtils.extractThumbnail(bitmap, thumbnailSize, thumbnailSize);
        }

        return bitmap;
    }

    /**
     * Scans the media directory for an exact name match and returns its FileProvider URI together
     * with the File, or null when the directory is unavailable, the name is absent, or any step
     * throws.
     */
    static UriAndFile getUriAndFileFromFileName(final Context context, final String name) {
        UriAndFile uriAndFile = null;

        File userMediaDir = getUserMediaDir(context);
        if (userMediaDir == null) {
            return null;
        }

        // find file in the name
        try {
            File[] files = userMediaDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    //-----Check Exist File-----
                    if (file.getName().equals(name)) {
                        //-----Return found File-----
                        //-----Get Uri on FileProvider-----
                        Uri fileUri = FileProvider.getUriForFile(
                                context,
                                context.getApplicationContext().getPackageName() + ".fileProvider",
                                file);
                        uriAndFile = new UriAndFile(fileUri, file);
                        break;
                    }
                }
            }
        } catch (Exception ignored) {
        }

        return uriAndFile;
    }

    /**
     * Derives a display name: for file URIs the last path segment, for content URIs the
     * DISPLAY_NAME column of the first row; other schemes and a missing row give null.
     */
    static String getFileNameFromUri(final Context context, final Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        if (scheme == null) {
            return null;
        }

        String fileName = null;
        switch (scheme) {
            case "file":
                if (uri.getPath() != null) {
                    fileName = new File(uri.getPath()).getName();
                }
                break;
            case "content":
                final String[] DISPLAY_NAME_PROJECTION = {
                        MediaStore.MediaColumns.DISPLAY_NAME
                };

                Cursor cursor = context.getContentResolver().query(uri, DISPLAY_NAME_PROJECTION, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        fileName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME));
                    }
                    cursor.close();
                }
                break;
        }
        return fileName;
    }

    /**
     * Queries external images whose display name starts with displayName, newest first by
     * modification date, and returns their content URIs.
     */
    static List<Uri> searchMediaStoreImageForDisplayName(final Context context, final String displayName) {
        List<Uri> uris = new ArrayList<>();

        final String[] projection = new String[]{
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.DATE_MODIFIED};

        // The argument is a bound parameter with a trailing "%", so this is a prefix match; any
        // "%" or "_" in displayName also act as wildcards.
        final String selection = MediaStore.Images.Media.DISPLAY_NAME + " LIKE ?";
        String[] selectionArgs = new String[]{
                displayName + "%"
        };
        final String sortOrder = MediaStore.Images.Media.DATE_MODIFIED + " DESC";

        try {
            final Context appContext = context.getApplicationContext();

            final ContentResolver resolver = appContext.getContentResolver();

            final Cursor cursor = resolver.query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    selection,
                    selectionArgs,
                    sortOrder);

            if (cursor == null) {
                // A null cursor yields null, while an exception yields the list gathered so far;
                // callers must handle both.
                return null;
            }

            // Cache column indices.
            int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);

            while (cursor.moveToNext()) {
                // Get values of columns for a given image.
                long id = cursor.getLong(idColumn);

                // Build the content Uri of the image and add it to the result list.
                Uri contentUri = ContentUris.withAppendedId(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                uris.add(contentUri);
            }
            cursor.close();
        } catch (Exception e) {
            Log.d(logTag, "====Fail MediaStore Search: " + e.toString());
        }

        return uris;
    }

    /**
     * Opens the referenced file in an external viewer with a temporary read grant on its
     * FileProvider URI. If launching fails, for example because no app handles the type, a toast
     * is shown instead.
     */
    static void showMediaFileForMemoText(final Context context, final String memoText) {
        if (null != memoText && memoText.length() > 6 &&  memoText.startsWith("Media")){
            UriAndFile uriAndFile = getUriAndFileFromFileName(context, memoText.substring(6));
            if (uriAndFile == null) {
                return;
            }
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                String mimeType = context.getContentResolver().getType(uriAndFile.uri);
                intent.setDataAndType( uriAndFile.uri, mimeType);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                act.startActivity(intent);
            }catch (Exception e) {
                MyToast.show(act, "Cannot View.", Toast.LENGTH_LONG);
            }
        }
    }

    static boolean isImageShowing(final Context context, final String memoText) {
        boolean result = false;
        if (null != memoText && memoText.length() > 6 &&  memoText.startsWith("Media")){
            UriAndFile uriAndFile = getUriAndFileFromFileName(context, memoText.substring(6));
            if (uriAndFile == null) {
                return false;
            }
            String mimeType = context.getContentResolver().getType(uriAndFile.uri);
            if (mimeType != null && mimeType.startsWith("image/")) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Bare file names in the media directory, as used after the "Media:" prefix.
     */
    static String[] getListInUserDir(final Context context) {
        File media = getUserMediaDir(context);

        return media.list();
    }

    static File getUserMediaDir(final Context context) {
        // The app-specific external "media" folder; this can be null when external storage is
        // unavailable.
        return context.getExternalFilesDir("media");
    }

    /**
     * Streams srcUri into destUri through the content resolver in 1 KB chunks. Equal URIs count as
     * success without copying, and a null stream or IOException returns false.
     */
    static boolean copyUri(final Context context, final Uri srcUri, final Uri destUri) {
        if (srcUri.equals(destUri)) {
            return true;
        }
        try (InputStream is = context.getContentResolver().openInputStream(srcUri)) {
            if (is == null) {
                return false;
            }
            try (OutputStream os = context.getContentResolver().openOutputStream(destUri)) {
                if (os == null) {
                    return false;
                }
                byte[] buffer = new byte[1024];
                int length;
                // The loop stops on the first read that returns zero or -1.
                while ((length = is.read(buffer)) > 0) {
                    os.write(buffer, 0, length);
                }
            }

            return true;

        } catch (IOException e) {
            return false;
        }
    }

    static void deleteUri(final Context context, final Uri uri) {
        try {
            context.getContentResolver().delete(uri, null, null);
        } catch (Exception ignored) {
        }
    }


    
    /**
     * Prepares capturedFile and capturedUri under dirName in the app's external files area, for a
     * later capture to write to. Both fields are cleared when the URI cannot be made.
     */
    boolean createUriAndFile(final String dirName, final String fileName) {
        File media = new File(act.getExternalFilesDir(null), dirName);

        try {
            capturedFile = new File(media, fileName);
            capturedUri = FileProvider.getUriForFile(
                    act,
                    act.getApplicationContext().getPackageName() + ".fileProvider",
                    capturedFile);
            return true;
        } catch (Exception e) {
            capturedFile = null;
            capturedUri = null;
            return false;
        }
    }

    /**
     * Builds a timestamped File in the media folder without creating it on disk. The pattern gives
     * eight date digits, an underscore and six time digits, with the hour counted 1 to 24 (kk);
     * two calls in the same second produce the same name.
     */
    static File createMediaFileForExtension(final Activity activity, final String ext) {
        File mediaFile = null;

        File media = new File(activity.getExternalFilesDir(null), "media");

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_kkmmss", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getDefault());
        String fileName = sdf.format(new Date());

        try {
            mediaFile = new File(media, fileName + ext);
        } catch (Exception ignored) {
        }

        return mediaFile;
    }

    /**
     * Same timestamped naming as createMediaFileForExtension, but the target is stored in the
     * capture fields together with a FileProvider URI for it.
     */
    boolean createMediaUriAndFileForExtension(final String ext) {
        File media = getUserMediaDir(act);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_kkmmss", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getDefault());
        String fileName = sdf.format(new Date());

        try {
            capturedFile = new File(media, fileName + ext);
            capturedUri = FileProvider.getUriForFile(
                    act,
                    act.getPackageName() + ".fileProvider",
                    capturedFile);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Scales a bitmap to fit the view and turns it 90 degrees when one is portrait and the other
     * landscape. It returns the original when sizes already match or any dimension is zero.
     */
    static Bitmap resizeAndRotateBitmap(View view, Bitmap org) {

        int holderWidth = view.getWidth();
        int holderHeight = view.getHeight();
        int bitmapWidth = org.getWidth();
        int bitmapHeight = org.getHeight();

        if (holderWidth == bitmapWidth && holderHeight == bitmapHeight) {
            return org;
        }

        if (holderWidth == 0 || holderHeight == 0 || bitmapWidth == 0 || bitmapHeight == 0) {
            return org;
        }

        boolean holderIsPort = holderWidth < holderHeight;
        boolean bitmapIsPort = bitmapWidth < bitmapHeight;

        // True exactly when the two portrait flags differ; a square counts as landscape.
        boolean orientationDiffers = (holderIsPort && !bitmapIsPort) || (!holderIsPort && bitmapIsPort);

        double rateX;
        if (orientationDiffers) {
            rateX = (double) holderHeight / bitmapWidth;
        } else {
            rateX = (double) holderWidth / bitmapWidth;
        }

        double rateY;
        if (orientationDiffers) {
            rateY = (double) holderWidth / bitmapHeight;
        } else {
            rateY = (double) holderHeight / bitmapHeight;
        }
        // When orientations differ, the sides are compared crosswise because the image will be
        // turned. A 1080x1920 view and a 4000x3000 bitmap give rateX 1920/4000 = 0.48 and rateY
        // 1080/3000 = 0.36; with 0.36 the result is 1440x1080, which becomes 1080x1440 after
        // rotation.
        double rate = Math.min(rateX, rateY);

        Bitmap resized = Bitmap.createScaledBitmap(org, (int) (bitmapWidth * rate), (int) (bitmapHeight * rate), true);

        Bitmap rotated;

        if (orientationDiffers) {
            rotated = rotateBitmap(resized, 90);
        } else {
            rotated = resized;
        }

        return rotated;
    }

    /**
     * Decodes the full image, applies its EXIF orientation plus angle to the pixels, and writes
     * the result as a new timestamped JPEG at quality 100. It returns the new file name or null,
     * and the source file is left in place.
     */
    static String rotateImageInFile(final Activity activity, final String srcFileName, final int angle) {

        final UriAndFile uriAndFile = getUriAndFileFromFileName(activity, srcFileName);

        final BitmapFactory.Options options = new BitmapFactory.Options(); // オプション

        options.inJustDecodeBounds = false;                                // 画像全体を読み込み

        final Bitmap bitmap = BitmapFactory.decodeFile(uriAndFile.file.getAbsolutePath(), options);

        // The EXIF angle is added because decodeFile returned unrotated pixels, so the saved copy
        // shows upright plus the requested turn.
        final int orientation = getOrientation(uriAndFile.file);

        final Bitmap rotated = rotateBitmap(bitmap, orientation + angle);

        final File file = createMediaFileForExtension(activity, ".jpg");
        try (OutputStream outputStream = new FileOutputStream(file)) {
            rotated.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            outputStream.close();
        } catch (Exception e) {
            Log.d(logTag, "====Fail to save image" + e.toString());
            return null;
        }
        return file.getName();
    }

    static Bitmap rotateBitmap(Bitmap src, int deg) {
        // 画像の回転
        Matrix matrix = new Matrix();
        matrix.postRotate(deg);
        // Rotates about the origin; createBitmap sizes the output to the rotated bounds, so 90 or
        // 270 swaps width and height.
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, false);
    }

    /**
     * Maps the EXIF orientation tag to degrees: 90, 180 or 270. Every other value, including
     * mirrored ones, a missing tag or a read error, gives 0.
     */
    public static int getOrientation(File file) {
        int orientation = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(file.getAbsolutePath());
            orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                orientation = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                orientation = 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                orientation = 270;
            } else {
                orientation = 0;
            }
        } catch (Exception ignored) {
        }
        return orientation;
    }

    /**
     * Pairs a FileProvider content URI, used for MIME lookup and sharing, with the File used for
     * direct decoding and reading metadata.
     */
    public static class UriAndFile {
        Uri uri;
        File file;

        UriAndFile(Uri argUri, File argFile) {
            uri = argUri;
            file = argFile;
        }

        UriAndFile() {
            uri = null;
            file = null;
        }
    }

}

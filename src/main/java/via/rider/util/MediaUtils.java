/*
 * Media helpers for the profile photo flow and view snapshots. createImageUri makes an empty JPEG
 * file in the app's external pictures folder and exposes it through a FileProvider URI.
 * startCamera and startCrop use such a URI as the output target. startPickImage, startCamera and
 * startCrop build intents and launch them through a ResultCallback2 with their request codes (10,
 * 11 and Crop.REQUEST_CROP). The caller's result handling must match those codes. getFilePath and
 * getMimeType resolve a picked content URI into a usable string.
 */
package via.rider.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.webkit.MimeTypeMap;

import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.IOException;

import singapore.lta.R;

public class MediaUtils {

    /**
     * Creates an "output" - URI so that taken camera image will be stored to this file.
     */
    public static Uri createImageUri(Context context) {
        // Returns null when the file cannot be created, so callers must handle a null output URI.
        Uri mCapturedImageURI = null;
        try {
            File imageTemp = createImageFile(context);
            imageTemp.mkdirs();
            mCapturedImageURI = FileProvider.getUriForFile(context,
                                                           "singapore.lta.fileprovider",
                                                           imageTemp);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return mCapturedImageURI;
    }

    private static File createImageFile(Context context) throws IOException {
        // Create an image file name
        String timeStamp = String.format(context.getString(R.string.photo_name), System.currentTimeMillis());
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(timeStamp,      /* prefix */
                                   ".jpg",         /* suffix */
                                   storageDir      /* directory */);
    }

    /**
     * Derives the extension from the path and maps it to a MIME type; unknown or missing
     * extensions yield null.
     */
    public static String getMimeType(String path) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(path);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        MimeTypeMap.getSingleton();
        return type;
    }

    /**
     * Queries the content provider's DATA column for a real path and falls back to the URI's own
     * path. The real path is returned only for video files. Any other or unknown type returns the
     * decoded URI string instead, and a null URI returns null.
     */
    public static String getFilePath(final Context context, final Uri uriParam) {
        if(uriParam != null) {
            String filePath = uriParam.getPath();
            Cursor cursor = context.getContentResolver().query(uriParam,
                                                               new String[] { MediaStore.Images.ImageColumns.DATA },
                                                               null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                if (columnIndex >= 0) {
                    filePath = cursor.getString(columnIndex);
                }
            }
            if (cursor != null) {
                cursor.close();
            }

            if (!TextUtils.isEmpty(filePath)) {
                String fileType = getMimeType(filePath);
                if (fileType == null || !fileType.contains("video")) {
                    return Uri.decode(uriParam.toString());
                }
            }

            return filePath;
        }

        return null;
    }

    /**
     * Starts a square crop of uri into a fresh output file; a null uri returns without launching
     * anything.
     */
    public static void startCrop(Activity activity, Uri uri, ResultCallback2 callback) {
        if (uri == null) {
            return;
        }
        Uri imageUri = MediaUtils.createImageUri(activity);

        Intent intent = Crop.of(uri, imageUri)
                            .asSquare()
                            .getIntent(activity);

        if(null != callback) {
            callback.launch(intent, Crop.REQUEST_CROP);
        }
    }

    /**
     * Lets the caller launch an intent with a request code, for example through
     * startActivityForResult, so results return to the right screen.
     */
    public interface ResultCallback2 {
        void launch(Intent intent, int type);
    }

    public static void startPickImage(Activity activity, ResultCallback2 callback) {

        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        if(null != callback) {
            callback.launch(photoPickerIntent, 10);
        }
    }

    /**
     * When external storage is not mounted, no intent is launched and the passed-in URI is
     * returned unchanged. Otherwise a new output URI is created and returned, and the caller keeps
     * it to read the photo after result 11.
     */
    public static Uri startCamera(Activity activity, Uri outputFileUri, ResultCallback2 callback) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            outputFileUri = MediaUtils.createImageUri(activity);

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The grant flags let the camera app write into the FileProvider URI passed as
            // EXTRA_OUTPUT.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);

            if (null != callback) {
                callback.launch(intent, 11);
            }
        }
        return outputFileUri;
    }

    /**
     * Returns a bitmap copy of the view's drawing cache, or null when no cache can be built.
     */
    public static Bitmap captureView(View view) {
        // Init drawing cache
        view.setDrawingCacheEnabled(true);
        view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
        view.buildDrawingCache();

        if (view.getDrawingCache() == null) {
            return null;
        }

        // Save bitmap to create a copy
        Bitmap snapshot = Bitmap.createBitmap(view.getDrawingCache());

        // Clear graphic state
        view.setDrawingCacheEnabled(false);
        // The cache is destroyed here, which is why the bitmap was copied first.
        view.destroyDrawingCache();

        return snapshot;
    }
}

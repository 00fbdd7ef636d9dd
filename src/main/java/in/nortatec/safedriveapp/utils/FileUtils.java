/*
 * Helpers for picking an image and turning the result into a local file path.
 * createGetContentIntent asks for any openable image. getPath resolves the returned uri by
 * querying its data column, and first rewrites a media document uri as a lookup in the external
 * images table.
 */
package in.nortatec.safedriveapp.utils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;

public class FileUtils {

	public static Intent createGetContentIntent() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		// CATEGORY_OPENABLE limits the results to uris that can be opened as streams.
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		return intent;
	}

	// Local file path of a picked file:// or content:// uri, or null when there is none.
	public static String getPath(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		Uri contentUri = uri;
		String selection = null;
		String[] selectionArgs = null;
		// A media document uri becomes a query on the external images table, matched by its id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)
				&& "com.android.providers.media.documents".equals(uri.getAuthority())) {
			// document id is "image:<id>"
			String[] split = DocumentsContract.getDocumentId(uri).split(":");
			contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			selection = MediaStore.Images.Media._ID + "=?";
			// Takes the part after the last colon, so "image:42" gives "42".
			selectionArgs = new String[] { split[split.length - 1] };
		}
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(contentUri,
					new String[] { MediaStore.MediaColumns.DATA }, selection, selectionArgs, null);
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	public static boolean isLocal(String path) {
		return path != null && !path.startsWith("http://") && !path.startsWith("https://");
	}

	public static Uri getUri(File file) {
		return file != null ? Uri.fromFile(file) : null;
	}
}

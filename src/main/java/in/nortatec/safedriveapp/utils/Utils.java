/*
 * Static helpers used across the app: string settings in the default SharedPreferences, OK
 * dialogs, network and keyboard helpers, and small string, array and bitmap conversions.
 * showLoader and hideLoader share the static loader field, so at most one progress dialog is
 * tracked at a time.
 */
package in.nortatec.safedriveapp.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;

public class Utils {

	/**
	 * Holds the progress dialog made by showLoader; it is null while none is shown.
	 */
	private static ProgressDialog loader;

	public static String getDefaults(String key, Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
	}

	// A null value removes the key, so a later getDefaults returns null.
	public static void setDefaults(String key, String value, Context context) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		if (value == null) {
			editor.remove(key);
		} else {
			editor.putString(key, value);
		}
		// apply updates the in-memory values at once and writes to disk in the background, so a
		// getDefaults call right after already sees the change.
		editor.apply();
	}

	public static void showDialogOk(String title, String message, Context context) {
		if (context == null || (context instanceof Activity && ((Activity) context).isFinishing())) {
			return;
		}
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton("OK", null)
				.show();
	}

	public static void showLoader(Context context, String message) {
		// Any earlier loader is dismissed first, so a second call replaces it rather than leaving
		// it on screen with no reference.
		hideLoader();
		if (context == null || (context instanceof Activity && ((Activity) context).isFinishing())) {
			return;
		}
		loader = new ProgressDialog(context);
		loader.setMessage(message);
		// It is not cancelable, so Back cannot dismiss it; only hideLoader does.
		loader.setCancelable(false);
		loader.show();
	}

	public static void hideLoader() {
		if (loader == null) {
			return;
		}
		try {
			if (loader.isShowing()) {
				loader.dismiss();
			}
		} catch (Exception e) {
			// the activity that showed it is already gone
		}
		// The field is cleared even when dismiss throws, so the next showLoader starts fresh.
		loader = null;
	}

	public static boolean hasInternetAccess(Context context) {
		if (context == null) {
			return false;
		}
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivity != null ? connectivity.getActiveNetworkInfo() : null;
		// Returns true only for an active network that reports connected; this says nothing about
		// whether a server will answer.
		return info != null && info.isConnected();
	}

	public static void hideKeyboard(Activity activity) {
		if (activity == null) {
			return;
		}
		View view = activity.getCurrentFocus();
		if (view == null) {
			// When no view has focus, the decor view still gives a window token for hiding the
			// keyboard.
			view = activity.getWindow().getDecorView();
		}
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static boolean isEmailValid(String email) {
		return email != null && Utilities.isEmailValid(email);
	}

	public static byte[] getBytes(Bitmap bitmap) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument 0 is ignored; the bitmap must not be null.
		bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
		return stream.toByteArray();
	}

	public static String removeSpaces(String s) {
		// Strips every whitespace character, including tabs and line breaks; null stays null.
		return s == null ? null : s.replaceAll("\\s", "");
	}

	public static boolean hasDuplicate(CharSequence[] arr, String value) {
		for (CharSequence item : arr) {
			// Entries are compared by string value and null entries are skipped; a null value
			// never matches, and the array itself must not be null.
			if (item != null && item.toString().equals(value)) {
				return true;
			}
		}
		return false;
	}

	public static CharSequence[] clean(CharSequence[] arr) {
		ArrayList<CharSequence> list = new ArrayList<CharSequence>();
		for (CharSequence item : arr) {
			if (item != null && item.length() > 0) {
				list.add(item);
			}
		}
		return list.toArray(new CharSequence[list.size()]);
	}

	// CacheHelper keeps one "<url-encoded key>.srl" file per key in getFilesDir();
	// all of them belong to the signed-in account, so all are deleted.
	public static void deleteCacheData(String userId, Context context) {
		File[] files = context.getFilesDir().listFiles();
		if (files == null) {
			// listFiles gives null on an I/O error, and then nothing is deleted.
			return;
		}
		for (File file : files) {
			if (file.getName().endsWith(".srl")) {
				file.delete();
			}
		}
	}

	// Not encryption: Base64 of the UTF-8 bytes.
	public static String encrypt(String s) {
		// NO_WRAP keeps the result on one line; s must not be null.
		return Base64.encodeToString(s.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
	}
}

/*
 * Stores strings as serialized Java objects in the app's private files directory, one file per
 * URL-encoded key with a ".srl" suffix, and reads them back only while the file is younger than
 * cacheLifeHour hours. The id overloads append the id to the key and delegate. Expired files are
 * deleted on read, and a missing, expired or unreadable entry yields an empty string; save
 * failures are only printed.
 */
package in.nortatec.safedriveapp.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.net.URLEncoder;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class CacheHelper {

	/**
	 * 720 hours is 30 days.
	 */
	static int cacheLifeHour = 720;

	public static void save(String key, String data, Context context ) {
		try {
			File systemDir = new File(Environment.getExternalStorageDirectory() + File.separator + "SafeDrive");
			if (!systemDir.exists()) {
				systemDir.mkdir();
			}
			// Encoding keeps the key usable as a file name, e.g. "a b/c" becomes "a+b%2Fc.srl".
			String encodedKey = URLEncoder.encode(key, "UTF-8");
			File outFile = new File(systemDir + "/" + encodedKey + ".srl");

			File cacheFile = new File(context.getFilesDir(), encodedKey + ".srl");

			ObjectOutput out = new ObjectOutputStream(new FileOutputStream(cacheFile));
			// Written as a String object so that retrieve can cast readObject() back to String.
			out.writeObject(data);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void save(String key, String data, String id, Context context) {
		// Key and id are joined directly, so key "ab" with id "c" maps to the same file as key "a"
		// with id "bc".
		save(key+id, data,context);
	}

	public static String retrieve(String key, String id, Context c) {
		return retrieve(key + id, c);
	}

	public static String retrieve(String key, Context context) {
		try {
			File systemDir = new File(Environment.getExternalStorageDirectory()
					+ File.separator + "SafeDrive");
			if (!systemDir.exists()) {
				systemDir.mkdir();
			}
			String encodedKey = URLEncoder.encode(key, "UTF-8");
			File inFile = new File(systemDir + "/" + encodedKey + ".srl");
			File inputFile = new File(context.getFilesDir(), encodedKey + ".srl");
			if (inputFile.exists()) {

				Date lastModDate = new Date(inputFile.lastModified());
				Date addDate = new Date();

				long diffInMillisec = addDate.getTime() - lastModDate.getTime();

				// Hours are truncated: an age of 90 minutes gives 5400 s / 3600 = 1.
				long hours = TimeUnit.MILLISECONDS.toSeconds(diffInMillisec) / 60 / 60;

				// Strictly greater, so an entry is still returned at an age of 720 h 59 min and
				// only dropped once the truncated age reaches 721.
				if (hours > cacheLifeHour) {
					inputFile.delete();
					return "";
				} else {

					ObjectInputStream in = new ObjectInputStream(
							new FileInputStream(inputFile));

					String data = (String) in.readObject();
					in.close();
					return data;

				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";

	}

}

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

	static int cacheLifeHour = 720;

	public static void save(String key, String data, Context context ) {
		try {
			File systemDir = new File(Environment.getExternalStorageDirectory() + File.separator + "SafeDrive");
			if (!systemDir.exists()) {
				systemDir.mkdir();
			}
			String v = URLEncoder.encode(key, "UTF-8");
			File outFile = new File(systemDir + "/" + v + ".srl");

			File infile = new File(context.getFilesDir(), v + ".srl");

			ObjectOutput s = new ObjectOutputStream(new FileOutputStream(infile));
			s.writeObject(data);
			s.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void save(String key, String data, String id, Context context) {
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
			String vv = URLEncoder.encode(key, "UTF-8");
			File inFile = new File(systemDir + "/" + vv + ".srl");
			File inputFile = new File(context.getFilesDir(), vv + ".srl");
			if (inputFile.exists()) {

				Date lastModDate = new Date(inputFile.lastModified());
				Date addDate = new Date();

				long diffInMillisec = addDate.getTime() - lastModDate.getTime();

				long hours = TimeUnit.MILLISECONDS.toSeconds(diffInMillisec) / 60 / 60;

				if (hours > cacheLifeHour) {
					inputFile.delete();
					return "";
				} else {

					ObjectInputStream s = new ObjectInputStream(
							new FileInputStream(inputFile));

					String abc = (String) s.readObject();
					s.close();
					return abc;

				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";

	}

}

/*
 * Bundles static helpers (network check, chunked logging, input validation, device id) with
 * instance methods that keep strings in private app files under fixed names. Offers, events,
 * places per category and the last latitude and longitude each go through writeToFile and
 * readFromFile using the context given to the constructor. Reads return an empty string when the
 * file is missing or unreadable, and the coordinate getters turn that into "0.00".
 */
package in.nortatec.safedriveapp.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.EditText;

import in.nortatec.safedriveapp.enums.EnumValid;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All the Common function required to the application put here.
 *
 */
public class Utilities {

	/**
	 * Used only for openFileInput and openFileOutput.
	 */
	Context context;

	public Utilities(Context context) {
		this.context = context;
	}

	/**
	 * Checks whether any network is connected.
	 *
	 * @param context
	 *            Network Connection Checking
	 */
	public static boolean isNetworkAvailable(Context context) {
		// Returns true as soon as any network reports CONNECTED; a null manager or list gives
		// false.
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public static Boolean DEBUG_MODE = true;

	public static Boolean PRINT_MODE = true;

	/**
	 * Splits the text into 1000-character chunks logged at error level with the chunk index
	 * appended to the tag: 2500 characters give chunks 0–999, 1000–1999 and 2000–2499; an empty
	 * string logs nothing.
	 */
	public static void Logger(String tag, String strLog) {
		if (PRINT_MODE) {
			ArrayList<String> stringArrayList = new ArrayList<String>();
			// Adds a final partial chunk only when the length is not a multiple of 1000, so 2000
			// characters give exactly two chunks.
			int length = (strLog.length() % 1000 == 0) ? 0 : 1;

			int i = 0;
			for (i = 0; i < strLog.length() / 1000 + length; i++) {
				if ((((i + 1) * 1000) - 1) < strLog.length()) {
					stringArrayList.add(strLog.substring(i * 1000,
							((i + 1) * 1000)));
				} else {
					stringArrayList.add(strLog.substring(i * 1000,
							strLog.length()));
				}
			}

			for (i = 0; i < stringArrayList.size(); i++) {
				Log.e(tag + " " + i, stringArrayList.get(i));

			}
		}
	}

	/**
	 * Local part of 1–256 allowed characters, "@", then a domain label and at least one
	 * dot-separated label; matches() requires the whole string, so "a@b" fails for lack of a dot.
	 */
	private static Pattern EMAIL_ADDRESS_PATTERN = Pattern
			.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" + "\\@"
					+ "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" + "(" + "\\."
					+ "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" + ")+");

	public static boolean isEmailValid(final String emailaddress) {
		Matcher matcher = EMAIL_ADDRESS_PATTERN.matcher(emailaddress);
		return matcher.matches();
	}

	public static String getUUID(Context mContext) {
		TelephonyManager tManager = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Falls back to ANDROID_ID when the telephony id is null.
		String mDeviceId = tManager.getDeviceId();
		if (mDeviceId == null)
			mDeviceId = Settings.Secure.getString(mContext.getContentResolver(),
					Settings.Secure.ANDROID_ID);
		return mDeviceId;
	}

	/**
	 * Null, non-numeric and out-of-range text such as "2147483648" all return false.
	 */
	public static boolean isInteger(String value) {
		try {
			Integer.parseInt(value);
		} catch (final NumberFormatException e) {
			return false;
		} catch (final NullPointerException np) {
			return false;
		}
		return true;
	}

	/**
	 * On any failure the field shows the error, takes focus and the method returns false;
	 * unhandled enum values return false without marking the field.
	 */
	public static boolean isValid(EditText mEditText, String error,
			EnumValid enumValid) {
		switch (enumValid) {
		case NORMAL:
			if (mEditText.getText().toString().trim().length() <= 0) {
				mEditText.setError(error);
				mEditText.requestFocus();
				return false;
			}
			break;
		case WEB_ADDRESS:
			if (mEditText.getText().toString().trim().length() > 0) {
				try {
					if (!mEditText.getText().toString().trim()
							.startsWith("http")) {
						mEditText.setText("http://"
								+ mEditText.getText().toString().trim());
					}
					@SuppressWarnings("unused")
					URL mUrl = new URL(mEditText.getText().toString().trim());
				} catch (MalformedURLException e) {
					mEditText.setError(error);
					mEditText.requestFocus();
					return false;
				}
			} else {
				mEditText.setError(error);
				mEditText.requestFocus();
				return false;
			}
			break;

		case PHONE:
			// Only the trimmed length is checked: ten or more characters pass, digits or not.
			if (mEditText.getText().toString().trim().length() <= 9) {
				mEditText.setError(error);
				mEditText.requestFocus();
				return false;
			}

			break;
		case EMAIL:
			if (!isEmailValid(mEditText.getText().toString().trim())) {
				mEditText.setError(error);
				mEditText.requestFocus();
				return false;
			}
			break;
		default:
			return false;
		}
		return true;
	}

	/**
	 * @param data
	 *            String Data
	 * @param Filename
	 *            Filename
	 */
	public void writeToFile(String data, String Filename) {
		// MODE_PRIVATE replaces the whole file; IO errors are ignored, so a failed write goes
		// unreported.
		try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(
					context.openFileOutput(Filename, Context.MODE_PRIVATE))) {
			outputStreamWriter.write(data);
		} catch (IOException e) {
		}
	}

	/**
	 * @param Filename
	 *            Filename
	 * @return Return The String data
	 */
	public String readFromFile(String Filename) {

		String ret = "";

		// A missing file throws here and is caught, leaving the result as "".
		try (InputStream inputStream = context.openFileInput(Filename)) {

			if (inputStream != null) {
				InputStreamReader inputStreamReader = new InputStreamReader(
						inputStream);
				BufferedReader bufferedReader = new BufferedReader(
						inputStreamReader);
				String receiveString = "";
				StringBuilder stringBuilder = new StringBuilder();

				while ((receiveString = bufferedReader.readLine()) != null) {
					// Lines are joined without separators, so "a\nb" reads back as "ab".
					stringBuilder.append(receiveString);
				}

				ret = stringBuilder.toString();
			}
		} catch (Exception e) {
		}
		return ret;
	}

	/**
	 * @return Offers Data
	 */
	public String getOffers() {
		return readFromFile("Offers");
	}

	/**
	 * @param Offers
	 *            Offer String data and Store the Offers Data.
	 */
	public void setOffers(String Offers) {
		writeToFile(Offers, "Offers");
	}

	/**
	 * @return Return Events String Data
	 */
	public String getEvents() {
		return readFromFile("Events");
	}

	/**
	 * @param Events
	 *            Store the data of Events.
	 */
	public void setEvents(String Events) {
		writeToFile(Events, "Events");
	}

	/**
	 * @param catId
	 *            catId By this id get the data related to its categoryid data.
	 */
	public String getPlaces(int catId) {
		// The category id is part of the file name, e.g. catId 51 reads "Places51".
		return readFromFile("Places" + catId);
	}

	/**
	 * @param Places
	 *            Places Events Data String
	 * @param catId
	 *            Store the Places Data related to Category Id's.
	 */
	public void setPlaces(String Places, int catId) {
		writeToFile(Places, "Places" + catId);
	}

	public String getCurrentLatString() {
		// Empty or missing data is reported as "0.00" so callers can always parse a double.
		return readFromFile("currentLatString").length() > 0 ? readFromFile("currentLatString") : "0.00";
	}

	public void setCurrentLatString(String currentLatString) {
		writeToFile("" + currentLatString, "currentLatString");
	}

	public String getCurrentLongString() {
		return readFromFile("currentLongString").length() > 0 ? readFromFile("currentLongString") : "0.00";
	}

	public void setCurrentLongString(String currentLongString) {
		writeToFile("" + currentLongString, "currentLongString");
	}
}

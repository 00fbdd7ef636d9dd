package in.nortatec.safedriveapp.utils;

import android.content.Context;
import android.widget.Toast;

public class NetworkUtil {

	// Callers have no else branch, so the user is told here when there is no network.
	public static boolean hasInternetAccess(Context context) {
		if (Utils.hasInternetAccess(context)) {
			return true;
		}
		if (context != null) {
			Toast.makeText(context, "Please check your internet connectivity", Toast.LENGTH_SHORT).show();
		}
		return false;
	}
}

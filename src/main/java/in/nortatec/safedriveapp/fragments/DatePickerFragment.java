/*
 * Shows a DatePickerDialog that starts on the "year", "month" and "day" ints from the fragment
 * arguments and reports the picked date to the listener given through setCallBack. The arguments
 * and the callback must both be set before the dialog is created.
 */
package in.nortatec.safedriveapp.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class DatePickerFragment extends DialogFragment {

    private DatePickerDialog.OnDateSetListener ondateSet;

    public DatePickerFragment() {
        // Required empty public constructor
    }

    public void setCallBack(DatePickerDialog.OnDateSetListener ondate) {
        ondateSet = ondate;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        int year = args.getInt("year");
        // DatePickerDialog counts months from 0, so March is passed as 2.
        int month = args.getInt("month");
        int day = args.getInt("day");
        return new DatePickerDialog(getActivity(), ondateSet, year, month, day);
    }
}

/*
 * Shows one of three views of the user's trips over a shared date range: totals, a trip list, or a
 * filter that sets the range. The tab number picks which section of one layout becomes visible and
 * which widgets get bound. The range lives as two yyyy-MM-dd extras on the host activity's intent,
 * so every page reads the same values. loadData fetches only when the range differs from the one
 * last loaded; the trips page caches server results in the local database and reads them back when
 * offline. Applying a filter writes the intent and moves the pager to the trips page, which
 * reloads when shown.
 */
package in.nortatec.safedriveapp.fragments;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import in.nortatec.safedriveapp.R;
import in.nortatec.safedriveapp.activities.TripsActivity;
import in.nortatec.safedriveapp.adapters.TripListAdapter;
import in.nortatec.safedriveapp.database.DatabaseHelper;
import in.nortatec.safedriveapp.enums.FragmentEnum;
import in.nortatec.safedriveapp.models.Point;
import in.nortatec.safedriveapp.models.TripModel;
import in.nortatec.safedriveapp.utils.Utils;
import in.nortatec.safedriveapp.webservices.UrlConstants;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A page of {@link TripsActivity}'s ViewPager, one of its three tabs: 0 the overview of the trips of the chosen
 * range, 1 the list of those trips, 2 the filter that chooses the range (the last month by default).
 * Activities that contain this fragment must implement the
 * {@link OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link MyTripsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MyTripsFragment extends Fragment implements View.OnClickListener {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    // the chosen range, kept in the activity's intent so that its three pages share it
    private static final String FROM_DATE = "from_date";
    private static final String TO_DATE = "to_date";

    /**
     * Must be 0, 1 or 2 because onCreateView uses it as an index into its sections array; stays 0
     * when the fragment has no arguments.
     */
    public int selectedTab;
    private OnFragmentInteractionListener mListener;
    private DatabaseHelper dbhelper;
    /**
     * Month and day are zero-padded, so these strings sort in date order, which lets onClick and
     * localTrips compare dates with String.compareTo.
     */
    private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    // from + to of the range this page shows, null until it is loaded
    private String loadedRange;

    /*
    Overview
     */
    private TextView tripsCount;
    /**
     * Bound only on the overview page (tab 0) and null on the other pages, so setOverViewData must
     * only run there.
     */
    private TextView tripsDistance;
    private TextView tripsTime;

    /*
    Trips
     */
    private TripListAdapter tripsAdapter;
    /**
     * Bound only on the trips page (tab 1); setTripsList relies on both being set.
     */
    private TextView noTripsText;

    /*
    Filter
     */
    private TextView fromDateText;
    /**
     * Bound only on the filter page (tab 2); on other pages they are null and onClick's
     * comparisons against them never match.
     */
    private TextView toDateText;
    private Button applyBtn;

    public MyTripsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 The tab: 0 overview, 1 trips, 2 filter.
     * @param param2 Parameter 2.
     * @return A new instance of fragment MyTripsFragment.
     */
    public static MyTripsFragment newInstance(int param1, String param2) {
        MyTripsFragment fragment = new MyTripsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            selectedTab = getArguments().getInt(ARG_PARAM1);
        }
        // One helper per fragment instance, used by the trips page to cache and read back trips.
        dbhelper = new DatabaseHelper(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_my_trips, container, false);
        // Ordered to match the tab numbers, so tab 1 reveals trips_layout; only the chosen
        // section's visibility is changed here.
        int[] sections = {R.id.overview_layout, R.id.trips_layout, R.id.filter_layout};
        view.findViewById(sections[selectedTab]).setVisibility(View.VISIBLE);

        if (selectedTab == 0) {
            tripsCount = (TextView) view.findViewById(R.id.overview_trips_count);
            tripsDistance = (TextView) view.findViewById(R.id.overview_distance);
            tripsTime = (TextView) view.findViewById(R.id.overview_time);
        } else if (selectedTab == 1) {
            ListView tripsListView = (ListView) view.findViewById(R.id.trips_list);
            noTripsText = (TextView) view.findViewById(R.id.no_trips_text);
            tripsAdapter = new TripListAdapter(getActivity(), new ArrayList<TripModel>());
            tripsListView.setAdapter(tripsAdapter);
        } else {
            fromDateText = (TextView) view.findViewById(R.id.filter_from_date);
            toDateText = (TextView) view.findViewById(R.id.filter_to_date);
            applyBtn = (Button) view.findViewById(R.id.filter_apply);
            // The first call seeds the default range into the intent, so the filter opens showing
            // the range the other pages use.
            fromDateText.setText(rangeDate(FROM_DATE));
            toDateText.setText(rangeDate(TO_DATE));
            fromDateText.setOnClickListener(this);
            toDateText.setOnClickListener(this);
            applyBtn.setOnClickListener(this);
        }
        // Runs on every view creation; on the filter page it only records the range, since tab 2
        // has nothing to fetch.
        loadData();
        return view;
    }

    // The pager keeps the neighbour pages alive: a page shown again reloads if a range was applied meanwhile
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The hint can arrive before the view exists; in that case onCreateView's own loadData
        // call does the loading.
        if (isVisibleToUser && getView() != null) {
            loadData();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        if (v == fromDateText || v == toDateText) {
            showDatePicker((TextView) v);
        } else if (v == applyBtn) {
            String fromDate = fromDateText.getText().toString();
            String toDate = toDateText.getText().toString();
            // Equal dates pass, giving a one-day range; only a from date that sorts after the to
            // date is refused, and the intent is then left unchanged.
            if (fromDate.compareTo(toDate) > 0) {
                Utils.showDialogOk("", "The from date must not be after the to date.", getActivity());
                return;
            }
            // Writing to the activity's intent rather than a field is what shares the range with
            // the overview and trips pages, which read it back through rangeDate.
            Intent intent = getActivity().getIntent();
            intent.putExtra(FROM_DATE, fromDate);
            intent.putExtra(TO_DATE, toDate);
            // the pager's page listener selects the Trips tab button
            ((TripsActivity) getActivity()).mViewPager.setCurrentItem(1);
        }
    }

    /* The from (FROM_DATE) or to (TO_DATE) date of the chosen range, yyyy-MM-dd; the last month until one is applied. */
    private String rangeDate(String key) {
        Intent intent = getActivity().getIntent();
        // Only the from extra is checked because both extras are always written together. On first
        // use the range runs from one month before today to today; Calendar.add clamps the day, so
        // the 31st stepping back into a 30-day month gives the 30th.
        if (!intent.hasExtra(FROM_DATE)) {
            Calendar aMonthsBehind = Calendar.getInstance();
            aMonthsBehind.add(Calendar.MONTH, -1);
            intent.putExtra(FROM_DATE, dateFormat.format(aMonthsBehind.getTime()));
            intent.putExtra(TO_DATE, dateFormat.format(new Date()));
        }
        return intent.getStringExtra(key);
    }

    private void loadData() {
        String fromDate = rangeDate(FROM_DATE);
        String toDate = rangeDate(TO_DATE);
        // Both parts are fixed ten-character strings, so their concatenation identifies the range
        // unambiguously. loadedRange is set before the request finishes, so a page shown again
        // while its request is pending does not fetch twice; the failure branches reset it to null
        // so the next showing retries.
        if ((fromDate + toDate).equals(loadedRange)) {
            return;
        }
        loadedRange = fromDate + toDate;
        if (selectedTab == 0) {
            fetchTripsOverview(fromDate, toDate);
        } else if (selectedTab == 1) {
            fetchTrips(fromDate, toDate);
        }
    }

    private void fetchTripsOverview(String fromDate, String toDate) {
        String userId = Utils.getDefaults("Email", getActivity());
        // Only the user id needs Uri.encode; the dates hold just digits and hyphens and go in as
        // they are.
        String URL = UrlConstants.BASE_URL + "getTripsOverview?username=" + Uri.encode(userId) + "&to_date=" + toDate + "&from_date=" + fromDate;
        System.out.println(URL);
        Ion.with(this).load(URL).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                // The response may arrive after the fragment was detached, when getActivity()
                // returns null and the views are gone, so the result is dropped then.
                if (!isAdded()) {
                    return;
                }
                // Ion passes a null result when the request or JSON parsing failed, with the cause
                // in e.
                if (result != null) {
                    System.out.println("Result: " + result);
                    try {
                        JSONObject response = new JSONObject(result.toString());
                        if (response.getString("status").equalsIgnoreCase("Error")) {
                            Utils.showDialogOk("Error", response.getString("message"), getActivity());
                        } else {
                            setOverViewData(response.getString("tripsNo"), response.getString("tripDistance"),
                                    response.getString("tripDuration"));
                        }
                    } catch (Exception exception) {
                        // A missing key or a non-numeric duration lands here; it is only printed,
                        // and loadedRange stays set, so the same range is not fetched again until
                        // it changes.
                        exception.printStackTrace();
                    }
                } else {
                    // Cleared so that the next time the page becomes visible the same range is
                    // requested again.
                    loadedRange = null;
                    Utils.showDialogOk("", getString(R.string.api_error_msg), getActivity());
                }
            }
        });
    }

    private void setOverViewData(String count, String distance, String duration) {
        // Duration comes as whole minutes in a string: "135" gives 135 / 60 = 2 and 135 % 60 = 15,
        // shown as "2 hrs 15 mins". Distance is shown as received with " Km" appended.
        int totalMinutes = Integer.parseInt(duration);
        tripsCount.setText(count);
        tripsDistance.setText(distance + " Km");
        tripsTime.setText(totalMinutes / 60 + " hrs " + totalMinutes % 60 + " mins");
    }

    private void fetchTrips(String fromDate, String toDate) {
        // Offline the list comes straight from the database, synchronously and without the loader;
        // loadedRange stays set, so going back online does not refetch this range by itself.
        if (!Utils.hasInternetAccess(getActivity())) {
            setTripsList(localTrips(fromDate, toDate));
            return;
        }
        String userId = Utils.getDefaults("Email", getActivity());
        String URL = UrlConstants.BASE_URL + "fetchTrips?userId=" + Uri.encode(userId) + "&from_date=" + fromDate + "&to_date=" + toDate;
        System.out.println(URL);
        Utils.showLoader(getActivity(), "Loading trips...");
        Ion.with(this).load(URL).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                // Runs first in the callback, before the isAdded check, so the loader closes even
                // if the fragment has gone.
                Utils.hideLoader();
                if (!isAdded()) {
                    return;
                }
                if (result != null) {
                    System.out.println("Result: " + result);
                    try {
                        JSONObject response = new JSONObject(result.toString());
                        if (response.getString("status").equalsIgnoreCase("Error")) {
                            Utils.showDialogOk("Error", response.getString("message"), getActivity());
                        } else {
                            ArrayList<TripModel> trips = getTrips(response.getJSONArray("trips"));
                            dbhelper.createTripsTable();
                            // Server trips are stored so localTrips can serve them when the phone
                            // is offline.
                            dbhelper.insertTrips(trips);
                            setTripsList(trips);
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                } else {
                    loadedRange = null;
                    Utils.showDialogOk("", getString(R.string.api_error_msg), getActivity());
                }
            }
        });
    }

    /**
     * Every listed key must be present: getString throws JSONException on a missing one, which
     * aborts the whole list and is caught in fetchTrips' callback. Points are kept twice, as the
     * raw JSON text and as a parsed list, with latitude and longitude sent as strings and parsed
     * to doubles.
     */
    private ArrayList<TripModel> getTrips(JSONArray tripsJSON) throws Exception {
        ArrayList<TripModel> trips = new ArrayList<>();
        for (int i = 0; i < tripsJSON.length(); i++) {
            JSONObject tripJSON = tripsJSON.getJSONObject(i);
            TripModel trip = new TripModel();
            trip.setTripId(tripJSON.getString("tripId"));
            trip.setVehicleId(tripJSON.getString("vehicleId"));
            trip.setVehicleName(tripJSON.getString("vehicleName"));
            trip.setRakshaId(tripJSON.getString("rakshaId"));
            trip.setStartId(tripJSON.getString("startId"));
            trip.setEndId(tripJSON.getString("endId"));
            trip.setTripStatus(tripJSON.getString("tripStatus"));
            trip.setTripStartDateTime(tripJSON.getString("tripStartDateTime"));
            trip.setTripEndDateTime(tripJSON.getString("tripEndDateTime"));
            trip.setTripStartAddress(tripJSON.getString("tripStartAddress"));
            trip.setTripEndAddress(tripJSON.getString("tripEndAddress"));
            trip.setStartLatitude(tripJSON.getString("startLatitude"));
            trip.setStartLongitude(tripJSON.getString("startLongitude"));
            trip.setEndLatitude(tripJSON.getString("endLatitude"));
            trip.setEndLongitude(tripJSON.getString("endLongitude"));
            trip.setTotalDistance(tripJSON.getString("totalDistance"));
            trip.setTripTime(tripJSON.getString("tripTime"));
            trip.setAverageSpeed(tripJSON.getString("averageSpeed"));
            trip.setStoppedTime(tripJSON.getString("stoppedTime"));
            trip.setEngineIdleTime(tripJSON.getString("engineIdleTime"));
            trip.setDriverScore(tripJSON.getString("driver_performance"));
            JSONArray pointsJSON = tripJSON.getJSONArray("points");
            trip.setPointsJSON(pointsJSON.toString());
            ArrayList<Point> points = new ArrayList<>();
            for (int j = 0; j < pointsJSON.length(); j++) {
                JSONObject pointJSON = pointsJSON.getJSONObject(j);
                points.add(new Point(Double.parseDouble(pointJSON.getString("latitude")),
                        Double.parseDouble(pointJSON.getString("longitude"))));
            }
            trip.setPoints(points);
            trips.add(trip);
        }
        return trips;
    }

    /* The trips kept on the phone that start in the range. */
    private ArrayList<TripModel> localTrips(String fromDate, String toDate) {
        // Reads every stored trip and filters in memory. Each start time must begin with a
        // yyyy-MM-dd day; its first ten characters are compared with both ends inclusive, so trips
        // on the to date itself are kept.
        dbhelper.createTripsTable();
        ArrayList<TripModel> trips = new ArrayList<>();
        for (TripModel trip : dbhelper.getTripsList()) {
            String day = trip.getTripStartDateTime().substring(0, 10);
            if (day.compareTo(fromDate) >= 0 && day.compareTo(toDate) <= 0) {
                trips.add(trip);
            }
        }
        return trips;
    }

    private void setTripsList(ArrayList<TripModel> trips) {
        // Only valid on the trips page, the one place tripsAdapter and noTripsText are bound.
        tripsAdapter.updateData(trips);
        tripsAdapter.notifyDataSetChanged();
        noTripsText.setVisibility(trips.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void showDatePicker(final TextView dateText) {
        DatePickerFragment date = new DatePickerFragment();
        /**
         * Set Up the shown date into dialog
         */
        Calendar calender = Calendar.getInstance();
        try {
            // If the text does not parse, the calendar stays at today and the picker opens there.
            calender.setTime(dateFormat.parse(dateText.getText().toString()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Bundle args = new Bundle();
        args.putInt("year", calender.get(Calendar.YEAR));
        args.putInt("month", calender.get(Calendar.MONTH));
        args.putInt("day", calender.get(Calendar.DAY_OF_MONTH));
        date.setArguments(args);
        /**
         * Set Call back to capture selected date
         */
        date.setCallBack(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar picked = Calendar.getInstance();
                // The time of day left from getInstance() is dropped by the yyyy-MM-dd format. The
                // new date only updates the text; nothing is reloaded until Apply is pressed.
                picked.set(year, monthOfYear, dayOfMonth);
                dateText.setText(dateFormat.format(picked.getTime()));
            }
        });
        date.show(getFragmentManager(), "Date Picker");
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(FragmentEnum fragmentEnum);
    }
}

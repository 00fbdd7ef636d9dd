/*
 * Shows the user's one-month driving performance as six scores, each drawn as a progress bar, a
 * number, a 0–5 rating and a thumbs icon, plus a line graph of per-trip scores.
 * fetchDriverPerformance first renders any cached reply for the request URL, then sends a Volley
 * GET whose reply renders again. Both paths go through setDriverPerformance, so the screen can be
 * filled twice. setDriverPerformance parses the JSON, writes every view, and finally hands the
 * parsed model to setPerformanceGraph. The back button pops the back stack, and host activities
 * must implement OnFragmentInteractionListener or onAttach throws.
 */
package in.nortatec.safedriveapp.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.jjoe64.graphview.DefaultLabelFormatter;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.Viewport;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import in.nortatec.safedriveapp.AppController;
import in.nortatec.safedriveapp.R;
import in.nortatec.safedriveapp.models.DriverPerformanceDayModel;
import in.nortatec.safedriveapp.models.DriverPerformanceModel;
import in.nortatec.safedriveapp.utils.CacheHelper;
import in.nortatec.safedriveapp.utils.Utils;
import in.nortatec.safedriveapp.webservices.UrlConstants;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link DrivingScoreFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link DrivingScoreFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class DrivingScoreFragment extends Fragment implements View.OnClickListener{
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * Configured in onCreateView and refilled by setPerformanceGraph each time data arrives.
     */
    private GraphView graph;

    /**
     * Host activity callback, held only between onAttach and onDetach.
     */
    private OnFragmentInteractionListener mListener;

    // UI Items
    private ImageView backBtn;
    /**
     * Each bar receives the raw integer score; the ratings elsewhere divide these by 20, which
     * puts a score of 100 at 5.
     */
    private ProgressBar drivingScore;
    private ProgressBar suddenBreak;
    private ProgressBar harshTurns;
    private ProgressBar overSpeed;
    private ProgressBar gutterShock;
    private ProgressBar highAccel;

    private TextView drivingScoreCount;
    private TextView suddenBreakCount;
    private TextView harshTurnsCount;
    private TextView overSpeedCount;
    private TextView gutterShockCount;
    private TextView highAccelCount;

    private ImageView drivingScoreThumbs;
    private ImageView suddenBreakThumbs;
    private ImageView harshTurnsThumbs;
    private ImageView overSpeedThumbs;
    private ImageView gutterShockThumbs;
    private ImageView highAccelThumbs;

    /**
     * Holds the overall driver score divided by 20.
     */
    private RatingBar performanceRating;
    private TextView drivingScoreText;
    private TextView suddenBreakText;
    /**
     * Despite their names, wobblesText shows the harsh-turn rating (ft_performance) and
     * pothHolesText the gutter-shock rating (gs_performance).
     */
    private TextView wobblesText;
    private TextView overSpeedText;
    private TextView pothHolesText;
    private TextView highAccelText;

    public DrivingScoreFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment DrivingScoreFragment.
     */
    public static DrivingScoreFragment newInstance(String param1, String param2) {
        DrivingScoreFragment fragment = new DrivingScoreFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_driving_score, container, false);

        graph = (GraphView) view.findViewById(R.id.graph);


        backBtn = (ImageView) view.findViewById(R.id.backButton);
        drivingScore = (ProgressBar) view.findViewById(R.id.driving_score);
        suddenBreak = (ProgressBar) view.findViewById(R.id.sudden_break);
        harshTurns = (ProgressBar) view.findViewById(R.id.harsh_turns);
        overSpeed = (ProgressBar) view.findViewById(R.id.over_speed);
        gutterShock = (ProgressBar) view.findViewById(R.id.gutter_shock);
        highAccel = (ProgressBar) view.findViewById(R.id.high_accel);

        drivingScoreCount = (TextView) view.findViewById(R.id.driving_score_count);
        suddenBreakCount = (TextView) view.findViewById(R.id.sudden_break_count);
        harshTurnsCount = (TextView) view.findViewById(R.id.harsh_turns_count);
        overSpeedCount = (TextView) view.findViewById(R.id.over_speed_count);
        gutterShockCount = (TextView) view.findViewById(R.id.gutter_shock_count);
        highAccelCount = (TextView) view.findViewById(R.id.high_accel_count);

        drivingScoreThumbs = (ImageView) view.findViewById(R.id.driving_score_thumbs);
        suddenBreakThumbs = (ImageView) view.findViewById(R.id.sudden_break_thumbs);
        harshTurnsThumbs = (ImageView) view.findViewById(R.id.harsh_turns_thumbs);
        overSpeedThumbs = (ImageView) view.findViewById(R.id.over_speed_thumbs);
        gutterShockThumbs = (ImageView) view.findViewById(R.id.gutter_shock_thumbs);
        highAccelThumbs = (ImageView) view.findViewById(R.id.high_accel_thumbs);

        performanceRating = (RatingBar) view.findViewById(R.id.driving_score_rating);
        drivingScoreText = (TextView) view.findViewById(R.id.performance_rating);
        suddenBreakText = (TextView) view.findViewById(R.id.sudden_break_rating);
        wobblesText = (TextView) view.findViewById(R.id.harsh_turn_rating);
        overSpeedText = (TextView) view.findViewById(R.id.over_speed_rating);
        pothHolesText = (TextView) view.findViewById(R.id.gutter_shock_rating);
        highAccelText = (TextView) view.findViewById(R.id.high_accel_rating);

        // Back is the only view with a click listener here.
        backBtn.setOnClickListener(this);

        // setting up chart
        Calendar calendar = Calendar.getInstance();
        calendar.getTime();
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        calendar.getTime();

        // The Y axis is pinned to 0–5 to match the rating scale; setPerformanceGraph later raises
        // the lower bound to 2.
        Viewport viewport = graph.getViewport();
        viewport.setYAxisBoundsManual(true);
        viewport.setMinY(0);
        viewport.setMaxY(5);

        // X bounds are manual, so the visible range comes from setMinX/setMaxX in
        // setPerformanceGraph rather than from the data.
        viewport.setXAxisBoundsManual(true);

        viewport.setScrollable(true);
        viewport.setBackgroundColor(getResources().getColor(R.color.lightGreen));


        // Points are placed by trip order, not by date, which is why the axis is titled "Trips".
        graph.getGridLabelRenderer().setHorizontalAxisTitle("Trips");

        // manual horizontal bounds
        graph.getViewport().setXAxisBoundsManual(true);

        // activate horizontal scrolling
        graph.getViewport().setScrollable(true);

        // Replaced once data arrives, when setPerformanceGraph sets the count from the number of
        // daily entries.
        graph.getGridLabelRenderer().setNumHorizontalLabels(5);

        graph.getGridLabelRenderer().setHorizontalLabelsVisible(false);

        // X labels use the default format. Y labels get a "/5" suffix, and whole values get ".0/5"
        // instead, so a default label of 3 becomes "3.0/5" and 3.5 becomes "3.5/5".
        graph.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter() {
            @Override
            public String formatLabel(double value, boolean isValueX) {
                String s = null;
                if (isValueX){
                    s = super.formatLabel(value, isValueX);
                }
                else{
                    int i = (int) value;
                    if (value == i) {
                        s = super.formatLabel(value, isValueX) + ".0/5";
                    } else {
                        s = super.formatLabel(value, isValueX) + "/5";
                    }
                }
                return s;
            }
        });


        // Called only after every view field is bound, because a cached reply is rendered
        // synchronously inside this call.
        fetchDriverPerformance();

        return view;
    }

    /**
     * Renders cached data right away when present, then queues a network request whose reply
     * renders again. It returns before that reply arrives.
     */
    private boolean fetchDriverPerformance(){
        boolean fetchPerformanceSuccessfull = false;

        String userId = Utils.getDefaults("Email",getActivity());
        final String URL= UrlConstants.BASE_URL + "driverPerformanceNew/?userId=" + Uri.encode(userId);
        // A cached entry of 10 characters or fewer is treated as absent and nothing is drawn until
        // the network replies.
        if(CacheHelper.retrieve(URL, getActivity()) != null && CacheHelper.retrieve(URL, getActivity()).length()>10){
            setDriverPerformance(CacheHelper.retrieve(URL, getActivity()));
        }

        System.out.println(URL);
        // Volley delivers both listeners on the main thread, so setDriverPerformance can write
        // views directly.
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET, URL, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // do stuff with the result or error
                        if (response != null) {
                            System.out.println("Result: " + response.toString());
                            setDriverPerformance(response.toString());
                        } else {
                            Utils.hideLoader();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The isAdded check keeps getString and getActivity from being used after the
                // fragment has left its activity.
                if (isAdded()) Utils.showDialogOk("", getString(R.string.api_error_msg), getActivity());
            }
        });
        AppController.getInstance().addToRequestQueue(jsonObjReq,
                "driverPerformanceNew");
        return fetchPerformanceSuccessfull;
    }

    /**
     * All parsing, including the daily loop, happens before any view is touched. A missing key or
     * bad value therefore throws before the screen changes, leaving the previous values shown
     * along with the error dialog.
     */
    private void setDriverPerformance(String response){

        DriverPerformanceModel driverPerformanceModel = new DriverPerformanceModel();
        ArrayList<DriverPerformanceDayModel> driverPerformanceDayModelArrayList = new ArrayList<>();

        try{
            JSONObject resultObject = new JSONObject(response);
            JSONObject performanceObject = resultObject.getJSONObject("one_month");

            // Each score is read as a double and truncated toward zero, so 72.9 becomes 72.
            driverPerformanceModel.setDriver_performance((int)performanceObject.getDouble("driver_performance"));
            driverPerformanceModel.setFt_performance((int)performanceObject.getDouble("ft_performance"));
            driverPerformanceModel.setGs_performance((int)performanceObject.getDouble("gs_performance"));
            driverPerformanceModel.setHa_performance((int)performanceObject.getDouble("ha_performance"));
            driverPerformanceModel.setOs_performance((int)performanceObject.getDouble("os_performance "));// the server key has a trailing space
            driverPerformanceModel.setSb_performance((int)performanceObject.getDouble("sb_performance"));

            JSONArray dailyPerformance = performanceObject.getJSONArray("eachDay");

            // Entries whose "value" reads as "null" are dropped, which also covers a JSON null
            // since getString returns it as "null". The list keeps only real scores, so graph
            // positions close up over the gaps.
            for(int i=0; i< dailyPerformance.length(); i++){
                DriverPerformanceDayModel driverPerformanceDayModel = new DriverPerformanceDayModel();

                JSONObject daliyPerformanceObject = dailyPerformance.getJSONObject(i);
                if(!daliyPerformanceObject.getString("value").equalsIgnoreCase("null")){
                    // The trip id, not a date, is what gets stored in the day model's date field.
                    driverPerformanceDayModel.setDate(daliyPerformanceObject.getString("trip_id"));
                    // A value that is not an integer throws here and aborts the whole render
                    // through the outer catch.
                    driverPerformanceDayModel.setValue(daliyPerformanceObject.getInt("value"));
                    driverPerformanceDayModelArrayList.add(driverPerformanceDayModel);
                }
            }

            driverPerformanceModel.setDailyPerformance(driverPerformanceDayModelArrayList);

            drivingScore.setProgress(driverPerformanceModel.getDriver_performance());
            suddenBreak.setProgress(driverPerformanceModel.getSb_performance());
            // Harsh turns come from ft_performance, and gutter shock below from gs_performance.
            harshTurns.setProgress(driverPerformanceModel.getFt_performance());
            overSpeed.setProgress(driverPerformanceModel.getOs_performance());
            gutterShock.setProgress(driverPerformanceModel.getGs_performance());
            highAccel.setProgress(driverPerformanceModel.getHa_performance());

            drivingScoreCount.setText(""+driverPerformanceModel.getDriver_performance());
            suddenBreakCount.setText(""+driverPerformanceModel.getSb_performance());
            harshTurnsCount.setText(""+driverPerformanceModel.getFt_performance());
            overSpeedCount.setText(""+driverPerformanceModel.getOs_performance());
            gutterShockCount.setText(""+driverPerformanceModel.getGs_performance());
            highAccelCount.setText(""+driverPerformanceModel.getHa_performance());


            // Dividing by 20 maps a 0–100 score onto 0–5. For example, 86 gives 4.3, and 80 gives
            // 4.0.
            float driverPerformanceRating = (float)driverPerformanceModel.getDriver_performance()/20;
            float suddenBreakRating = (float)driverPerformanceModel.getSb_performance()/20;
            float harshTurnsRating = (float)driverPerformanceModel.getFt_performance()/20;
            float gutterShockRating = (float)driverPerformanceModel.getGs_performance()/20;
            float highAccelRating = (float)driverPerformanceModel.getHa_performance()/20;
            float overSpeedRating = (float)driverPerformanceModel.getOs_performance()/20;


            // "#.#" keeps at most one decimal and drops a trailing zero, so a rating of 4.0 is
            // shown as "4/5".
            DecimalFormat df = new DecimalFormat("#.#");

            performanceRating.setRating(driverPerformanceRating);
            drivingScoreText.setText(""+ df.format(driverPerformanceRating)+"/5");
            suddenBreakText.setText(""+ df.format(suddenBreakRating) +"/5");
            wobblesText.setText(""+ df.format(harshTurnsRating)+"/5");
            overSpeedText.setText(""+ df.format(overSpeedRating)+"/5");
            pothHolesText.setText(""+ df.format(gutterShockRating)+"/5");
            highAccelText.setText(""+ df.format(highAccelRating)+"/5");

            // The test is strictly greater than 50, so a score of exactly 50 gets the thumbs-down
            // icon; the same threshold applies to each score below.
            if(driverPerformanceModel.getDriver_performance()>50){
                drivingScoreThumbs.setImageResource(R.drawable.thumbs_up_icon);
            } else {
                drivingScoreThumbs.setImageResource(R.drawable.thumb_down_icon);
            }

            if(driverPerformanceModel.getSb_performance()>50){
                suddenBreakThumbs.setImageResource(R.drawable.thumbs_up_icon);
            } else {
                suddenBreakThumbs.setImageResource(R.drawable.thumb_down_icon);
            }

            if(driverPerformanceModel.getFt_performance()>50){
                harshTurnsThumbs.setImageResource(R.drawable.thumbs_up_icon);
            } else {
                harshTurnsThumbs.setImageResource(R.drawable.thumb_down_icon);
            }

            if(driverPerformanceModel.getGs_performance()>50){
                gutterShockThumbs.setImageResource(R.drawable.thumbs_up_icon);
            } else {
                gutterShockThumbs.setImageResource(R.drawable.thumb_down_icon);
            }

            if(driverPerformanceModel.getHa_performance()>50){
                highAccelThumbs.setImageResource(R.drawable.thumbs_up_icon);
            } else {
                highAccelThumbs.setImageResource(R.drawable.thumb_down_icon);
            }

            if(driverPerformanceModel.getOs_performance()>50){
                overSpeedThumbs.setImageResource(R.drawable.thumbs_up_icon);
            } else {
                overSpeedThumbs.setImageResource(R.drawable.thumb_down_icon);
            }

            // The graph is drawn last, only after every other view has been filled from the same
            // model.
            setPerformanceGraph(driverPerformanceModel);

        } catch (Exception e){
            e.printStackTrace();
            if (isAdded()) Utils.showDialogOk("", getString(R.string.api_error_msg), getActivity());
        }

    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * A trip's X value is its position in the list plus one, and its Y value is its score divided
     * by 20. Zero scores are skipped but still use up their position, so [80, 0, 60] yields the
     * points (1, 4.0) and (3, 3.0).
     */
    public void setPerformanceGraph(DriverPerformanceModel driverPerformanceModel){

        ArrayList<DriverPerformanceDayModel> driverPerformanceDayModelArrayList = driverPerformanceModel.getDailyPerformance();

        ArrayList<DataPoint> graphPoints = new ArrayList<>();
        for(int i=0; i<driverPerformanceDayModelArrayList.size(); i++){

            DriverPerformanceDayModel dayModel = driverPerformanceDayModelArrayList.get(i);
            try{
                // A score of 0 produces no point, leaving a gap in the X sequence.
                if(dayModel.getValue() !=0) {
                    float yValue = dayModel.getValue()/20.0F;
                    DataPoint point = new DataPoint(i+1, yValue);
                    graphPoints.add(point);
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }



        try {

            graph.getViewport().setMinX(0);
            // The upper X bound is the number of points plus 3, for example 0–5 for two points.
            graph.getViewport().setMaxX(graphPoints.size()+3);
            // With the lower bound at 2, any trip scoring under 40 (below 2 on this scale) sits
            // beneath the visible area until the user scrolls or scales.
            graph.getViewport().setMinY(2);
            graph.getViewport().setMaxY(5);
            graph.getViewport().setScrollable(true);
            graph.getViewport().setScalable(true);

        }catch (Exception e){
            e.printStackTrace();
        }

        LineGraphSeries<DataPoint> series = new LineGraphSeries<DataPoint>
                (graphPoints.toArray(new DataPoint[graphPoints.size()]));
        // Old series are cleared so that the second render (cache, then network) replaces the line
        // instead of drawing another on top.
        graph.removeAllSeries();
        graph.addSeries(series);

        // The label count follows the full daily list size plus 2, skipped zero entries included.
        graph.getGridLabelRenderer().setNumHorizontalLabels(driverPerformanceDayModelArrayList.size()+2);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener; any other context fails fast here with a
        // RuntimeException.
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
        // Back returns to the previous screen by popping the activity's fragment back stack.
        if(v == backBtn){
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Nothing in this class calls onButtonPressed; it is the only route to this method.
         */
        void onFragmentInteraction(Uri uri);
    }
}

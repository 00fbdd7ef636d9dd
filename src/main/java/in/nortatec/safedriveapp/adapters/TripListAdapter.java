/*
 * Shows each trip as a list row with its times, duration, speed, distance, addresses and a static
 * route map image. The map comes from the trip's cached image bytes when present. Otherwise the
 * row builds a static map URL from the start, route and end points and starts a DownloadImageTask,
 * which fetches the image off the main thread, stores it on the trip and in the database, and
 * shows it only if the row still belongs to that trip. getBoundsZoomLevel, latRad and zoom compute
 * a Mercator zoom level that fits a bounding box to a map size.
 */
package in.nortatec.safedriveapp.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import in.nortatec.safedriveapp.R;
import in.nortatec.safedriveapp.activities.TripDetailsScreen;
import in.nortatec.safedriveapp.activities.TripsActivity;
import in.nortatec.safedriveapp.database.DatabaseHelper;
import in.nortatec.safedriveapp.models.Point;
import in.nortatec.safedriveapp.models.TripModel;
import in.nortatec.safedriveapp.utils.Utils;
import in.nortatec.safedriveapp.webservices.UrlConstants;

import java.io.InputStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TripListAdapter extends BaseAdapter {
    private List<TripModel> trips = new ArrayList<>();
    private LayoutInflater inflater;
    private Activity context;
    private TripsActivity tripsActivity;
    /**
     * A single holder is shared across calls: getView points it at the current row, and
     * DownloadImageTask reads the loader from it in its constructor, so a task must be created
     * while holder still refers to its own row.
     */
    private ViewHolder holder;

    public TripListAdapter(Activity context, List<TripModel> trips) {
        this.context = context;
        this.trips = trips;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Throws ClassCastException unless the host is a TripsActivity, which serves as the source
        // of the details intent.
        tripsActivity = (TripsActivity) context;
    }

    /**
     * Finds the largest whole zoom at which the box fits the map by taking the smaller of the
     * height-based and width-based zooms, capped at 21; e.g. 700 px wide with a 0.5 degree
     * longitude span gives fraction 1/720 and log2(700 / 256 × 720) ≈ 10.94, so the width allows
     * zoom 10.
     */
    public static int getBoundsZoomLevel(LatLng mBoundsNorthEast, LatLng mBoundsSouthWest, int mapWidthPx, int mapHeightPx) {
        final int ZOOM_MAX = 21;
        final double WORLD_PX = 256;
        final double latFraction = (latRad(mBoundsNorthEast.latitude) - latRad(mBoundsSouthWest.latitude)) / Math.PI;
        double lngDif = mBoundsNorthEast.longitude
                - mBoundsSouthWest.longitude;
        // A negative difference means the east edge lies west of the west edge, which is read as
        // wrapping across the antimeridian, so 360 is added; a box whose longitudes are in the
        // wrong order therefore spans nearly the whole world.
        double lngDiffFixed = lngDif < 0 ? lngDif + 360 : lngDif;
        double lngFraction = lngDiffFixed / 360;
        double zoomheight = zoom(mapHeightPx, WORLD_PX, latFraction);
        double zoomWidth = zoom(mapWidthPx, WORLD_PX, lngFraction);

        // A zero span makes the fraction zero and the zoom infinite, so two identical points end
        // at the cap of 21; the cast truncates toward zero.
        zoomheight = zoomWidth = Math.min(Math.min(zoomheight, zoomWidth), ZOOM_MAX);
        return (int) zoomheight;

    }

    /**
     * Returns the Mercator y of a latitude, ln((1 + sin φ) / (1 − sin φ)) / 2, clamped to ±π and
     * then halved; the difference of two such values divided by π is the share of the world's
     * height that the span covers.
     */
    private static double latRad(double lat) {
        final double mathLatRad = Math.sin(lat * Math.PI / 180);
        final double mathLatDiv = (mathLatRad + 1);
        final double mathLatSub = (1) - mathLatRad;
        final double mathLatDeg = mathLatDiv / mathLatSub;
        final double mathLatLog = Math.log(mathLatDeg);

        double value = mathLatLog / 2;

        return Math.max(Math.min(value, Math.PI),
                -Math.PI) / 2;
    }

    /**
     * Solves mapPx = worldPx × 2^zoom × fraction for zoom, dividing the natural log by ln 2 to get
     * a base-2 log.
     */
    private static double zoom(double mapPx, double worldPx, double fraction) {
        final double LN2 = .693147180559945309417;
        return (Math.log(mapPx / worldPx / fraction) / LN2);
    }

    /**
     * Only replaces the list reference; callers must call notifyDataSetChanged for the rows to
     * redraw.
     */
    public void updateData(List<TripModel> trips) {
        this.trips = trips;
    }

    @Override
    public int getCount() {
        return trips.size();
    }

    @Override
    public TripModel getItem(int position) {
        return trips.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final TripModel tripModel = getItem(position);
        // New rows cache their views in a fresh holder; recycled rows take theirs from the tag and
        // must have every field rebound, including the map image.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.trip_list_item, null);
            holder.mTripSpeed = (TextView) convertView.findViewById(R.id.trip_speed);
            holder.mFromTextView = (TextView) convertView.findViewById(R.id.from_address);
            holder.mToTextView = (TextView) convertView.findViewById(R.id.to_address);
            holder.mTripDistance = (TextView) convertView.findViewById(R.id.trip_distance);
            holder.mTripTime = (TextView) convertView.findViewById(R.id.trip_time);
            holder.mStartTime = (TextView) convertView.findViewById(R.id.start_time);
            holder.mEndTime = (TextView) convertView.findViewById(R.id.end_time);
            holder.mapImage = (ImageView) convertView.findViewById(R.id.map_image);
            holder.mVehicleName = (TextView) convertView.findViewById(R.id.vehicleName);
            holder.viewMore = (TextView) convertView.findViewById(R.id.view_more);
            holder.loaderLayout = (ProgressBar) convertView.findViewById(R.id.image_loading);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        String tripDateTime = tripModel.getTripStartDateTime();
        String tripEndDateTime = tripModel.getTripEndDateTime();
        // Trip start and end must be in this format; on a parse failure the exception is printed
        // and both time texts stay empty.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        DateFormat df2 = new SimpleDateFormat("MMM dd yyyy");
        DateFormat df3 = new SimpleDateFormat("hh:mm a dd MMM yyyy");

        String startTime = "";
        String endTime = "";
        try {

            Date startDate = df.parse(tripDateTime);
            Date endDate = df.parse(tripEndDateTime);
            String newDateString = df2.format(startDate);
            startTime = df3.format(startDate);
            endTime = df3.format(endDate);
            System.out.println(newDateString);
        } catch (ParseException e1) {
            e1.printStackTrace();
        }
        // Trip time is parsed as whole minutes, so a non-numeric value throws out of getView; 135
        // shows 2 hrs and 15 mins, 60 shows hours only, and for 0 no branch runs and the view
        // keeps its previous text.
        int totalMinutes = Integer.parseInt(tripModel.getTripTime());
        int minutes = totalMinutes % 60;
        int hours = totalMinutes / 60;
        if (minutes > 0 && hours > 0) {
            holder.mTripTime.setText(hours + " hrs \n" + minutes + " mins");
        } else if (minutes > 0 && hours == 0) {
            holder.mTripTime.setText(minutes + " mins");
        } else if (minutes == 0 && hours > 0) {
            holder.mTripTime.setText(hours + " hrs ");
        }
        holder.mTripSpeed.setText(tripModel.getAverageSpeed() + " kmph");
        holder.mVehicleName.setText(tripModel.getVehicleName());
        holder.mFromTextView.setText("" + tripModel.getTripStartAddress());
        holder.mToTextView.setText("" + tripModel.getTripEndAddress());
        holder.mTripDistance.setText(tripModel.getTotalDistance() + " Km");
        holder.mStartTime.setText(startTime + "");
        holder.mEndTime.setText(endTime + "");
        tripModel.getTripStartAddress();
        String startLatitude = tripModel.getStartLatitude();
        String startLongitude = tripModel.getStartLongitude();
        String endLatitude = tripModel.getEndLatitude();
        String endLongitude = tripModel.getEndLongitude();
        Double startLatDouble = Double.parseDouble(startLatitude);
        Double startLngDouble = Double.parseDouble(startLongitude);
        Double endLatDouble = Double.parseDouble(endLatitude);
        Double endLngDouble = Double.parseDouble(endLongitude);

        LatLngBounds maparea;

        // LatLngBounds needs the southwest latitude to be at most the northeast one, so the point
        // with the smaller latitude goes first; longitudes are not ordered here.
        if (startLatDouble < endLatDouble) {
            maparea = new LatLngBounds(new LatLng(startLatDouble, startLngDouble), new LatLng(endLatDouble, endLngDouble));
        } else {
            maparea = new LatLngBounds(new LatLng(endLatDouble, endLngDouble), new LatLng(startLatDouble, startLngDouble));
        }
        // Center latitude and longitude
        Double mideLat = (Double.parseDouble(startLatitude) + Double.parseDouble(endLatitude)) / 2;
        Double mideLng = (Double.parseDouble(startLongitude) + Double.parseDouble(endLongitude)) / 2;
        Double trip_distance = Double.parseDouble(tripModel.getTotalDistance().split("k")[0]);

        int zoomLevel = getBoundsZoomLevel(maparea.northeast, maparea.southwest, 700, 400);
        // A zoom of 1 arises when the longitudes came out reversed and the span was read as
        // wrapping the world, so the corners are rebuilt with longitudes swapped and the zoom is
        // recomputed; e.g. start (10, 77.5) and end (11, 77.0) give a 359.5 degree span and zoom
        // 1, while the swapped box spans 0.5 degrees.
        if (zoomLevel == 1) {
            if (startLatDouble < endLatDouble) {
                maparea = new LatLngBounds(new LatLng(startLatDouble, endLngDouble), new LatLng(endLatDouble, startLngDouble));
            } else {
                maparea = new LatLngBounds(new LatLng(endLatDouble, startLngDouble), new LatLng(startLatDouble, endLngDouble));
            }
            zoomLevel = getBoundsZoomLevel(maparea.northeast, maparea.southwest, 700, 400);
        }

        // The path begins at the start point; %7C is the URL-encoded | that separates path points
        // and marker options.
        String points = startLatitude + "," + startLongitude;
        holder.mapImage.setTag(tripModel);  // the trip this row shows, for its map download
        // Cached bytes longer than 10 are decoded and shown, while shorter or missing bytes count
        // as no image; a null decode result leaves the image view as it was.
        if (tripModel.getMapImage() != null && tripModel.getMapImage().length > 10) {
            holder.loaderLayout.setVisibility(View.GONE);
            byte[] decodedString = tripModel.getMapImage();
            if (decodedString != null) {
                Bitmap bm = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                if (bm != null) {
                    holder.mapImage.setImageBitmap(bm);
                }
            }
        } else {
            // The old bitmap is cleared first so a recycled row does not show the previous trip's
            // map while loading; a download starts only when the trip has route points.
            holder.mapImage.setImageBitmap(null);
            holder.loaderLayout.setVisibility(View.VISIBLE);
            if (tripModel.getPoints() != null && tripModel.getPoints().size() > 0) {
                ArrayList<Point> routepoints = tripModel.getPoints();

                for (int i = 0; i < routepoints.size(); i++) {
                    Point routePoint = routepoints.get(i);
                    points = points + "%7C" + routePoint.latitude + "," + routePoint.longitude;
                }
                points = points + "%7C" + endLatitude + "," + endLongitude;

                // The height is 150 dp in pixels, e.g. 300 at density 2, giving a size of 800x300.
                int height = (int) (150 * context.getResources().getDisplayMetrics().density);

                // The map is centred on the midpoint of start and end, with a marker at each and a
                // blue path of weight 5 through the start, every route point and the end.
                String URL = UrlConstants.MAPS_API_URL + "staticmap?center=" + mideLat + "," + mideLng + "&size=" + "800x" + height + "&maptype=roadmap" +
                        "&markers=icon:http://pins.example/images/markers/pin_start.png%7C" + startLatitude + "," + startLongitude +
                        "&markers=icon:http://pins.example/images/markers/pin_end.png%7C" + endLatitude + "," + endLongitude +
                        "&path=color:0x0000ff%7Cweight:5%7C" + points;

                // Created while holder still points at this row, so the task captures this row's
                // loader.
                new DownloadImageTask(holder.mapImage, tripModel).execute(URL);
            }

        }

        holder.mapImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only closed trips open the details screen; request code 500 brings the result
                // back to TripsActivity.onActivityResult, which sets the return animation.
                if (tripModel.getTripStatus().equalsIgnoreCase("closed")) {
                    Intent intent = new Intent(tripsActivity, TripDetailsScreen.class);
                    intent.putExtra("Trip", tripModel);
                    context.startActivityForResult(intent, 500);
                    context.overridePendingTransition(R.anim.enter_from_left,
                            R.anim.exit_to_right);
                } else {
                    Toast.makeText(context, "Your trip details is being processed.", Toast.LENGTH_LONG).show();
                }
            }
        });
        return convertView;
    }

    /**
     * Returns {east, west, north, south} of the points' bounding box; each edge starts at the
     * opposite extreme so the first point sets all four, and an empty list returns those starting
     * values unchanged.
     */
    private double[] getEnds(ArrayList<in.nortatec.safedriveapp.models.Point> points) {
        double east = -180, west = 180, north = -90, south = 90;
        for (int i = 0; i < points.size(); i++) {
            Point point = points.get(i);
            if (north < point.latitude) {
                north = point.latitude;
            }
            if (south > point.latitude) {
                south = point.latitude;
            }
            if (east < point.longitude) {
                east = point.longitude;
            }
            if (west > point.longitude) {
                west = point.longitude;
            }
        }
        return new double[]{east, west, north, south};
    }

    public class ViewHolder {
        TextView mTripSpeed, mTripDistance, mTripTime, mStartTime, mEndTime, mFromTextView, mToTextView, mVehicleName, viewMore;
        ImageView mapImage;
        ProgressBar loaderLayout;
    }

    /**
     * Downloads one map image off the main thread and delivers it to the row and the database on
     * the main thread; the trip and the image view are fixed when the task is created.
     */
    class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;
        TripModel trip;
        // Loader of the row this task was started for
        ProgressBar loader;

        public DownloadImageTask(ImageView bmImage, TripModel tripModel) {
            this.bmImage = bmImage;
            trip = tripModel;
            loader = holder.loaderLayout;
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Any failure is logged and yields null; the stream is closed only after a successful
         * decode.
         */
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap bitmap = null;
            try {
                InputStream in = new URL(urldisplay).openStream();
                bitmap = BitmapFactory.decodeStream(in);
                in.close();

            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return bitmap;
        }

        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            // the row may have been recycled for another trip meanwhile
            boolean sameTrip = bmImage.getTag() == trip;
            // The check compares the tag with this trip by reference, so the loader is hidden only
            // on a row still showing this trip.
            if (sameTrip) {
                loader.setVisibility(View.GONE);
            }
            try {
                // The image is stored on the trip and saved to the database even when the row was
                // recycled, so a later bind finds cached bytes; an exception during conversion or
                // saving skips showing the bitmap.
                DatabaseHelper dbHelper = new DatabaseHelper(context);
                trip.setMapImage(Utils.getBytes(result));
                dbHelper.updateTripData(trip);
                if (sameTrip) {
                    bmImage.setImageBitmap(result);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
}

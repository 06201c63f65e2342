package ee.talsaro.emhi.ilm.map;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.ui.IconGenerator;

import ee.talsaro.emhi.ilm.AppDatabaseHelper;
import ee.talsaro.emhi.ilm.EMHIXmlParser;
import ee.talsaro.emhi.ilm.R;
import ee.talsaro.emhi.ilm.UpdateService;
import ee.talsaro.emhi.ilm.fragments.FeedErrorDialog;
import ee.talsaro.emhi.ilm.fragments.FetchingStationsDialog;
import ee.talsaro.emhi.ilm.fragments.NoConnectivityDialog;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

public class WeatherMap extends Activity implements FeedErrorDialog.OnClickOKListener {
    private GoogleMap mMap;
    /**
     * Keyed by marker id so the info window can find the station behind a tapped marker; filled
     * only in onPostExecute.
     */
    Map<String, EMHIXmlParser.Station> markerStations = new HashMap<String, EMHIXmlParser.Station>();
    /**
     * Static so it outlives a recreated Activity; non-null means the fetching dialog is showing,
     * which keeps a second one from being shown.
     */
    private static FetchingStationsDialog dialog;
    /**
     * Non-null while this activity's download is running, so only one runs at a time; both
     * completion paths set it back to null. A recreated activity starts its own.
     */
    private AsyncTask<String, Void, List<EMHIXmlParser.Station>> feed_task;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.basic_demo);

        // Picks the fetching dialog back up by its tag after recreation, so hideFetchingDialog can
        // still dismiss it and showFetchingDialog does not add a second one.
        dialog = (FetchingStationsDialog) getFragmentManager().findFragmentByTag("fetching_progress");

        setUpMapIfNeeded();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setUpMapIfNeeded();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The download would fill this activity's map, which is gone.
        if (feed_task != null) feed_task.cancel(true);
    }

    /**
     * Sets up the map if it has not already been instantiated. This will ensure that we only ever
     * call {@link #setUpMap()} once when {@link #mMap} is not null.
     * <p/>
     * {@link #onCreate(Bundle)} may not be called again when the user returns to this Activity,
     * so this method is also called in {@link #onResume()}.
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            mMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.map))
                    .getMap();
            // Check if we were successful in obtaining the map.
            if (mMap != null) {
                setUpMap();
            }
        }
    }

    /**
     * Moves the camera over Estonia, sets the info window adapter and starts downloading the
     * station markers.
     * <p/>
     * This should only be called once and when we are sure that {@link #mMap} is not null.
     */
    private void setUpMap() {
        LatLng estonia = new LatLng(58.86, 25.37);
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(estonia, getResources().getInteger(R.integer.map_zoom_level)));

        mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            // Use default InfoWindow frame
            @Override
            public View getInfoWindow(Marker marker) {
                // Returning null makes the map use its default frame and call getInfoContents for
                // the body.
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                String pheno_key = null;
                String pheno_text;
                AppDatabaseHelper.Widget dummy = new AppDatabaseHelper.Widget();
                // No widget is involved here, so this fresh Widget supplies the settings for the
                // format helpers that need one.
                dummy.use_fahrenheit = false;

                // Null for a marker not added by onPostExecute; the layout is then returned with
                // nothing filled in.
                EMHIXmlParser.Station station = markerStations.get(marker.getId());

                View v = getLayoutInflater().inflate(R.layout.map_popup_tooltip, null);

                if (station != null) {
                /* Title */
                    TextView title = (TextView) v.findViewById(R.id.map_tooltip_title);
                    title.setText(station.name);

                /* Phenomenon */
                    pheno_text = station.phenomenon;
                    try {
                        // Pheno keys
                        pheno_key = "pheno_"+station.phenomenon.toLowerCase(Locale.ENGLISH).replace(" ", "_");
                        // Returns 0 when no such string exists, and getString(0) throws
                        // NotFoundException, so pheno_text keeps the raw phenomenon.
                        int pheno_id = getResources().getIdentifier(pheno_key, "string", "ee.talsaro.emhi.ilm");
                        pheno_text = getString(pheno_id);
                    } catch(Resources.NotFoundException e) {
                        Log.i("emhi-app", "Pheno resouce not found " + pheno_key);
                    }
                    TextView pheno = (TextView) v.findViewById(R.id.map_tooltip_pheno);
                    pheno.setText(pheno_text);

                /* Temperature */
                    TextView temp = (TextView) v.findViewById(R.id.map_tooltip_temp);
                    temp.setText(getString(R.string.tooltip_air) + ": " + UpdateService.formatTemperature(getApplicationContext(), station.airtemperature));

                /* Temperature feels like */
                    TextView temp_feels = (TextView) v.findViewById(R.id.map_tooltip_temp_feels_like);
                    temp_feels.setText(getString(R.string.tooltip_air_feels_like) + ": " + UpdateService.formatFeelsLikeTemp(getApplicationContext(), dummy, station.airtemperature, station.windspeed));
                /* Optional parameters */

                /* Wind */
                    TextView wind = (TextView) v.findViewById(R.id.map_tooltip_wind);
                    wind.setText(
                            getString(R.string.tooltip_wind)+ ": " +
                                    station.windspeed +
                                    " (" +
                                    station.windspeedmax +
                                    ") m/s");
                    // Wind is optional in the feed; an empty value hides the whole line.
                    if (station.windspeed.isEmpty())
                        wind.setVisibility(View.GONE);

                /* Humidity */
                    TextView humidity = (TextView) v.findViewById(R.id.map_tooltip_humidity);
                    humidity.setText(
                            getString(R.string.tooltip_humidity)+ ": " +
                                    station.humidity +
                                    "%");
                    if (station.humidity.isEmpty())
                        humidity.setVisibility(View.GONE);

                /* Precipitations */
                    TextView prec = (TextView) v.findViewById(R.id.map_tooltip_precipitations);
                    prec.setText(
                            getString(R.string.tooltip_precipitations)+ ": " +
                                    station.precipitations +
                                    " mm");
                    if (station.precipitations.isEmpty())
                        prec.setVisibility(View.GONE);

                /* Airpressure */
                    TextView airpressure = (TextView) v.findViewById(R.id.map_tooltip_airpressure);
                    airpressure.setText(
                            getString(R.string.tooltip_airpressure)+ ": " +
                                    UpdateService.formatAirpressure(getApplicationContext(), dummy, station.airpressure));
                    if (station.airpressure.isEmpty())
                        airpressure.setVisibility(View.GONE);
                }

                return v;
            }
        });

        tryDownloadingAgain();
    }

    /* Display fetching dialog if not already */
    private void showFetchingDialog() {
        if (dialog == null) {
            dialog = new FetchingStationsDialog();
            // Not cancelable, so it stays up until the download finishes or is cancelled.
            dialog.setCancelable(false);
            dialog.show(getFragmentManager(), "fetching_progress");
        }
    }

    /* Dismiss fetching dialog if not already */
    private void hideFetchingDialog() {
        if (dialog != null) {
            // The download can end after the activity has saved its state.
            dialog.dismissAllowingStateLoss();
            dialog = null;
        }
    }


    /**
     * Implementation of AsyncTask, to fetch the data in the background away from
     * the UI thread.
     */
    private class DownloadXmlTask extends AsyncTask<String, Void, List<EMHIXmlParser.Station>> {
        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Clearing the task lets tryDownloadingAgain start a new download.
            feed_task = null;
            hideFetchingDialog();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showFetchingDialog();
        }

        @Override
        protected List<EMHIXmlParser.Station> doInBackground(String... urls) {
            List<EMHIXmlParser.Station> list = null;
            try {
                // The urls argument is ignored. Any parse or IO failure leaves list null, which
                // onPostExecute turns into the feed error dialog.
                list = UpdateService.loadXmlFromNetwork("http://www.feed.example/emhi/");
            } catch (XmlPullParserException | IOException e) {
            }
            return list;
        }

        @Override
        protected void onPostExecute(List<EMHIXmlParser.Station> stations_in) {
            if(stations_in != null) {
                IconGenerator iconGenerator = new IconGenerator(WeatherMap.this);
                // No background, so the marker icon is just the temperature text with 5 px padding
                // on each side.
                iconGenerator.setBackground(null);
                iconGenerator.setContentPadding(5,5,5,5);
                iconGenerator.setTextAppearance(R.style.MarkerText);

                for(EMHIXmlParser.Station station : stations_in) {
                    Marker station_marker;
                    station = UpdateService.mergeStationsData(WeatherMap.this, station, false);
                    // Stations without an air temperature or coordinates get no marker and so
                    // never reach markerStations.
                    if(station.airtemperature.isEmpty() || station.location == null)
                        continue;
                    Location location = station.location;
                    Bitmap bmp = iconGenerator.makeIcon(UpdateService.formatTemperature(getApplicationContext(), station.airtemperature));
                    station_marker = mMap.addMarker(new MarkerOptions()
                            .position(new LatLng(location.getLatitude(), location.getLongitude()))
                            .title(station.name)
                            .snippet(station.airtemperature)
                            .icon(BitmapDescriptorFactory.fromBitmap(bmp)));

                    // Links the marker to its merged station data for the info window.
                    markerStations.put(station_marker.getId(), station);
                }
            } else {
                getFragmentManager().beginTransaction().add(new FeedErrorDialog(), "feed_error").commitAllowingStateLoss();
            }
            // Cleared on success and on failure alike, so the feed error dialog's OK can retry.
            feed_task = null;
            hideFetchingDialog();
        }
    }


    @Override
    public void tryDownloadingAgain() {
        if(isConnected()) {
            if(feed_task == null)
                feed_task = new DownloadXmlTask().execute();
        } else {
            new NoConnectivityDialog().show(getFragmentManager(), "no_connectivity");
        }
    }


    private boolean isConnected() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Activity.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active.
        return (networkInfo != null && networkInfo.isConnected());
    }
}

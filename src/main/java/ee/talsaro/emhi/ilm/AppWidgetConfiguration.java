/*
 * Activity that lets the user set up or change one app widget. It downloads the station list,
 * shows a preference screen, and on the menu action writes the chosen settings through
 * AppDatabaseHelper, starts UpdateService for that widget and returns RESULT_OK with the widget
 * id. Settings are edited in default SharedPreferences through the nested SettingsFragment, whose
 * onCreate fills the static preference fields that the activity, its preference listener and the
 * download task all use. A reconfigure action switches from insert to update and reloads the saved
 * row once stations arrive. Static fields keep stations, the task, dialogs and the location
 * listener across a rotation.
 */
package ee.talsaro.emhi.ilm;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.FragmentManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import ee.talsaro.emhi.ilm.EMHIXmlParser.Station;
import ee.talsaro.emhi.ilm.fragments.EnableCoarseLocationDialog;
import ee.talsaro.emhi.ilm.fragments.FeedErrorDialog;
import ee.talsaro.emhi.ilm.fragments.FetchingStationsDialog;
import ee.talsaro.emhi.ilm.fragments.GPSProgressDialog;
import ee.talsaro.emhi.ilm.fragments.NoConnectivityDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * The two dialog interfaces are served by tryDownloadingAgain and onCancelGPSProgress.
 */
public class AppWidgetConfiguration extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener,
        FeedErrorDialog.OnClickOKListener, GPSProgressDialog.OnCancelListener {
    /**
     * Intent action that marks editing an existing widget rather than creating a new one.
     */
    public static final String RECONFIGURE_WIDGET_ACTION = "widgetReConf";

    /**
     * Latest downloaded stations, kept static so the nearest-station search still has data after a
     * rotation; empty until the first download succeeds.
     */
    private static List<Station> stored_stations = new ArrayList<Station>();
    private static Station gps_station;
    private static boolean isKeyguard = false;
    /**
     * Short class name of the widget's provider, compared in SettingsFragment and
     * onSharedPreferenceChanged to decide which unit and layout options are enabled.
     */
    private static String widgetProvider = "";

    public interface OnHeadlineSelectedListener {
        void onArticleSelected(int position);
    }

    OnHeadlineSelectedListener mCallback;
    /**
     * Per activity instance, set from the intent action in onCreate.
     */
    private boolean WIDGET_RECONFIGURE = false;
    private static AppDatabaseHelper appDatabase;

    /**
     * Static and public, so it keeps the previous value when an intent comes without extras.
     */
    public static int mAppWidgetId;
    private static LocationManager locationManager;
    private static LocationListener locationListener;
    private static FetchingStationsDialog fetching_progress;
    private static GPSProgressDialog gps_progress;
    private static DownloadXmlTask fetching_task;
    private static ListPreference station_list;
    private static CheckBoxPreference use_gps;
    private static CheckBoxPreference use_fahrenheit;
    private static CheckBoxPreference use_mmhg;
    private static CheckBoxPreference windchill;
    private static CheckBoxPreference glaze_warning;
    private static CheckBoxPreference compact_mode;
    private static SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent configIntent = getIntent();
        Bundle extras = configIntent.getExtras();
        if (extras != null) {
            // Falls back to INVALID_APPWIDGET_ID when the extra is missing.
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        widgetProvider = getWidgetProvider(mAppWidgetId);

        // After a rotation the restored dialog fragments are found again by tag, so the static
        // references point at the ones on screen.
        gps_progress = (GPSProgressDialog) getFragmentManager().findFragmentByTag("gps_progress");
        fetching_progress = (FetchingStationsDialog) getFragmentManager().findFragmentByTag("fetching_progress");

        // Needs mAppWidgetId set above, because it reads that widget's options.
        updateWidgetType();

        if (configIntent.getAction() != null && configIntent.getAction().equals(RECONFIGURE_WIDGET_ACTION)) {
            WIDGET_RECONFIGURE = true;
        }

        // The fragment's onCreate fills the static preference fields used by the listener and
        // onResume.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();

        appDatabase = new AppDatabaseHelper(this);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // in case user presses back button, no widget is made
        setResult(RESULT_CANCELED);

        // A non-null task is a download still running from before a rotation, so a second one is
        // not started.
        if (fetching_task == null) tryDownloadingAgain();

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Kept across a rotation, so that a pending search is removed with the listener it was
        // requested with.
        if (locationListener == null) locationListener = new LocationListener() {
            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {
                // no action
            }

            @Override
            public void onProviderEnabled(String s) {
                // no action
            }

            @Override
            public void onProviderDisabled(String s) {
                // no action
            }

            @Override
            public void onLocationChanged(Location location) {
                // Removing itself after the first fix turns this into a single location lookup.
                locationManager.removeUpdates(this);
                // Uses the stations in memory, so the result depends on a finished download.
                gps_station = UpdateService.getClosestStation(stored_stations, location);
                use_gps.setSummaryOn(getText(R.string.nearest_weather_station) + " - " + gps_station.name);
                // Setting the list value writes the "station" preference, so the GPS-chosen code
                // is what onOptionsItemSelected saves.
                station_list.setValue(gps_station.wmocode);
                // State loss is allowed because the fix can arrive after the activity has saved
                // its state.
                gps_progress.dismissAllowingStateLoss();
            }
        };
    }

    /**
     * Runs only after the station list is filled, so setValue matches a loaded entry; with no
     * saved row the preferences stay as they are.
     */
    public void restoreInstanceReconfigure() {
        AppDatabaseHelper.Widget widget = appDatabase.getWidgetById(mAppWidgetId);
        if (widget != null) {
            station_list.setValue(widget.wmocode);
            use_gps.setChecked(widget.use_gps);
            use_fahrenheit.setChecked(widget.use_fahrenheit);
            use_mmhg.setChecked(widget.use_mmhg);
            windchill.setChecked(widget.windchill);
            glaze_warning.setChecked(widget.glaze_warning);
            compact_mode.setChecked(widget.compact_mode);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void updateWidgetType() {
        isKeyguard = false;

        // the widget category (lock screen or home screen) is only read on API 17 and up
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this.getApplicationContext());
            Bundle bundle = appWidgetManager.getAppWidgetOptions(mAppWidgetId);
            // When the option is absent, -1 leaves it treated as a home screen widget.
            isKeyguard = bundle.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, -1)
                    == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.app_widget_configuration, menu);
        if (isKeyguard) menu.findItem(R.id.add_to_home_screen).setTitle(R.string.add_to_lock_screen);
        else if (WIDGET_RECONFIGURE) menu.findItem(R.id.add_to_home_screen).setTitle(R.string.save_configuration);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A station is required; without one the user gets a toast and the activity stays open.
        if (station_list.getValue() != null) {
            AppDatabaseHelper.Widget newWidget = new AppDatabaseHelper.Widget();
            newWidget.wmocode = station_list.getValue();
            newWidget.appWidgetId = mAppWidgetId;
            newWidget.use_gps = use_gps.isChecked();
            newWidget.use_fahrenheit = use_fahrenheit.isChecked();
            newWidget.use_mmhg = use_mmhg.isChecked();
            newWidget.glaze_warning = glaze_warning.isChecked();
            newWidget.windchill = windchill.isChecked();
            newWidget.compact_mode = compact_mode.isChecked();

            if (WIDGET_RECONFIGURE) {
                newWidget.appWidgetId = mAppWidgetId;
                appDatabase.updateWidget(newWidget);
            }
            else appDatabase.addWidget(newWidget);

            // Only this widget's id is passed, so UpdateService updates just this one.
            int[] appWidgetIds = new int[]{mAppWidgetId};
            Intent intent = new Intent(this, UpdateService.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);

            startService(intent);   // triggers updating view, see UpdateService

            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            // Replaces the RESULT_CANCELED set in onCreate, which the widget host sees as a
            // successful setup.
            setResult(RESULT_OK, resultValue);
            finish();
        } else Toast.makeText(getApplicationContext(), R.string.station_not_set, Toast.LENGTH_LONG).show();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // listen for preference changes
        prefs.registerOnSharedPreferenceChangeListener(this);

        // After a rotation with GPS still checked, the list is disabled again and the summary
        // shows the station already found.
        if (use_gps.isChecked()) {
            station_list.setEnabled(false);
            if (gps_station != null) {
                use_gps.setSummaryOn(getText(R.string.nearest_weather_station) + " - " + gps_station.name);
            }
        }
    }

    /**
     * Keys match those looked up in SettingsFragment; commit writes them at once, so the next
     * configuration starts from the defaults in the preference XML.
     */
    public void clearPrefs() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.remove("station");
        editor.remove("use_gps");
        editor.remove("use_fahrenheit");
        editor.remove("glaze_warning");
        editor.remove("use_mmhg");
        editor.remove("display_windchill");
        editor.remove("compact_view");
        editor.commit();
    }

    @Override
    protected void onPause() {
        super.onPause();
        prefs.unregisterOnSharedPreferenceChangeListener(this);

        // isFinishing separates leaving the screen from a rotation; on a rotation the listener,
        // task and dialogs are kept.
        if (isFinishing()) {            // clean presets in case user presses back or off from app
            clearPrefs();
            if (fetching_progress != null) fetching_progress.dismiss();
            if (gps_progress != null) gps_progress.dismiss();
            locationManager.removeUpdates(locationListener);
            // Cleared so the next onCreate builds a fresh listener.
            locationListener = null;
        }
    }

    private String getWidgetProvider(int widget_id) {
        String provider = null;
        if (widget_id != AppWidgetManager.INVALID_APPWIDGET_ID) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
            // The provider info can be null for an id this manager does not know, and then null is
            // returned.
            AppWidgetProviderInfo appWidgetInfo = appWidgetManager.getAppWidgetInfo(widget_id);
            if (appWidgetInfo != null) {
                ComponentName providerComponent = appWidgetInfo.provider;
                provider = providerComponent.getShortClassName();
            }
        }
        return provider;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // On the small widget mmHg is offered only in compact mode; turning compact mode off also
        // unchecks mmHg.
        if (key.equals(compact_mode.getKey()) && widgetProvider.equals(".WeatherWidgetProviderSmall")) {
            if (compact_mode.isChecked()) use_mmhg.setEnabled(true);
            else {
                use_mmhg.setChecked(false);
                use_mmhg.setEnabled(false);
            }
        }
        // disabling listview and making it unclickable
        if (key.equals(use_gps.getKey())) {
            // if no coarse location enabled, alert and disable this again
            String provider = UpdateService.getLocationProvider(locationManager);
            // With no usable provider the box is unchecked again; that change re-enters this
            // method with use_gps unchecked and re-enables the station list.
            if (provider == null && use_gps.isChecked()) {
                use_gps.setChecked(false);
                // No dialog is shown while the activity is finishing.
                if (!isFinishing()) noCoarseLocationDialog();
            }
            if (use_gps.isChecked() && provider != null) {
                station_list.setEnabled(false);
                use_gps.setSummaryOn(R.string.gps_station_search);
                showGPSProgress();

                // we are using 0 for updateTimeInterval and updateDistance since we are checking only
                // one time, rather than getLastKnownLocation
                locationManager.requestLocationUpdates(provider, 0, 0, locationListener);
            } else station_list.setEnabled(true);
        }
        // showing a sample glaze notification when the option is enabled for a new widget
        if (!WIDGET_RECONFIGURE && key.equals("glaze_warning") && glaze_warning.isChecked()) {
            // Shows a sample notification with a fixed place and temperature as a preview, and
            // only when setting up a new widget.
            UpdateService.glazeNotification(mAppWidgetId, "Tallinn", UpdateService.formatTemperature(this, "-0.5"), null);
        }
    }

    // Check with network if we have a connection to internet
    private boolean isConnected() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // Reports false when there is no active network at all.
        return (networkInfo != null && networkInfo.isConnected());
    }

    private void noCoarseLocationDialog() {
        FragmentManager fm = getFragmentManager();
        EnableCoarseLocationDialog ECLdialog = new EnableCoarseLocationDialog();
        ECLdialog.show(fm, "enable_coarse_location");
    }

    private void showGPSProgress() {
        FragmentManager fm = getFragmentManager();
        gps_progress = new GPSProgressDialog();
        gps_progress.show(fm, "gps_progress");
    }

    private void hideFetchingStations() {
        if (fetching_progress != null) fetching_progress.dismissAllowingStateLoss();
    }

    private void showFetchingStations() {
        FragmentManager fm = getFragmentManager();
        fetching_progress = new FetchingStationsDialog();
        // Not cancelable, so the user cannot close it while the station list is loading.
        fetching_progress.setCancelable(false);
        fetching_progress.show(fm, "fetching_progress");
    }

    @Override
    public void tryDownloadingAgain() {
        // Storing the task lets onCreate see that a download is already running after a rotation.
        if (isConnected()) fetching_task = (DownloadXmlTask) new DownloadXmlTask().execute("http://feed.example/emhi/");
        else {
            FragmentManager fm = getFragmentManager();
            NoConnectivityDialog ncDialog = new NoConnectivityDialog();
            ncDialog.show(fm, "no_connectivity");
        }
    }

    // fetching_task is set in tryDownloadingAgain and cleared when the task finishes or is cancelled
    private class DownloadXmlTask extends AsyncTask<String, Void, List<Station>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showFetchingStations();
        }

        @Override
        protected List<Station> doInBackground(String... urls) {
            try {
                return UpdateService.loadXmlFromNetwork(urls[0]);
            } catch (IOException | XmlPullParserException e) {
                // A null result makes onPostExecute show the feed error dialog instead of a list.
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<Station> output) {
            if (output != null) {
                ArrayList<String> names = new ArrayList<>();
                ArrayList<String> wmocodes = new ArrayList<>();
                for (Station s : output) {
                    // Stations with an empty code are left out of the list, though stored_stations
                    // below still keeps the full output.
                    if (!s.wmocode.isEmpty()) {
                        names.add(s.name);
                        wmocodes.add(s.wmocode);
                    }
                }
                // Both arrays share their order, so the entry at index i is labelled with names[i]
                // and saves wmocodes[i].
                CharSequence[] entries = names.toArray(new CharSequence[names.size()]);
                CharSequence[] entries_value = wmocodes.toArray(new CharSequence[wmocodes.size()]);

                station_list.setEntries(entries);
                station_list.setEntryValues(entries_value);
                stored_stations = output;   // holding latest data in memory for rotation change

                if (WIDGET_RECONFIGURE) restoreInstanceReconfigure();   // restore saved settings when reconfiguring
            } else {
                // The task can outlive a rotated activity, so the dialog goes to the fragment
                // manager of the progress dialog on screen, even after the state was saved.
                FeedErrorDialog feDialog = new FeedErrorDialog();
                fetching_progress.getFragmentManager().beginTransaction().add(feDialog, "feed_error").commitAllowingStateLoss();
            }

            // Clearing the task lets a later onCreate or the feed error dialog start a new
            // download.
            hideFetchingStations();
            fetching_task = null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            fetching_task = null;
            AppWidgetConfiguration.this.hideFetchingStations();
        }
    }

    @Override
    public void onCancelGPSProgress() {
        // Unchecking use_gps goes through onSharedPreferenceChanged, which re-enables the station
        // list.
        locationManager.removeUpdates(locationListener);
        use_gps.setChecked(false);
    }

    /**
     * Static nested fragment whose onCreate fills the activity's static preference fields, so it
     * has to run before the activity reads them.
     */
    public static class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {
        private static Preference send_email;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.prefs);

            use_gps = (CheckBoxPreference) findPreference("use_gps");
            use_fahrenheit = (CheckBoxPreference) findPreference("use_fahrenheit");
            glaze_warning = (CheckBoxPreference) findPreference("glaze_warning");
            use_mmhg = (CheckBoxPreference) findPreference("use_mmhg");
            windchill = (CheckBoxPreference) findPreference("display_windchill");
            compact_mode = (CheckBoxPreference) findPreference("compact_view");
            send_email = findPreference("send_email");
            send_email.setOnPreferenceClickListener(this);
            station_list = (ListPreference) findPreference("station");

            // On the small widget mmHg starts disabled unless compact mode is checked; any other
            // provider cannot use compact mode.
            if (widgetProvider.equals(".WeatherWidgetProviderSmall")) {
                if (!compact_mode.isChecked()) use_mmhg.setEnabled(false);
            } else {
                compact_mode.setEnabled(false);
            }

            // The tiny widget never offers mmHg.
            if (widgetProvider.equals(".WeatherWidgetProviderTiny")) {
                use_mmhg.setEnabled(false);
            }
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Only the feedback entry is handled here; it opens a chooser for an email app with
            // the address and subject filled in.
            if (preference.getKey().equals(send_email.getKey())) {
                String[] toEmails = {"feedback@mail.example"};
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.putExtra(Intent.EXTRA_EMAIL, toEmails);
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.feedback) + " - " + getText(R.string.app_name));
                emailIntent.setType("message/rfc822");
                startActivity(Intent.createChooser(emailIntent, getText(R.string.choose_email_app)));
                return true;
            } else return false;
        }
    }
}

/*
 * Keeps home-screen and lock-screen weather widgets filled with station observations from a single
 * XML feed, with optional GPS-based station choice and glaze alerts. Each start request reads
 * widget ids from the intent and either starts a DownloadXmlTask or adds the ids to the one
 * already running. The task downloads or reuses the cached station list, then calls buildUpdate
 * for each widget to fill a layout chosen by host category and provider class. The static helpers
 * share the station cache, location, widget manager and database, all of which onCreate sets.
 * NetworkReceiver restarts the service when connectivity returns after a skipped update.
 */
package ee.talsaro.emhi.ilm;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds its state in static fields so the static helpers, the receiver and the background task can
 * all read the same cache, location and handles.
 */
public class UpdateService extends Service {
	static public final String URL = "http://weather-feed.example/emhi/";
	static public final String MANUAL_UPDATE = "manual-widget-update";
	/**
	 * Cached station list, sorted by name. It is replaced only by a successful download and read
	 * by every widget build.
	 */
	static private List<EMHIXmlParser.Station> stations = new ArrayList<EMHIXmlParser.Station>();
	/**
	 * Time of the last download attempt, in seconds since the epoch. doInBackground compares it
	 * with a 900 s window.
	 */
	static private long last_update = 0;
	/**
	 * Refreshed by updateConnectedFlags at each start request before deciding whether to download.
	 */
	static private boolean networkConnected = true;
	/**
	 * Set when a start request arrives while offline, so NetworkReceiver knows to request a full
	 * refresh once connected again.
	 */
	static private boolean missedUpdate = false;
	/**
	 * Shared by all requests, so the value from the latest start request decides whether toasts
	 * are shown, including for a task started earlier.
	 */
	static private boolean isManualUpdate = false;
	/**
	 * The single running download, or null. While it is non-null, new requests only add widget ids
	 * to it.
	 */
	static private AsyncTask<String, Void, List<EMHIXmlParser.Station>> feed_task;
	static private LocationManager locationManager;
	static private LocationListener locationListener;
	/**
	 * Latest known position, used for station choice, neighbour merging and sunrise/sunset. It
	 * stays null until a provider reports one.
	 */
	static private Location user_location;
	/**
	 * Application context for resources, preferences and notifications in the static helpers.
	 */
	static private Context appContext;
	/**
	 * These handles are set only in onCreate, so the static build helpers need the service to have
	 * been created first.
	 */
	static private AppWidgetManager manager;
	static private AppDatabaseHelper appDatabase;
	/**
	 * Replaced again in onCreate. The instance registered there is the one that onDestroy
	 * unregisters.
	 */
	private NetworkReceiver receiver = new NetworkReceiver();

	/**
	 * Registers the connectivity receiver, sets the shared handles and starts network-provider
	 * location updates only when the database has at least one widget with GPS enabled.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		//Register connectivity receiver at runtime
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		// Dynamic registration ties the receiver to this service's lifetime. onDestroy undoes it.
		this.receiver = new NetworkReceiver();
		this.registerReceiver(this.receiver, filter);

		appContext = getApplicationContext();


		manager = AppWidgetManager.getInstance(this);
		appDatabase = new AppDatabaseHelper(this);

		// Stored statically so getLocationProvider() can use it without an argument.
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// The listener only stores the new position; widgets pick it up on their next build, not
		// immediately.
		locationListener = new LocationListener() {
			public void onStatusChanged(String provider, int status, Bundle extras) {}

			public void onProviderEnabled(String provider) {}

			public void onProviderDisabled(String provider) {}

			// Overwrites the shared position, so later buildUpdate and isDayTime calls use the
			// newest fix.
			public void onLocationChanged(Location location) {
				user_location = location;
				Log.i("emhi-app", "Gps location updated");
			}
		};

		//Setup location if needed for any widget
		if (appDatabase.anyWidgetWithGPSEnabled()) {
			// Only the network provider is considered. A null result means it is absent or
			// disabled, and then no updates are requested.
			String location_provider = getLocationProvider();
			if (location_provider != null) {
				// Seeds the position from the provider's last fix so the first build can use GPS
				// before any update arrives. Without a fix, the value stays null.
				if (user_location == null)
					user_location = locationManager.getLastKnownLocation(location_provider);
				//Update location every 15 minutes
				locationManager.requestLocationUpdates(location_provider, 900000, 0, locationListener);
			}
		}
	}

	/**
	 * Handles each start request. An intent without extras only refreshes the connectivity flag
	 * and clears missedUpdate; no widget is touched.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		// Refreshed first so the branch below decides on current connectivity, not on the state at
		// the previous start.
		updateConnectedFlags();
		// Cleared on every start. It is set again below only when this request cannot be served
		// offline.
		missedUpdate = false;

		//If no update needed, do nothing
		Bundle extras = null;
		if (intent != null)
			extras = intent.getExtras();

		if (extras != null) {
			// A missing key gives false, so updates started by NetworkReceiver are not treated as
			// manual.
			isManualUpdate = extras.getBoolean(MANUAL_UPDATE);
			// May be null when the intent carries other extras but no ids. The ids go straight to
			// DownloadXmlTask.
			int[] appWidgetIds = extras.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);

			// When a task is already running, its ids are merged so one download serves both
			// requests and each widget is updated once.
			if (networkConnected) {
				//Download last update or wait for previous one
				if (feed_task == null)
					feed_task = new DownloadXmlTask(appWidgetIds).execute(URL);
				else
					((DownloadXmlTask) feed_task).addWidgetIds(appWidgetIds);
			} else {
				// Marks the update as skipped so the next connectivity broadcast with a connected
				// network restarts the service. A toast is shown only for a user-triggered
				// refresh.
				missedUpdate = true;
				if (isManualUpdate)
					Toast.makeText(getApplicationContext(), R.string.no_connectivity, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Releases what onCreate acquired: database, location updates and the connectivity receiver.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		//Close the database connection
		appDatabase.close();
		//Stop gps updates
		locationManager.removeUpdates(locationListener);
		//Stop connectivity listener
		unregisterReceiver(this.receiver);
	}

	/**
	 * Started-only service. Returning null refuses binding.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Reacts to connectivity broadcasts. A connected network restarts the service only if an
	 * earlier request was skipped offline.
	 */
	public static class NetworkReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager connMgr = (ConnectivityManager)
					context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
			// Reads the static flag, so this only has meaning while the service process has kept
			// its state.
			Log.i("emhi-network", "Missed update is set to: " + missedUpdate);

			if (networkInfo != null && networkInfo.isConnected()) {
				// We have connectivity network - re-update...
				Log.i("ehmi-network", "Connected to network");
				// Requests ids only for the WeatherWidgetProvider component. The intent carries no
				// MANUAL_UPDATE extra, so the refresh runs without toasts.
				if (missedUpdate) {
					/** Get all widget ids */
					AppWidgetManager manager = AppWidgetManager.getInstance(context);
					ComponentName thisWidget = new ComponentName(context, WeatherWidgetProvider.class);
					int[] widgetIds = manager.getAppWidgetIds(thisWidget);
					/** Build the intent to call the service */
					Intent intent_update = new Intent(context, UpdateService.class);
					intent_update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
					/** Update the widgets via the service */
					context.startService(intent_update);
				}
			} else {
				// We have no connectivity network - sleep...
				Log.i("ehmi-network", "Disconnected from the network");
			}
		}
	}

	/**
	 * Sets networkConnected from the active network. No active network counts as disconnected.
	 */
	private void updateConnectedFlags() {
		ConnectivityManager connMgr = (ConnectivityManager)
				getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
		if (activeInfo != null && activeInfo.isConnected()) {
			networkConnected = true;
		} else {
			networkConnected = false;
		}
	}

	/**
	 * Returns the first cached station whose wmocode equals the argument, ignoring case, or null
	 * if none match or the cache is empty.
	 */
	private static EMHIXmlParser.Station matchStation(String wmocode) {
		EMHIXmlParser.Station station = null;
		for (EMHIXmlParser.Station station_in : stations)
			if (station_in.wmocode.equalsIgnoreCase(wmocode)) {
				station = station_in;
				break;
			}

		return station;
	}

	/**
	 * Builds a light view set for a widget while a download runs or after it fails. It returns
	 * null when the database no longer knows the widget id.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public static RemoteViews updateInProgress(Context context, int appWidgetId, int visibility) {
		AppDatabaseHelper.Widget widget = appDatabase.getWidgetById(appWidgetId);

		if (widget == null)
			return null;

		boolean is_ls_widget = false;
		// Host category options exist only from API 17. On older versions every widget is treated
		// as home screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			Bundle myOptions = manager.getAppWidgetOptions(appWidgetId);
			int category = myOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, -1);
			// A missing option yields -1 and counts as home screen.
			if (category == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD)
				is_ls_widget = true;
			else
				is_ls_widget = false;
		}
		// Empty when the id is 0 or unknown, so both equals checks fail and the default layout is
		// kept.
		String provider = getWidgetProvider(appWidgetId);
		int home_widget_layout = R.layout.appwidget_screen;
		Log.i("emhi-app", "Widget provider: " + provider);
		if (provider.equals(".WeatherWidgetProviderSmall")) {
			home_widget_layout = R.layout.appwidget_screen_2x1;
			Log.i("emhi-app", "Setting new small provider layout");

			// compact widget providerspecific
			if (widget.compact_mode) {
				home_widget_layout = R.layout.appwidget_screen_2x1_compact;
				Log.i("emhi-app", "Setting new small provider layout COMPACT");
			}
		}
		//tiny widget
		if (provider.equals(".WeatherWidgetProviderTiny")) {
			home_widget_layout = R.layout.appwidget_screen_1x1;
		}

		// Lock-screen widgets always get the keyguard layout, whatever their provider or compact
		// setting.
		int baseLayout = (is_ls_widget) ? R.layout.appwidget_keyguard : home_widget_layout;
		RemoteViews updateViews = new RemoteViews(context.getPackageName(), baseLayout);

		// The keyguard layout signals loading through the station name text; home layouts toggle
		// the spinner instead.
		if (is_ls_widget) {
			updateViews.setTextViewText(R.id.station_name, context.getText(R.string.reloading));
		} else {
			updateViews.setViewVisibility(R.id.progress_spinner, visibility);
		}

		return updateViews;
	}

	/**
	 * Picks a station for the widget, fills its gaps from nearby stations, renders all fields into
	 * the chosen layout and wires click intents. It returns null if the widget is gone or no
	 * station matches.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public static RemoteViews buildUpdate(Context context, int appWidgetId) {
		AppDatabaseHelper.Widget widget = appDatabase.getWidgetById(appWidgetId);

		if (widget == null)
			return null;

		//If gps is used try to match that station with one closest to current position
		EMHIXmlParser.Station station = null;
		// GPS choice needs both the widget flag and a known position. Otherwise, or when no cached
		// station has coordinates, the stored wmocode is used.
		if (widget.use_gps && user_location != null) {
			station = getClosestStation(stations, user_location);
			if (station != null)
				Log.i("emhi-app", "GPS stations " + station.name);
		}

		//If no gps or closest station did not find use predefined one
		if (station == null)
			station = matchStation(widget.wmocode);

		// Happens when the cache is empty or the saved code is absent from the feed. The caller
		// then skips the widget update.
		if (station == null) {    //If no match for now then error and abort
			return null;
		}

		//Check if nearby stations have useful info that our station does not have
		station = mergeStationsData(context, station, widget.use_gps);

		//Check if widget is on lockscreen (4.2+)
		boolean is_ls_widget = false;

		// Same host category check as updateInProgress, so both produce matching layouts for one
		// widget.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			Bundle myOptions = manager.getAppWidgetOptions(appWidgetId);
			int category = myOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, -1);
			if (category == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD)
				is_ls_widget = true;
			else
				is_ls_widget = false;
		}


		// Layout selection mirrors updateInProgress: default, then 2x1 or 2x1 compact for the
		// small provider, then 1x1 for the tiny provider.
		String provider = getWidgetProvider(appWidgetId);
		int home_widget_layout = R.layout.appwidget_screen;
		Log.i("emhi-app", "Widget provider: " + provider);
		if (provider.equals(".WeatherWidgetProviderSmall")) {

			home_widget_layout = R.layout.appwidget_screen_2x1;
			Log.i("emhi-app", "Setting new small provider layout");

			// compact widget providerspecific
			if (widget.compact_mode) {
				home_widget_layout = R.layout.appwidget_screen_2x1_compact;
				Log.i("emhi-app", "Setting new small provider layout COMPACT");
			}
		}
		if (provider.equals(".WeatherWidgetProviderTiny")) {
			home_widget_layout = R.layout.appwidget_screen_1x1;
		}

		int baseLayout = (is_ls_widget) ? R.layout.appwidget_keyguard : home_widget_layout;


		RemoteViews updateViews = new RemoteViews(context.getPackageName(), baseLayout);

		//EMHI Link
		Intent emhi_web = new Intent(Intent.ACTION_VIEW,
				Uri.parse("http://www.emhi.ee/"));
		// Request code 0 is shared by all widgets. That is enough here because the intent is the
		// same for every widget.
		PendingIntent emhiPendingIntent = PendingIntent.getActivity(context, 0, emhi_web, 0);
		updateViews.setOnClickPendingIntent(R.id.emhi_link, emhiPendingIntent);

		//Station name
		updateViews.setTextViewText(R.id.station_name, station.name);

		//Airtemperature
		String formatted_airtemp = formatTemperature(context, widget, station.airtemperature);
		// Kept in a variable because the glaze notification reuses this exact text.
		updateViews.setTextViewText(R.id.airtemp, formatted_airtemp);

		//Windspeed & windspeed with windchill
		String windspeed_and_feelslike = station.windspeed + " (" + station.windspeedmax + ") m/s";
		// With windchill on, the feels-like value is appended to the wind line. The small layout
		// also shows it separately, and the tiny layout replaces the air temperature with it.
		if (widget.windchill) {
			windspeed_and_feelslike = windspeed_and_feelslike + "  " + formatFeelsLikeTemp(context, widget, station.airtemperature, station.windspeed);
			if (provider.equals(".WeatherWidgetProviderSmall")) {
				updateViews.setTextViewText(R.id.airtemp_Feels_like, formatFeelsLikeTemp(context, widget, station.airtemperature, station.windspeed));
				updateViews.setViewVisibility(R.id.airtemp_Feels_like, View.VISIBLE);
			}
			//on tiny widget
			if (provider.equals(".WeatherWidgetProviderTiny")) {
				updateViews.setTextViewText(R.id.airtemp, formatFeelsLikeTemp(context, widget, station.airtemperature, station.windspeed));
			}
		} else
			updateViews.setViewVisibility(R.id.airtemp_Feels_like, View.GONE);

		//Phenomenon
		String pheno_text = station.phenomenon;
		String pheno_key = null;
		try {
			// Builds a resource name from the feed text, for example "Light rain" becomes
			// "pheno_light_rain". The English locale keeps lowercasing independent of the device
			// language.
			pheno_key = "pheno_" + station.phenomenon.toLowerCase(Locale.ENGLISH).replace(" ", "_");
			// getIdentifier returns 0 when no such string exists. getString(0) then throws
			// NotFoundException and the raw feed text is kept.
			int id = appContext.getResources().getIdentifier(pheno_key, "string", "ee.talsaro.emhi.ilm");
			pheno_text = appContext.getString(id);
		} catch (Resources.NotFoundException e) {
			Log.i("emhi-app", "Pheno resouce not found " + pheno_key);
		}

		//Background depending on transparency setting
		if (!is_ls_widget)
			updateViews.setInt(R.id.widget_container, "setBackgroundResource", getBackground());

		// Values come straight from the merged station. Empty humidity or precipitation still
		// shows its unit, for example "%" or " mm".
		updateViews.setTextViewText(R.id.windspeed, windspeed_and_feelslike);
		updateViews.setTextViewText(R.id.humidity, station.humidity + "%");
		updateViews.setTextViewText(R.id.phenomenon, pheno_text);
		updateViews.setTextViewText(R.id.precipitations, station.precipitations + " mm");
		updateViews.setTextViewText(R.id.airpressure, formatAirpressure(context, widget, station.airpressure));
		// Icon choice depends on both the feed text and day or night at the moment of the build.
		updateViews.setImageViewResource(R.id.phenomenon_img, getWeatherIcon(station.phenomenon));

		//Stop spinner
		updateViews.setViewVisibility(R.id.progress_spinner, View.INVISIBLE);

		//Wind direction arrow
		int direction = 180;
		// Falls back to 180 degrees when the direction is empty or not an integer, for example ""
		// or "N/A".
		if (!station.winddirection.isEmpty()) {
			try {
				direction = Integer.parseInt(station.winddirection);
			} catch (NumberFormatException nfe) {

			}
		}
		// Draws the arrow into a fresh bitmap of the same size, rotated about its centre by the
		// wind direction in degrees. Corners may clip for angles that are not multiples of 90.
		Bitmap bmpOriginal = BitmapFactory.decodeResource(context.getResources(), R.drawable.wind_arrow_down);
		Bitmap bmResult = Bitmap.createBitmap(bmpOriginal.getWidth(), bmpOriginal.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas tempCanvas = new Canvas(bmResult);
		tempCanvas.rotate(direction, bmpOriginal.getWidth() / 2, bmpOriginal.getHeight() / 2);
		tempCanvas.drawBitmap(bmpOriginal, 0, 0, null);
		updateViews.setImageViewBitmap(R.id.wind_degrees, bmResult);

		//GPS icon
		if (widget.use_gps)
			updateViews.setViewVisibility(R.id.gps_state, View.VISIBLE);
		else
			updateViews.setViewVisibility(R.id.gps_state, View.GONE);

		//Glaze warning state
		if (widget.glaze_warning)
			updateViews.setViewVisibility(R.id.glaze_state, View.VISIBLE);
		else
			updateViews.setViewVisibility(R.id.glaze_state, View.GONE);


		// Stores the new reading, but the glaze check below compares against widget.last_temp,
		// which was read before this call, so it sees the previous value. For example, a stored
		// 1.5 and a new 0.8 with glaze_warning on sends the notification; a stored 1.0 does not,
		// because it is not above 1.
		appDatabase.updateLastAirtemp(widget.appWidgetId, station.airtemperature);

		//Last update time
		DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT);
		// Shows the time of this build, not the observation time in the feed. When cached data is
		// reused, the time still advances.
		updateViews.setTextViewText(R.id.last_update_time, df.format(new Date()));

		//Update by clicking on main view
		Intent refresh_intent = new Intent(context, UpdateService.class);
		// A single-id array, so tapping refreshes only this widget and marks the request manual,
		// which enables toasts.
		refresh_intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{appWidgetId});
		refresh_intent.putExtra(UpdateService.MANUAL_UPDATE, true);
		// Using the widget id as request code keeps each widget's refresh intent distinct.
		// FLAG_UPDATE_CURRENT replaces the extras of an existing one.
		PendingIntent refreshPendingIntent = PendingIntent.getService(context, appWidgetId, refresh_intent, PendingIntent.FLAG_UPDATE_CURRENT);
		updateViews.setOnClickPendingIntent(R.id.widget_container, refreshPendingIntent);

		//Reconfigure on pencil click
		Intent configIntent = new Intent(context, AppWidgetConfiguration.class);
		configIntent.setAction("widgetReConf");
		configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// Same per-widget request code, so each pencil opens configuration for its own widget.
		PendingIntent pendingIntentConf = PendingIntent.getActivity(context, appWidgetId, configIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		updateViews.setOnClickPendingIntent(R.id.reconfigure_edge, pendingIntentConf);

		//If temperature falls below 1C from 1C+ change glaze warning
		// An empty temperature, now or stored, has nothing to compare.
		if (widget.last_temp != null && !widget.last_temp.isEmpty() && !station.airtemperature.isEmpty()
				&& widget.glaze_warning && Double.parseDouble(widget.last_temp) > 1 && Double.parseDouble(station.airtemperature) <= 1)
			glazeNotification(appWidgetId, station.name, formatted_airtemp, refreshPendingIntent);

		return updateViews;
	}

	/**
	 * Returns the wind-chill-adjusted temperature, or the unknown-temperature string when the
	 * temperature is empty. An empty wind speed counts as calm.
	 */
	public static String formatFeelsLikeTemp(Context context, AppDatabaseHelper.Widget widget, String temperature, String windspeed) {
		String formatted = null;

		if (!temperature.isEmpty()) {
			// The pattern gives one decimal and grouping, for example -4.94 is shown as -4.9.
			DecimalFormat oneDigit = new DecimalFormat("#,##0.0");
			Double raw_windspeed = 0.0;

			if (!windspeed.isEmpty())
				raw_windspeed = Double.parseDouble(windspeed);

			// Throws NumberFormatException for non-numeric text. Unlike formatTemperature, there
			// is no sentinel check here.
			Double raw_temp = Double.parseDouble(temperature);

			// convert to km/h
			double w = raw_windspeed * 3600 / 1000;

			// calculate only if windspeed >= 4,8 km/h and temperature < 10c
			if (w >= 4.8 && raw_temp < 10) {
				// Worked example: 5 m/s is 18 km/h, and 18^0.16 is about 1.588. At 0 °C this gives
				// 13.12 - 11.37*1.588, about -4.9. Below 4.8 km/h (about 1.33 m/s) or at 10 °C and
				// above, the raw temperature is kept.
				raw_temp = 13.12 + (0.6215 * raw_temp) - 11.37 * Math.pow(w, 0.16) + 0.3965 * raw_temp * Math.pow(w, 0.16);
			}
			// Converts after the wind chill calculation, so -4.94 °C is shown as 23.1 in
			// Fahrenheit. The degree sign has no unit letter.
			formatted = widget.use_fahrenheit ? oneDigit.format(9 * raw_temp / 5 + 32) + "\u00b0" :
					oneDigit.format(raw_temp) + "\u00b0";
		} else
			formatted = context.getString(R.string.temperature_unknown);

		return formatted;
	}

	/**
	 * Celsius-only variant for callers without a widget record. It uses a throwaway Widget with
	 * Fahrenheit off.
	 */
	public static String formatTemperature(Context context, String temperature) {
		AppDatabaseHelper.Widget dummy = new AppDatabaseHelper.Widget();
		dummy.use_fahrenheit = false;

		return formatTemperature(context, dummy, temperature);
	}

	/**
	 * Returns one-decimal text with a degree sign in the widget's unit. Empty input and values of
	 * -99 or below give the unknown-temperature string.
	 */
	private static String formatTemperature(Context context, AppDatabaseHelper.Widget widget, String temperature) {
		String formatted = null;

		if (!temperature.isEmpty()) {
			Double raw_temp = Double.parseDouble(temperature);
			// -99 and lower are treated as no reading, for example "-99" gives
			// temperature_unknown, not -99.0°.
			if (raw_temp > -99) {
				DecimalFormat oneDigit = new DecimalFormat("#,##0.0");
				formatted = widget.use_fahrenheit ? oneDigit.format(9 * raw_temp / 5 + 32) + "\u00b0" :
						oneDigit.format(raw_temp) + "\u00b0";
			}
		}

		if (formatted == null)
			formatted = context.getString(R.string.temperature_unknown);

		return formatted;
	}

	/**
	 * Rounds the hPa reading and optionally converts it to mmHg. The unit label depends on whether
	 * the default locale language is "ru".
	 */
	public static String formatAirpressure(Context context, AppDatabaseHelper.Widget widget, String airpressure_in) {
		String formatted = null;

		if (!airpressure_in.isEmpty()) {
			// Rounds before any conversion, for example "1013.4" becomes 1013.
			int airpressure = (int) Math.round(Double.parseDouble(airpressure_in));
			Locale locale = Locale.getDefault();
			String lang = locale.getLanguage();
			// Worked example: 1013 / 1.3332239 is about 759.8, which rounds to 760 mmHg. Otherwise
			// 1013 hPa is shown.
			formatted = widget.use_mmhg ? Math.round(airpressure / 1.3332239) + ((lang.equals("ru")) ? " \u043c\u043c \u0440\u0442.\u0441\u0442" : " mmHg") :
					airpressure + ((lang.equals("ru")) ? " \u0433\u041f\u0430" : " hPa");
		}

		// Empty input picks the unknown string matching the selected unit.
		if (formatted == null)
			formatted = widget.use_mmhg ? context.getString(R.string.airpressure_unknown_mmhg) : context.getString(R.string.airpressure_unknown);

		return formatted;
	}

	/**
	 * Posts a glaze warning for one widget. Tapping it fires that widget's refresh intent and
	 * dismisses the notification.
	 */
	public static void glazeNotification(int appWidgetId, String station_name, String airtemp, PendingIntent pendingIntent) {
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager =
				(NotificationManager) appContext.getSystemService(ns);

		CharSequence tickerText = station_name + " - " + appContext.getText(R.string.glaze_warning_short);
		CharSequence contentTitle = station_name + " \u00bb " + airtemp + " \u00ab";
		CharSequence contentText = appContext.getText(R.string.glaze_warning_text) + " " + airtemp;

		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(appContext)
						.setSmallIcon(R.drawable.warning_on)
						.setTicker(tickerText)
						.setContentText(contentText)
						.setContentTitle(contentTitle)
						.setContentIntent(pendingIntent)
						.setAutoCancel(true);
		// Only lights come from the defaults. Sound and vibration are set explicitly below from
		// user preferences.
		mBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
		// Uses the "ringtone" preference, with an empty string when it is unset.
		mBuilder.setSound(Uri.parse(prefs.getString("ringtone", "")));

		if (prefs.getBoolean("vibrate", false)) {
			// No delay, vibrate 200 ms, pause 50 ms, vibrate 200 ms
			long[] pattern = {0, 200, 50, 200};
			// Vibration is added only when the preference is on and the device reports a vibrator.
			Vibrator mVibrator = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);
			boolean isVibrator = mVibrator.hasVibrator();

			if (isVibrator) {
				mBuilder.setVibrate(pattern);
			}
		}

		// The widget id is the notification id, so a new warning for the same widget replaces the
		// previous one.
		mNotificationManager.notify(appWidgetId, mBuilder.build());
	}

	/**
	 * Downloads and parses the feed, then sorts the stations by name. Network and parse errors
	 * propagate to the caller.
	 */
	public static List<EMHIXmlParser.Station> loadXmlFromNetwork(String urlString) throws XmlPullParserException, IOException {
		InputStream stream = null;
		EMHIXmlParser xmlParser = new EMHIXmlParser();
		List<EMHIXmlParser.Station> stations;

		try {
			stream = downloadUrl(urlString);
			stations = xmlParser.parse(stream);
			//Sort by name asc
			Comparator<EMHIXmlParser.Station> comparator = new Comparator<EMHIXmlParser.Station>() {
				public int compare(EMHIXmlParser.Station c1, EMHIXmlParser.Station c2) {
					return c1.name.compareTo(c2.name);
				}
			};
			// compareTo is case-sensitive, so uppercase names sort before lowercase ones. This
			// order also decides which neighbour fills gaps first in mergeStationsData.
			Collections.sort(stations, comparator);
		} finally {
			// Closes the stream even when parsing throws, before the exception reaches
			// doInBackground.
			if (stream != null) {
				stream.close();
			}
		}

		return stations;
	}

	/**
	 * Opens a GET connection and returns its response stream. The caller owns the stream and must
	 * close it.
	 */
	private static InputStream downloadUrl(String urlString) throws IOException {
		URL url = new URL(urlString);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		// A stalled read fails after 10 s and connecting fails after 15 s, each with an
		// IOException, and the task then reports a failed download.
		conn.setReadTimeout(10000 /* milliseconds */);
		conn.setConnectTimeout(15000 /* milliseconds */);
		conn.setRequestMethod("GET");
		conn.setDoInput(true);

		// Starts the query
		conn.connect();
		InputStream stream = conn.getInputStream();

		return stream;
	}

	/**
	 * Uses the stored manager. It needs onCreate to have run, since a null argument cannot replace
	 * a missing one.
	 */
	public static String getLocationProvider() {
		return getLocationProvider(null);
	}

	/**
	 * Returns the network provider's name if it exists and is enabled, otherwise null.
	 */
	public static String getLocationProvider(LocationManager locationManager_in) {
		// The argument is used only when no manager is stored yet. After that, the stored one
		// always wins.
		if (locationManager == null)
			locationManager = locationManager_in;

		String locations_provider = null;
		LocationProvider mobile_provider = locationManager.getProvider(LocationManager.NETWORK_PROVIDER);

		if ((mobile_provider != null && locationManager.isProviderEnabled(mobile_provider.getName())))
			locations_provider = mobile_provider.getName();

		return locations_provider;
	}

	public static EMHIXmlParser.Station getClosestStation(List<EMHIXmlParser.Station> stations, Location location) {
		Location station_location;
		int current_distance;
		// 0 means no candidate yet, so the first station with coordinates is always accepted.
		int last_distance = 0;
		EMHIXmlParser.Station new_station = null;

		// Returns null for a null location or for an empty list.
		if (location != null && !stations.isEmpty()) {
			for (EMHIXmlParser.Station station : stations) {
				station_location = station.location;
				if (station_location != null) {
					// Distance is in metres, truncated to int, for example 1234.9 m becomes 1234.
					current_distance = (int) location.distanceTo(station_location);
					// Only a strictly smaller distance replaces the candidate, so on a tie the
					// earlier station in name order stays.
					if (last_distance == 0 || last_distance > current_distance) {
						Log.i("emhi-app", "Location closest to " + station.name + " distance "
								+ current_distance);
						last_distance = current_distance;
						new_station = station;
					}
				}
			}
			return new_station;
		}

		return new_station;
	}

	//Fill in missing data of the given station from other stations within 30km
	public static EMHIXmlParser.Station mergeStationsData(Context context, EMHIXmlParser.Station station_in, boolean widget_uses_gps) {
		//Location for nearby station info - user_location or station gps
		Location dest_location = user_location;
		// The method mutates and returns station_in itself. Since it is an object from the cached
		// list, filled fields stay in the cache for later builds.
		int distance_m;

		// Each empty field takes its value from the first station in list order within 30 km.
		// Later neighbours cannot override it.
		for (EMHIXmlParser.Station station : stations) {
			// Skips the station itself by case-insensitive name match.
			if (station_in.name.equalsIgnoreCase(station.name))
				continue;

			// Without a usable position or with GPS off, the chosen station's own coordinates are
			// the reference point.
			if (user_location == null || !widget_uses_gps)
				dest_location = station_in.location;

			// A station without coordinates has no distance.
			if (dest_location == null || station.location == null)
				continue;

			//Take in consideration only stations in maximum 30km range
			distance_m = (int) station.location.distanceTo(dest_location);
			// 30000 m inclusive. A neighbour at 30.4 km becomes 30400 m and is ignored.
			if (distance_m <= 30000) {
				if (station_in.phenomenon.isEmpty()) {
					station_in.phenomenon = station.phenomenon;
					Log.i("emhi-merge", "Got phenomenon from: " + station.name + " for: " + station_in.name);
				}

				if (station_in.airpressure.isEmpty()) {
					station_in.airpressure = station.airpressure;
					Log.i("emhi-merge", "Got airpressure from: " + station.name + " for: " + station_in.name);
				}

				if (station_in.humidity.isEmpty()) {
					station_in.humidity = station.humidity;
					Log.i("emhi-merge", "Got humidity from: " + station.name + " for: " + station_in.name);
				}

				if (station_in.airtemperature.isEmpty()) {
					station_in.airtemperature = station.airtemperature;
					Log.i("emhi-merge", "Got airtemperature from: " + station.name + " for: " + station_in.name);
				}

				// Precipitation info
				if (station_in.precipitations.isEmpty()) {
					station_in.precipitations = station.precipitations;
					Log.i("emhi-merge", "Got precipitations from: " + station.name + " for: " + station_in.name);
				}

				//Windspeed
				if (station_in.windspeed.isEmpty()) {
					station_in.windspeed = station.windspeed;
					Log.i("emhi-merge", "Got windspeed from: " + station.name + " for: " + station_in.name);
				}

				//Maxwindspeed
				if (station_in.windspeedmax.isEmpty()) {
					station_in.windspeedmax = station.windspeedmax;
					Log.i("emhi-merge", "Got windspeedmax from: " + station.name + " for: " + station_in.name);
				}

				Log.i("emhi-merge", "Nearby station: " + station.name + " for station: "
						+ station_in.name + " - " + distance_m / 1000 + "km");
			}
		}

		// Ensures a non-empty phenomenon after merging, so the icon and text lookups always have
		// something to show.
		if (station_in.phenomenon.isEmpty()) {
			station_in.phenomenon = context.getString(R.string.pheno_unknown);
		}

		// Returns the same object that was passed in, now changed.
		return station_in;
	}

	/**
	 * Maps the phenomenon to an icon by testing resource arrays in a fixed order. The first array
	 * containing the exact text wins, and unmatched text keeps the day or night clear default.
	 */
	public static int getWeatherIcon(String phenomenon) {
		int icon;
		boolean isDayTime = isDayTime();

		if (isDayTime)
			icon = R.drawable.weather_clear; //Default for day
		else
			icon = R.drawable.weather_clear_night; //Default for night

		if (!phenomenon.isEmpty()) {
			// Order matters: a text listed in two arrays gets the earlier icon, for example storm
			// before any snow or rain.
			if (stringContains(phenomenon, getArray(R.array.iconStorm))) {
				icon = R.drawable.weather_storm;
			} else if (stringContains(phenomenon, getArray(R.array.iconLightSnow))) {
				icon = isDayTime ? R.drawable.weather_light_snow : R.drawable.weather_light_snow_night;
			} else if (stringContains(phenomenon, getArray(R.array.iconModerateSnow))) {
				icon = R.drawable.weather_heavy_snow;
			} else if (stringContains(phenomenon, getArray(R.array.iconHeavySnow))) {
				icon = R.drawable.weather_heavy_snow;
			} else if (stringContains(phenomenon, getArray(R.array.iconLightRain))) {
				icon = isDayTime ? R.drawable.weather_light_showers : R.drawable.weather_light_showers_night;
			} else if (stringContains(phenomenon, getArray(R.array.iconModerateRain))) {
				icon = R.drawable.weather_heavy_showers;
			} else if (stringContains(phenomenon, getArray(R.array.iconHeavyRain))) {
				icon = R.drawable.weather_heavy_showers;
			} else if (stringContains(phenomenon, getArray(R.array.iconSleet))) {
				icon = R.drawable.weather_sleet;
			} else if (stringContains(phenomenon, getArray(R.array.iconLightSleet))) {
				icon = R.drawable.weather_sleet;
			} else if (stringContains(phenomenon, getArray(R.array.iconFog))) {
				icon = R.drawable.weather_fog;
			} else if (stringContains(phenomenon, getArray(R.array.iconFewClouds))) {
				icon = isDayTime ? R.drawable.weather_few_clouds : R.drawable.weather_few_clouds_night;
			} else if (stringContains(phenomenon, getArray(R.array.iconVariableClouds))) {
				icon = isDayTime ? R.drawable.weather_few_clouds : R.drawable.weather_few_clouds_night;
			} else if (stringContains(phenomenon, getArray(R.array.iconClouds))) {
				icon = R.drawable.weather_clouds;
			} else if (phenomenon.equals("Glaze")) {
				icon = R.drawable.weather_glaze;
			} else if (stringContains(phenomenon, getArray(R.array.iconClear))) {
				icon = isDayTime ? R.drawable.weather_clear : R.drawable.weather_clear_night;
			}
		}

		return icon;
	}

	/**
	 * Reads string arrays through the shared application context, which must be set by onCreate.
	 */
	private static String[] getArray(int id) {
		return appContext.getResources().getStringArray(id);
	}

	/**
	 * Despite its name, this tests exact equality with any array entry, not substring containment.
	 * "Light rain showers" does not match an entry "Light rain".
	 */
	private static boolean stringContains(String subject, String[] searchWords) {
		boolean found = false;
		for (String word : searchWords) {
			if (subject.equals(word)) {
				found = true;
				break;
			}
		}

		return found;
	}

	/**
	 * Maps the transparency preference to a rounded background drawable whose number is 100 minus
	 * the setting. The default "25" and any unrecognised value give the 75 drawable.
	 */
	public static int getBackground() {
		int background = R.drawable.rounded_corners_75;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(appContext);
		// Stored as a string, so the comparisons below are on exact text.
		String background_num = settings.getString("background_transparency", "25");

		if (background_num.equals("100")) {
			background = R.drawable.rounded_corners_0;
		} else if (background_num.equals("75")) {
			background = R.drawable.rounded_corners_25;
		} else if (background_num.equals("50")) {
			background = R.drawable.rounded_corners_50;
		} else if (background_num.equals("25")) {
			background = R.drawable.rounded_corners_75;
		} else if (background_num.equals("0")) {
			background = R.drawable.rounded_corners_100;
		}

		return background;
	}

	/**
	 * Day or night for icon selection. With a known position it uses computed sunrise and sunset;
	 * otherwise it uses a fixed clock window.
	 */
	private static boolean isDayTime() {
		boolean isDay = true;
		Calendar now = Calendar.getInstance();

		if (user_location != null) {
			String timeZone = Time.getCurrentTimezone();
			SunCalculator sunCalculator = new SunCalculator(user_location, timeZone);
			// Compute sunrise and sunset times for today at the user's location
			double officialZenith = 90.8333;
			// Both are computed for today's date in the device's current time zone at the last
			// known position.
			double sunriseTime = sunCalculator.computeSunriseTime(officialZenith, now);
			double sunsetTime = sunCalculator.computeSunsetTime(officialZenith, now);

			Calendar sunset = Calendar.getInstance();
			sunset.set(Calendar.HOUR_OF_DAY, SunCalculator.timeToHours(sunsetTime));
			sunset.set(Calendar.MINUTE, SunCalculator.timeToMinutes(sunsetTime));

			Calendar sunrise = Calendar.getInstance();
			sunrise.set(Calendar.HOUR_OF_DAY, SunCalculator.timeToHours(sunriseTime));
			sunrise.set(Calendar.MINUTE, SunCalculator.timeToMinutes(sunriseTime));

			// Strict comparisons, so the exact sunrise or sunset minute counts as night.
			isDay = now.after(sunrise) && now.before(sunset);
		} else {    //Calculate by time of day
			// Hours 6 to 18 inclusive count as day, so 18:59 is day and 19:00 is night.
			if (now.get(Calendar.HOUR_OF_DAY) < 6 || now.get(Calendar.HOUR_OF_DAY) > 18)
				isDay = false;
		}

		return isDay;
	}

	//Get given widget provider
	public static String getWidgetProvider(int appWidgetId) {
		// Returns the provider's short class name, for example ".WeatherWidgetProviderSmall", or
		// an empty string for id 0 or a widget the manager no longer knows.
		String widget_provider = "";

		if (appWidgetId != 0) {
			AppWidgetProviderInfo managerInfo = manager.getAppWidgetInfo(appWidgetId);

			if (managerInfo != null) {
				ComponentName widgetProvider = managerInfo.provider;
				// The short form keeps the leading dot when the class is in the app package, which
				// is what the layout checks compare against.
				widget_provider = widgetProvider.getShortClassName();
			}
		}

		return widget_provider;
	}

	/**
	 * Fetches or reuses station data off the main thread, then updates every widget id gathered
	 * while it ran. It is an inner class so it can reach the service context.
	 */
	private class DownloadXmlTask extends AsyncTask<String, Void, List<EMHIXmlParser.Station>> {
		/**
		 * Widget ids in arrival order, without 0 and without duplicates.
		 */
		List<Integer> appWidgetIds = new ArrayList<Integer>();

		/**
		 * The constructor runs on the caller's thread, so the spinners appear before the task
		 * starts.
		 */
		public DownloadXmlTask(int[] appWidgetIds) {
			addWidgetIds(appWidgetIds);
		}

		/**
		 * Synchronized because onStart can add ids while the task is running. Each new id gets its
		 * spinner shown at once.
		 */
		synchronized public void addWidgetIds(int[] appWidgetIds) {
			RemoteViews updateViews;
			for (int appWidgetId : appWidgetIds) {
				// Skips 0 and ids already queued, so repeated taps do not cause duplicate updates.
				if (appWidgetId != 0 && !this.appWidgetIds.contains(appWidgetId)) {
					this.appWidgetIds.add(appWidgetId);
					// A null result means the widget was removed from the database, and no view is
					// pushed.
					updateViews = UpdateService.updateInProgress(getApplicationContext(), appWidgetId, View.VISIBLE);
					if (updateViews != null)      //Can be null if widget was deleted
						manager.updateAppWidget(appWidgetId, updateViews);
				}
			}
		}

		/**
		 * Clears the shared reference so the next start request creates a new task.
		 */
		protected void onCancelled() {
			super.onCancelled();
			feed_task = null;
		}

		/**
		 * execute() runs this on the calling thread before returning, so the assignment of the
		 * returned task in onStart happens after this null and feed_task holds the task until it
		 * finishes.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			feed_task = null;
		}

		/**
		 * Reuses the cache if it is non-empty and the last attempt was under 900 s ago. Otherwise
		 * it downloads, returning null on network or parse errors.
		 */
		@Override
		protected List<EMHIXmlParser.Station> doInBackground(String... urls) {
			List<EMHIXmlParser.Station> stations;
			//If last update was less than 15 mins ago then load from memory
			if (((System.currentTimeMillis() / 1000) - last_update) < 900
					&& !UpdateService.stations.isEmpty())
				stations = UpdateService.stations;
			else
				try {
					// Stamped before the download, so after a failure with an older non-empty
					// cache, requests in the next 15 minutes reuse that cache.
					last_update = System.currentTimeMillis() / 1000;
					// urls[0] is the only URL used. onStart always passes URL.
					stations = loadXmlFromNetwork(urls[0]);
				} catch (IOException | XmlPullParserException e) {
					// Null signals failure to onPostExecute, which keeps the previous cache and
					// stops the spinners.
					stations = null;      //Xml parse or network error
				}

			return stations;
		}

		/**
		 * Runs on the main thread. It installs a successful result as the shared cache, then
		 * refreshes each queued widget, or only hides its spinner on failure.
		 */
		@Override
		protected void onPostExecute(List<EMHIXmlParser.Station> stations) {
			// Cleared first so a start request arriving now creates a new task instead of adding
			// ids to this finished one.
			feed_task = null;
			//If result is available then prepare for update otherwise stop spinner
			RemoteViews updateViews;
			//Take new stations list if download succeeded
			if (stations != null)
				UpdateService.stations = stations;
			else if (isManualUpdate)
				Toast.makeText(UpdateService.this.getApplicationContext(), R.string.technical_difficulties, Toast.LENGTH_SHORT).show();

			// The cache must be replaced before this loop because buildUpdate reads the static
			// list, not the parameter.
			for (int appWidgetId : appWidgetIds) {
				if (appWidgetId != 0) {
					Log.i("emhi-app", "Updating widget with ID: " + appWidgetId);
					// On success, the full view is built from the cache, which may be an older
					// copy when doInBackground reused it.
					if (stations != null)      //Update from new info
						updateViews = UpdateService.buildUpdate(getApplicationContext(), appWidgetId);
					else
						updateViews = UpdateService.updateInProgress(getApplicationContext(), appWidgetId, View.INVISIBLE);

					if (updateViews != null) {      //Can be null if widget was deleted
						manager.updateAppWidget(appWidgetId, updateViews);
						Log.d("emhi-app", "widget updated " + appWidgetId);
					} else {
						Log.d("emhi-app", "Widget views null");
					}
				}
			}
		}
	}
}

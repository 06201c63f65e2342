/*
 * Checks the home-screen and lock-screen widgets end to end: each test binds widgets, stores their
 * AppDatabaseHelper rows and starts UpdateService for them, then reads the resulting views. Beyond
 * layouts and click wiring it covers location-based station choice, the glaze notification, and
 * offline and failed manual updates. It also covers row deletion, database upgrade, unit and
 * wind-chill formatting, unknown values, icons, sun times and background transparency. The widget
 * helpers keep one order: bind to get an id, store the row under that id, then run an automatic
 * update.
 */
package ee.talsaro.emhi.ilm;

import static ee.talsaro.emhi.ilm.PhoneStart.bindWidget;
import static ee.talsaro.emhi.ilm.PhoneStart.runStartedServices;
import static ee.talsaro.emhi.ilm.PhoneStart.widgetView;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import ee.talsaro.emhi.ilm.map.WeatherMap;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Inherits context, feed and setOnline from AppTestCase and drives UpdateService directly through
 * started-service intents.
 */
public class WidgetTest extends AppTestCase {
    /** A widget as the configuration screen leaves it: bound, with its row, and updated. */
    private int widget(Class<? extends WeatherWidgetProvider> provider, boolean lockScreen, String wmocode,
                       boolean compact, boolean gps, boolean glaze) {
        // Only these four settings are set here; every other field keeps the Widget default.
        AppDatabaseHelper.Widget row = new AppDatabaseHelper.Widget();
        row.wmocode = wmocode;
        row.compact_mode = compact;
        row.use_gps = gps;
        row.glaze_warning = glaze;
        return widget(provider, lockScreen, row);
    }

    /**
     * Takes a prepared row for tests that need settings the flag overload lacks, such as units or
     * wind chill; the row's appWidgetId is overwritten, so one row object can back several
     * widgets.
     */
    private int widget(Class<? extends WeatherWidgetProvider> provider, boolean lockScreen, AppDatabaseHelper.Widget row) {
        int id = bindWidget(provider, lockScreen);
        // The id goes on the row before addWidget so the stored row is keyed to the widget just
        // bound.
        row.appWidgetId = id;
        new AppDatabaseHelper(context).addWidget(row);
        // This first update is automatic, manual false; the failed-download test relies on it
        // raising no toast.
        update(id, false);
        return id;
    }

    /**
     * The service gets a one-element id array and the manual flag; runStartedServices then runs
     * the started service, so the views are updated by the time update returns.
     */
    private void update(int id, boolean manual) {
        context.startService(new Intent(context, UpdateService.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id})
                .putExtra(UpdateService.MANUAL_UPDATE, manual));
        runStartedServices();
    }

    /**
     * Unlike MapTest's helper it ignores visibility and returns whatever text the widget view
     * holds.
     */
    private static String text(int id, int view) {
        return ((TextView) widgetView(id).findViewById(view)).getText().toString();
    }

    @Test
    public void eachKindOfWidgetShowsItsStationInItsLayout() {
        int normal = widget(WeatherWidgetProvider.class, false, "26038", false, false, false);
        int small = widget(WeatherWidgetProviderSmall.class, false, "26038", false, false, false);
        int compact = widget(WeatherWidgetProviderSmall.class, false, "26038", true, false, false);
        int tiny = widget(WeatherWidgetProviderTiny.class, false, "26038", false, false, false);
        // With the same WeatherWidgetProvider, lockScreen true selects the keyguard layout instead
        // of appwidget_screen.
        int lockScreen = widget(WeatherWidgetProvider.class, true, "26038", false, false, false);

        // The layout follows the provider class and, for the small provider, compact_mode too, so
        // two small widgets with the same station differ only in layout.
        assertEquals(R.layout.appwidget_screen, widgetView(normal).getSourceLayoutResId());
        assertEquals(R.layout.appwidget_screen_2x1, widgetView(small).getSourceLayoutResId());
        assertEquals(R.layout.appwidget_screen_2x1_compact, widgetView(compact).getSourceLayoutResId());
        assertEquals(R.layout.appwidget_screen_1x1, widgetView(tiny).getSourceLayoutResId());
        assertEquals(R.layout.appwidget_keyguard, widgetView(lockScreen).getSourceLayoutResId());
        for (int id : new int[]{normal, small, compact, tiny, lockScreen}) {
            assertEquals("Tallinn-Harku", text(id, R.id.station_name));
            // Every layout gets the same formatting: the degree sign on temperature, the gust in
            // parentheses after the wind speed, pressure rounded from 1012.3.
            assertEquals("-2.3°", text(id, R.id.airtemp));
            assertEquals("Light snow shower", text(id, R.id.phenomenon));
            assertEquals("5.1 (8.2) m/s", text(id, R.id.windspeed));
            assertEquals("87%", text(id, R.id.humidity));
            assertEquals("0.2 mm", text(id, R.id.precipitations));
            assertEquals("1012 hPa", text(id, R.id.airpressure));
            // gps_state stays hidden because use_gps is false for each of these widgets.
            assertEquals(View.GONE, widgetView(id).findViewById(R.id.gps_state).getVisibility());
        }
        // Once an update ends the spinner is left invisible rather than gone; the keyguard layout
        // has no spinner, so findViewById returns null.
        assertEquals(View.INVISIBLE, widgetView(normal).findViewById(R.id.progress_spinner).getVisibility());
        assertNull(widgetView(lockScreen).findViewById(R.id.progress_spinner));

        // Clicking the widget body starts a manual update for that one widget only.
        widgetView(small).findViewById(R.id.widget_container).performClick();
        Intent manual = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertTrue(manual.getBooleanExtra(UpdateService.MANUAL_UPDATE, false));
        assertArrayEquals(new int[]{small}, manual.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
        // The edge opens configuration with the reconfigure action and the widget's own id.
        widgetView(small).findViewById(R.id.reconfigure_edge).performClick();
        Intent pencil = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AppWidgetConfiguration.RECONFIGURE_WIDGET_ACTION, pencil.getAction());
        assertEquals(small, pencil.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        widgetView(small).findViewById(R.id.emhi_link).performClick();
        assertEquals("http://www.emhi.ee/", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void locationPicksTheClosestStationAndFillsItsGapsFromStationsWithin30Km() {
        Location nearPirita = new Location(LocationManager.NETWORK_PROVIDER);
        // These coordinates lie nearer Pirita than any other station in the sample feed.
        nearPirita.setLatitude(59.46);
        nearPirita.setLongitude(24.85);
        LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The provider must be enabled and hold a last known location, since the test never
        // delivers a fresh fix.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, nearPirita);
        // The row names 26058, Narva in the sample feed, but use_gps is true, so the location
        // decides and Pirita wins.
        int id = widget(WeatherWidgetProvider.class, false, "26058", false, true, false);
        // the service looks for a location when it starts and a widget uses one, as after a reboot
        PhoneStart.stopService();
        update(id, false);

        assertEquals("Pirita", text(id, R.id.station_name));
        assertEquals("-1.9°", text(id, R.id.airtemp));
        // from Tallinn-Harku, 14 km away
        assertEquals("Light snow shower", text(id, R.id.phenomenon));
        // Humidity and pressure equal Tallinn-Harku's own 87% and 1012 hPa, filled in because
        // Harku lies within 30 km.
        assertEquals("87%", text(id, R.id.humidity));
        assertEquals("1012 hPa", text(id, R.id.airpressure));
        // gps_state becomes visible once the station came from a location.
        assertEquals(View.VISIBLE, widgetView(id).findViewById(R.id.gps_state).getVisibility());

        // A single station at exactly the query point, distance 0, must come back as itself.
        EMHIXmlParser.Station only = new EMHIXmlParser.Station();
        only.location = new Location(nearPirita);
        assertEquals(only, UpdateService.getClosestStation(java.util.List.of(only), nearPirita));
    }

    @Test
    public void glazeWarningWhenTheTemperatureFallsFromAbove1To1OrLess() {
        // Vibrate and ringtone preferences are set first so the warning carries a vibration
        // pattern and that sound URI.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("vibrate", true).putString("ringtone", "content://settings/system/notification_sound").commit();
        // 26058 is Narva, at -0.4° in the sample feed.
        int id = widget(WeatherWidgetProvider.class, false, "26058", false, false, true);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(notifications).size());   // no earlier temperature yet

        // The stored 1.2 is above 1 and Narva's -0.4 is at or below it, so this manual update
        // crosses the threshold and posts a notification under the widget's id.
        new AppDatabaseHelper(context).updateLastAirtemp(id, "1.2");
        update(id, true);
        Notification warning = shadowOf(notifications).getNotification(id);
        assertNotNull(warning);
        assertEquals("Narva \u00bb -0.4\u00b0 \u00ab", shadowOf(warning).getContentTitle().toString());
        assertArrayEquals(new long[]{0, 200, 50, 200}, warning.vibrate);
        assertEquals("content://settings/system/notification_sound", warning.sound.toString());
        // Besides the notification, the widget shows its glaze_state mark.
        assertEquals(View.VISIBLE, widgetView(id).findViewById(R.id.glaze_state).getVisibility());

        // already at or below 1 °C: no new warning
        notifications.cancelAll();
        update(id, true);
        assertEquals(0, shadowOf(notifications).size());

        // an empty temperature, stored or now (Ruhnu has none), is no crossing
        new AppDatabaseHelper(context).updateLastAirtemp(id, "");
        update(id, true);
        // A second widget on the station with no temperature; the stored 1.2 alone cannot make a
        // crossing.
        int ruhnu = widget(WeatherWidgetProvider.class, false, "26229", false, false, true);
        new AppDatabaseHelper(context).updateLastAirtemp(ruhnu, "1.2");
        update(ruhnu, true);
        // The count stays 0 across both empty-temperature cases.
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void offlineManualUpdateShowsAToastAndRunsWhenTheNetworkReturns() {
        int id = widget(WeatherWidgetProvider.class, false, "26038", false, false, false);
        // Going offline after the first update keeps -2.3 on screen; the new body, with -5.0,
        // shows whether a later download really ran.
        setOnline(false);
        feed.setBody("<observations><station><name>Tallinn-Harku</name><wmocode>26038</wmocode>"
                .concat("<airtemperature>-5.0</airtemperature></station></observations>").getBytes(StandardCharsets.UTF_8));
        // last_update is static and so outlives a single update or test; reflection resets it to 0
        // before the manual update.
        ReflectionHelpers.setStaticField(UpdateService.class, "last_update", 0L);

        update(id, true);
        // The offline manual update toasts no_connectivity and leaves the old -2.3°.
        assertEquals(context.getString(R.string.no_connectivity), ShadowToast.getTextOfLatestToast());
        assertEquals("-2.3°", text(id, R.id.airtemp));

        setOnline(true);
        // The connectivity broadcast, once the looper idles, leads to a started service; running
        // it fetches the -5.0 body.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        PhoneStart.idle();
        runStartedServices();
        assertEquals("-5.0°", text(id, R.id.airtemp));
    }

    @Test
    public void failedManualDownloadShowsTheTechnicalDifficultiesToast() {
        // The broken body is in place before the widget's first, automatic update.
        feed.setBody("Service unavailable".getBytes(StandardCharsets.UTF_8));
        int id = widget(WeatherWidgetProvider.class, false, "26038", false, false, false);
        assertNull(ShadowToast.getTextOfLatestToast());   // not on an automatic update

        update(id, true);
        assertEquals(context.getString(R.string.technical_difficulties), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void removingAWidgetDeletesItsRow() {
        int id = widget(WeatherWidgetProvider.class, false, "26038", false, false, false);
        int other = widget(WeatherWidgetProviderTiny.class, false, "26038", false, false, false);

        // Deleting only id must leave the other widget's row in place.
        new WeatherWidgetProvider().onDeleted(context, new int[]{id});

        AppDatabaseHelper database = new AppDatabaseHelper(context);
        assertNull(database.getWidgetById(id));
        assertNotNull(database.getWidgetById(other));
    }

    @Test
    public void oneHelperKeepsWorkingAfterItClosesTheDatabase() {
        // One helper instance serves every call here, including one after close.
        AppDatabaseHelper database = new AppDatabaseHelper(context);
        AppDatabaseHelper.Widget row = new AppDatabaseHelper.Widget();
        row.wmocode = "26038";
        row.appWidgetId = 1;
        // The same Widget object is stored twice, under ids 1 and 2, so both rows start with
        // 26038.
        database.addWidget(row);
        row.appWidgetId = 2;
        database.addWidget(row);
        row.wmocode = "41803";
        // With appWidgetId still 2, only that row takes 41803; repeating the identical update must
        // leave the same result.
        database.updateWidget(row);
        database.updateWidget(row);
        database.updateLastAirtemp(2, "1.5");
        database.close();
        // This write comes after close and must still land, as the -1.5 read below shows.
        database.updateLastAirtemp(2, "-1.5");
        assertEquals("26038", database.getWidgetById(1).wmocode);
        assertEquals("41803", database.getWidgetById(2).wmocode);
        assertEquals("-1.5", database.getWidgetById(2).last_temp);
    }

    @Test
    public void stationsWithoutCoordinatesAreLeftOutOfDistancesAndTheMap() {
        // Kihnu has an air temperature but neither coordinates nor a wmocode.
        feed.setBody(("<observations><station><name>Tallinn-Harku</name><wmocode>26038</wmocode><latitude>59.4</latitude>"
                + "<longitude>24.6</longitude><airtemperature>-5.0</airtemperature></station>"
                + "<station><name>Kihnu</name><airtemperature>1.0</airtemperature></station></observations>").getBytes(StandardCharsets.UTF_8));
        int id = widget(WeatherWidgetProvider.class, false, "26038", false, false, false);
        // The widget still finds Harku by wmocode with Kihnu in the feed.
        assertEquals("-5.0°", text(id, R.id.airtemp));
        // Kihnu gets no marker, leaving Harku's as the only one.
        assertEquals(1, PhoneStart.map(PhoneStart.launch(WeatherMap.class)).getMarkers().size());
    }

    @Test
    public void upgradeFromVersion1KeepsTheRowsAndAddsCompactMode() {
        // Builds the older schema by hand in the helper's database file, without a compact_mode
        // column.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("emhi_weather_v2.db"), null);
        old.execSQL("CREATE TABLE widgets (id INTEGER PRIMARY KEY, widget_id INTEGER KEY, wmocode TEXT, "
                + "use_gps INTEGER DEFAULT 0, use_fahrenheit INTEGER DEFAULT 0, glaze_warnings INTEGER DEFAULT 0, "
                + "use_mmhg INTEGER DEFAULT 0, windchill INTEGER DEFAULT 0, last_temp TEXT)");
        // Only some columns are given; the rest take their declared defaults, 0 for the flags.
        old.execSQL("INSERT INTO widgets (widget_id, wmocode, use_mmhg, last_temp) VALUES (7, '26242', 1, '3.5')");
        // setVersion stores SQLite's user_version, here 1, before the file is closed.
        old.setVersion(1);
        old.close();

        // Opening through AppDatabaseHelper must keep widget 7's values and report compact_mode as
        // false.
        AppDatabaseHelper.Widget widget = new AppDatabaseHelper(context).getWidgetById(7);
        assertEquals("26242", widget.wmocode);
        assertTrue(widget.use_mmhg);
        assertEquals("3.5", widget.last_temp);
        assertEquals(false, widget.compact_mode);
    }

    @Test
    public void fahrenheitMmHgAndWindChill() {
        AppDatabaseHelper.Widget row = new AppDatabaseHelper.Widget();
        row.wmocode = "26038";
        row.compact_mode = true;
        row.use_fahrenheit = true;
        row.use_mmhg = true;
        row.windchill = true;
        int small = widget(WeatherWidgetProviderSmall.class, false, row);
        int tiny = widget(WeatherWidgetProviderTiny.class, false, row);

        // In Fahrenheit, -2.3 × 9/5 + 32 = 27.86, shown as 27.9; the feels-like -7.9 gives 17.78,
        // shown as 17.8.
        assertEquals("27.9°", text(small, R.id.airtemp));
        assertEquals("17.8°", text(small, R.id.airtemp_Feels_like));
        // Compact mode appends the feels-like value to the wind text after two spaces.
        assertEquals("5.1 (8.2) m/s  17.8°", text(small, R.id.windspeed));
        // 1012.3 hPa × 0.750062 ≈ 759.3 mmHg, shown as 759.
        assertEquals("759 mmHg", text(small, R.id.airpressure));
        // With windchill on, the tiny layout puts the feels-like value in its airtemp slot.
        assertEquals("17.8°", text(tiny, R.id.airtemp));
        // no wind chill at 10 °C or above, nor in weak wind
        assertEquals("10.0°", UpdateService.formatFeelsLikeTemp(context, new AppDatabaseHelper.Widget(), "10", "9"));
        assertEquals("-5.0°", UpdateService.formatFeelsLikeTemp(context, new AppDatabaseHelper.Widget(), "-5", "1.3"));
    }

    @Test
    public void unknownValues() {
        AppDatabaseHelper.Widget row = new AppDatabaseHelper.Widget();
        row.wmocode = "26229";
        row.use_mmhg = true;
        int ruhnu = widget(WeatherWidgetProvider.class, false, row);
        // The empty temperature shows the temperature_unknown string, while the phenomenon is
        // still filled in.
        assertEquals(context.getString(R.string.temperature_unknown), text(ruhnu, R.id.airtemp));
        assertEquals("Mist", text(ruhnu, R.id.phenomenon));

        // "-99" is treated as unknown, like an empty value.
        assertEquals(context.getString(R.string.temperature_unknown), UpdateService.formatTemperature(context, "-99"));
        // An empty temperature gives unknown even with a wind of 3 present.
        assertEquals(context.getString(R.string.temperature_unknown),
                UpdateService.formatFeelsLikeTemp(context, row, "", "3"));
        // The unknown-pressure text follows the unit: this row has use_mmhg true, a fresh Widget
        // does not.
        assertEquals(context.getString(R.string.airpressure_unknown_mmhg), UpdateService.formatAirpressure(context, row, ""));
        assertEquals(context.getString(R.string.airpressure_unknown),
                UpdateService.formatAirpressure(context, new AppDatabaseHelper.Widget(), ""));
        // a station that is not in the feed: nothing to show
        row.wmocode = "99999";
        // With no matching station, station_name is left empty.
        int gone = widget(WeatherWidgetProvider.class, false, row);
        assertEquals("", text(gone, R.id.station_name));
    }

    @Test
    public void iconByPhenomenonAndTimeOfDay() {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // day covers hours 6 through 18 inclusive and picks the expected variant for icons that
        // have day and night forms.
        boolean day = hour >= 6 && hour <= 18;
        // One widget update runs before the static getWeatherIcon calls.
        widget(WeatherWidgetProvider.class, false, "26038", false, false, false);

        // Only some phenomena have a night variant, such as light snow and few clouds; storm,
        // heavy snow, showers, sleet, fog, clouds and glaze use one icon.
        assertEquals(R.drawable.weather_storm, UpdateService.getWeatherIcon("Thunderstorm"));
        assertEquals(day ? R.drawable.weather_light_snow : R.drawable.weather_light_snow_night,
                UpdateService.getWeatherIcon("Light snowfall"));
        assertEquals(R.drawable.weather_heavy_snow, UpdateService.getWeatherIcon("Blowing snow"));
        assertEquals(R.drawable.weather_heavy_showers, UpdateService.getWeatherIcon("Moderate rain"));
        assertEquals(R.drawable.weather_sleet, UpdateService.getWeatherIcon("Light sleet"));
        assertEquals(R.drawable.weather_fog, UpdateService.getWeatherIcon("Mist"));
        assertEquals(day ? R.drawable.weather_few_clouds : R.drawable.weather_few_clouds_night,
                UpdateService.getWeatherIcon("Cloudy with clear spells"));
        assertEquals(R.drawable.weather_clouds, UpdateService.getWeatherIcon("Overcast"));
        assertEquals(R.drawable.weather_glaze, UpdateService.getWeatherIcon("Glaze"));
        int clear = day ? R.drawable.weather_clear : R.drawable.weather_clear_night;
        assertEquals(clear, UpdateService.getWeatherIcon("Clear"));
        // An unknown or empty phenomenon falls back to the clear icon for the time of day.
        assertEquals(clear, UpdateService.getWeatherIcon("Something new"));
        assertEquals(clear, UpdateService.getWeatherIcon(""));
    }

    @Test
    public void sunriseAndSunsetInTallinn() {
        Location tallinn = new Location("");
        tallinn.setLatitude(59.437);
        tallinn.setLongitude(24.7536);
        // The location and zone id make the results local clock hours.
        SunCalculator sun = new SunCalculator(tallinn, "Europe/Tallinn");
        Calendar midsummer = Calendar.getInstance(TimeZone.getTimeZone("Europe/Tallinn"));
        // Calendar months are zero-based constants; set leaves seconds and milliseconds from the
        // current time.
        midsummer.set(2024, Calendar.JUNE, 21, 12, 0);
        Calendar midwinter = Calendar.getInstance(TimeZone.getTimeZone("Europe/Tallinn"));
        midwinter.set(2024, Calendar.DECEMBER, 21, 12, 0);

        // 04:02 and 22:43 (summer time), 09:18 and 15:21
        assertEquals(4 + 2 / 60.0, sun.computeSunriseTime(90.8333, midsummer), 4 / 60.0);
        assertEquals(22 + 43 / 60.0, sun.computeSunsetTime(90.8333, midsummer), 4 / 60.0);
        assertEquals(9 + 18 / 60.0, sun.computeSunriseTime(90.8333, midwinter), 4 / 60.0);
        assertEquals(15 + 21 / 60.0, sun.computeSunsetTime(90.8333, midwinter), 4 / 60.0);
        // 15.5 hours splits into 15 hours and 30 minutes.
        assertEquals(15, SunCalculator.timeToHours(15.5));
        assertEquals(30, SunCalculator.timeToMinutes(15.5));
    }

    @Test
    public void backgroundByTransparencySetting() {
        widget(WeatherWidgetProvider.class, false, "26038", false, false, false);
        // With no preference stored, the background is rounded_corners_75.
        assertEquals(R.drawable.rounded_corners_75, UpdateService.getBackground());
        String[] transparency = {"0", "25", "50", "75", "100", "unknown"};
        // Each transparency t maps to rounded_corners_(100 − t), e.g. 25 gives 75; an unknown
        // value falls back to the same 75 as no setting.
        int[] background = {R.drawable.rounded_corners_100, R.drawable.rounded_corners_75, R.drawable.rounded_corners_50,
                R.drawable.rounded_corners_25, R.drawable.rounded_corners_0, R.drawable.rounded_corners_75};
        for (int i = 0; i < transparency.length; i++) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("background_transparency", transparency[i]).commit();
            // The transparency string is the assertion message, so a failure names the setting.
            assertEquals(transparency[i], background[i], UpdateService.getBackground());
        }
    }
}

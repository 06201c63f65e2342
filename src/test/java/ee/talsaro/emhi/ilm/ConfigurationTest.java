/*
 * Drives the widget configuration screen through PhoneStart's helpers against the sample feed.
 * Each test binds a widget of one kind, opens the screen for it, changes preferences and reads the
 * results from the preferences, from dialog fragments found by tag, from the database row, from
 * started intents and from location listeners. The screen field holds the controller that pref,
 * dialog and menuTitle read, so a screen must be open before they are called. Steps that post work
 * to the main thread, such as ticking use_gps or clicking a dialog button, need idle before their
 * effect is checked.
 */
package ee.talsaro.emhi.ilm;

import static ee.talsaro.emhi.ilm.PhoneStart.bindWidget;
import static ee.talsaro.emhi.ilm.PhoneStart.configure;
import static ee.talsaro.emhi.ilm.PhoneStart.idle;
import static ee.talsaro.emhi.ilm.PhoneStart.save;
import static ee.talsaro.emhi.ilm.PhoneStart.settings;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.provider.Settings;
import android.view.Menu;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class ConfigurationTest extends AppTestCase {
    /**
     * A controller is lost when this is replaced, which is why optionsDependOnTheWidgetKind
     * destroys each screen before opening the next.
     */
    private ActivityController<AppWidgetConfiguration> screen;

    private ActivityController<AppWidgetConfiguration> open(Class<? extends WeatherWidgetProvider> provider) {
        // Binds a home-screen widget, which also runs its first update, then opens first-time
        // configuration for it.
        return screen = configure(bindWidget(provider, false), false);
    }

    private <T extends Preference> T pref(String key) {
        // The cast is unchecked: the caller's type argument picks the type, and a wrong one fails
        // with ClassCastException where the result is used.
        return (T) settings(screen.get()).findPreference(key);
    }

    private DialogFragment dialog(String tag) {
        // Returns null when no fragment with that tag is attached, which is how the tests check
        // that a dialog has gone.
        return (DialogFragment) screen.get().getFragmentManager().findFragmentByTag(tag);
    }

    private CharSequence menuTitle() {
        // The activity fills a fresh menu on each call, so the title reflects the screen's current
        // mode, such as reconfiguring or a lock-screen widget.
        Menu menu = new RoboMenu(context);
        screen.get().onCreateOptionsMenu(menu);
        return menu.findItem(R.id.add_to_home_screen).getTitle();
    }

    private LocationManager locations(boolean networkProviderOn) {
        LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Tests call this before opening the screen, so the provider state is already in place
        // when use_gps is ticked.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, networkProviderOn);
        return locations;
    }

    @Test
    public void newWidgetIsSavedWithTheChosenStation() {
        int id = bindWidget(WeatherWidgetProvider.class, false);
        screen = configure(id, false);
        ListPreference stations = pref("station");
        // the station without a wmocode is left out
        assertEquals(8, stations.getEntries().length);
        assertEquals("Narva", stations.getEntries()[0]);
        // No fetching dialog remains because PhoneStart runs downloads at once on the thread that
        // starts them.
        assertNull(dialog("fetching_progress"));

        // Saving with no station chosen shows a toast and keeps the screen open.
        save(screen);
        assertEquals(context.getString(R.string.station_not_set), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.get().isFinishing());

        stations.setValue("26242");
        this.<CheckBoxPreference>pref("use_fahrenheit").setChecked(true);
        // The activity is kept in a local, because save finishes the screen and then tears its
        // controller down.
        Activity activity = screen.get();
        save(screen);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        AppDatabaseHelper.Widget row = new AppDatabaseHelper(context).getWidgetById(id);
        assertEquals("26242", row.wmocode);
        assertTrue(row.use_fahrenheit);
        // windchill was never ticked, so it keeps its default of false.
        assertFalse(row.windchill);
        // bindWidget already drained the first update's intent through runStartedServices, so the
        // next started service is the one that save queued.
        Intent update = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(UpdateService.class.getName(), update.getComponent().getClassName());
        assertArrayEquals(new int[]{id}, update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
    }

    @Test
    public void reconfiguringRestoresAndUpdatesTheRow() {
        int id = bindWidget(WeatherWidgetProvider.class, false);
        screen = configure(id, false);
        this.<ListPreference>pref("station").setValue("41803");
        this.<CheckBoxPreference>pref("display_windchill").setChecked(true);
        save(screen);

        // With reconfigure true the screen opens with RECONFIGURE_WIDGET_ACTION and shows the
        // saved row's values instead of the defaults.
        screen = configure(id, true);
        assertEquals("41803", this.<ListPreference>pref("station").getValue());
        assertTrue(this.<CheckBoxPreference>pref("display_windchill").isChecked());
        assertFalse(this.<CheckBoxPreference>pref("use_fahrenheit").isChecked());
        // The save item's title differs when reconfiguring.
        assertEquals(context.getString(R.string.save_configuration),
                menuTitle());
        this.<ListPreference>pref("station").setValue("26038");
        save(screen);

        AppDatabaseHelper.Widget row = new AppDatabaseHelper(context).getWidgetById(id);
        assertEquals("26038", row.wmocode);
        // The windchill tick from the first save survives, because the second save changed only
        // the station.
        assertTrue(row.windchill);
    }

    @Test
    public void nearestStationByLocation() {
        LocationManager locations = locations(true);
        open(WeatherWidgetProvider.class);
        this.<CheckBoxPreference>pref("use_gps").setChecked(true);
        // Ticking use_gps posts its work, so idle runs it before the station list and the progress
        // dialog are checked.
        idle();
        assertFalse(pref("station").isEnabled());
        assertTrue(dialog("gps_progress").getDialog().isShowing());

        // A network fix at 58.38, 24.50; the nearest sample station is 41803, whose name then ends
        // the use_gps summary.
        Location nearParnu = new Location(LocationManager.NETWORK_PROVIDER);
        nearParnu.setLatitude(58.38);
        nearParnu.setLongitude(24.50);
        shadowOf(locations).simulateLocation(nearParnu);
        idle();
        assertEquals("41803", this.<ListPreference>pref("station").getValue());
        assertTrue(this.<CheckBoxPreference>pref("use_gps").getSummaryOn().toString().endsWith(" - Pärnu"));
        assertNull(dialog("gps_progress"));
        // No listeners left means the search unregistered itself after its first fix.
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void withoutNetworkLocationTheEnableLocationDialogShows() {
        locations(false);
        open(WeatherWidgetProvider.class);
        this.<CheckBoxPreference>pref("use_gps").setChecked(true);
        idle();
        // With the network provider off the tick is undone and the station list stays usable.
        assertFalse(this.<CheckBoxPreference>pref("use_gps").isChecked());
        assertTrue(pref("station").isEnabled());

        ((AlertDialog) dialog("enable_coarse_location").getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button starts the system location settings, which shows up as the next
        // started activity.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }

    @Test
    public void cancellingTheLocationSearchUnticksIt() {
        LocationManager locations = locations(true);
        open(WeatherWidgetProvider.class);
        this.<CheckBoxPreference>pref("use_gps").setChecked(true);
        idle();
        // Calling cancel rather than dismiss triggers GPSProgressDialog's onCancel, which reaches
        // the activity.
        dialog("gps_progress").getDialog().cancel();
        idle();
        assertFalse(this.<CheckBoxPreference>pref("use_gps").isChecked());
        assertTrue(pref("station").isEnabled());
        // Cancelling both unticks use_gps and removes the location listener.
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void optionsDependOnTheWidgetKind() {
        // Small widget: use_mmhg is enabled only while compact_view is ticked, and unticking
        // compact_view also unticks use_mmhg.
        open(WeatherWidgetProviderSmall.class);
        assertTrue(pref("compact_view").isEnabled());
        assertFalse(pref("use_mmhg").isEnabled());
        this.<CheckBoxPreference>pref("compact_view").setChecked(true);
        assertTrue(pref("use_mmhg").isEnabled());
        this.<CheckBoxPreference>pref("use_mmhg").setChecked(true);
        this.<CheckBoxPreference>pref("compact_view").setChecked(false);
        assertFalse(pref("use_mmhg").isEnabled());
        assertFalse(this.<CheckBoxPreference>pref("use_mmhg").isChecked());
        // Each screen is destroyed before the next open replaces the controller in screen.
        screen.pause().stop().destroy();

        open(WeatherWidgetProviderTiny.class);
        // Tiny widget: neither option can be changed.
        assertFalse(pref("compact_view").isEnabled());
        assertFalse(pref("use_mmhg").isEnabled());
        screen.pause().stop().destroy();

        open(WeatherWidgetProvider.class);
        // Full-size widget: compact_view is disabled and use_mmhg is enabled.
        assertFalse(pref("compact_view").isEnabled());
        assertTrue(pref("use_mmhg").isEnabled());

        // A lock-screen binding changes the save item's title.
        screen = configure(bindWidget(WeatherWidgetProvider.class, true), false);
        assertEquals(context.getString(R.string.add_to_lock_screen),
                menuTitle());
    }

    @Test
    public void tickingGlazeWarningOnANewWidgetShowsAPreview() {
        int id = bindWidget(WeatherWidgetProvider.class, false);
        screen = configure(id, false);
        // On a new widget, ticking glaze_warning posts a notification at once under the widget id,
        // titled with a station name and a temperature from the sample feed.
        this.<CheckBoxPreference>pref("glaze_warning").setChecked(true);

        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Tallinn \u00bb -0.5\u00b0 \u00ab",
                shadowOf(shadowOf(notifications).getNotification(id)).getContentTitle().toString());
    }

    @Test
    public void feedbackOpensAChooserOfEmailApps() {
        open(WeatherWidgetProvider.class);
        Preference feedback = pref("send_email");
        // The listener returns true to mark the click as handled.
        assertTrue(feedback.getOnPreferenceClickListener().onPreferenceClick(feedback));

        // The app starts a chooser wrapping ACTION_SEND with the message/rfc822 type, so only
        // email apps are offered, addressed to the feedback address.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("message/rfc822", email.getType());
        assertArrayEquals(new String[]{"feedback@mail.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void offlineShowsTheNoConnectivityDialog() {
        setOnline(false);
        open(WeatherWidgetProvider.class);
        assertTrue(dialog("no_connectivity").getDialog().isShowing());
        // Entries stay null because no station list was downloaded.
        assertNull(this.<ListPreference>pref("station").getEntries());
    }

    @Test
    public void feedErrorDialogDownloadsAgainOnOk() throws Exception {
        // An HTML body fails the parser's observations root check, so the feed error dialog shows
        // and no entries are set.
        feed.setBody("<html>".getBytes(StandardCharsets.UTF_8));
        open(WeatherWidgetProvider.class);
        assertNull(this.<ListPreference>pref("station").getEntries());

        // Serving the sample again before OK lets the retry succeed and fill the same 8 stations.
        feed.setBody(Files.readAllBytes(Paths.get(feedstub.FeedServer.SAMPLE)));
        ((AlertDialog) dialog("feed_error").getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(8, this.<ListPreference>pref("station").getEntries().length);
    }

    @Test
    public void aPendingLocationSearchEndsWithTheScreenAndOutlivesARotation() {
        LocationManager locations = locations(true);
        open(WeatherWidgetProvider.class);
        this.<CheckBoxPreference>pref("use_gps").setChecked(true);
        // recreate acts as a rotation: the progress dialog comes back on the new activity, and
        // cancelling it there still removes the listener started on the old one.
        screen.recreate();
        dialog("gps_progress").getDialog().cancel();
        idle();
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());

        this.<CheckBoxPreference>pref("use_gps").setChecked(true);
        // With the screen stopped, a fix still chooses a station: a Location with the default
        // coordinates 0, 0 picks 26229 from the sample.
        screen.pause().saveInstanceState(new Bundle()).stop();
        shadowOf(locations).simulateLocation(new Location(LocationManager.NETWORK_PROVIDER));
        idle();
        assertEquals("26229", this.<ListPreference>pref("station").getValue());

        screen.restart().resume();
        this.<CheckBoxPreference>pref("use_gps").setChecked(false);
        this.<CheckBoxPreference>pref("use_gps").setChecked(true);
        // Finishing and pausing while a new search runs must remove its listener, so no search
        // outlives the screen.
        screen.get().finish();
        screen.pause();
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void aFeedErrorAfterARotationOrWhileAwayShowsOnTheScreen() {
        Intent intent = new Intent(context, AppWidgetConfiguration.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, bindWidget(WeatherWidgetProvider.class, false));
        // Downloads are queued instead of run, so the test decides when each one finishes relative
        // to the screen's lifecycle.
        List<Runnable> downloads = new ArrayList<Runnable>();
        ShadowPausedAsyncTask.overrideExecutor(downloads::add);
        feed.setBody("<html>".getBytes(StandardCharsets.UTF_8));
        // The first queued download was started before recreate and runs after it, so its error
        // has to reach the new activity.
        screen = Robolectric.buildActivity(AppWidgetConfiguration.class, intent).setup().recreate();
        downloads.remove(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) dialog("feed_error").getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Pressing OK queued a second download.
        shadowOf(Looper.getMainLooper()).idle();
        screen.pause().saveInstanceState(new Bundle()).stop();
        // That download fails while the screen is stopped; the feed_error fragment must still be
        // added and the fetching dialog removed.
        downloads.remove(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(dialog("feed_error"));
        assertNull(dialog("fetching_progress"));
    }
}

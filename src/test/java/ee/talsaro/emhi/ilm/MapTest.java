/*
 * Drives the WeatherMap activity through Robolectric and reads back what it handed the GoogleMap:
 * markers with their titles, snippets, positions and icons, the camera zoom, and the info-window
 * view built for a marker. The later tests cover the failure paths: the no_connectivity and
 * feed_error dialogs, and a retry from the error dialog after the feed is repaired. The last test
 * covers an AsyncTask download that finishes after the activity was recreated or sent to the
 * background. The feed, setOnline and the launch, map and idle helpers come from AppTestCase and
 * PhoneStart.
 */
package ee.talsaro.emhi.ilm;

import static ee.talsaro.emhi.ilm.PhoneStart.idle;
import static ee.talsaro.emhi.ilm.PhoneStart.launch;
import static ee.talsaro.emhi.ilm.PhoneStart.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import ee.talsaro.emhi.ilm.map.WeatherMap;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class MapTest extends AppTestCase {
    /**
     * Returns null for a view that is GONE or INVISIBLE, so the tests can assert that an empty
     * value's row is hidden with a plain null.
     */
    private static String text(View window, int view) {
        TextView text = window.findViewById(view);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    @Test
    public void everyStationWithATemperatureGetsAMarker() {
        GoogleMap map = map(launch(WeatherMap.class));

        List<String> titles = new ArrayList<String>();
        // Title plus snippet gives one string per marker, station name and air temperature, such
        // as "Narva -0.4".
        for (Marker marker : map.getMarkers()) titles.add(marker.getTitle() + " " + marker.getSnippet());
        // Ruhnu has no temperature
        assertEquals(List.of("Kuressaare linn 2.6", "Narva -0.4", "Pirita -1.9", "Pärnu 0.5", "Roomassaare 2.8",
                "Tallinn-Harku -2.3", "Tartu-Tõravere 1.4", "Võru -0.8"), titles);
        // With Ruhnu skipped the markers keep the feed's sorted order, so index 1 is Narva and
        // index 5 below is Tallinn-Harku.
        Marker narva = map.getMarkers().get(1);
        assertEquals(59.389167, narva.getPosition().latitude, 1e-6);
        assertNotNull(narva.getIcon().bitmap);
        // Delta 0 demands exactly zoom 7 from the camera update.
        assertEquals(7f, map.getCamera().zoom, 0);
    }

    @Test
    public void infoWindowShowsTheStationAndHidesEmptyValues() {
        GoogleMap map = map(launch(WeatherMap.class));

        View harku = map.getInfoWindowAdapter().getInfoContents(map.getMarkers().get(5));
        assertEquals("Tallinn-Harku", text(harku, R.id.map_tooltip_title));
        assertEquals("Light snow shower", text(harku, R.id.map_tooltip_pheno));
        assertEquals("Air: -2.3°", text(harku, R.id.map_tooltip_temp));
        // -7.9 is derived from the -2.3° air temperature and the 5.1 m/s wind; the gust 8.2
        // appears in parentheses on the wind row.
        assertEquals("Feels like: -7.9°", text(harku, R.id.map_tooltip_temp_feels_like));
        assertEquals("Wind: 5.1 (8.2) m/s", text(harku, R.id.map_tooltip_wind));
        assertEquals("Humidity: 87%", text(harku, R.id.map_tooltip_humidity));
        assertEquals("Precipitation: 0.2 mm", text(harku, R.id.map_tooltip_precipitations));
        // The feed's 1012.3 hPa is shown rounded to a whole number.
        assertEquals("Air pressure: 1012 hPa", text(harku, R.id.map_tooltip_airpressure));

        View kuressaare = map.getInfoWindowAdapter().getInfoContents(map.getMarkers().get(0));
        assertEquals("Air: 2.6°", text(kuressaare, R.id.map_tooltip_temp));
        // Each empty value's row is hidden, so text returns null for it while the temperature row
        // stays visible.
        assertEquals(null, text(kuressaare, R.id.map_tooltip_wind));
        assertEquals(null, text(kuressaare, R.id.map_tooltip_humidity));
        assertEquals(null, text(kuressaare, R.id.map_tooltip_precipitations));
        assertEquals(null, text(kuressaare, R.id.map_tooltip_airpressure));
    }

    @Test
    public void offlineOrFeedErrorShowsItsDialog() throws Exception {
        setOnline(false);
        WeatherMap offline = launch(WeatherMap.class);
        assertTrue(((DialogFragment) offline.getFragmentManager().findFragmentByTag("no_connectivity")).getDialog().isShowing());

        setOnline(true);
        // A body that is not a feed yields no markers and leaves a feed_error dialog.
        feed.setBody("not a feed".getBytes(StandardCharsets.UTF_8));
        WeatherMap map = launch(WeatherMap.class);
        assertTrue(map(map).getMarkers().isEmpty());
        // The sample feed is restored before the positive button is pressed, so the retry it
        // starts downloads a valid feed; idle then lets that retry finish, giving 8 markers.
        feed.setBody(Files.readAllBytes(Paths.get(feedstub.FeedServer.SAMPLE)));
        DialogFragment error = (DialogFragment) map.getFragmentManager().findFragmentByTag("feed_error");
        ((AlertDialog) error.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(8, map(map).getMarkers().size());
    }

    @Test
    public void aDownloadOutlivesARotationAndReportsItsErrorWhileAway() {
        List<Runnable> downloads = new ArrayList<Runnable>();
        // Queuing AsyncTask work instead of running it lets the test decide when the download runs
        // relative to the activity's lifecycle.
        ShadowPausedAsyncTask.overrideExecutor(downloads::add);
        // recreate replaces the activity as a rotation does while the download queued by the first
        // instance is still waiting.
        ActivityController<WeatherMap> screen = Robolectric.buildActivity(WeatherMap.class).setup().recreate();
        // Running the queued download only now, then idling the main looper to deliver its result,
        // shows the result reaching the recreated activity.
        downloads.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(8, map(screen.get()).getMarkers().size());

        feed.setBody("not a feed".getBytes(StandardCharsets.UTF_8));
        downloads.clear();
        // This time the activity is paused, has saved its state and is stopped before the failing
        // download runs, so the error arrives while the screen is away and must still leave the
        // feed_error fragment.
        screen = Robolectric.buildActivity(WeatherMap.class).setup().pause().saveInstanceState(new Bundle()).stop();
        downloads.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(screen.get().getFragmentManager().findFragmentByTag("feed_error"));
    }
}

/*
 * Base for Robolectric tests. Before each test it starts the local feed server with its sample
 * body, takes the application context, forgets the service that PhoneStart keeps and resets static
 * fields of UpdateService and AppWidgetConfiguration by reflection. After each test it stops the
 * server. Subclasses call setOnline to switch the network the device reports.
 */
package ee.talsaro.emhi.ilm;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import feedstub.FeedServer;

/**
 * Serves the sample feed, and clears the state that the app keeps in static fields, which outlives
 * one test in Robolectric's class loader as it outlives an activity on a phone.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected FeedServer feed;
    protected Context context;

    @Before
    public void startApp() throws Exception {
        feed = FeedServer.start();
        context = RuntimeEnvironment.getApplication();
        // Without this, PhoneStart would hand the next test's intents to a service created in an
        // earlier test.
        PhoneStart.stopService();
        // The fields are looked up by name, so renaming one in UpdateService or
        // AppWidgetConfiguration makes setStaticField fail when the tests run.
        ReflectionHelpers.setStaticField(UpdateService.class, "stations", new ArrayList<EMHIXmlParser.Station>());
        ReflectionHelpers.setStaticField(UpdateService.class, "last_update", 0L);
        ReflectionHelpers.setStaticField(UpdateService.class, "user_location", null);
        ReflectionHelpers.setStaticField(UpdateService.class, "feed_task", null);
        ReflectionHelpers.setStaticField(UpdateService.class, "locationManager", null);
        ReflectionHelpers.setStaticField(AppWidgetConfiguration.class, "fetching_task", null);
        ReflectionHelpers.setStaticField(AppWidgetConfiguration.class, "gps_station", null);
    }

    @After
    public void stopFeed() {
        feed.stop();
    }

    /**
     * Offline means no active network info at all; online means a connected Wi-Fi network.
     */
    protected void setOnline(boolean online) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }
}

package ee.talsaro.emhi.ilm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import ee.talsaro.emhi.ilm.map.WeatherMap;
import feedstub.FeedServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app under Robolectric with the feed stand-in and its sample observations. It does only
 * the phone's part: the launcher opens WeatherMap, the home screen adds a widget of each kind (binds
 * an id, sends the provider its first update, opens the configuration screen, where the first station
 * is chosen and saved as a user would) and UpdateService runs what it was started with. Then it prints
 * what each screen and widget shows. Tests use the same steps.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneStart {
    private static UpdateService service;
    private static int startId;
    private static int lastWidgetId;

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(PhoneStart.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        FeedServer feed = FeedServer.start();
        try {
            WeatherMap map = launch(WeatherMap.class);
            System.out.println("== WeatherMap");
            for (Marker marker : map(map).getMarkers()) {
                System.out.println(marker.getTitle() + ": " + text(map(map).getInfoWindowAdapter().getInfoContents(marker)));
            }
            addWidget(WeatherWidgetProvider.class, false);
            addWidget(WeatherWidgetProviderSmall.class, false);
            addWidget(WeatherWidgetProviderTiny.class, false);
            addWidget(WeatherWidgetProvider.class, true);
        } finally {
            feed.stop();
        }
    }

    private static void addWidget(Class<? extends WeatherWidgetProvider> provider, boolean lockScreen) {
        int id = bindWidget(provider, lockScreen);
        ActivityController<AppWidgetConfiguration> configuration = configure(id, false);
        ListPreference stations = (ListPreference) settings(configuration.get()).findPreference("station");
        System.out.println("== AppWidgetConfiguration: " + String.join(", ", stations.getEntries()));
        stations.setValue(stations.getEntryValues()[0].toString());
        save(configuration);
        runStartedServices();
        System.out.println("== " + provider.getSimpleName() + (lockScreen ? " on the lock screen" : "")
                + ": " + text(widgetView(id)));
    }

    /** Runs the main thread's pending work; downloads run at once on the thread that starts them. */
    public static void idle() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static <T extends Activity> T launch(Class<T> activity) {
        idle();
        T started = Robolectric.buildActivity(activity).setup().get();
        idle();
        return started;
    }

    public static GoogleMap map(WeatherMap map) {
        return ((MapFragment) map.getFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    /**
     * The home screen binds a new widget id to the provider and sends it its first update, which
     * starts UpdateService.
     */
    public static int bindWidget(Class<? extends WeatherWidgetProvider> provider, boolean lockScreen) {
        Application app = RuntimeEnvironment.getApplication();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, provider);
        shadowOf(manager).addInstalledProvider(info);
        int id = ++lastWidgetId;
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, lockScreen
                ? AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD : AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN);
        shadowOf(manager).setAllowedToBindAppWidgets(true);
        manager.bindAppWidgetIdIfAllowed(id, info.provider, options);
        ReflectionHelpers.callConstructor(provider).onUpdate(app, manager, new int[]{id});
        runStartedServices();
        return id;
    }

    /** Opens the configuration screen as the home screen does, or as the widget's pencil does. */
    public static ActivityController<AppWidgetConfiguration> configure(int appWidgetId, boolean reconfigure) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppWidgetConfiguration.class)
                .setAction(reconfigure ? AppWidgetConfiguration.RECONFIGURE_WIDGET_ACTION : AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        idle();
        ActivityController<AppWidgetConfiguration> screen = Robolectric.buildActivity(AppWidgetConfiguration.class, intent).setup();
        idle();
        return screen;
    }

    /** Taps the action-bar item; a screen that finishes then closes, as on a phone. */
    public static void save(ActivityController<AppWidgetConfiguration> screen) {
        shadowOf(screen.get()).clickMenuItem(R.id.add_to_home_screen);
        if (screen.get().isFinishing()) screen.pause().stop().destroy();
    }

    public static PreferenceFragment settings(Activity configuration) {
        return (PreferenceFragment) configuration.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Hands every intent that started UpdateService to the one running service, as Android does. */
    public static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) service = Robolectric.setupService(UpdateService.class);
            service.onStartCommand(intent, 0, ++startId);
            idle();
        }
    }

    /** Drops the running service, as when Android ends the process. */
    public static void stopService() {
        service = null;
    }

    public static View widgetView(int appWidgetId) {
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(appWidgetId);
    }

    /** The visible texts of a view and its children, joined with " | ". */
    public static String text(View view) {
        if (view == null || view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String child = text(((ViewGroup) view).getChildAt(i));
                if (!child.isEmpty()) texts.append(texts.length() > 0 ? " | " : "").append(child);
            }
        }
        return texts.toString();
    }
}

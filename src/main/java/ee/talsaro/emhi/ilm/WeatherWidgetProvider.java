/*
 * Passes each widget update on to UpdateService and removes the stored rows of deleted widgets.
 */
package ee.talsaro.emhi.ilm;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

/**
 * The widget's provider: updates go through UpdateService, a removed widget loses its row.
 */
public class WeatherWidgetProvider extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Only the ids are passed on; the provider keeps no state of its own between calls.
        Intent intent = new Intent(context, UpdateService.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        context.startService(intent);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        new AppDatabaseHelper(context).removeWidget(appWidgetIds);
    }
}

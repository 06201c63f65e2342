package ee.talsaro.emhi.ilm;

/**
 * The 1x1 widget. UpdateService and AppWidgetConfiguration tell the kinds apart by class name.
 */
public class WeatherWidgetProviderTiny extends WeatherWidgetProvider {
}

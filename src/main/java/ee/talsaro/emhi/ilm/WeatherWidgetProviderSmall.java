package ee.talsaro.emhi.ilm;

/**
 * The 2x1 widget. UpdateService and AppWidgetConfiguration tell the kinds apart by class name.
 */
public class WeatherWidgetProviderSmall extends WeatherWidgetProvider {
}

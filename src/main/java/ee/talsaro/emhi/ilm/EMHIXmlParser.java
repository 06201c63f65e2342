/*
 * Turns the observations XML feed into a list of Station objects with a pull parser. parse checks
 * that the root is observations and hands each station child to readStation, skipping any other
 * child; readStation maps each known child tag to a field through readText and skips the rest.
 * Each helper leaves the parser on the end tag of the element it consumed, so the caller's next
 * nextTag lands on the following sibling, or on the parent's end tag, which ends the caller's
 * loop.
 */
package ee.talsaro.emhi.ilm;

import android.location.Location;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the observations feed: one Station for each station element. Values are kept as the feed
 * gives them; an empty or absent value is "".
 */
public class EMHIXmlParser {
    public static class Station {
        public String name = "";
        public String wmocode = "";
        public String phenomenon = "";
        public String airtemperature = "";
        public String airpressure = "";
        public String humidity = "";
        public String precipitations = "";
        public String windspeed = "";
        public String windspeedmax = "";
        public String winddirection = "";
        /** Null when the feed gives no coordinates. */
        public Location location;
    }

    public List<Station> parse(InputStream in) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        // With namespace processing off, getName returns each tag as written, prefix included, so
        // the equals checks below compare raw names.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        // A null encoding lets the parser work the encoding out from the stream itself.
        parser.setInput(in, null);
        // nextTag steps over the prolog and whitespace to the root; require then throws
        // XmlPullParserException unless that is an observations start tag, so an HTML page fails
        // here.
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, null, "observations");

        List<Station> stations = new ArrayList<Station>();
        // nextTag yields START_TAG for each child and END_TAG at the closing observations tag,
        // which ends the loop; an empty root gives an empty list.
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            if (parser.getName().equals("station")) stations.add(readStation(parser));
            else skip(parser);
        }
        return stations;
    }

    private Station readStation(XmlPullParser parser) throws XmlPullParserException, IOException {
        Station station = new Station();
        // Coordinates are gathered first and turned into a Location only after the whole station
        // is read, so the two tags may come in either order.
        String latitude = "";
        String longitude = "";
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            String tag = parser.getName();
            // The feed's relativehumidity tag fills the humidity field; a tag repeated within one
            // station keeps its last value.
            if (tag.equals("name")) station.name = readText(parser);
            else if (tag.equals("wmocode")) station.wmocode = readText(parser);
            else if (tag.equals("phenomenon")) station.phenomenon = readText(parser);
            else if (tag.equals("airtemperature")) station.airtemperature = readText(parser);
            else if (tag.equals("airpressure")) station.airpressure = readText(parser);
            else if (tag.equals("relativehumidity")) station.humidity = readText(parser);
            else if (tag.equals("precipitations")) station.precipitations = readText(parser);
            else if (tag.equals("windspeed")) station.windspeed = readText(parser);
            else if (tag.equals("windspeedmax")) station.windspeedmax = readText(parser);
            else if (tag.equals("winddirection")) station.winddirection = readText(parser);
            else if (tag.equals("latitude")) latitude = readText(parser);
            else if (tag.equals("longitude")) longitude = readText(parser);
            else skip(parser);
        }
        // Both coordinates must be present; non-numeric text makes Double.parseDouble throw
        // NumberFormatException, which leaves parse without a list. Latitude 58.38 and longitude
        // 24.50 give a Location whose provider string is the station name.
        if (!latitude.isEmpty() && !longitude.isEmpty()) {
            station.location = new Location(station.name);
            station.location.setLatitude(Double.parseDouble(latitude));
            station.location.setLongitude(Double.parseDouble(longitude));
        }
        return station;
    }

    /** The element's text, trimmed; leaves the parser on its end tag. */
    private String readText(XmlPullParser parser) throws XmlPullParserException, IOException {
        // An empty element makes next return END_TAG at once, so text stays "" and the parser
        // already sits on the end tag.
        String text = "";
        if (parser.next() == XmlPullParser.TEXT) {
            text = parser.getText().trim();
            // Moves from the text to the end tag so the caller's loop sees the next sibling.
            parser.nextTag();
        }
        return text;
    }

    /**
     * Called on a start tag; consumes that element and all its descendants. For an element a
     * holding an empty b, depth goes 1, then 2 at b's start, 1 at b's end and 0 at a's end,
     * leaving the parser on a's end tag.
     */
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        int depth = 1;
        while (depth != 0) {
            // Reaching END_DOCUMENT before depth is 0 means the feed was cut off; throwing stops
            // the loop from reading past the end.
            int event = parser.next();
            if (event == XmlPullParser.END_TAG) depth--;
            else if (event == XmlPullParser.START_TAG) depth++;
            else if (event == XmlPullParser.END_DOCUMENT) throw new XmlPullParserException("Unexpected end of feed");
        }
    }
}

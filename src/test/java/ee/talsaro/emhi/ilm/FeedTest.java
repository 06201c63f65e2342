/*
 * Checks UpdateService.loadXmlFromNetwork, which downloads the observation feed and parses it into
 * EMHIXmlParser.Station objects, against a FeedServer that each test gets fresh. The first test
 * reads the default body. It checks the station order and the parsed fields of one full station
 * and of one with blanks. The second test swaps in an HTML body and expects the parse to fail.
 * Robolectric supplies the Android classes, such as the Location each station holds.
 */
package ee.talsaro.emhi.ilm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParserException;

import feedstub.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class FeedTest {
    private FeedServer feed;

    @Before
    public void startFeed() throws Exception {
        // Starting in @Before and stopping in @After gives each test its own server, so a body set
        // with setBody cannot carry into the next test.
        feed = FeedServer.start();
    }

    @After
    public void stopFeed() {
        feed.stop();
    }

    @Test
    public void downloadsAndParsesTheStationsSortedByName() throws Exception {
        List<EMHIXmlParser.Station> stations = UpdateService.loadXmlFromNetwork(UpdateService.URL);

        List<String> names = new ArrayList<String>();
        for (EMHIXmlParser.Station s : stations) names.add(s.name);
        // The expected order is by raw character value: 'ä' is U+00E4, above every ASCII letter,
        // so "Pärnu" sorts after "Pirita".
        assertEquals(List.of("Kuressaare linn", "Narva", "Pirita", "Pärnu", "Roomassaare", "Ruhnu",
                "Tallinn-Harku", "Tartu-Tõravere", "Võru"), names);

        // Index 6 in the list above is Tallinn-Harku.
        EMHIXmlParser.Station harku = stations.get(6);
        assertEquals("26038", harku.wmocode);
        assertEquals("Light snow shower", harku.phenomenon);
        assertEquals("-2.3", harku.airtemperature);
        assertEquals("1012.3", harku.airpressure);
        assertEquals("87", harku.humidity);
        assertEquals("0.2", harku.precipitations);
        assertEquals("5.1", harku.windspeed);
        assertEquals("8.2", harku.windspeedmax);
        assertEquals("250", harku.winddirection);
        assertEquals(59.398056, harku.location.getLatitude(), 1e-6);
        assertEquals(24.602778, harku.location.getLongitude(), 1e-6);

        EMHIXmlParser.Station kuressaare = stations.get(0);
        // A station whose feed entry lacks these fields gets empty strings, not null.
        assertEquals("", kuressaare.wmocode);
        assertEquals("", kuressaare.phenomenon);
        assertEquals("", kuressaare.windspeed);
    }

    @Test(expected = XmlPullParserException.class)
    public void aFeedThatIsNotXmlFailsWithTheParserException() throws Exception {
        // The body must be set before the call; this HTML is not a well-formed document, so the
        // pull parser throws instead of returning stations.
        feed.setBody("<html>Service unavailable".getBytes(StandardCharsets.UTF_8));
        UpdateService.loadXmlFromNetwork(UpdateService.URL);
    }
}

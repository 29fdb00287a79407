/*
 * Turns an XML stream of feed entries into Feed objects and hands each finished one to a listener.
 * parse builds a pull parser and runs parseDocument, which walks the events and sends start and
 * end tags to handleStartTag and handleEndTag. These share the currentFeed and currentCounty
 * fields: a feed start tag creates a Feed, county tags inside it build a Stream that is attached
 * at the county end tag, and the feed end tag passes the feed on. setListener must be called
 * before parsing, because each feed end tag calls the listener directly.
 */
package com.zalberel.policeradiolib.feedstore;

import android.util.Log;

import com.zalberel.policeradiolib.model.Feed;
import com.zalberel.policeradiolib.model.Stream;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parses multiple feed elements and their related metadata from an XML stream.
 */
class FeedParser {

    /**
     * Feed being built between a feed start tag and its end tag; null outside one.
     */
    private Feed currentFeed;
    /**
     * Stream being built between a county start tag and its end tag; it is only added to the feed
     * at the end tag.
     */
    private Stream currentCounty;
    private FeedListener listener;

    protected Feed getCurrentFeed() {
        return currentFeed;
    }

    public void setListener(FeedListener listener) {
        this.listener = listener;
    }

    /**
     * Parses XML data from an input stream into feed data objects.
     * 
     * @param in the input stream
     */
    public void parse(InputStream in)
            throws IOException, XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = factory.newPullParser();
        // A null encoding lets the parser work out the encoding from the stream itself.
        parser.setInput(in, null);
        parseDocument(parser);
    }

    protected void handleStartTag(XmlPullParser parser) {
        String element = parser.getName();

        if ("feeds".equals(element)) {
            // Nothing to do in this cases, this is just a container.
            return;
        } else if ("feed".equals(element)) {
            // Start building a new feed entry.
            currentFeed = new Feed();
            // Any missing attribute comes back as null, so the Feed fields may be null.
            currentFeed.setId(parser.getAttributeValue(null, "id"));
            currentFeed.setStatus(parser.getAttributeValue(null, "status"));
            currentFeed.setListeners(parser.getAttributeValue(null, "listeners"));
            currentFeed.setName(parser.getAttributeValue(null, "descr"));
            currentFeed.setGenre(parser.getAttributeValue(null, "genre"));
            currentFeed.setMount(parser.getAttributeValue(null, "mount"));
            currentFeed.setBitrate(parser.getAttributeValue(null, "bitrate"));
            currentFeed.setStreamUrl(parser.getAttributeValue(null, "serializedUrl"));
        } else if ("county".equals(element)) {
            // Parse feed metadata for where the feed is located.
            currentCounty = new Stream();
            currentCounty.setSubtitle(parser.getAttributeValue(null, "ctid"));
            currentCounty.setTitle(parser.getAttributeValue(null, "name"));
            currentCounty.setAddress(parser.getAttributeValue(null, "countyDetails"));
            currentCounty.setCity(parser.getAttributeValue(null, "stid"));
            currentCounty.setState(parser.getAttributeValue(null, "stateCode"));
            currentCounty.setCountry(parser.getAttributeValue(null, "stateName"));
            currentCounty.setPhone(parser.getAttributeValue(null, "countryCode"));
            currentCounty.setZip(parser.getAttributeValue(null, "ctid"));
            currentCounty.setWebsite(parser.getAttributeValue(null, "coid"));

            // Check if the location information includes geographic coordinates.
            String latStr = parser.getAttributeValue(null, "lat");
            String lonStr = parser.getAttributeValue(null, "lon");
            // Coordinates are set only when both values are non-empty and both parse as numbers;
            // otherwise the Stream keeps whatever it had by default.
            boolean hasLatitude = (latStr != null && latStr.length() > 0);
            boolean hasLongitude = (lonStr != null && lonStr.length() > 0);
            if (hasLatitude && hasLongitude) {
                try {
                    double latitude = Double.parseDouble(latStr);
                    double longitude = Double.parseDouble(lonStr);
                    currentCounty.setLatitude(latitude);
                    currentCounty.setLongitude(longitude);
                } catch (NumberFormatException e) {
                    String coordinates = "(" + latStr + ", " + lonStr + ")";
                    Log.w("FeedParser", "Unable to parse coordinates " + coordinates + " for feed: " + currentFeed.getId());
                }
            }
        } else if ("relay".equals(element)) {
            // Parse where in the network the feed is being streamed from.
            String host = parser.getAttributeValue(null, "host");
            // A relay replaces the stream URL taken from the serializedUrl attribute: the http
            // scheme, then the host, then the feed's mount appended directly.
            if (host != null && host.length() > 0) {
                currentFeed.setHost(host);
                String url = "http://" + host + currentFeed.getMount();
                currentFeed.setStreamUrl(url);
            }
        }
    }

    /**
     * The value argument carries the last text seen inside the element; this method does not read
     * it.
     */
    protected void handleEndTag(XmlPullParser parser, String value) {
        String element = parser.getName();
        if ("feeds".equals(element)) {
            // Nothing to do in this case, this is just a container.
            return;
        } else if ("feed".equals(element)) {
            // Pass the completed feed to the listener.
            listener.onFeed(currentFeed);
            // Cleared so that a later county or relay tag outside a feed does not attach to the
            // feed already handed out.
            currentFeed = null;
        } else if ("county".equals(element)) {
            // Save the location metadata with the feed data.
            currentFeed.addStream(currentCounty);
            currentCounty = null;
        }
    }

    public void parseDocument(XmlPullParser parser) throws IOException, XmlPullParserException {

        currentFeed = null;
        currentCounty = null;

        // Reset to null at each start tag, so an end tag gets only text that followed the most
        // recent start tag, or null if there was none.
        String value = null;
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    value = null;
                    handleStartTag(parser);
                    break;
                case XmlPullParser.END_TAG:
                    handleEndTag(parser, value);
                    break;
                case XmlPullParser.TEXT:
                    value = parser.getText();
                    break;
            }
            // Advancing at the end of the loop means the event the parser is already on when
            // called is handled first.
            eventType = parser.next();
        }
    }

    interface FeedListener {
        void onFeed(Feed f);
    }

}

package com.zalberel.policeradiolib.feedstore;

import android.util.Log;

import java.util.Date;

import org.xmlpull.v1.XmlPullParser;

/**
 * A parser to read the date added to favorites from a favorites XML file.
 */
public class FavoriteFeedParser extends FeedParser {
    // Logging constants.
    private static final String LOGTAG = "FavoriteFeedParser";

    @Override
    protected void handleStartTag(final XmlPullParser parser) {
        // The base class runs first, so the feed returned by getCurrentFeed() already exists when the
        // favorites date is applied to it.
        super.handleStartTag(parser);

        String tag = parser.getName();
        if ("feed".equals(tag)) {
            String addedToFavorites = parser.getAttributeValue(null, "dateAddedToFavorites");
            try {
                // A missing attribute yields null, which parseLong rejects with
                // NumberFormatException, so the date is left unset and a warning is logged.
                long dateAsNumber = Long.parseLong(addedToFavorites);
                Date addedToFavoritesDate = new Date(dateAsNumber);
                getCurrentFeed().setDate(addedToFavoritesDate);
            } catch (NumberFormatException nfe) {
                Log.w(LOGTAG, "Bad number format for dateAddedToFavorites: " + addedToFavorites, nfe);
            }
        }
    }
}

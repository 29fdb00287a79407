/*
 * Writes a favorites feed as the base serializer does, then adds a dateAddedToFavorites attribute
 * holding the feed date as epoch milliseconds, the form the matching parser reads back with
 * Long.parseLong; a null date writes no attribute.
 */
package com.zalberel.policeradiolib.feedstore;

import com.zalberel.policeradiolib.model.Feed;

import java.io.IOException;
import java.util.Date;

import org.xmlpull.v1.XmlSerializer;

/**
 * A serializer to write a feed to a favorites XML file.
 */
public class FavoriteFeedSerializer extends FeedSerializer {
    @Override
    protected void writeFeedAttributes(final Feed feed, final XmlSerializer serializer) throws IOException {
        super.writeFeedAttributes(feed, serializer);

        Date addedToFavoritesDate = feed.getDate();
        if (null != addedToFavoritesDate) {
            String addedToFavoritesDateAsNumber = Long.toString(addedToFavoritesDate.getTime());
            serializer.attribute("", "dateAddedToFavorites", addedToFavoritesDateAsNumber);
        }
    }
}

/*
 * Writes a list of feeds as an XML document, with a feeds root and one empty feed element per
 * entry. Each feed element carries the same attribute names that FeedParser reads at a feed start
 * tag. Host and county data are not written.
 */
package com.zalberel.policeradiolib.feedstore;

import android.util.Xml;

import com.zalberel.policeradiolib.model.Feed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

/**
 * Helper class for writing XML data describing a list of feed entries.
 */
public class FeedSerializer {

    protected void writeFeedAttributes(Feed feed, XmlSerializer serializer)
            throws IOException {
        writeAttribute(serializer, "id", feed.getId());
        writeAttribute(serializer, "status", feed.getStatus());
        writeAttribute(serializer, "listeners", feed.getListeners());
        writeAttribute(serializer, "descr", feed.getName());
        writeAttribute(serializer, "genre", feed.getGenre());
        writeAttribute(serializer, "mount", feed.getMount());
        writeAttribute(serializer, "bitrate", feed.getBitrate());
        writeAttribute(serializer, "serializedUrl", feed.getStreamUrl());
    }

    /**
     * A missing value gets no attribute, and the parser then reads it back as null.
     */
    private void writeAttribute(XmlSerializer serializer, String name, String value)
            throws IOException {
        // Null values are skipped because XmlSerializer does not accept a null attribute value.
        if (value != null) {
            serializer.attribute("", name, value);
        }
    }

    public void writeFeeds(List<Feed> feeds, OutputStream out) throws IOException {

        XmlSerializer serializer = Xml.newSerializer();
        serializer.setOutput(out, "UTF-8");
        serializer.startDocument("UTF-8", true);
        serializer.startTag("", "feeds");

        // A null list still yields a valid document with an empty feeds root.
        if (feeds != null) {
            for (Feed feed : feeds) {
                serializer.startTag("", "feed");
                writeFeedAttributes(feed, serializer);
                serializer.endTag("", "feed");
            }
        }

        serializer.endTag("", "feeds");
        serializer.endDocument();
        // Flushing pushes buffered XML into the stream; the stream itself is left open.
        serializer.flush();
    }
}

/*
 * Reads a plist-style XML stream into an ordered map from each dict's "name" string to its other
 * string value. parse walks the pull events, remembers the latest text, and on each closing tag
 * handleTag updates the pending key or value or, at a dict's end, stores the pair.
 */
package com.zalberel.policeradiolib.feedstore;

import java.io.IOException;
import java.util.LinkedHashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PlistParser {
    private LinkedHashMap<String, String> entries;
    private boolean nextIsName;
    private String currentKey;
    private String currentValue;

    private void handleTag(XmlPullParser parser, String text) {
        String tag = parser.getName();

        if ("key".equals(tag)) {
            // A key element only decides whether the next string is the entry name; any other key
            // makes it the value.
            nextIsName = "name".equals(text);
        } else if ("string".equals(tag)) {
            if (nextIsName)
                currentKey = text;
            else
                currentValue = text;
        } else if ("dict".equals(tag)) {
            // Key and value are not cleared between dicts, so a dict without them reuses the
            // previous ones; a repeated name overwrites the value but keeps its first position.
            entries.put(currentKey, currentValue);
        }
    }

    public LinkedHashMap<String, String> parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        String text = null;

        entries = new LinkedHashMap<String, String>();
        currentKey = null;
        currentValue = null;

        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            switch (event) {
                case XmlPullParser.TEXT:
                    // Text is not reset after use, so an empty element's end tag sees the previous
                    // element's text.
                    text = parser.getText();
                    break;

                case XmlPullParser.END_TAG:
                    handleTag(parser, text);
                    break;
            }

            event = parser.next();
        }

        return entries;
    }
}

/*
 * Serializable record of one feed's details as strings, plus the list of its streams. Two feeds
 * are equal when both id and stream URL match. The stream URL falls back to a fixed relay prefix
 * plus the mount when none was set.
 */
package com.zalberel.policeradiolib.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * A scanner radio feed and its streams
 */
public class Feed implements Serializable {

    private String id;
    private String status;
    private String listeners;
    private String name;
    private Date date;
    private String genre;
    private String bitrate;
    private String host;
    private String mount;
    private String streamUrl;
    /**
     * Grows only through addStream; getStreams returns a read-only view, so later additions show
     * through it.
     */
    private List<Stream> streams = new ArrayList<Stream>();

    public String getName() {
        return name;
    }

    public void addStream(Stream stream) {
        streams.add(stream);
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getListeners() {
        return listeners;
    }

    public void setListeners(String listeners) {
        this.listeners = listeners;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o == this) {
            result = true;
        } else if (o != null && o instanceof Feed) {
            Feed feed = (Feed) o;
            // Compares this object's own streamUrl field with the other's getStreamUrl, which may
            // be derived. A feed whose id or streamUrl field is null equals only itself.
            if (id != null && id.equals(feed.getId()) && streamUrl != null && streamUrl.equals(feed.getStreamUrl())) {
                result = true;
            }
        }
        return result;
    }

    public String getBitrate() {
        return bitrate;
    }

    public void setBitrate(String bitrate) {
        this.bitrate = bitrate;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getMount() {
        return mount;
    }

    public void setMount(String mount) {
        this.mount = mount;
    }

    @Override
    public int hashCode() {
        // Uses only the id, which equal feeds share; with a null id the identity hash is used.
        return id != null ? id.hashCode() : super.hashCode();
    }

    public String getStreamUrl() {
        // Example: with no URL set and mount "/123", the result is the prefix followed by "/123";
        // a null mount appends the text "null".
        return streamUrl != null ? streamUrl : "http://relay.radioreference.com" + mount;
    }

    public void setStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
    }

    public List<Stream> getStreams() {
        return Collections.unmodifiableList(streams);
    }

    public Date getDate() {
        return date;
    }
}

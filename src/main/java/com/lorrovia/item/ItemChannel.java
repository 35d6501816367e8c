/*
 * Holds one live channel as a plain mutable bean, filled either from the API's JSON or from the
 * favourites table. Only the API path sets stream and streamList, while only the table path sets
 * channelUrl, so a channel read back from favourites has isStream false and a null stream list.
 */
package com.lorrovia.item;

import java.util.List;

/**
 * A live channel: what its row shows, and the streams it plays when isStream is set.
 */
public class ItemChannel {

    private String id;
    private String channelName;
    private String channelCategory;
    private String image;
    private String channelUrl;
    /**
     * The API parser sets this to true only together with a non-empty streamList, so a true value
     * means at least one stream.
     */
    private boolean stream;
    /**
     * Null unless stream is true.
     */
    private List<ItemStream> streamList;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public String getChannelCategory() {
        return channelCategory;
    }

    public void setChannelCategory(String channelCategory) {
        this.channelCategory = channelCategory;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getChannelUrl() {
        return channelUrl;
    }

    public void setChannelUrl(String channelUrl) {
        this.channelUrl = channelUrl;
    }

    public boolean isStream() {
        return stream;
    }

    public void setStream(boolean stream) {
        this.stream = stream;
    }

    public List<ItemStream> getStreamList() {
        return streamList;
    }

    public void setStreamList(List<ItemStream> streamList) {
        this.streamList = streamList;
    }
}

/*
 * Holds one movie as a plain mutable bean, filled from the API's JSON or from the video favourites
 * table. Only the API path sets stream and streamList. The table has no URL column, so a favourite
 * read back has neither streams nor a URL.
 */
package com.lorrovia.item;

import java.util.List;

/**
 * A movie: what its row shows, and the VOD streams it plays when isStream is set.
 */
public class ItemVideo {

    private String id;
    private String videoTitle;
    private String videoCategory;
    /**
     * Filled from the JSON field "video_thumbnail" or from the table's image column.
     */
    private String videoThumbnailB;
    private boolean stream;
    /**
     * Null unless stream is true.
     */
    private List<ItemVodStream> streamList;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getVideoTitle() {
        return videoTitle;
    }

    public void setVideoTitle(String videoTitle) {
        this.videoTitle = videoTitle;
    }

    public String getVideoCategory() {
        return videoCategory;
    }

    public void setVideoCategory(String videoCategory) {
        this.videoCategory = videoCategory;
    }

    public String getVideoThumbnailB() {
        return videoThumbnailB;
    }

    public void setVideoThumbnailB(String videoThumbnailB) {
        this.videoThumbnailB = videoThumbnailB;
    }

    public boolean isStream() {
        return stream;
    }

    public void setStream(boolean stream) {
        this.stream = stream;
    }

    public List<ItemVodStream> getStreamList() {
        return streamList;
    }

    public void setStreamList(List<ItemVodStream> streamList) {
        this.streamList = streamList;
    }
}

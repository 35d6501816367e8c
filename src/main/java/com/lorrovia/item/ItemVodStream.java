/*
 * Marks a stream as belonging to a movie. The override keeps that type when the URL is swapped, so
 * the copy is still an ItemVodStream.
 */
package com.lorrovia.item;

/**
 * One stream of a movie; it plays as a channel's stream does.
 */
public class ItemVodStream extends ItemStream {

    public ItemVodStream(String streamId, String name, String streamUrl, String token, String agent) {
        super(streamId, name, streamUrl, token, agent);
    }

    @Override
    public ItemVodStream withStreamUrl(String streamUrl) {
        return new ItemVodStream(streamId, getName(), streamUrl, getToken(), getAgent());
    }
}

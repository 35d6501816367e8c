/*
 * Holds one playable stream as an immutable value. A change of URL goes through withStreamUrl,
 * which builds a new object and copies the other four fields.
 */
package com.lorrovia.item;

/**
 * One stream of a channel. The token names the entry of the API's token list whose link gives the
 * suffix of an ".m3u8" URL, and the agent is the user agent that external players send.
 */
public class ItemStream {

    /**
     * Package-private rather than private, so the subclass in the same package can read it when it
     * rebuilds itself in withStreamUrl.
     */
    final String streamId;
    private final String name;
    private final String streamUrl;
    private final String token;
    private final String agent;

    public ItemStream(String streamId, String name, String streamUrl, String token, String agent) {
        this.streamId = streamId;
        this.name = name;
        this.streamUrl = streamUrl;
        this.token = token;
        this.agent = agent;
    }

    public String getName() {
        return name;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    /** The same stream at another URL, e.g. with its token appended; this one keeps its own URL. */
    public ItemStream withStreamUrl(String streamUrl) {
        return new ItemStream(streamId, name, streamUrl, token, agent);
    }

    public String getToken() {
        return token;
    }

    public String getAgent() {
        return agent;
    }
}

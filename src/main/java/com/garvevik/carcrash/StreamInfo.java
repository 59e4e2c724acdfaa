package com.garvevik.carcrash;

/**
 * What a MetadataTask found out about a track or stream. Callers tell "no info" by identity with
 * empty().
 */
public class StreamInfo {

    private static final StreamInfo EMPTY = new StreamInfo();

    public int status;
    public int currentListeners;
    public int totalListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String description = "";

    public String getDescription() {
        return description;
    }

    public static StreamInfo empty() {
        return EMPTY;
    }
}

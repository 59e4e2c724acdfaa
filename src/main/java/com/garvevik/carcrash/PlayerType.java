/*
 * The only player type, and PodcastPreferences' default.
 */
package com.garvevik.carcrash;

public enum PlayerType {
    STREAM
}

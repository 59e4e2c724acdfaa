/*
 * AudioService whose intent actions start with the soundboard prefix.
 */
package com.garvevik.carcrash;

public class SoundboardService extends AudioService {

    @Override
    protected String getActionPrefix() {
        return "com.garvevik.carcrash.soundboard.";
    }
}

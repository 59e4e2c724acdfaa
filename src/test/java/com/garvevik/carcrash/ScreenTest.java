/*
 * Launches the app's screen and checks that the list shows one row per entry in the track titles
 * array, in order.
 */
package com.garvevik.carcrash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    @Test
    public void launchedScreenListsTheSoundsOfTheResourceArrays() {
        Audio80537 activity = StartApp.launch();
        String[] titles = activity.getResources().getStringArray(R.array.Audio80537_track_titles);
        List<List<String>> rows = StartApp.rows(activity);
        assertEquals(titles.length, rows.size());
        for (int i = 0; i < titles.length; i++)
            assertTrue("row " + i + ": " + rows.get(i), rows.get(i).contains(titles[i]));
    }
}

/*
 * Builds the player screen named by the screen system property, or a fixed default screen, and
 * runs the playlist services it starts. It then prints the screen's title and each track's title,
 * description and location.
 */
package com.syvivio.apps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts one player screen under Robolectric, as the host would, and prints what it shows: its title
 * and its tracks. Not part of the test run; see the README for the command.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenLauncher {
    @Test
    public void launch() throws Exception {
        String name = System.getProperty("screen", "Audioplayer_1617029139_984042830a");
        PlayerActivity screen = Robolectric.buildActivity(
                Class.forName("com.syvivio.apps." + name).asSubclass(PlayerActivity.class)).setup().get();
        // Running the started services first lets the screen's list fill before it is printed.
        Host.runStartedServices();
        System.out.println(screen.getTitle());
        for (AudioItem track : screen.adapter.tracks)
            System.out.println("  " + track.title + " - " + track.description + " (" + track.location + ")");
    }
}

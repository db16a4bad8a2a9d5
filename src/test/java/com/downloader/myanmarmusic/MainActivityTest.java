/*
 * Launches the main screen and waits until the home layout is shown. It then checks that the
 * bottom bar's tabs and the served banner, trending song, latest artist and latest album all
 * appear in the window.
 */
package com.downloader.myanmarmusic;

import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

import app.AppTestCase;

public class MainActivityTest extends AppTestCase {

    @Test
    public void startShowsDashboardWithHomeFromServer() {
        MainActivity activity = launchMain();
        View root = activity.getWindow().getDecorView();
        waitFor(() -> activity.findViewById(R.id.ll_home).isShown());
        // The bottom bar, a banner, a trending song, a latest artist and a latest album.
        for (String text : new String[]{"Recent", "Categories", "Latest", "New Releases", "Water Festival",
                "Chan Thar", "Road to Pyin Oo Lwin"}) {
            assertTrue(text, shows(root, text));
        }
    }
}

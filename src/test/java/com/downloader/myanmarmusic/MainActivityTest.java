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
        System.out.println(visibleTexts(root));
        assertTrue(shows(root, "Home"));
    }
}

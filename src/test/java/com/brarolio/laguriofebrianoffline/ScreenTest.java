package com.brarolio.laguriofebrianoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private final AppHost host = AppHost.get();

    @After
    public void close() {
        host.close();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void tapPlaysTrack() {
        Activity activity = host.launch();
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.getChildAt(1).performClick();
        host.settle();
        assertEquals("Evening Chime", text(activity, R.id.track_title));
        assertEquals("0:04", text(activity, R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertTrue(host.service(AudioService.class).isPlaying());
    }
}

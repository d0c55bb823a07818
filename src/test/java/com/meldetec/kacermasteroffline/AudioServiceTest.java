package com.meldetec.kacermasteroffline;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    @Test
    public void tappingARowPlaysThatTrack() {
        Audio161982 screen = Host.launch(Audio161982.class).get();
        ListView list = screen.getListView();
        shadowOf(list).performItemClick(1);
        Host.pump();
        assertEquals(PlaybackState.Playing, Host.audioService.getPlaybackState());
        assertEquals("Whistling song 2", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertTrue(screen.findViewById(R.id.seekbar).isEnabled());
    }
}

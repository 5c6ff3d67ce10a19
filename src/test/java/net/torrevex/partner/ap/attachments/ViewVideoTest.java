/*
 * Starts ViewVideo through Robolectric with a videoFilePath extra. It then checks, through the
 * VideoView's shadow, that the activity handed that same path to its videoView.
 */
package net.torrevex.partner.ap.attachments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.VideoView;

import net.torrevex.partner.ap.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewVideoTest {

    @Test
    public void playsTheVideoFileItIsGiven() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewVideo.class)
                .putExtra("videoFilePath", "/sdcard/ApMsg/clip.mp4");
        // setup() runs create, start and resume, so the activity has already used the extra by the
        // time the view is read.
        ViewVideo activity = Robolectric.buildActivity(ViewVideo.class, intent).setup().get();

        VideoView video = activity.findViewById(R.id.videoView);
        assertEquals("/sdcard/ApMsg/clip.mp4", shadowOf(video).getVideoPath());
    }
}

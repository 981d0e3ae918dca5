/*
 * Exercises the player's core helpers under Robolectric, each test starting after
 * PlayerConfig.init with the application context. VideoInfo.validate must refuse unusable stream
 * data with a message naming the fault. VideoInfo must survive a Parcel round trip. PlayerUtils
 * must resolve resource ids by type and name and report network availability from the active
 * connection.
 */
package com.qcloud.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Parcel;

import com.lanrenia.jysq.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlayerCoreTest {

    /**
     * Names pair with URLS by index, so index 1 is "高清" with the f0 URL.
     */
    private static final String[] NAMES = {"标清", "高清"};
    private static final String[] URLS = {"http://v/a.f20.mp4", "http://v/a.f0.mp4"};

    @Before
    public void setUp() {
        PlayerConfig.init(RuntimeEnvironment.getApplication(), "123456");
    }

    /**
     * Passes only if validate throws IllegalArgumentException whose message contains fault; a
     * normal return reaches fail with the fault in its text.
     */
    private static void assertRefused(VideoInfo info, String fault) {
        try {
            VideoInfo.validate(info);
            fail("accepted: " + fault);
        } catch (IllegalArgumentException e) {
            // The actual message is the assertion text, so a wrong message shows what validate
            // said.
            assertTrue(e.getMessage(), e.getMessage().contains(fault));
        }
    }

    @Test
    public void validateRefusesUnusableInfo() {
        assertRefused(null, "null");
        assertRefused(new VideoInfo("1", null, URLS, 0), "names");
        assertRefused(new VideoInfo("1", new String[0], URLS, 0), "names");
        assertRefused(new VideoInfo("1", NAMES, new String[0], 0), "urls");
        // One URL for two names is refused as a length mismatch rather than as empty urls.
        assertRefused(new VideoInfo("1", NAMES, new String[] {URLS[0]}, 0), "length");
        // With two streams the valid indexes are 0 and 1, so 2 is out of range.
        assertRefused(new VideoInfo("1", NAMES, URLS, 2), "range");
        VideoInfo info = new VideoInfo("1", NAMES, URLS, 1);
        // The setter takes -1 without throwing; only validate catches it.
        info.setCurrentStream(-1);
        assertRefused(info, "range");

        VideoInfo valid = new VideoInfo("1", NAMES, URLS, 1);
        VideoInfo.validate(valid);
        assertEquals(URLS[1], valid.getCurrentStreamUrl());
        // The constructor's last argument picks the default stream, here index 1.
        assertEquals("高清", valid.getDefaultStreamName());
    }

    @Test
    public void parcelKeepsStreamsStreamAndPosition() {
        VideoInfo info = new VideoInfo("654321", NAMES, URLS, 0);
        info.setCurrentStream(1);
        info.setCurrentPosition(4200);
        Parcel parcel = Parcel.obtain();
        info.writeToParcel(parcel, 0);
        // Rewinds the parcel so the creator reads from the first written value.
        parcel.setDataPosition(0);
        VideoInfo copy = VideoInfo.CREATOR.createFromParcel(parcel);

        assertArrayEquals(NAMES, copy.getStreamNames());
        assertArrayEquals(URLS, copy.getStreamUrls());
        assertEquals(1, copy.getCurrentStream());
        assertEquals(4200, copy.getCurrentPosition());
        // The default stays at index 0 although the current stream became 1, so the two are
        // carried separately.
        assertEquals("标清", copy.getDefaultStreamName());
    }

    @Test
    public void resourcesAreFoundByName() {
        assertEquals(R.layout.qcloud_player_video_view, PlayerUtils.getResourceIdByName("layout", "qcloud_player_video_view"));
        assertEquals(R.id.qcloud_player_pause_btn, PlayerUtils.getResourceIdByName("id", "qcloud_player_pause_btn"));
        // An unknown name yields 0 instead of an exception.
        assertEquals(0, PlayerUtils.getResourceIdByName("string", "no_such_string"));
    }

    @Test
    public void networkAvailabilityFollowsConnectivity() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric starts with an active network; clearing it must flip the result.
        assertTrue(PlayerUtils.isNetworkAvailable());
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(PlayerUtils.isNetworkAvailable());
    }
}

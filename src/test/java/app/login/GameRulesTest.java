/*
 * Robolectric checks of three helpers used by a freshly set-up GameActivity. They cover the speed
 * check fed through JsBridge.tick, the display mode RefreshRateTask picks, and ProxyServer's
 * WebSocket frame encoding plus its HTTP head reading.
 */
package app.login;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.os.SystemClock;
import android.view.Display;

import app.common.Pair;

import com.solrovo.mobile.GameActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class GameRulesTest {
    GameActivity g;

    @Before
    public void start() {
        g = Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    /**
     * Moves the shadow uptime clock to exactly base plus uptimeSecond seconds, whatever time has
     * already passed, then reports gameMillis as text. base must be set before the first call.
     */
    void tick(JsBridge bridge, long uptimeSecond, double gameMillis) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(uptimeSecond * 1000 - (SystemClock.uptimeMillis() - base)));
        bridge.tick(String.valueOf(gameMillis));
    }

    long base;

    @Test
    public void tickCountsOnlyThreeOutOfRangeRatesInARowOverAtLeast25Seconds() {
        base = SystemClock.uptimeMillis();
        JsBridge bridge = new JsBridge(g);
        bridge.tick("not a number");
        assertEquals(0, g.speedCheck.samples.size());
        tick(bridge, 0, 0);
        tick(bridge, 10, 20000);
        // Game time runs at twice uptime here, but at 24 s the samples span less than 25 s, so no
        // rate is judged yet.
        tick(bridge, 24, 48000);
        assertEquals("under 25 s: no rate yet", 0, g.speedCheck.strikes);
        // From 25 s on, the 2.0 rate is out of range: one strike at 25 s and a second at 26 s.
        tick(bridge, 25, 50000);
        tick(bridge, 26, 52000);
        assertEquals(2, g.speedCheck.strikes);
        // 27000 ms at 27 s is a rate of 1.0 against the sample at 0 s, and the assertion shows
        // this counts as in range.
        tick(bridge, 27, 27000);
        assertEquals("a rate in range resets the count", 0, g.speedCheck.strikes);
        tick(bridge, 28, 80000);
        assertEquals(1, g.speedCheck.strikes);
        // The 22-second jump from 28 s clears the strikes and leaves this tick as the only sample.
        tick(bridge, 50, 90000);
        assertEquals("a pause of over 15 s starts afresh", 0, g.speedCheck.strikes);
        assertEquals(1, g.speedCheck.samples.size());
        tick(bridge, 60, 100000);
        tick(bridge, 70, 110000);
        // At 85 s the sample from 50 s is 35 s old and goes. That leaves 60, 70 and 85 s, and the
        // oldest one's second value is its uptime, 60000 ms after base.
        tick(bridge, 85, 125000);
        assertEquals("samples older than 30 s are dropped", 3, g.speedCheck.samples.size());
        assertEquals(60000L, ((Number) ((Pair) g.speedCheck.samples.first()).second).longValue() - base);
        assertFalse(g.speedCheck.reported);
    }

    @Test
    public void refreshRateTakesTheLowestModeThatCoversTheRequestElseTheHighest() {
        Display.Mode current = g.getDisplay().getMode();
        int w = current.getPhysicalWidth(), h = current.getPhysicalHeight();
        // Modes 1 to 3 share the current resolution. Mode 4 offers 144 Hz only at one pixel
        // taller.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, mode(1, w, h, 59.94f), mode(2, w, h, 90), mode(3, w, h, 120), mode(4, w, h + 1, 144));
        new RefreshRateTask(60, g).run();
        // 59.94 Hz serves a 60 Hz request. For 100 Hz, mode 2 at 90 Hz is too slow, so the lowest
        // covering mode is 3 at 120 Hz.
        assertEquals("one Hz of tolerance", 1, g.getWindow().getAttributes().preferredDisplayModeId);
        new RefreshRateTask(100, g).run();
        assertEquals(3, g.getWindow().getAttributes().preferredDisplayModeId);
        new RefreshRateTask(144, g).run();
        // No same-resolution mode reaches 144 Hz, so the highest one, 120 Hz, is applied.
        assertEquals("no fit at this resolution: the highest", 3, g.appliedModeId);
        assertEquals(120f, g.getWindow().getAttributes().preferredRefreshRate, 0.01f);
    }

    static Display.Mode mode(int id, int w, int h, float hz) {
        return ShadowDisplayManager.ModeBuilder.modeBuilder(id).setWidth(w).setHeight(h).setRefreshRate(hz).build();
    }

    @Test
    public void webSocketFramesCarryTheirLengthInOneTwoOrEightBytes() throws Exception {
        for (int length : new int[]{5, 125, 126, 65535, 65536}) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] payload = new byte[length];
            Arrays.fill(payload, (byte) 9);
            ProxyServer.writeFrame(out, 2, payload);
            byte[] frame = out.toByteArray();
            assertEquals(0x82, frame[0] & 0xFF);
            // A length of 126 to 65535 adds two length bytes after the two base bytes, and a
            // larger one adds eight.
            int header = length < 126 ? 2 : length <= 65535 ? 4 : 10;
            assertEquals(header + length, frame.length);
            ByteArrayInputStream in = new ByteArrayInputStream(frame, 1, frame.length - 1);
            assertArrayEquals(payload, ProxyServer.readFrame(in));
        }
        // 0x83 sets the mask bit with length 3. The key bytes 1 to 4 are XORed into abc, and
        // readFrame must undo them.
        byte[] masked = {(byte) 0x82, (byte) 0x83, 1, 2, 3, 4, 'a' ^ 1, 'b' ^ 2, 'c' ^ 3};
        assertArrayEquals("abc".getBytes(), ProxyServer.readFrame(new ByteArrayInputStream(masked, 1, masked.length - 1)));
        // Without the blank line that ends the headers, readHead returns null. With it, the head
        // up to that line comes back and the body is left out.
        assertNull(ProxyServer.readHead(new ByteArrayInputStream("GET / HTTP/1.1\r\nHost: x\r\n".getBytes())));
        assertEquals("GET / HTTP/1.1\r\nHost: x\r\n\r\n", ProxyServer.readHead(new ByteArrayInputStream("GET / HTTP/1.1\r\nHost: x\r\n\r\nbody".getBytes())));
    }
}

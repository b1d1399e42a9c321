/*
 * Tests UnityManager as a facade over one plugged-in Glass3 under Robolectric. Each test
 * configures the manager, calls start() and plugs a glass into the SDK singleton. It then drives
 * the glass's device side (sendFrame, send, pressFn) and checks what the manager reports or what
 * the glass's display holds. Configuration calls such as enableStream and enableSensor come before
 * start() in every test here. Both the manager and the SDK come from getInstance, so tearDown
 * undoes each test's state before the next one runs.
 */
package com.selvovel.arsdklib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.selvovel.glass3.core.sensor.SensorEvent;
import com.selvovel.glass3.platform.Glass3;
import com.selvovel.glass3.platform.SelvoVelGlass3SDK;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import nu.pattern.OpenCV;

@RunWith(RobolectricTestRunner.class)
public class UnityManagerTest {
    /**
     * Shared by all tests: a glass left plugged in here would still be visible to the next test,
     * which is why tearDown unplugs it.
     */
    private final SelvoVelGlass3SDK glassSdk = SelvoVelGlass3SDK.getInstance();
    private Activity activity;
    private UnityManager unity;
    /**
     * Stays null in tests that never plug a glass in, so tearDown unplugs only when there is one.
     */
    private Glass3 glass;

    @Before
    public void setUp() {
        // Loads the native OpenCV library packaged with the OpenCV jar before any manager is
        // built.
        OpenCV.loadLocally();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Each test gets a new manager, because tearDown calls destroy() and the last test shows
        // that getInstance then builds a new one.
        unity = UnityManager.getInstance(activity);
    }

    @After
    public void tearDown() {
        if (glass != null) {
            glassSdk.unplug(glass);
        }
        // stop() comes before destroy(), so the capture and sensors are ended before the instance
        // is dropped.
        unity.stop();
        unity.destroy();
        // A static flag outlives the test that set it, so it is reset here to keep
        // enableFrameCallback from carrying into later tests.
        Globals.frameCallbackEnabled = false;
    }

    /**
     * The glass is plugged in after start(), which hands the SDK this test's device.
     */
    private void startWithGlass() {
        unity.start();
        // The arguments are project name, firmware version and device id, as the assertions on
        // "G26", 7 and "deviceId = 42" show.
        glass = glassSdk.plugIn("G26", 7, 42);
    }

    /**
     * A 4x2 NV21 frame: Y = 200, U = V = 128, which is RGB 214, 214, 214.
     */
    private static byte[] greyFrame() {
        // 4x2 NV21 holds 8 Y bytes plus 8 / 2 = 4 interleaved chroma bytes, 12 in all; that is the
        // width * height * 3 / 2 size Camera.sendFrame insists on. With neutral chroma, BT.601
        // gives 1.164 × (200 − 16) ≈ 214 for each channel.
        byte[] nv21 = new byte[12];
        Arrays.fill(nv21, 0, 8, (byte) 200);
        Arrays.fill(nv21, 8, 12, (byte) 128);
        return nv21;
    }

    private View viewInActivity() {
        View view = new View(activity);
        // The view gets a parent in the activity's content, so tests can see it moved onto the
        // glass screen and back again.
        activity.addContentView(view, new ViewGroup.LayoutParams(10, 10));
        return view;
    }

    @Test
    public void startConnectsTheGlassAndStopReleasesCameraAndSensors() {
        // A 4x2 preview makes the camera accept only 12-byte frames.
        unity.enableStream(4, 2);
        unity.enableSensor();
        startWithGlass();
        assertEquals(7, unity.getFirmwareVersion());
        assertEquals("G26", ARSDKManager.getInstance(activity).getDevice().getName());
        assertTrue(glass.getCamera().isOpen());

        unity.stop();
        assertFalse(glass.getCamera().isOpen());
        // Sensor.send drops an event when the listener is gone or when euler is switched off, so
        // no new data here shows that stop() ended the sensor feed.
        glass.getSensor().send(new SensorEvent(64, new float[]{1, 2, 3}));
        assertFalse(unity.isHasNewSensorData());
    }

    @Test
    public void framesComeBackAsRgb() {
        unity.enableStream(4, 2);
        unity.enableFrameCallback(true);
        startWithGlass();
        glass.getCamera().sendFrame(greyFrame());

        assertTrue(unity.isHasNewFrame());
        // Reading the frame clears the new-frame flag, which the next assertion checks. The result
        // has 4 * 2 pixels * 3 bytes = 24 bytes.
        byte[] rgb = unity.getFrameData();
        assertFalse(unity.isHasNewFrame());
        byte[] expected = new byte[4 * 2 * 3];
        Arrays.fill(expected, (byte) 214);
        assertArrayEquals(expected, rgb);
    }

    @Test
    public void withoutFrameCallbackNoFrameArrives() {
        unity.enableStream(4, 2);
        startWithGlass();
        glass.getCamera().sendFrame(greyFrame());
        // enableStream alone opens the camera, but frames reach the manager only after
        // enableFrameCallback(true).
        assertFalse(unity.isHasNewFrame());
    }

    @Test
    public void eulerAndAccelerationComeBackAndOtherSensorsAreIgnored() {
        unity.enableSensor();
        startWithGlass();
        // Type 64 is euler and type 1 is acceleration; both set the same new-data flag, and
        // reading clears it.
        glass.getSensor().send(new SensorEvent(64, new float[]{10, 20, 30}));
        assertTrue(unity.isHasNewSensorData());
        assertArrayEquals(new float[]{10, 20, 30}, unity.getSensorData(), 0);
        assertFalse(unity.isHasNewSensorData());

        glass.getSensor().send(new SensorEvent(1, new float[]{0.5f, 0.2f, 0}));
        assertTrue(unity.isHasNewSensorData());
        assertArrayEquals(new float[]{0.5f, 0.2f, 0}, unity.getSensorAccData(), 0);

        // Type 2 is neither, so the flag stays false and the euler values keep their last reading.
        glass.getSensor().send(new SensorEvent(2, new float[]{7, 7, 7}));
        assertFalse(unity.isHasNewSensorData());
        assertArrayEquals(new float[]{10, 20, 30}, unity.getSensorData(), 0);
    }

    @Test
    public void extendShowsTheViewOnTheGlassAndSyncShowsTheWholeScreen() {
        View view = viewInActivity();
        startWithGlass();
        // Calling disableDisplay before anything is shown must work without failing.
        unity.disableDisplay();
        unity.setView(view);
        // Extend moves the view out of the activity into the display's own FrameLayout. It turns
        // the glass screen on and automatic backlight off, while the display starts with automatic
        // backlight on.
        assertTrue(unity.enableScreenExtend());
        Glass3.Display display = glass.getDisplay();
        assertSame(view, display.getShownView());
        assertTrue(display.isSwitchOn());
        assertFalse(display.isBackLightAuto());

        assertTrue(unity.enableScreenSync());
        View screen = activity.getWindow().getDecorView();
        assertSame(screen, display.getShownView());
        // After the switch to sync, the view's root is the decor view again, so the extended view
        // was put back into the activity.
        assertSame(screen, view.getRootView());

        unity.disableDisplay();
        assertNull(display.getShownView());
    }

    @Test
    public void luminanceReachesTheDisplayAndOutOfRangeGivesFour() {
        // Luminance set before start() is applied once the display is enabled.
        unity.setLuminance(2);
        startWithGlass();
        unity.enableScreenSync();
        assertEquals(2, glass.getDisplay().getLuminance());

        // Display.setLuminance refuses 9 and would keep 2. Reading 4 therefore shows that the
        // manager itself sends 4 for an out-of-range value.
        unity.setLuminance(9);
        assertEquals(4, glass.getDisplay().getLuminance());
    }

    @Test
    public void fnPressIsReportedOnce() {
        startWithGlass();
        // pressFn sends key down, key up and a click, yet the manager reports a single 1 and then
        // 0.
        glass.getKeys().pressFn();
        assertEquals(1, unity.getKeyEvent());
        assertEquals(0, unity.getKeyEvent());
    }

    @Test
    public void showToastShowsTheMessage() {
        unity.showToast("hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unplugEndsTheCaptureAndPluggingInAgainReopensAll() {
        View view = viewInActivity();
        unity.enableStream(4, 2);
        unity.enableFrameCallback(true);
        unity.enableSensor();
        startWithGlass();
        unity.enableScreenExtend(view);
        Glass3 first = glass;

        // Unplugging ends the screen capture, closes the camera and returns the view to the
        // activity. The manager reports the event in a toast naming device id 42.
        glassSdk.unplug(first);
        assertEquals("onDeviceDisconnect deviceId = 42", ShadowToast.getTextOfLatestToast());
        assertNull(first.getDisplay().getShownView());
        assertFalse(first.getCamera().isOpen());
        assertSame(activity.getWindow().getDecorView(), view.getRootView());

        // The new glass (id 43) gets the view shown again. Its sendFrame would throw on a wrong
        // size, so a frame arriving also proves that the 4x2 preview size was applied again.
        glass = glassSdk.plugIn("G26", 7, 43);
        assertSame(view, glass.getDisplay().getShownView());
        glass.getCamera().sendFrame(greyFrame());
        assertTrue(unity.isHasNewFrame());
        glass.getSensor().send(new SensorEvent(64, new float[]{1, 2, 3}));
        assertTrue(unity.isHasNewSensorData());
    }

    @Test
    public void destroyLetsGetInstanceBuildANewManager() {
        UnityManager first = unity;
        unity.destroy();
        unity = UnityManager.getInstance(activity);
        assertNotSame(first, unity);
    }
}

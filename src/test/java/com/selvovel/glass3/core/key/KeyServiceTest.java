/*
 * Tests KeyService through its AIDL binder under Robolectric, using the shared KeyManager
 * singleton. A glass is announced by a local broadcast carrying the UsbDevice as "device", and
 * open() then maps it to a device key. Listeners register against that key, and Key.report drives
 * the key reader's device side. Broadcasts are delivered only when the main looper runs, so every
 * broadcast idles it before the test goes on.
 */
package com.selvovel.glass3.core.key;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.os.Looper;
import android.os.RemoteException;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selvovel.glass3.library.key.Key;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class KeyServiceTest {
    private static final String CONNECT = "com.selvovel.glass3.sdk.device.connect";
    private static final String DISCONNECT = "com.selvovel.glass3.sdk.device.disConnect";

    /**
     * Under the USBMonitor in use, the device key is a hash of the device name, vendor id and
     * product id. A device that differs only by its path (…/003) therefore gets a different key.
     */
    private final UsbDevice glass = usbDevice("/dev/bus/usb/001/002");
    /**
     * Thread-safe, because key callbacks can arrive on threads other than the test thread.
     */
    private final List<String> received = new CopyOnWriteArrayList<>();
    private ServiceController<KeyService> controller;
    private IKeyServiceAIDL service;

    @Before
    public void setUp() {
        controller = Robolectric.buildService(KeyService.class).create();
        // In the same process, asInterface returns the service's local binder object, so each call
        // runs directly on the test thread.
        service = IKeyServiceAIDL.Stub.asInterface(controller.get().onBind(new Intent()));
    }

    @After
    public void tearDown() {
        // Destroys the service after every test, including tests that already destroyed it
        // themselves.
        controller.destroy();
    }

    private static UsbDevice usbDevice(String name) {
        // UsbDevice has no public constructor; this builder is the platform's internal one,
        // reachable in Robolectric tests.
        return new UsbDevice.Builder(name, 0x1234, 0x5678, 0, 0, 0, "maker", "glass", "1",
                new UsbConfiguration[0], "serial", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "serial";
                    }
                });
    }

    private IKeyEventListener listener(String name) {
        return new IKeyEventListener.Stub() {
            @Override
            public void onKeyChanged(int status, int number) {
                // Records each call as "name status number", so both delivery and its arguments
                // can be compared as strings.
                received.add(name + " " + status + " " + number);
            }
        };
    }

    private void broadcast(String action, UsbDevice device) {
        LocalBroadcastManager.getInstance(controller.get())
                .sendBroadcast(new Intent(action).putExtra("device", device));
        // LocalBroadcastManager delivers through the main looper's handler, so without this idle
        // the service would not yet know the glass when open() runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int connectAndOpen(UsbDevice device) throws RemoteException {
        broadcast(CONNECT, device);
        // open() needs the connect broadcast first; an unannounced device gives 0, as the first
        // test shows.
        return service.open(device);
    }

    @Test
    public void openGivesTheDeviceKeyOfAConnectedGlassOnly() throws RemoteException {
        int deviceKey = connectAndOpen(glass);
        assertNotEquals(0, deviceKey);
        // Opening the same glass again returns the same key rather than a new one.
        assertEquals(deviceKey, service.open(glass));
        assertEquals(0, service.open(usbDevice("/dev/bus/usb/001/003")));
    }

    @Test
    public void keyChangesReachEveryRegisteredListener() throws RemoteException {
        int deviceKey = connectAndOpen(glass);
        IKeyEventListener first = listener("first");
        assertTrue(service.registerKeyEventLister(deviceKey, first));
        assertTrue(service.registerKeyEventLister(deviceKey, listener("second")));
        Key key = KeyManager.getInstance().get(deviceKey);

        key.report(1, 3);
        // Listener order is not fixed, so a set is compared, and the size check ensures that each
        // listener was called exactly once.
        assertEquals(new HashSet<>(Arrays.asList("first 1 3", "second 1 3")), new HashSet<>(received));
        assertEquals(2, received.size());

        received.clear();
        assertTrue(service.unregisterKeyEventListener(deviceKey, first));
        key.report(0, 3);
        assertEquals(Arrays.asList("second 0 3"), received);

        // A second unregister and a null listener both give false rather than throwing.
        assertFalse(service.unregisterKeyEventListener(deviceKey, first));
        assertFalse(service.registerKeyEventLister(deviceKey, null));
    }

    @Test
    public void releaseDisconnectAndDestroyEndTheKeys() throws Exception {
        int deviceKey = connectAndOpen(glass);
        service.registerKeyEventLister(deviceKey, listener("client"));
        Key key = KeyManager.getInstance().get(deviceKey);
        // release drops the Key from KeyManager. The report that follows, on the old reader, must
        // reach no listener.
        service.release(deviceKey);
        assertNull(KeyManager.getInstance().get(deviceKey));
        key.report(1, 1);

        connectAndOpen(glass);
        // Reconnecting puts a fresh Key under the same device key, since KeyManager.add creates
        // one only when none is present.
        key = KeyManager.getInstance().get(deviceKey);
        // releaseAll ends every key; received stays empty after both reports on released readers.
        service.releaseAll();
        assertNull(KeyManager.getInstance().get(deviceKey));
        key.report(1, 2);
        assertTrue(received.isEmpty());

        connectAndOpen(glass);
        broadcast(DISCONNECT, glass);
        // the disconnect runs on the service's own thread
        for (int i = 0; i < 100 && KeyManager.getInstance().get(deviceKey) != null; i++) {
            Thread.sleep(10);
        }
        assertNull(KeyManager.getInstance().get(deviceKey));

        controller.destroy();
        // After the service is destroyed, registering a listener gives false.
        assertFalse(service.registerKeyEventLister(deviceKey, listener("late")));
    }
}

/*
 * Runs both client paths once and prints what each returns, so the output can be read by hand. The
 * UnityManager part prints first pixel 214,214,214, euler [10.0, 20.0, 30.0], acceleration [0.5,
 * 0.2, 0.0] and "Fn key 1, then 0". The manager is stopped and destroyed before the key service
 * part begins. Unlike the tests, the glass is plugged in before the manager exists or starts.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selvovel.arsdklib.UnityManager;
import com.selvovel.glass3.core.key.IKeyEventListener;
import com.selvovel.glass3.core.key.IKeyServiceAIDL;
import com.selvovel.glass3.core.key.KeyManager;
import com.selvovel.glass3.core.key.KeyService;
import com.selvovel.glass3.core.sensor.SensorEvent;
import com.selvovel.glass3.platform.Glass3;
import com.selvovel.glass3.platform.SelvoVelGlass3SDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import nu.pattern.OpenCV;

/**
 * Does a Unity game's part, then a key service client's part, with a stand-in glass plugged in.
 * Run by README's example command; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        OpenCV.loadLocally();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Glass3 glass = SelvoVelGlass3SDK.getInstance().plugIn("G26", 7, 1);

        UnityManager unity = UnityManager.getInstance(activity);
        unity.enableStream(4, 2);
        unity.enableFrameCallback(true);
        unity.enableSensor();
        unity.start();
        // Prints the SDK version reported by the manager and the firmware version 7 given to
        // plugIn.
        System.out.println("SDK " + unity.getGlxssSDKVersion() + ", firmware " + unity.getFirmwareVersion());

        // 4 * 2 * 3 / 2 = 12 bytes: 8 Y bytes of 200 and 4 chroma bytes of 128.
        byte[] nv21 = new byte[4 * 2 * 3 / 2];
        Arrays.fill(nv21, 0, 8, (byte) 200);
        Arrays.fill(nv21, 8, 12, (byte) 128);
        glass.getCamera().sendFrame(nv21);
        if (unity.isHasNewFrame()) {
            byte[] rgb = unity.getFrameData();
            // Masking with 0xff prints unsigned values; without it, (byte) 214 would print as -42.
            System.out.println("frame, first pixel RGB " + (rgb[0] & 0xff) + "," + (rgb[1] & 0xff) + "," + (rgb[2] & 0xff));
        }
        glass.getSensor().send(new SensorEvent(64, new float[]{10, 20, 30}));
        System.out.println("euler " + Arrays.toString(unity.getSensorData()));
        glass.getSensor().send(new SensorEvent(1, new float[]{0.5f, 0.2f, 0}));
        System.out.println("acceleration " + Arrays.toString(unity.getSensorAccData()));
        glass.getKeys().pressFn();
        // The two calls run in order, so the first reads the Fn click and the second reads nothing
        // left.
        System.out.println("Fn key " + unity.getKeyEvent() + ", then " + unity.getKeyEvent());
        unity.stop();
        unity.destroy();

        KeyService service = Robolectric.buildService(KeyService.class).create().get();
        IKeyServiceAIDL keys = IKeyServiceAIDL.Stub.asInterface(service.onBind(new Intent()));
        // Same internal UsbDevice builder as in KeyServiceTest; the device name, vendor id and
        // product id make up the device key.
        UsbDevice usb = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0, "maker", "glass", "1",
                new UsbConfiguration[0], "serial", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "serial";
                    }
                });
        LocalBroadcastManager.getInstance(service)
                .sendBroadcast(new Intent("com.selvovel.glass3.sdk.device.connect").putExtra("device", usb));
        // Idling the main looper delivers the connect broadcast before open() is called.
        shadowOf(Looper.getMainLooper()).idle();
        int deviceKey = keys.open(usb);
        System.out.println("key service opened device key " + deviceKey);
        keys.registerKeyEventLister(deviceKey, new IKeyEventListener.Stub() {
            @Override
            public void onKeyChanged(int status, int number) {
                System.out.println("key changed: status " + status + ", number " + number);
            }
        });
        // Plays a key change from the glass's side; the listener above prints status 1 and number
        // 3.
        KeyManager.getInstance().get(deviceKey).report(1, 3);
        // Calls onDestroy directly, since no controller is kept for this service.
        service.onDestroy();
    }
}

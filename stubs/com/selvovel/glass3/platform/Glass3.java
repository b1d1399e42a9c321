// Stand-in for a glass, the hardware behind the glasses' SDK: its camera, display, sensors and
// Fn key. The device side (sendFrame, send, pressFn and the display's getters) stands for what
// the glass sends and shows.
package com.selvovel.glass3.platform;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.selvovel.glass3.core.camera.client.CameraException;
import com.selvovel.glass3.core.camera.client.CameraStatusListener;
import com.selvovel.glass3.core.camera.client.ICameraDevice;
import com.selvovel.glass3.core.camera.client.IFrameCallback;
import com.selvovel.glass3.core.key.client.IGlassKeyEvent;
import com.selvovel.glass3.core.key.client.KeyEventListener;
import com.selvovel.glass3.core.lcd.client.IGlassDisplay;
import com.selvovel.glass3.core.sensor.SensorEvent;
import com.selvovel.glass3.core.sensor.client.IGlassSensor;
import com.selvovel.glass3.core.sensor.client.SensorListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Glass3 implements IGlass3Device {
    public static final int KEY_FN = 1;

    private final FirmwareInfo firmwareInfo;
    private final int deviceId;
    private final Camera camera = new Camera();
    private final Display display = new Display();
    private final Sensor sensor = new Sensor();
    private final Keys keys = new Keys();

    Glass3(String projectName, int firmwareVersion, int deviceId) {
        this.firmwareInfo = new FirmwareInfo(projectName, firmwareVersion);
        this.deviceId = deviceId;
    }

    @Override
    public FirmwareInfo getFirmwareInfo() {
        return firmwareInfo;
    }

    @Override
    public int getDeviceId() {
        return deviceId;
    }

    public Camera getCamera() {
        return camera;
    }

    public Display getDisplay() {
        return display;
    }

    public Sensor getSensor() {
        return sensor;
    }

    public Keys getKeys() {
        return keys;
    }

    public static class Camera implements ICameraDevice {
        private CameraStatusListener listener;
        private volatile IFrameCallback callback;
        private boolean open;
        private boolean connected;
        private int width;
        private int height;

        ICameraDevice open(CameraStatusListener listener) {
            this.listener = listener;
            open = true;
            listener.onCameraOpened();
            return this;
        }

        @Override
        public void setPreviewSize(int width, int height, int fps) throws CameraException {
            this.width = width;
            this.height = height;
        }

        @Override
        public void setFrameCallback(IFrameCallback callback, int pixelFormat) throws CameraException {
            this.callback = callback;
        }

        @Override
        public void connect() throws CameraException {
            if (!open) {
                throw new CameraException("camera is closed");
            }
            connected = true;
            listener.onCameraConnected();
        }

        @Override
        public void disconnect() throws CameraException {
            connected = false;
            listener.onCameraDisconnected();
        }

        @Override
        public void release() {
            connected = false;
            open = false;
            callback = null;
            listener.onCameraClosed();
        }

        public boolean isOpen() {
            return open;
        }

        /**
         * Device side: the camera sends one NV21 frame of the preview size. It reaches the frame
         * callback while the camera is connected.
         */
        public void sendFrame(byte[] nv21) {
            if (nv21.length != width * height * 3 / 2) {
                throw new IllegalArgumentException("not a " + width + "x" + height + " NV21 frame");
            }
            IFrameCallback c = callback;
            if (connected && c != null) {
                c.onFrameAvailable(nv21);
            }
        }
    }

    /**
     * Keeps what it is told, so it can be read back. What the glass shows is a view moved into
     * the glass's own screen, or the whole screen of the activity.
     */
    public static class Display implements IGlassDisplay {
        private boolean switchOn;
        private boolean backLightAuto = true;
        private int luminance = 4;
        private FrameLayout screen;
        private View shown;

        @Override
        public void setSwitch(boolean on) {
            switchOn = on;
        }

        @Override
        public void setBackLightAuto(boolean auto) {
            backLightAuto = auto;
        }

        @Override
        public boolean setLuminance(int luminance) {
            if (luminance < 0 || luminance > 5) {
                return false;
            }
            this.luminance = luminance;
            return true;
        }

        @Override
        public void createCaptureScreen(Context context, View view) {
            if (screen == null) {
                screen = new FrameLayout(context);
            }
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            screen.removeAllViews();
            screen.addView(view);
            shown = view;
        }

        @Override
        public void createCaptureScreen(Context context) {
            shown = ((Activity) context).getWindow().getDecorView();
        }

        @Override
        public void stopCaptureScreen() {
            shown = null;
        }

        public boolean isSwitchOn() {
            return switchOn;
        }

        public boolean isBackLightAuto() {
            return backLightAuto;
        }

        public int getLuminance() {
            return luminance;
        }

        /**
         * What the glass shows: the captured view, the activity's decor view for the whole
         * screen, or null.
         */
        public View getShownView() {
            return shown;
        }
    }

    public static class Sensor implements IGlassSensor {
        private final Map<SensorListener, Integer> listeners = new ConcurrentHashMap<>();
        private volatile boolean acceleration;
        private volatile boolean euler;

        @Override
        public void registerSensorLister(int typeMask, SensorListener listener) {
            listeners.put(listener, typeMask);
        }

        @Override
        public void unregisterSensorListener(SensorListener listener) {
            listeners.remove(listener);
        }

        @Override
        public void setAccelerationSwitch(boolean on) {
            acceleration = on;
        }

        @Override
        public void setEulerSwitch(boolean on) {
            euler = on;
        }

        /**
         * Device side: the glass sends an event to each listener whose mask holds its type.
         * Acceleration (1) and euler (64) events are sent only while switched on.
         */
        public void send(SensorEvent event) {
            int type = event.getSensorType();
            if ((type == 1 && !acceleration) || (type == 64 && !euler)) {
                return;
            }
            for (Map.Entry<SensorListener, Integer> entry : listeners.entrySet()) {
                if ((entry.getValue() & type) != 0) {
                    entry.getKey().onSensorChanged(event);
                }
            }
        }
    }

    public static class Keys implements IGlassKeyEvent {
        private final CopyOnWriteArrayList<KeyEventListener> listeners = new CopyOnWriteArrayList<>();
        private volatile OnGlxssClickListener fnListener;

        @Override
        public void registerKeyEventLister(KeyEventListener listener) {
            listeners.addIfAbsent(listener);
        }

        @Override
        public void setOnGlxssFnClickListener(OnGlxssClickListener listener) {
            fnListener = listener;
        }

        /**
         * Device side: the Fn key goes down (1) and up (0), which is a click.
         */
        public void pressFn() {
            for (KeyEventListener listener : listeners) {
                listener.onKeyChanged(KEY_FN, 1);
            }
            for (KeyEventListener listener : listeners) {
                listener.onKeyChanged(KEY_FN, 0);
            }
            OnGlxssClickListener l = fnListener;
            if (l != null) {
                l.onClick(KEY_FN);
            }
        }
    }
}

/*
 * Connects the glass SDK to the BaseHandler interface: open() starts SDK setup, and connectDevice,
 * run on the UI thread and from the SDK's device-connect callback, takes the first listed glass
 * and gets its camera, display, sensor and key clients. It then opens the parts that the inherited
 * attached, displayEnabled and sensorEnabled flags allow. Camera frames and sensor readings go out
 * through the inherited frameListener and sensorListener, while an Fn click sets fnClicked for
 * polling through getKeyEvent. The static isExecuteDeviceConnect flag gates reconnection and is
 * cleared by close() and by a device disconnect.
 */
package com.selvovel.arsdklib;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.selvovel.arsdklib.base.BaseHandler;
import com.selvovel.glass3.core.camera.client.CameraException;
import com.selvovel.glass3.core.camera.client.CameraStatusListener;
import com.selvovel.glass3.core.camera.client.ICameraClient;
import com.selvovel.glass3.core.camera.client.ICameraDevice;
import com.selvovel.glass3.core.camera.client.IFrameCallback;
import com.selvovel.glass3.core.key.client.IGlassKeyEvent;
import com.selvovel.glass3.core.key.client.IKeyEventClient;
import com.selvovel.glass3.core.key.client.KeyEventListener;
import com.selvovel.glass3.core.lcd.client.IGlassDisplay;
import com.selvovel.glass3.core.lcd.client.ILCDClient;
import com.selvovel.glass3.core.sensor.SensorEvent;
import com.selvovel.glass3.core.sensor.client.IGlassSensor;
import com.selvovel.glass3.core.sensor.client.ISensorClient;
import com.selvovel.glass3.core.sensor.client.SensorListener;
import com.selvovel.glass3.platform.ConnectionStatusListener;
import com.selvovel.glass3.platform.GlassException;
import com.selvovel.glass3.platform.IGlass3Device;
import com.selvovel.glass3.platform.SelvoVelGlass3SDK;
import com.selvovel.glxss.common.exception.BaseException;
import com.selvovel.glxss.common.utils.LogUtil;
import com.selvovel.glxss.common.utils.ToastUtils;

import java.util.List;

/**
 * Glxss-backed device. It opens the camera, display, sensors and Fn key through the glass SDK,
 * depending on the attached, displayEnabled and sensorEnabled flags.
 */
public class GlxssDevice extends BaseHandler implements IGlassKeyEvent.OnGlxssClickListener {
    private IGlass3Device device;
    private ICameraClient cameraClient;
    private ILCDClient lcdClient;
    private ISensorClient sensorClient;
    private IKeyEventClient keyEventClient;
    private List<IGlass3Device> devices;
    private ICameraDevice cameraDevice;
    private IGlassDisplay glassDisplay;
    private IGlassSensor glassSensor;
    private IGlassKeyEvent glassKeyEvent;
    private static String logTag = "GlxssDevice";
    /**
     * Set to 1 by onClick and reset to 0 by getKeyEvent, so it works as a read-and-clear flag.
     */
    public int fnClicked = 0;
    /**
     * Static, so it is shared by all instances. It becomes true only when every open step
     * succeeds. Until a disconnect or close() clears it, connectDevice does nothing.
     */
    private static boolean isExecuteDeviceConnect = false;

    /**
     * Passed to openCamera. Only onCameraConnected acts, by installing the frame callback; the
     * other events just log.
     */
    CameraStatusListener cameraStatusListener = new CameraStatusListener() {
        @Override
        public void onCameraOpened() {
            MyLog.d(logTag, "CameraStatusListener#onCameraOpened");
        }

        @Override
        public void onCameraConnected() {
            MyLog.d(logTag, "CameraStatusListener#onCameraConnected");

            try {
                cameraDevice.setFrameCallback(new IFrameCallback() {
                    @Override
                    public void onFrameAvailable(byte[] bytes) {
                        // The listener is looked up for each frame, so one set later still gets
                        // the frames that follow; frames that arrive while none is set are dropped
                        // after a log line.
                        if (frameListener != null) {
                            frameListener.setFrameData(bytes);
                        } else {
                            MyLog.d(logTag, "Frame listener not found!");
                        }
                    }
                }, 5);
            } catch (CameraException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onCameraDisconnected() {
            MyLog.d(logTag, "CameraStatusListener#onCameraDisconnected");
        }

        @Override
        public void onCameraClosed() {
            MyLog.d(logTag, "CameraStatusListener#onCameraClosed");
        }

        @Override
        public void onError(int code) {
            MyLog.d(logTag, "CameraStatusListener#onError");
        }
    };

    /**
     * Routes events by sensor type: 64 goes to setSensorData and 1 goes to setAccelerationData.
     * Other types, and any event that arrives while sensorListener is null, are dropped.
     */
    private SensorListener glassSensorListener = new SensorListener() {
        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {

            switch (sensorEvent.getSensorType()) {
                case 64:
                    if (sensorListener != null) {
                        sensorListener.setSensorData(sensorEvent);
                    }
                    break;
                case 1:
                    if (sensorListener != null) {
                        sensorListener.setAccelerationData(sensorEvent);
                    }
                    break;
            }

        }
    };
    /**
     * Registered in bindKeyEvents, but its body is empty, so key changes are ignored here; Fn
     * clicks reach onClick instead.
     */
    private KeyEventListener keyEventListener = new KeyEventListener() {
        @Override
        public void onKeyChanged(int keyCode, int action) {

        }
    };

    /**
     * Reads ARSDKManager's static context when built, so that context must already be set.
     */
    public GlxssDevice() {
        super(ARSDKManager.getContext());
    }

    @Override
    public void disableDisplay() {
        ((Activity) ARSDKManager.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (glassDisplay != null) {
                    glassDisplay.stopCaptureScreen();
                }
            }
        });
        super.disableDisplay();
    }

    /**
     * An early return leaves the flag false, so the next call tries the whole setup again.
     * Exceptions from the client lookup are printed, and the open steps below still run with
     * whatever fields were set; each step checks its own fields for null.
     */
    void connectDevice() {
        MyLog.d(logTag, "doDeviceConnect(" + isExecuteDeviceConnect + ")");
        if (!isExecuteDeviceConnect) {
            try {
                // Returns before any field changes, so a call made before the service is up has no
                // effect.
                if (!SelvoVelGlass3SDK.getInstance().isServiceConnected()) {
                    LogUtil.e("服务尚未连接.");
                    return;
                }
                devices = SelvoVelGlass3SDK.getInstance().getGlass3DeviceList();
                if (devices == null || devices.size() <= 0) {
                    return;
                }
                // Only the first listed device is used; any others in the list are ignored.
                device = devices.get(0);
                cameraClient = (ICameraClient) SelvoVelGlass3SDK.getInstance().getGlass3Client(2);
                lcdClient = (ILCDClient) SelvoVelGlass3SDK.getInstance().getGlass3Client(3);
                sensorClient = (ISensorClient) SelvoVelGlass3SDK.getInstance().getGlass3Client(4);
                keyEventClient = (IKeyEventClient) SelvoVelGlass3SDK.getInstance().getGlass3Client(5);

                setName(device.getFirmwareInfo().projectName);
                setFirmwareVersion(device.getFirmwareInfo().version);
            } catch (GlassException e) {
                e.printStackTrace();
            } catch (BaseException e) {
                e.printStackTrace();
            }

            // The key binding result is ignored, so only the camera, display and sensor steps
            // decide the flag.
            boolean bC = true, bD = true, bS = true;
            // A disabled part counts as a success. For example, with attached false, display
            // enabled and opened, and sensor disabled, the result is true && true && true, so the
            // flag becomes true.
            if (attached) {
                bC = openCamera();
            }

            if (displayEnabled) {
                bD = openDisplay();
            }

            if (sensorEnabled) {
                bS = openSensor();
            }

            bindKeyEvents();

            // If one step fails, for example openSensor returns false, the flag stays false and
            // the next connectDevice repeats every enabled step; openCamera then releases the
            // camera it opened before.
            isExecuteDeviceConnect = bC && bD && bS;
            MyLog.d(logTag, "bC = " + bC + ", bD = " + bD + ", bS = " + bS + ", isExecuteDeviceConnect = " + isExecuteDeviceConnect);
        }
    }

    /**
     * Registers both listeners each time a key event object is present. The boolean result is
     * ignored by connectDevice.
     */
    private boolean bindKeyEvents() {
        boolean bK = false;
        try {
            if (device != null && keyEventClient != null) {
                this.glassKeyEvent = keyEventClient.getGlassKeyEvent(device);
            }
        } catch (BaseException e) {
            e.printStackTrace();
        }
        if (glassKeyEvent != null) {
            glassKeyEvent.registerKeyEventLister(keyEventListener);
            glassKeyEvent.setOnGlxssFnClickListener(this);
            bK = true;
        }

        return bK;
    }

    private void initSdk() {
        MyLog.d(logTag, "init()");

        ((Activity) ARSDKManager.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                connectDevice();
            }
        });

        SelvoVelGlass3SDK.getInstance().init(ARSDKManager.getContext(), new ConnectionStatusListener() {
            @Override
            public void onServiceConnected(List<IGlass3Device> iGlass3Devices) {
                MyLog.d(logTag, "onServiceConnected");
            }

            @Override
            public void onServiceDisconnected() {
                MyLog.d(logTag, "onServiceDisconnected");
            }

            @Override
            public void onDeviceConnect(IGlass3Device iGlass3Device) {
                MyLog.d(logTag, "onDeviceConnect(" + iGlass3Device + ")");
                // While the flag stays true, repeated connect reports do nothing.
                connectDevice();
            }

            @Override
            public void onDeviceDisconnect(IGlass3Device iGlass3Device) {
                MyLog.d(logTag, "onDeviceDisconnect(" + iGlass3Device + ")");

                // Clearing the flag first lets the next onDeviceConnect run the full setup again.
                isExecuteDeviceConnect = false;
                if (iGlass3Device != null) {
                    ToastUtils.showLong(ARSDKManager.getContext(), "onDeviceDisconnect deviceId = " + iGlass3Device.getDeviceId());
                    LogUtil.i(logTag, "onDeviceDisconnect deviceId = " + iGlass3Device.getDeviceId());
                }

                if (glassDisplay != null) {
                    glassDisplay.stopCaptureScreen();
                    // Dropping the display makes the next openDisplay fetch a new one instead of
                    // reusing this one.
                    glassDisplay = null;
                }

                if (attached) {
                    releaseCamera();
                }

                // Moves the view out of its current parent and back into the activity content with
                // the same layout params, the same step that setView(null) takes.
                if (view != null) {
                    ViewGroup.LayoutParams params = view.getLayoutParams();
                    ((ViewGroup) view.getParent()).removeView(view);
                    ((Activity) ARSDKManager.getContext()).addContentView(view, params);
                }
            }

            @Override
            public void onError(int i, String s) {
                MyLog.d(logTag, "onError");
                MyLog.d(logTag, s);
            }
        });
    }

    @Override
    public boolean openDisplay() {
        // The result is true when glassDisplay is non-null after the lookup, and only then is the
        // display switched on, set to manual backlight and given a capture screen.
        boolean b = false;
        try {
            if (device != null && lcdClient != null) {
                glassDisplay = lcdClient.getGlassDisplay(device);
            }
        } catch (BaseException e) {
            e.printStackTrace();
        }

        if (glassDisplay != null) {
            b = true;

            glassDisplay.setSwitch(true);
            glassDisplay.setBackLightAuto(false);
            // Applies the stored level to this display. setLevel normalises it again, which leaves
            // any value from 0 to 5 unchanged.
            setLevel(luminance);

            // With a view the capture is built on it and exceptions are caught; without one the
            // single-argument form is used.
            if (view != null) {
                try {
                    glassDisplay.createCaptureScreen(ARSDKManager.getContext(), view);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                glassDisplay.createCaptureScreen(ARSDKManager.getContext());
            }

            MyLog.d(logTag, "mGlassDisplay.createCaptureScreen(" + ARSDKManager.getContext() + ", " + view + ")");
        }

        MyLog.d(logTag, "openDisplay(" + b + ")");
        return b;
    }

    @Override
    public void setView(View v) {
        // Only clearing an existing view moves it: the view goes back into the activity content
        // before the base class receives null. Setting a non-null view moves nothing here.
        if (v == null && view != null) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            ((ViewGroup) view.getParent()).removeView(view);
            ((Activity) ARSDKManager.getContext()).addContentView(view, params);
        }

        super.setView(v);
    }

    /**
     * Holds the last level set, starting at 4, and keeps it across display reconnects so
     * openDisplay can apply it again.
     */
    private int luminance = 4;

    @Override
    public void setLevel(int l) {
        // levels 0 to 5 are passed through, anything else falls back to 4
        switch (l) {
            case 0:
                luminance = 0;
                break;
            case 1:
                luminance = 1;
                break;
            case 2:
                luminance = 2;
                break;
            case 3:
                luminance = 3;
                break;
            case 5:
                luminance = 5;
                break;
            default:
                luminance = 4;
                break;
        }

        boolean b = false;
        // With no display open the level is only stored, and the next openDisplay applies it.
        if (glassDisplay != null) {
            b = glassDisplay.setLuminance(luminance);
        }
        MyLog.d(logTag, "setLuminance(" + luminance + ")" + "boolean ====== " + b);
    }

    @Override
    public boolean open() {
        // initSdk runs once for each ready cycle, so a second open() without close() does nothing;
        // the method returns true in every case.
        if (!ready) {
            initSdk();
            ready = true;
        }
        return true;
    }

    @Override
    public void close() {
        if (ready) {
            // closeCamera removes the frame callback and disconnects before releaseCamera releases
            // the device. The display is not touched on this path.
            closeCamera();
            releaseCamera();
            ready = false;
            // Clearing the shared flag lets the next open and connectDevice run the full setup
            // again.
            isExecuteDeviceConnect = false;
            releaseSensor();
        }
    }

    @Override
    public boolean canStart() {
        return ready;
    }

    private void releaseSensor() {
        if (glassSensor != null) {
            glassSensor.unregisterSensorListener(glassSensorListener);
            glassSensor = null;
        }
    }

    private void releaseCamera() {
        MyLog.d(logTag, "releaseCamera");
        if (cameraDevice != null) {
            cameraDevice.release();
            cameraDevice = null;
        }
    }

    /**
     * Any existing camera is released first, so only one stays open. The result is true only when
     * opening and setup finish. The preview size is read at this moment.
     */
    private boolean openCamera() {
        boolean b = false;

        if (cameraDevice != null) {
            cameraDevice.release();
            cameraDevice = null;
        }

        if(device != null && cameraClient != null){
            try {
                cameraDevice = cameraClient.openCamera(device, cameraStatusListener);
                cameraDevice.setPreviewSize(ARSDKManager.getPreviewWidth(), ARSDKManager.getPreviewHeight(), 30);
                // When Globals.frameCallbackEnabled is false the camera is opened and sized but
                // connect() is not called here; the frame callback itself is set only in
                // onCameraConnected.
                if (Globals.frameCallbackEnabled) {
                    cameraDevice.connect();
                }
                // Reached only when every call above returns without an exception. A
                // CameraException from setPreviewSize leaves cameraDevice set but the result
                // false.
                b = true;
            } catch (CameraException e) {
                LogUtil.e(logTag, e);
            } catch (BaseException e) {
                e.printStackTrace();
            }
        }

        MyLog.d(logTag, "openCamera(" + b + ")");
        return b;
    }

    /**
     * Stops frame delivery and disconnects but keeps cameraDevice; releaseCamera releases it and
     * clears the field.
     */
    private void closeCamera() {
        MyLog.d(logTag, "closeCamera");

        if (cameraDevice != null) {
            try {
                cameraDevice.setFrameCallback(null, 5);
                cameraDevice.disconnect();
            } catch (CameraException e) {
                e.printStackTrace();
            }

        }
    }

    private boolean openSensor() {
        boolean b = false;

        // The listener is removed from the previous sensor object before a new one is fetched.
        if (glassSensor != null) {
            glassSensor.unregisterSensorListener(glassSensorListener);
        }

        try {
            if(device != null && sensorClient != null){
                glassSensor = sensorClient.getGlassSensor(device);
                glassSensor.registerSensorLister(239, glassSensorListener);
                glassSensor.setAccelerationSwitch(true);
                glassSensor.setEulerSwitch(true);
                // Becomes true only after the listener is registered and both switches are turned
                // on.
                b = true;
            }
        } catch (BaseException e) {
            e.printStackTrace();
        }

        MyLog.d(logTag, "openSensor(" + b + ")");
        return b;
    }

    /**
     * The key index is ignored, and several clicks before a poll count as one.
     */
    @Override
    public void onClick(int i) {
        fnClicked = 1;
    }

    @Override
    public int getKeyEvent() {
        // The value 1 is returned first, then the finally block resets the field. For example, a
        // click followed by two calls returns 1 and then 0.
        try {
            if (fnClicked == 1) {
                return fnClicked;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            fnClicked = 0;
        }
        return fnClicked;
    }
}

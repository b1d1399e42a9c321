/*
 * Drives ARSDKManager and its device, and buffers the data they produce so it can be polled. The
 * constructor gets the shared ARSDKManager and selects a device; enableStream sets the preview
 * size, builds the frame dispatcher and registers this object with it, and enableSensor registers
 * it with the device. Camera and sensor callbacks store the newest data under frameLock and
 * sensorLock and raise hasNewFrame or hasNewSensorData; the getters clear those flags and return
 * the data, with frames turned from NV21 into RGB through OpenCV. Screen mode changes run on the
 * UI thread, and screenBusy turns away a new request while one is pending.
 */
package com.selvovel.arsdklib;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.selvovel.arsdklib.listener.FrameDataListener;
import com.selvovel.arsdklib.listener.SensorDataListener;
import com.selvovel.glass3.core.sensor.SensorEvent;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class UnityManager implements FrameDataListener, SensorDataListener {
    private static UnityManager instance;
    private ARSDKManager sdk;
    private Context context;
    private View view;
    private float[] sensorValues;
    private float[] accelerationValues;
    private byte[] frameData;
    private Object frameLock = new Object();
    private Object sensorLock = new Object();
    private Mat rgbMat;
    private Mat yuvMat;
    private byte[] rgbData;
    private boolean hasNewFrame;
    private boolean hasNewSensorData;
    private boolean screenBusy = false;
    String logTag;
    private boolean accelerating;
    private String deviceName;

    public UnityManager(Context context) {
        this.logTag = "UnityManager";
        this.accelerating = false;
        this.deviceName = "";
        this.context = context;
        this.sdk = ARSDKManager.getInstance(this.context);
        this.sensorValues = new float[3];
        this.accelerationValues = new float[3];
        this.enableDevice();
    }

    /**
     * Buffers follow the static preview size, which openCamera also reads. For 1280x720, yuvMat
     * has 720/2*3 = 1080 rows of 1280 single bytes, which is 1,382,400 bytes for the NV21 layout
     * of full-size luma plus interleaved chroma. rgbMat is 720x1280 with 3 channels, and rgbData
     * holds 1280*720*3 = 2,764,800 bytes.
     */
    private void initBuffers() {
        int w = ARSDKManager.getPreviewWidth();
        int h = ARSDKManager.getPreviewHeight();
        sdk.getStream().addListener(this);
        rgbMat = new Mat(h, w, CvType.CV_8UC3);
        yuvMat = new Mat(h / 2 * 3, w, CvType.CV_8UC1);
        rgbData = new byte[w * h * 3];
    }

    /**
     * Clears both static singletons, so the next getInstance calls build new objects; the device
     * is not stopped here.
     */
    public void destroy() {
        if (this.sdk != null) {
            this.sdk.release();
        }

        instance = null;
    }

    private void applyResolution(int w, int h) {
        ARSDKManager.setPreviewWidth(w);
        ARSDKManager.setPreviewHeight(h);
    }

    /**
     * The first call builds the manager; later calls only update the context, both here and in
     * ARSDKManager.
     */
    public static UnityManager getInstance(Context context) {
        if (instance == null) {
            instance = new UnityManager(context);
        } else {
            instance.setContext(context);
        }

        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
        ARSDKManager.setContext(context);
    }

    public void enableDevice() {
        this.enableDevice(0);
    }

    /**
     * This deviceType indexes DeviceType.values(): 0 is Glxss and 1 is Android. A value outside 0..1
     * throws ArrayIndexOutOfBoundsException. Android leaves the device null.
     */
    public void enableDevice(int deviceType) {
        if (this.sdk.getDevice() == null) {
            this.sdk.selectDevice(ARSDKManager.DeviceType.values()[deviceType]);
        }
    }

    /**
     * When a stream already exists this only calls attach() on the device; otherwise a stream is
     * built with the current static size.
     */
    public void enableStream() {
        if (this.sdk.getStream() != null) {
            this.sdk.getDevice().attach();
        } else {
            this.enableStream(ARSDKManager.getPreviewWidth(), ARSDKManager.getPreviewHeight());
        }

    }

    public void enableFrameCallback(boolean isEnabled) {
        // openCamera reads this flag only when it opens the camera.
        Globals.frameCallbackEnabled = isEnabled;
    }

    /**
     * Does nothing once a stream exists, so the size from the first call is kept. For example,
     * enableStream(640, 480) after a 1280x720 stream keeps the 1280x720 buffers.
     */
    public void enableStream(int w, int h) {
        if (this.sdk.getStream() == null) {
            this.applyResolution(w, h);
            this.sdk.enableStream();
            this.initBuffers();
        }

    }

    /**
     * Returns without doing anything while a screen change is pending. If a view is set, sync mode
     * is first posted to the UI thread, and the device display is then disabled without waiting
     * for that post to run.
     */
    public void disableDisplay() {
        if (this.screenBusy) {
            return;
        }

        if (this.sdk.getDevice().getView() != null) {
            this.enableScreenSync();
        }

        this.sdk.getDevice().disableDisplay();
    }

    /**
     * Returns true once the change is posted, not once it is done, and false while another change
     * is pending. The posted step clears the device view, which puts it back into the activity,
     * then enables and reopens the display and clears screenBusy.
     */
    public boolean enableScreenSync() {
        try {
            if (this.screenBusy) {
                return false;
            }

            this.screenBusy = true;
            ((Activity) this.context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UnityManager.this.sdk.getDevice().setView(null);
                    UnityManager.this.sdk.getDevice().enableDisplay();
                    UnityManager.this.sdk.getDevice().openDisplay();
                    UnityManager.this.screenBusy = false;
                }
            });
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            this.screenBusy = false;
            return false;
        }
    }

    /**
     * Returns false unless a view was stored with setView.
     */
    public boolean enableScreenExtend() {
        return this.view != null ? this.enableScreenExtend(this.view) : false;
    }

    /**
     * Works like enableScreenSync but hands v to the device, so openDisplay builds its capture
     * screen on that view.
     */
    public boolean enableScreenExtend(View v) {
        try {
            if (this.screenBusy) {
                return false;
            }

            this.screenBusy = true;
            ((Activity) this.context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UnityManager.this.sdk.getDevice().setView(v);
                    UnityManager.this.sdk.getDevice().enableDisplay();
                    UnityManager.this.sdk.getDevice().openDisplay();
                    UnityManager.this.screenBusy = false;
                }
            });
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            this.screenBusy = false;
            return false;
        }
    }

    public void enableSensor() {
        this.sdk.getDevice().enableSensor();
        this.sdk.getDevice().setSensorListener(this);
    }

    public void disableSensor() {
        this.sdk.getDevice().disableSensor();
    }

    /**
     * Blocks the calling thread for one second after starting the device, and also when sdk is
     * null.
     */
    public void start() {
        if (this.sdk != null) {
            this.sdk.start();
        }

        try {
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    public void stop() {
        if (this.sdk != null) {
            this.sdk.stop();
        }

        try {
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    /**
     * Keeps a reference to the array, so a newer frame replaces one that was not yet read.
     */
    @Override
    public void setFrameData(byte[] data) {
        synchronized (this.frameLock) {
            this.frameData = data;
            this.hasNewFrame = true;
        }
    }

    public boolean isHasNewFrame() {
        return this.hasNewFrame;
    }

    /**
     * Needs enableStream to have built the buffers and at least one frame to have arrived. The
     * copy into yuvMat happens under the lock and the conversion outside it; the same rgbData
     * array is returned on every call and is overwritten by the next one.
     */
    public byte[] getFrameData() {
        synchronized (this.frameLock) {
            this.hasNewFrame = false;
            this.yuvMat.put(0, 0, this.frameData);
        }

        // convert the YUV camera frame into the 3-channel image buffer
        Imgproc.cvtColor(this.yuvMat, this.rgbMat, Imgproc.COLOR_YUV2RGB_NV21);
        this.rgbMat.get(0, 0, this.rgbData);
        return this.rgbData;
    }

    public View getView() {
        return this.view;
    }

    public void setView(View view) {
        this.view = view;
    }

    @Override
    public void setSensorData(SensorEvent event) {
        // Takes the first three values of the event, and a null event clears the new-data flag.
        synchronized (this.sensorLock) {
            if (event != null) {
                this.sensorValues[0] = event.getValues()[0];
                this.sensorValues[1] = event.getValues()[1];
                this.sensorValues[2] = event.getValues()[2];
                this.hasNewSensorData = true;
            } else {
                this.hasNewSensorData = false;
            }

        }
    }

    @Override
    public void setAccelerationData(SensorEvent event) {
        synchronized (this.sensorLock) {
            if (event != null) {
                this.accelerationValues[0] = event.getValues()[0];
                this.accelerationValues[1] = event.getValues()[1];
                this.accelerationValues[2] = event.getValues()[2];
                this.hasNewSensorData = true;
                // The name is read on the first acceleration event; if it comes back empty it is
                // read again on the next one.
                if (this.deviceName.isEmpty()) {
                    this.deviceName = this.sdk.getDevice().getName();
                    Log.e(this.logTag, "deviceID === " + this.deviceName);
                }

                // With values (0.5, 0.2, 0.0), the first name check compares against 1.0 and gives
                // false, while the second compares against 0.1 and gives true because 0.5 > 0.1. A
                // name that matches neither check leaves accelerating unchanged.
                if (this.deviceName.contains("G26")) {
                    if (Math.abs(this.accelerationValues[0]) > 1.0F || Math.abs(this.accelerationValues[1]) > 1.0F || Math.abs(this.accelerationValues[2]) > 1.0F) {
                        this.accelerating = true;
                    } else {
                        this.accelerating = false;
                    }
                } else if (this.deviceName.contains("R10")) {
                    if (Math.abs(this.accelerationValues[0]) > 0.1F || Math.abs(this.accelerationValues[1]) > 0.1F || Math.abs(this.accelerationValues[2]) > 0.1F) {
                        this.accelerating = true;
                    } else {
                        this.accelerating = false;
                    }
                }
            } else {
                this.hasNewSensorData = false;
            }

        }
    }

    public boolean isHasNewSensorData() {
        return this.hasNewSensorData;
    }

    /**
     * Returns the internal array, which later events overwrite in place. Both getters clear the
     * one shared flag, so reading either one clears it for both.
     */
    public float[] getSensorData() {
        synchronized (this.sensorLock) {
            float[] v = this.sensorValues;
            this.hasNewSensorData = false;
            return v;
        }
    }

    public float[] getSensorAccData() {
        synchronized (this.sensorLock) {
            float[] v = this.accelerationValues;
            this.hasNewSensorData = false;
            return v;
        }
    }

    /**
     * GlxssDevice.setLevel turns any value outside 0 to 5 into 4.
     */
    public void setLuminance(int l) {
        this.sdk.getDevice().setLevel(l);
    }

    /**
     * Polls and clears the Fn click: 1 once after a click, then 0.
     */
    public int getKeyEvent() {
        return this.sdk.getDevice().getKeyEvent();
    }

    public void showToast(String msg) {
        if (this.context != null) {
            Toast.makeText(this.context, msg, Toast.LENGTH_SHORT).show();
        }

    }

    public int getFirmwareVersion() {
        return this.sdk.getDevice().getFirmwareVersion();
    }

    public String getGlxssSDKVersion() {
        return "3.0.8.1";
    }
}

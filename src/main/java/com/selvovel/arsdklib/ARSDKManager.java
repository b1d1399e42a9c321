/*
 * Keeps one shared manager that owns the current device handler and an optional frame dispatcher,
 * plus static context and preview size that other classes read directly. getInstance creates the
 * manager once and selects the Glxss device by default; later calls only replace the static
 * context. The context must be set before a GlxssDevice is built because its constructor reads it,
 * so the constructor sets it before initDefaultDevice runs.
 */
package com.selvovel.arsdklib;

import android.content.Context;

import com.selvovel.arsdklib.base.BaseHandler;

public class ARSDKManager {
    private BaseHandler device;
    private FrameDispatcher stream;
    private static ARSDKManager instance;
    private static String logTag = "ARSDKManager";
    private static Context context;
    private static int previewWidth = 1280;
    private static int previewHeight = 720;

    public ARSDKManager(Context context) {
        this.setContext(context);
    }

    public static Context getContext() {
        return context;
    }

    public static int getPreviewWidth() {
        return previewWidth;
    }

    public static void setPreviewWidth(int w) {
        previewWidth = w;
    }

    public static int getPreviewHeight() {
        return previewHeight;
    }

    public static void setPreviewHeight(int h) {
        previewHeight = h;
    }

    public void start() {
        this.getDevice().open();
    }

    public void stop() {
        if (this.device != null) {
            this.device.close();
        }

    }

    public BaseHandler getDevice() {
        return this.device;
    }

    public void setDevice(BaseHandler device) {
        this.device = device;
    }

    /**
     * Clears only the static instance, so the next getInstance builds a new manager and a new
     * device; the current device is not closed here.
     */
    public void release() {
        instance = null;
    }

    public static ARSDKManager getInstance(Context c) {
        MyLog.d(logTag, "Context:" + c);
        if (instance == null) {
            instance = new ARSDKManager(c);
            instance.initDefaultDevice();
        } else {
            setContext(c);
        }

        return instance;
    }

    public static void setContext(Context c) {
        context = c;
    }

    public void initDefaultDevice() {
        this.selectDevice(ARSDKManager.DeviceType.Glxss);
    }

    /**
     * Only Glxss builds a handler; any other type stores null and replaces whatever device was
     * held before.
     */
    public void selectDevice(ARSDKManager.DeviceType type) {
        BaseHandler device = null;
        if (type == DeviceType.Glxss) {
            device = new GlxssDevice();
        }

        this.setDevice(device);
    }

    /**
     * The dispatcher wraps the device held at this moment and replaces any earlier dispatcher.
     */
    public void enableStream() {
        this.setStream(new FrameDispatcher(this.getDevice()));
        MyLog.d(logTag, "enableStream()");
    }

    public FrameDispatcher getStream() {
        return this.stream;
    }

    public void setStream(FrameDispatcher stream) {
        this.stream = stream;
    }

    public enum DeviceType {
        Glxss,
        Android
    }
}

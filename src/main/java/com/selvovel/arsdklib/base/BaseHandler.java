/*
 * Holds the shared state of a device handler as flags and values that the setters and toggles
 * write and the getters read. The base methods only record state or return fixed values and do no
 * device work. Subclasses must supply close and canStart. Frame and sensor data reach consumers
 * through the two listener fields.
 */
package com.selvovel.arsdklib.base;

import android.content.Context;
import android.view.View;

import com.selvovel.arsdklib.listener.FrameDataListener;
import com.selvovel.arsdklib.listener.SensorDataListener;

public abstract class BaseHandler {

    /**
     * Set only by open; nothing in the base class clears it again.
     */
    protected boolean ready = false;
    protected boolean displayEnabled = false;
    protected boolean attached = false;
    protected boolean sensorEnabled = false;

    /**
     * Starts as an empty string, so getName returns null only if setName was given null.
     */
    protected String name = "";
    protected View view;
    protected int level = 0;
    protected int firmwareVersion = 0;

    protected Context context;

    /**
     * Null until setFrameListener is called; FrameDispatcher's constructor sets it to the
     * dispatcher.
     */
    protected FrameDataListener frameListener;
    protected SensorDataListener sensorListener;

    public BaseHandler(Context context) {
        this.context = context;
    }

    public void setFrameListener(FrameDataListener frameListener) {
        this.frameListener = frameListener;
    }

    public void setSensorListener(SensorDataListener sensorListener) {
        this.sensorListener = sensorListener;
    }

    /**
     * Marks the handler ready and always reports success without checking anything.
     */
    public boolean open() {
        ready = true;
        return true;
    }

    public void enableDisplay() {
        displayEnabled = true;
    }

    public void disableDisplay() {
        displayEnabled = false;
    }

    public void enableSensor() {
        sensorEnabled = true;
    }

    public void disableSensor() {
        sensorEnabled = false;
    }

    public void attach() {
        attached = true;
    }

    public void detach() {
        attached = false;
    }

    public void setView(View view) {
        this.view = view;
    }

    public View getView() {
        return this.view;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Fixed at 0 here; a subclass must override it to rank differently.
     */
    public int getPriority() {
        return 0;
    }

    public void setIndex(int level) {
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getLevel() {
        return this.level;
    }

    public void setFirmwareVersion(int firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public int getFirmwareVersion() {
        return this.firmwareVersion;
    }

    public int getKeyEvent() {
        return 0;
    }

    /**
     * Opens nothing and reports false unless a subclass overrides it.
     */
    public boolean openDisplay() {
        return false;
    }

    abstract public void close();

    abstract public boolean canStart();

}

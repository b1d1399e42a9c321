// Stand-in for the glasses' SDK (it talks only to the glasses, which are not here).
package com.selvovel.glass3.core.sensor.client;

public interface IGlassSensor {
    void registerSensorLister(int typeMask, SensorListener listener);

    void unregisterSensorListener(SensorListener listener);

    void setAccelerationSwitch(boolean on);

    void setEulerSwitch(boolean on);
}

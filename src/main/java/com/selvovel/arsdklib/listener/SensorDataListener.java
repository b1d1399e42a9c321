/*
 * Receives sensor events, with acceleration readings delivered through their own callback.
 */
package com.selvovel.arsdklib.listener;

import com.selvovel.glass3.core.sensor.SensorEvent;

public interface SensorDataListener {
    void setSensorData(SensorEvent event);
    void setAccelerationData(SensorEvent event);
}

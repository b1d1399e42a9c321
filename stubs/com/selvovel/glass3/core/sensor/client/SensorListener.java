// Stand-in for the glasses' SDK (it talks only to the glasses, which are not here).
package com.selvovel.glass3.core.sensor.client;

import com.selvovel.glass3.core.sensor.SensorEvent;

public interface SensorListener {
    void onSensorChanged(SensorEvent event);
}

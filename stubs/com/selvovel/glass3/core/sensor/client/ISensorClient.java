// Stand-in for the glasses' SDK (it talks only to the glasses, which are not here).
package com.selvovel.glass3.core.sensor.client;

import com.selvovel.glass3.platform.IGlass3Device;
import com.selvovel.glxss.common.exception.BaseException;

public interface ISensorClient {
    IGlassSensor getGlassSensor(IGlass3Device glass) throws BaseException;
}

// Stand-in for the glasses' SDK (it talks only to the glasses, which are not here).
package com.selvovel.glass3.platform;

import com.selvovel.glxss.common.exception.BaseException;

public interface IGlass3Device {
    FirmwareInfo getFirmwareInfo() throws BaseException;

    int getDeviceId();

    class FirmwareInfo {
        public final String projectName;
        public final int version;

        public FirmwareInfo(String projectName, int version) {
            this.projectName = projectName;
            this.version = version;
        }
    }
}

// Stand-in for the glasses' SDK (it talks only to the glasses, which are not here).
package com.selvovel.glass3.core.camera.client;

import com.selvovel.glxss.common.exception.BaseException;

public class CameraException extends BaseException {

    public CameraException(String message) {
        super(message);
    }
}

// Stand-in for the glasses' SDK (it talks only to the glasses, which are not here).
package com.selvovel.glass3.platform;

import com.selvovel.glxss.common.exception.BaseException;

public class GlassException extends BaseException {

    public GlassException(String message) {
        super(message);
    }
}

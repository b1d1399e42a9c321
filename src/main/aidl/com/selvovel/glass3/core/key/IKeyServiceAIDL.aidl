package com.selvovel.glass3.core.key;

import android.hardware.usb.UsbDevice;
import com.selvovel.glass3.core.key.IKeyEventListener;

interface IKeyServiceAIDL {
    int open(in UsbDevice device);
    void release(int deviceKey);
    void releaseAll();
    boolean registerKeyEventLister(int deviceKey, IKeyEventListener listener);
    boolean unregisterKeyEventListener(int deviceKey, IKeyEventListener listener);
}

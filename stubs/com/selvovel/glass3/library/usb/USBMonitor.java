// Stand-in for the glass's hardware library (not available here).
package com.selvovel.glass3.library.usb;

import android.hardware.usb.UsbDevice;

import java.util.Objects;

public class USBMonitor {

    /**
     * The same key for the same device, a different one for another device.
     */
    public static int getDeviceKey(UsbDevice device) {
        return Objects.hash(device.getDeviceName(), device.getVendorId(), device.getProductId());
    }
}

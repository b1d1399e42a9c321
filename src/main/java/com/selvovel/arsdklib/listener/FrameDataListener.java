/*
 * Receives each raw frame from a frame source as a byte array.
 */
package com.selvovel.arsdklib.listener;

public interface FrameDataListener {
    void setFrameData(byte[] rawData);
}

// Stand-in for the glasses' SDK (it talks only to the glasses, which are not here).
package com.selvovel.glass3.core.camera.client;

public interface ICameraDevice {
    void setPreviewSize(int width, int height, int fps) throws CameraException;

    void setFrameCallback(IFrameCallback callback, int pixelFormat) throws CameraException;

    void connect() throws CameraException;

    void disconnect() throws CameraException;

    void release();
}

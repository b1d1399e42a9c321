// Stand-in for the glasses' SDK (it talks only to the glasses, which are not here). Its device
// side, plugIn and unplug, stands for a glass on the USB port.
package com.selvovel.glass3.platform;

import android.content.Context;

import com.selvovel.glass3.core.camera.client.ICameraClient;
import com.selvovel.glass3.core.key.client.IKeyEventClient;
import com.selvovel.glass3.core.lcd.client.ILCDClient;
import com.selvovel.glass3.core.sensor.client.ISensorClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SelvoVelGlass3SDK {
    private static SelvoVelGlass3SDK instance;
    private final List<Glass3> glasses = new CopyOnWriteArrayList<>();
    private volatile ConnectionStatusListener listener;

    public static synchronized SelvoVelGlass3SDK getInstance() {
        if (instance == null) {
            instance = new SelvoVelGlass3SDK();
        }
        return instance;
    }

    /**
     * Connects the glass service and reports each glass already plugged in.
     */
    public void init(Context context, ConnectionStatusListener listener) {
        this.listener = listener;
        listener.onServiceConnected(new ArrayList<IGlass3Device>(glasses));
        for (Glass3 glass : glasses) {
            listener.onDeviceConnect(glass);
        }
    }

    public boolean isServiceConnected() {
        return listener != null;
    }

    public List<IGlass3Device> getGlass3DeviceList() throws GlassException {
        connected();
        return new ArrayList<IGlass3Device>(glasses);
    }

    /**
     * 2 camera, 3 LCD, 4 sensor, 5 key event.
     */
    public Object getGlass3Client(int type) throws GlassException {
        connected();
        switch (type) {
            case 2:
                return (ICameraClient) (glass, cameraListener) -> plugged(glass).getCamera().open(cameraListener);
            case 3:
                return (ILCDClient) glass -> plugged(glass).getDisplay();
            case 4:
                return (ISensorClient) glass -> plugged(glass).getSensor();
            case 5:
                return (IKeyEventClient) glass -> plugged(glass).getKeys();
            default:
                throw new GlassException("no client of type " + type);
        }
    }

    private void connected() throws GlassException {
        if (listener == null) {
            throw new GlassException("glass service not connected");
        }
    }

    private Glass3 plugged(IGlass3Device glass) throws GlassException {
        if (!glasses.contains(glass)) {
            throw new GlassException("glass not connected: " + glass);
        }
        return (Glass3) glass;
    }

    /**
     * Device side: a glass is plugged in.
     */
    public Glass3 plugIn(String projectName, int firmwareVersion, int deviceId) {
        Glass3 glass = new Glass3(projectName, firmwareVersion, deviceId);
        glasses.add(glass);
        if (listener != null) {
            listener.onDeviceConnect(glass);
        }
        return glass;
    }

    /**
     * Device side: a glass is unplugged.
     */
    public void unplug(Glass3 glass) {
        if (glasses.remove(glass) && listener != null) {
            listener.onDeviceDisconnect(glass);
        }
    }
}

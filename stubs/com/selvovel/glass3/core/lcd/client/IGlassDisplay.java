// Stand-in for the glasses' SDK (it talks only to the glasses, which are not here).
package com.selvovel.glass3.core.lcd.client;

import android.content.Context;
import android.view.View;

public interface IGlassDisplay {
    void setSwitch(boolean on);

    void setBackLightAuto(boolean auto);

    boolean setLuminance(int luminance);

    void createCaptureScreen(Context context, View view);

    void createCaptureScreen(Context context);

    void stopCaptureScreen();
}

// Stand-in for the glasses' SDK (it talks only to the glasses, which are not here).
package com.selvovel.glass3.core.key.client;

public interface KeyEventListener {
    void onKeyChanged(int keyCode, int action);
}

// Stand-in for the glass's hardware library (not available here).
package com.selvovel.glass3.library.key;

public interface SyncKeyListener {
    void onKeyChanged(KeyInfo keyInfo);
}

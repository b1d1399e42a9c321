// Stand-in for the glass's hardware library (not available here): the glass's key reader. The
// device side, report(), stands for the glass sending a key change.
package com.selvovel.glass3.library.key;

public class Key {
    private volatile SyncKeyListener listener;
    private volatile boolean destroyed;

    public void setSyncKeyListener(SyncKeyListener listener) {
        this.listener = listener;
    }

    public void destroy() {
        destroyed = true;
    }

    /**
     * Device side: the glass reports a key change. A destroyed reader reports nothing.
     */
    public void report(int status, int number) {
        SyncKeyListener l = listener;
        if (!destroyed && l != null) {
            l.onKeyChanged(new KeyInfo(status, number));
        }
    }
}

// Stand-in for the glasses' SDK (it talks only to the glasses, which are not here).
package com.selvovel.glass3.core.key.client;

public interface IGlassKeyEvent {
    void registerKeyEventLister(KeyEventListener listener);

    void setOnGlxssFnClickListener(OnGlxssClickListener listener);

    interface OnGlxssClickListener {
        void onClick(int keyCode);
    }
}

/*
 * Fans frame data from one BaseHandler out to many listeners. The dispatcher becomes the handler's
 * only frame listener and passes each byte array on unchanged, in the order the listeners were
 * added.
 */
package com.selvovel.arsdklib;

import com.selvovel.arsdklib.base.BaseHandler;
import com.selvovel.arsdklib.listener.FrameDataListener;

import java.util.LinkedList;
import java.util.List;

public class FrameDispatcher implements FrameDataListener {

    List<FrameDataListener> listeners = new LinkedList<>();
    BaseHandler handler;

    /**
     * Replaces any frame listener the handler already had, then attaches it.
     */
    public FrameDispatcher(BaseHandler handler) {
        this.handler = handler;
        handler.setFrameListener(this);
        this.handler.attach();
    }

    public void addListener(FrameDataListener listener) {
        listeners.add(listener);
    }

    @Override
    public void setFrameData(byte[] rawData) {
        for (FrameDataListener listener : listeners) {
            listener.setFrameData(rawData);
        }
    }
}

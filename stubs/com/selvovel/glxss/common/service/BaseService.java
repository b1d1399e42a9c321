// Stand-in for the glasses maker's common library (not available here): a Service with its own
// background thread, started in onCreate and ended in onDestroy, that runs queued events.
package com.selvovel.glxss.common.service;

import android.app.Service;
import android.os.Handler;
import android.os.HandlerThread;

public abstract class BaseService extends Service {
    private HandlerThread thread;
    private Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        thread = new HandlerThread(getClass().getSimpleName());
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    protected void queueEvent(Runnable task, long delayMillis) {
        handler.postDelayed(task, delayMillis);
    }

    @Override
    public void onDestroy() {
        thread.quitSafely();
        super.onDestroy();
    }
}

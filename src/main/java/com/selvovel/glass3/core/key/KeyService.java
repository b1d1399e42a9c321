/*
 * Bound service that lets clients open a key device by its UsbDevice and receive its key changes
 * through registered remote listeners. A local connect broadcast passes to queueEvent a task that
 * adds the key to KeyManager and signals keyReady. If the key is still missing, open waits up to
 * 500 ms for that signal, then attaches a forwarder that relays each KeyInfo to the listeners
 * registered under the same device key. Disconnect, release and onDestroy tear keys down. The lock
 * guards the listener map and key teardown against binder calls, event tasks and teardown running
 * at the same time.
 */
package com.selvovel.glass3.core.key;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.SparseArray;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selvovel.glass3.library.key.Key;
import com.selvovel.glass3.library.key.KeyInfo;
import com.selvovel.glass3.library.key.SyncKeyListener;
import com.selvovel.glass3.library.usb.USBMonitor;
import com.selvovel.glxss.common.service.BaseService;
import com.selvovel.glxss.common.utils.LogUtil;
import com.selvovel.glxss.common.utils.StringUtil;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class KeyService extends BaseService {
    private final static String TAG = KeyService.class.getSimpleName();
    /**
     * Guards keyListeners and key teardown; it is separate from the service monitor that the
     * synchronized onDestroy takes.
     */
    private final Object lock = new Object();
    /**
     * Maps each device key to the remote listeners for that device. onDestroy sets it to null, and
     * every user checks for that.
     */
    private SparseArray<RemoteCallbackList<IKeyEventListener>> keyListeners;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Capacity one: a connect task offers true and open polls for it. While a signal is pending,
     * offer drops any further ones, and a disconnect clears a pending signal.
     */
    private ArrayBlockingQueue<Boolean> keyReady = new ArrayBlockingQueue<Boolean>(1);

    @Override
    public void onCreate() {
        super.onCreate();

        keyListeners = new SparseArray<>();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.selvovel.glass3.sdk.device.connect");
        filter.addAction("com.selvovel.glass3.sdk.device.disConnect");
        localBroadcastManager.registerReceiver(receiver, filter);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private IKeyServiceAIDL.Stub binder = new IKeyServiceAIDL.Stub() {
        @Override
        public int open(UsbDevice device) throws RemoteException {
            // This key identifies the device across open, release and listener registration, and
            // it is the value returned on success.
            int deviceKey = USBMonitor.getDeviceKey(device);
            try {
                Key key = KeyManager.getInstance().get(deviceKey);
                if (key == null) {
                    // If the connect task has not yet added the key, wait up to 500 ms for its
                    // signal and look again. A signal taken here is consumed, so a second open
                    // that is waiting will not see it.
                    LogUtil.w(TAG, "wait 500ms to create sensor");
                    // poll returns null when nothing arrived within the timeout
                    if (Boolean.TRUE.equals(keyReady.poll(500, TimeUnit.MILLISECONDS))) {
                        key = KeyManager.getInstance().get(deviceKey);
                    }
                }
                if (key != null) {
                    // Replaces any earlier listener on this key, so opening the same device again
                    // forwards through a fresh forwarder bound to the same device key.
                    key.setSyncKeyListener(new KeyInfoForwarder(deviceKey));
                    return deviceKey;
                } else {
                    LogUtil.w(TAG, "get keyEvent fail");
                    // 0 means failure, here and also after a SecurityException or an interruption
                    // below.
                    return 0;
                }
            } catch (SecurityException e) {
                LogUtil.w(TAG, e);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return 0;
        }

        @Override
        public void release(int deviceKey) throws RemoteException {
            // Clears the listener before destroying and removing the key; an unknown device key
            // does nothing. Remote listeners registered for the key stay in keyListeners.
            synchronized (lock) {
                Key key = KeyManager.getInstance().get(deviceKey);
                if (key != null) {
                    key.setSyncKeyListener(null);
                    key.destroy();
                    KeyManager.getInstance().remove(deviceKey);
                }
            }
        }

        @Override
        public void releaseAll() throws RemoteException {
            synchronized (lock) {
                KeyManager.getInstance().release();
            }
        }

        @Override
        public boolean registerKeyEventLister(int deviceKey, IKeyEventListener listener) throws RemoteException {
            if (listener == null) {
                LogUtil.e(TAG, "register Key Listener is null");
                return false;
            }
            synchronized (lock) {
                if (keyListeners == null) {
                    LogUtil.e(TAG, "Key event Listener is null");
                    return false;
                }
                // Creates the per-device callback list on first registration; register returns
                // false if the list was killed or the client process has died.
                RemoteCallbackList<IKeyEventListener> listenerRemoteCallbackList = keyListeners.get(deviceKey);
                if (listenerRemoteCallbackList == null) {
                    listenerRemoteCallbackList = new RemoteCallbackList<>();
                    keyListeners.put(deviceKey, listenerRemoteCallbackList);
                }
                return listenerRemoteCallbackList.register(listener);
            }
        }

        @Override
        public boolean unregisterKeyEventListener(int deviceKey, IKeyEventListener listener) throws RemoteException {
            if (listener == null) {
                LogUtil.e(TAG, "unregister Key Listener is null");
                return false;
            }
            synchronized (lock) {
                if (keyListeners == null) {
                    LogUtil.e(TAG, "Key event Listener is null");
                    return false;
                }
                RemoteCallbackList<IKeyEventListener> listenerRemoteCallbackList = keyListeners.get(deviceKey);
                // An unknown device key and a listener not in the list both give false.
                boolean unregister = listenerRemoteCallbackList != null && listenerRemoteCallbackList.unregister(listener);
                if (!unregister) {
                    LogUtil.w(TAG, "unregister Key Listener is not contains");
                    return false;
                }
                return true;
            }
        }
    };

    /**
     * Kills every callback list, which drops all remote listeners, then sets the map to null so
     * later register, unregister and dispatch calls return early.
     */
    @Override
    public synchronized void onDestroy() {
        super.onDestroy();
        synchronized (lock) {
            KeyManager.getInstance().release();
            if (keyListeners != null) {
                for (int i = 0; i < keyListeners.size(); i++) {
                    keyListeners.valueAt(i).kill();
                }
                keyListeners.clear();
                keyListeners = null;
            }
        }
        localBroadcastManager.unregisterReceiver(receiver);
    }

    /**
     * Bound to one device key when open runs; it takes the lock so that a dispatch cannot overlap
     * teardown or listener changes.
     */
    private class KeyInfoForwarder implements SyncKeyListener {

        private int deviceKey;

        public KeyInfoForwarder(int deviceKey) {
            this.deviceKey = deviceKey;
        }

        @Override
        public void onKeyChanged(KeyInfo keyInfo) {
            try {
                dispatchKeyInfo(keyInfo);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        private void dispatchKeyInfo(KeyInfo keyInfo) throws RemoteException {
            synchronized (lock) {
                if (keyListeners == null) {
                    LogUtil.e(TAG, "Key service is destroyed.");
                    return;
                }
                RemoteCallbackList<IKeyEventListener> listenerRemoteCallbackList = keyListeners.get(deviceKey);
                if (listenerRemoteCallbackList == null) {
                    LogUtil.e(TAG, "Key listener not register");
                    return;
                }
                // beginBroadcast takes a snapshot of the live listeners. finishBroadcast must
                // follow it, and it is reached because each callback's exception is caught inside
                // the loop.
                int N = listenerRemoteCallbackList.beginBroadcast();
                for (int i = 0; i < N; i++) {
                    try {
                        // Sends status and number as two arguments; a listener that throws is
                        // logged and the rest still receive the event.
                        listenerRemoteCallbackList.getBroadcastItem(i).onKeyChanged(keyInfo.getStatus(), keyInfo.getNumber());
                    } catch (Exception ignored) {
                        LogUtil.e(TAG, "failed to call IKeyEventListener#onKeyChanged");
                    }
                }
                listenerRemoteCallbackList.finishBroadcast();
            }
        }
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            // Both connect and disconnect intents must carry the UsbDevice in the extra named
            // device; otherwise the intent is ignored.
            final UsbDevice device = intent.getParcelableExtra("device");
            if (StringUtil.isEmpty(action) || device == null) {
                LogUtil.w(TAG, "local receiver parameters is null. action = " + action + " device=" + device);
                return;
            }
            if ("com.selvovel.glass3.sdk.device.connect".equals(action)) {
                LogUtil.i(TAG, "KeyService#onConnect: " + device.getVendorId() + " " + device.getProductId());
                // The key is added in the queued task rather than on the receiving thread, and the
                // true offered afterwards wakes an open waiting in poll.
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        int deviceKey = USBMonitor.getDeviceKey(device);
                        KeyManager.getInstance().add(deviceKey);
                        keyReady.offer(true);
                    }
                }, 0);
            } else if ("com.selvovel.glass3.sdk.device.disConnect".equals(action)) {
                // Clears a pending ready signal on the receiving thread, before the queued
                // teardown runs, so a later open does not take a stale signal.
                keyReady.clear();
                LogUtil.i(TAG, "KeyService#onDisconnect: " + device.getVendorId() + " " + device.getProductId());
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        int deviceKey = USBMonitor.getDeviceKey(device);
                        // Same teardown as release, under the lock so it cannot interleave with
                        // dispatch or listener changes.
                        synchronized (lock) {
                            Key key = KeyManager.getInstance().get(deviceKey);
                            if (key != null) {
                                key.setSyncKeyListener(null);
                                key.destroy();
                                KeyManager.getInstance().remove(deviceKey);
                            }
                        }
                    }
                }, 0);
            }
        }
    };
}

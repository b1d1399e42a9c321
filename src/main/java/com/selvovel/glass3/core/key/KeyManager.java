package com.selvovel.glass3.core.key;

import android.util.SparseArray;

import com.selvovel.glass3.library.key.Key;

/**
 * One Key per device key. KeyService adds a key when a glass connects and removes it when the
 * glass disconnects or is released.
 */
public class KeyManager {
    private static KeyManager instance;
    private final SparseArray<Key> keys = new SparseArray<>();

    public static synchronized KeyManager getInstance() {
        if (instance == null) {
            instance = new KeyManager();
        }
        return instance;
    }

    public synchronized void add(int deviceKey) {
        if (keys.get(deviceKey) == null) {
            keys.put(deviceKey, new Key());
        }
    }

    public synchronized Key get(int deviceKey) {
        return keys.get(deviceKey);
    }

    public synchronized void remove(int deviceKey) {
        keys.remove(deviceKey);
    }

    public synchronized void release() {
        for (int i = 0; i < keys.size(); i++) {
            keys.valueAt(i).destroy();
        }
        keys.clear();
    }
}

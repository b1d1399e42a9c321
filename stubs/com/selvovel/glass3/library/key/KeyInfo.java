// Stand-in for the glass's hardware library (not available here): one key change read from the glass.
package com.selvovel.glass3.library.key;

public class KeyInfo {
    private final int status;
    private final int number;

    public KeyInfo(int status, int number) {
        this.status = status;
        this.number = number;
    }

    public int getStatus() {
        return status;
    }

    public int getNumber() {
        return number;
    }
}

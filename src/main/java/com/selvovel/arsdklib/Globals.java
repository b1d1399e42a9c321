package com.selvovel.arsdklib;

public class Globals {

    /**
     * Package-private, so only classes in com.selvovel.arsdklib can read or change it.
     */
    static boolean frameCallbackEnabled = false;

}

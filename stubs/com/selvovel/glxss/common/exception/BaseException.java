// Stand-in for the glasses maker's common library (not available here): the base of the SDK's checked exceptions.
package com.selvovel.glxss.common.exception;

public class BaseException extends Exception {

    public BaseException(String message) {
        super(message);
    }
}

/*
 * Maps the three log levels onto one text stream by prefixing INFO, WARN or ERROR to the message
 * and passing the result to LogRecorder.logMessage; the constructor is package-private, so only
 * classes in this package can build it.
 */
package com.elvonia.core.platform;

import com.elvonia.core.LogRecorder;
import com.elvonia.download2.Logger;

public class LogWriter implements Logger {


    private String tag = "";

    LogWriter() {
        tag = "Elvonia";
    }

    @Override
    public void info(String message) {
        String info = "INFO " + message;
        LogRecorder.logMessage(info);
    }

    @Override
    public void warn(String message) {
        String info = "WARN " + message;
        LogRecorder.logMessage(info);
    }

    @Override
    public void error(String message) {
        String info = "ERROR " + message;
        LogRecorder.logMessage(info);
    }
}

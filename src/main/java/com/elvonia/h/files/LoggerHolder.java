package com.elvonia.h.files;

import com.elvonia.download2.AppComponents;

/**
 * Process-wide holder; getLogger returns null until setLogger has been called.
 */
public class LoggerHolder {
    static AppComponents logger;
    public static AppComponents getLogger(){
        return logger;
    }

    public static void setLogger(AppComponents value){
        synchronized (LoggerHolder.class) {
            logger = value;
        }
    }

}

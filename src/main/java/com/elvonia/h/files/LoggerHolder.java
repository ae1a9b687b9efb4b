package com.elvonia.h.files;

import com.elvonia.download2.AppComponents;

/**
 * Process-wide holder; getLogger returns null until setPlatformFactory has been called.
 */
public class LoggerHolder {
    static AppComponents logger;
    public static AppComponents getLogger(){
        return logger;
    }

    public static void setPlatformFactory(AppComponents value){
        synchronized (LoggerHolder.class) {
            logger = value;
        }
    }

}

/*
 * Three-level text logging; HttpHelper also logs routine traces at error level.
 */
package com.elvonia.download2;

public interface Logger {
    void info(String msg);
    void warn(String msg);
    void error(String msg);
}

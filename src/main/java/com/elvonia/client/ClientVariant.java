package com.elvonia.client;

/**
 * Per-client update hook chosen by ClientVariantFactory. runSync calls start then stop.
 */
public interface ClientVariant {
    /**
     * Is the client update enabled
     *
     * @return true if client update is enabled
     */
    boolean isEnabled();

    /**
     * Start the update
     */
    void start();

    /**
     * Stop the update
     */
    void stop();

}

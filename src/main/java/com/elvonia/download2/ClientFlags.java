package com.elvonia.download2;

public class ClientFlags {
    /**
     * Evaluated once at class load, so AppConfig.load must have run before this class is first
     * used.
     */
    public static final boolean meadowTextiles = AppConfig.getInstance().getValue("client_name").equals("meadowtextiles");
    /**
     * No client is known to hand pending events to the page instead, so the queue always runs.
     */
    public static final boolean skipRealtimeSync = false;
}

package com.elvonia.core;

import com.elvonia.core.database.DatabaseManager;
import com.elvonia.crypto.CryptoFactory;
import com.elvonia.h.files.LoggerHolder;

public class CoreStarter {

    public static void startOffline() {
        DatabaseManager.shouldCreateTables = false;
        DatabaseManager.getInstance().deleteDatabase();
        DatabaseManager.getInstance().openDatabase();
    }

    public static void startAndReady() {
        DatabaseManager.shouldCreateTables = true;
        DatabaseManager.getInstance().deleteDatabase();
        DatabaseManager.getInstance().openDatabase();

        LoggerHolder.getLogger().getSessionStore().setBootstrapState("ready");
        CryptoFactory.reset();
    }

    public static void startFromCache() {
        DatabaseManager.shouldCreateTables = true;
        DatabaseManager.getInstance().deleteDatabase();
        LoggerHolder.getLogger().getSessionStore().setBootstrapState("ready");
        CryptoFactory.reset();
    }

}

/*
 * Picks one update variant from the numeric version code and the configured client name, then runs
 * it. runSync builds a variant, skips it when it is disabled, and otherwise starts and then stops
 * it. stopSync only stops a variant. Both fields are read once, when the single shared factory is
 * first built, so AppConfig must already be loaded before getInstance is first called.
 */
package com.elvonia.client;

import com.elvonia.core.update.BrightMindsUpdate;
import com.elvonia.core.update.NorthAcademyUpdate;
import com.elvonia.core.update.PeakSchoolUpdate;
import com.elvonia.core.update.SkyLearningUpdate;
import com.elvonia.download2.AppConfig;
import com.elvonia.h.files.LoggerHolder;

/**
 * Creates client variants based on identifier
 */
public class ClientVariantFactory {

    private static final String TAG = "a";
    private static ClientVariantFactory factory;
    /**
     * A version code that is not numeric throws NumberFormatException while the factory is being
     * built.
     */
    private int clientType = Integer.parseInt(LoggerHolder.getLogger().getAppSettings().getVersionCode());
    private String clientName = AppConfig.getInstance().getValue("client_name");

    private ClientVariantFactory() {

    }

    public static ClientVariantFactory getInstance() {
        if (factory == null)
            factory = new ClientVariantFactory();
        return factory;
    }

    /**
     * The checks run in order and the first match wins. Only northacademy is compared
     * case-sensitively. Each call makes a new variant, and null comes back when nothing matches,
     * e.g. type 2 with any other name.
     */
    public ClientVariant createVariant() {
        if (clientType == 8 && clientName.equals("northacademy"))
            return new NorthAcademyUpdate();
        if (clientType == 2 && "skylearning".equalsIgnoreCase(clientName))
            return new SkyLearningUpdate();
        if (clientType == 2 && "PeakSchool".equalsIgnoreCase(clientName))
            return new PeakSchoolUpdate();
        if (clientType >= 45 && "Brightminds".equalsIgnoreCase(clientName))
            return new BrightMindsUpdate();
        return null;
    }

    public void runSync() {
        ClientVariant ccu = createVariant();
        if (ccu == null)
            return;
        if (!ccu.isEnabled())
            return;
        ccu.start();
        ccu.stop();
    }

    /**
     * Stops a freshly created variant, not one kept from runSync, and does so without checking
     * isEnabled.
     */
    public void stopSync() {
        ClientVariant ccu = createVariant();
        if (ccu == null)
            return;
        ccu.stop();
    }
}

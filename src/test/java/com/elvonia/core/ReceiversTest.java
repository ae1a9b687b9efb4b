package com.elvonia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.elvonia.core.bootstrap.AppBootstrap;
import com.elvonia.h.files.LoggerHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The receivers that start the background service, as Android hands them their broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private static final String START = "com.elvonia.core.START_BACKGROUND_SERVICE";
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppProcess.bootstrapped("101", "{\"uid\":\"101\",\"username\":\"asha\",\"groups\":[\"11\"]}");
    }

    @Test
    public void bootStartsTheServiceInBackgroundMode() {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(BroadCastReciever.class.getName(), app.getPackageManager().queryBroadcastReceivers(boot, 0).get(0).activityInfo.name);
        AppBootstrap.getInstance().setStartInBackground(false);

        new BroadCastReciever().onReceive(app, boot);

        assertTrue(AppBootstrap.getInstance().isStartInBackground());
        assertEquals(START, shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void unlockedScreenStartsTheServiceAndTellsThePage() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(app).clearStartedServices();

        new CoreBroadCastReciever().onReceive(app, new Intent(Intent.ACTION_USER_PRESENT));

        waitFor(() -> "javascript:onScreenLocked()".equals(shadowOf(main.getWebview()).getLastLoadedUrl()));
        assertEquals(START, shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void mountedCardOpensTheAppFromIt() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        LoggerHolder.getLogger().getSessionStore().setUserData("isAppMinimized", "false");

        new CoreBroadCastReciever().onReceive(app, new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///storage/card")));

        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null
                && shadowOf(app).peekNextStartedActivity().hasExtra("SDCARDPATH"));
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("/storage/card", open.getStringExtra("SDCARDPATH"));
    }

    /** The receivers work on an AsyncTask: let it and the main thread run. */
    private static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !condition.call() && System.currentTimeMillis() < end; Thread.sleep(50))
            shadowOf(Looper.getMainLooper()).idle();
        assertTrue("not done in 10 s", condition.call());
    }
}

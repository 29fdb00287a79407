package com.zalberel.policeradiolib;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.zalberel.policeradiolib.media.RadioService;

import com.android.vending.billing.UnpaidStore;

import feedserver.FeedServer;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The app as the host here runs it (Robolectric picks this class for PoliceRadioApplication by
 * its name). It does the host's part before and after the app's own start: the feed server
 * stand-in runs before the app first reaches for its servers; then RadioService is created and
 * its binder handed to the screens that bind it, the store stand-in is there for billing, and
 * MediaPlayer gets media info as a device's decoder would.
 */
public class TestPoliceRadioApplication extends PoliceRadioApplication {

    /** AsyncTasks started and not yet done. */
    private static final AtomicInteger RUNNING_TASKS = new AtomicInteger();

    private FeedServer feedServer;
    private RadioService radioService;

    @Override
    public void onCreate() {
        // AsyncTasks run on threads as on a device, counted so that tests can wait for them.
        ExecutorService threads = Executors.newCachedThreadPool();
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            RUNNING_TASKS.incrementAndGet();
            threads.execute(() -> {
                try {
                    task.run();
                } finally {
                    RUNNING_TASKS.decrementAndGet();
                }
            });
        });
        try {
            feedServer = FeedServer.start(new File("stubs/feedserver"));
            onServerStarted(feedServer);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to start the feed server stand-in", e);
        }

        super.onCreate();

        Intent intent = new Intent(this, RadioService.class);
        radioService = Robolectric.buildService(RadioService.class, intent).create().get();
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(this, RadioService.class), radioService.onBind(intent));
        Intent store = new Intent(UnpaidStore.BIND_ACTION).setPackage(UnpaidStore.PACKAGE);
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(store,
                new ComponentName(UnpaidStore.PACKAGE, "InAppBillingService"),
                new UnpaidStore(this, Collections.singletonMap(getConfig().getProductId(), "$1.99")));
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(600000, 0));
    }

    /**
     * Runs when a test ends. A stream left playing is stopped and its download waited out (each
     * download deletes its buffer files when it ends), so that nothing it posts runs in the next test.
     */
    @Override
    public void onTerminate() {
        radioService.stop();
        waitFor(() -> getFilesDir().list((dir, name) -> name.startsWith("RadioBuffer")).length == 0);
        settle();
        super.onTerminate();
    }

    /**
     * Lets a test's device set up the server before the app first reaches it.
     */
    protected void onServerStarted(FeedServer server) {
    }

    public FeedServer getFeedServer() {
        return feedServer;
    }

    public RadioService getRadioService() {
        return radioService;
    }

    /**
     * Waits until the app's background tasks are done and their results delivered.
     */
    public static void settle() {
        do {
            waitFor(() -> RUNNING_TASKS.get() == 0);
            ShadowLooper.idleMainLooper();
        } while (RUNNING_TASKS.get() > 0);
    }

    /**
     * Runs the main looper until the condition holds, as background work finishes; fails after
     * ten seconds.
     */
    public static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting for the app");
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
        }
    }
}

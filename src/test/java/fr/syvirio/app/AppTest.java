/*
 * Boots MainActivity under Robolectric, which creates App first, and checks what start-up leaves
 * behind: App.db open, HybridBridge registered among the Cordova web view's plugins, and a
 * JobScheduler job pending for SyncJob.
 */
package fr.syvirio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.job.JobScheduler;

import fr.syvirio.hybrid.HybridBridge;

import org.apache.cordova.CordovaWebViewEngine;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void startLoadsDatabasePluginAndPeriodicSync() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(App.db.getReadableDatabase().isOpen());
        CordovaWebViewEngine.EngineView view = activity.findViewById(100);
        assertTrue(view.getCordovaWebView().getPluginManager().getPlugin("HybridBridge") instanceof HybridBridge);
        JobScheduler scheduler = activity.getSystemService(JobScheduler.class);
        // A job is expected here because App.onCreate falls back to the SyncReceiver alarm only
        // when SyncJob.scheduleJob answers false.
        assertNotNull(scheduler.getPendingJob(0));
        assertEquals(SyncJob.class.getName(), scheduler.getPendingJob(0).getService().getClassName());
    }
}

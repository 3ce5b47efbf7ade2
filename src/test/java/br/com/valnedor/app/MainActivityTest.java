/*
 * Runs MainActivity under Robolectric to check four things: it loads the intent's page and
 * reschedules active records at start, a tapped download is queued once while plain HTTP is
 * refused, each finished outcome is announced once, and MaterialCheck names a PDF and refuses
 * markup. Records are seeded and read through NativeDownloads on the application context. launch,
 * page and drain are reused by NativeDownloadsTest.
 */
package br.com.valnedor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    final Context context = RuntimeEnvironment.getApplication();

    static MainActivity launch(String page) {
        // setup() drives the activity through onCreate, onStart and onResume, so a launch also
        // shows any pending outcome Toasts.
        return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(page))).setup().get();
    }

    static WebView page(Activity activity) {
        // The WebView passed to setContentView is the only child of the content frame.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    JobScheduler scheduler() {
        return (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    static void drain() throws Exception {
        // Blocks until an empty task submitted to NativeDownloads.WORK has run. Idling the main
        // looper then delivers whatever that work posted back to the main thread.
        NativeDownloads.WORK.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startLoadsTheIntentPageAndRecoversActiveRecords() throws Exception {
        // A record in "retry" with job 12345. onCreate must schedule a pending job with that id
        // whose extras carry the record's key "k".
        NativeDownloads.write(context, "k", new JSONObject().put("state", "retry").put("job", 12345));
        WebView page = page(launch("https://localhost/curso"));
        assertEquals("https://localhost/curso", shadowOf(page).getLastLoadedUrl());
        assertEquals("k", scheduler().getPendingJob(12345).getExtras().getString("key"));
    }

    @Test
    public void aTappedDownloadIsQueuedOnceAndHttpIsRefused() throws Exception {
        DownloadListener listener = shadowOf(page(launch(MainActivity.HOME))).getDownloadListener();
        // The same URL tapped twice must leave one record and one pending job. The http tap is
        // refused, and its message becomes the latest Toast.
        listener.onDownloadStart("https://localhost/aula.pdf", "UA", null, "application/pdf", 10);
        listener.onDownloadStart("https://localhost/aula.pdf", "UA", null, "application/pdf", 10);
        listener.onDownloadStart("http://localhost/b.pdf", "UA", null, null, 0);
        assertEquals("O endereço deve usar HTTPS.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, NativeDownloads.keys(context).size());
        assertEquals("queued", NativeDownloads.read(context, NativeDownloads.keys(context).iterator().next()).getString("state"));
        assertEquals(1, scheduler().getAllPendingJobs().size());
    }

    @Test
    public void eachOutcomeIsToldOnce() throws Exception {
        // Two finished records and one still downloading. The second launch resumes again, yet
        // only two Toasts appear: the first resume marked a and b seen, and c is never told.
        NativeDownloads.write(context, "a", new JSONObject().put("state", "ready").put("name", "aula.pdf"));
        NativeDownloads.write(context, "b", new JSONObject().put("state", "error").put("error", "Material não encontrado."));
        NativeDownloads.write(context, "c", new JSONObject().put("state", "downloading"));
        launch(MainActivity.HOME);
        // Lets background work from the first launch settle before the second launch resumes.
        drain();
        launch(MainActivity.HOME);
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.showedToast("Material salvo: aula.pdf"));
        assertTrue(ShadowToast.showedToast("Material não encontrado."));
        assertTrue(NativeDownloads.read(context, "b").getBoolean("seen"));
    }

    @Test
    public void materialCheckNamesAPdfAndRefusesMarkup() throws Exception {
        File file = File.createTempFile("material", ".part");
        // A "%PDF" header with the bare name "name" yields "name.pdf" and application/pdf,
        // overriding the octet-stream type given.
        Files.write(file.toPath(), "%PDF-1.4\n".getBytes());
        MainActivity.MaterialCheck.Result result = MainActivity.MaterialCheck.inspect(file, "name", "application/octet-stream");
        assertEquals("name.pdf", result.name);
        assertEquals("application/pdf", result.mime);
        // The leading CR, LF and spaces are skipped before '<', so this page is refused even under
        // a .pdf name.
        Files.write(file.toPath(), "\r\n  <!DOCTYPE html>".getBytes());
        try {
            MainActivity.MaterialCheck.inspect(file, "aula.pdf", "application/pdf");
            fail();
        } catch (NativeDownloads.Permanent expected) {
        }
    }
}

/*
 * Drives NativeDownloads end to end against an HTTPS server on localhost. A tap in the launched
 * page creates a record, run plays the job scheduler starting its pending job, transfer plays
 * DownloadManager fetching into the request's destination, and complete sends the completion
 * broadcast. Most tests set server replies, then follow a record through tap, run, transfer and a
 * second run. They then check the stored JSON, the next pending job's latency, the headers the
 * server received and the files left behind. replies and received are static and shared with the
 * server's handler thread; they are cleared before each test, while the key pair and server are
 * made once per class.
 */
package br.com.valnedor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

/**
 * The download jobs against an HTTPS server on localhost. The test plays what Robolectric leaves
 * out: starting a pending job, and DownloadManager's transfer. Conscrypt is off, as it breaks the
 * JDK's TLS that HttpsURLConnection uses here.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class NativeDownloadsTest {
    /**
     * PDF starts with "%PDF", so MaterialCheck types it as a PDF. NONE is an empty body, which
     * makes the server send no body at all.
     */
    static final byte[] PDF = "%PDF-1.4\naula\n".getBytes(), NONE = {};
    /** Path, or method and path: status, body, then header names and values. */
    static final Map<String, Object[]> replies = new ConcurrentHashMap<>();
    /**
     * Keyed by method and path, for example "HEAD /pedido". Each entry holds the headers of the
     * latest such request, so a later request to the same pair replaces it.
     */
    static final Map<String, Headers> received = new ConcurrentHashMap<>();
    static HttpsServer server;
    static String site;

    final Context context = RuntimeEnvironment.getApplication();
    final JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    /**
     * Requests that NativeDownloads enqueues are looked up through this manager's shadow by the
     * download id stored in the record.
     */
    final DownloadManager manager = NativeDownloads.manager(context);
    WebView page;

    @BeforeClass
    public static void serve() throws Exception {
        String store = Files.createTempDirectory("tls").resolve("localhost.p12").toString();
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-keystore", store, "-storepass", "secret").inheritIO().start().waitFor();
        // One store serves as the key store for the server and as the trust store for every client
        // in the JVM, so the app's connections and transfer's accept the self-signed certificate.
        // The properties must be set before the first SSLContext.getDefault call, which reads
        // them.
        for (String use : new String[] {"keyStore", "trustStore"}) {
            System.setProperty("javax.net.ssl." + use, store);
            System.setProperty("javax.net.ssl." + use + "Password", "secret");
        }
        SSLContext tls = SSLContext.getDefault();
        // Port 0 lets the system pick a free port; site is built from the port actually bound.
        server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            // A reply is looked up by "METHOD path" first, then by path alone, else it is a 404
            // with no body. For example, "GET /falha.pdf" gets its own 500 while "HEAD /falha.pdf"
            // falls back to the "/falha.pdf" reply.
            String path = exchange.getRequestURI().getPath(), request = exchange.getRequestMethod() + " " + path;
            received.put(request, exchange.getRequestHeaders());
            Object[] reply = replies.getOrDefault(request, replies.getOrDefault(path, new Object[] {404, NONE}));
            byte[] body = (byte[]) reply[1];
            // Entries from index 2 on are header name and value pairs, set on the response in
            // order.
            for (int i = 2; i < reply.length; i += 2) exchange.getResponseHeaders().set((String) reply[i], (String) reply[i + 1]);
            boolean head = request.startsWith("HEAD");
            // A HEAD never writes the body but advertises its length, so a probe can learn the
            // size. A reply with an empty body keeps any Content-Length it sets itself, as /enorme
            // does.
            if (head && body.length > 0) exchange.getResponseHeaders().set("Content-Length", "" + body.length);
            // A length of -1 tells HttpServer that no body follows; any other value is the exact
            // body size written below.
            exchange.sendResponseHeaders((Integer) reply[0], head || body.length == 0 ? -1 : body.length);
            if (!head) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        site = "https://localhost:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    @Before
    public void launch() {
        replies.clear();
        received.clear();
        // Registers DownloadedFiles under the "downloads" authority, which DownloadManager's
        // content URIs use. Opening a finished download then reads the matching request's
        // destination file.
        Robolectric.setupContentProvider(DownloadedFiles.class, "downloads");
        // The page URL site + "/curso" is what a tap hands on, and it is expected later as the
        // Referer header.
        page = MainActivityTest.page(MainActivityTest.launch(site + "/curso"));
    }

    /** A link tapped in the page, handed to the app's DownloadListener. Returns the record's key. */
    String tap(String path) {
        // Taps with content length 0 and no Content-Disposition. The record is found by its stored
        // "url", so a tap that made no record fails with the path.
        shadowOf(page).getDownloadListener().onDownloadStart(site + path, "Agente", null, "application/pdf", 0);
        for (String key : NativeDownloads.keys(context)) {
            if ((site + path).equals(NativeDownloads.read(context, key).optString("url"))) return key;
        }
        throw new AssertionError(path);
    }

    /** Plays the job scheduler: the pending job leaves the list and is started. */
    NativeDownloads run(String key) throws Exception {
        // The pending job is removed before it is started, as a scheduler does. Any pending job
        // left afterwards was scheduled again by the service. drain then waits for the background
        // work the job started.
        JobInfo job = scheduler.getPendingJob(NativeDownloads.read(context, key).getInt("job"));
        scheduler.cancel(job.getId());
        NativeDownloads service = Robolectric.setupService(NativeDownloads.class);
        // Only the job id and its extras matter here; every other argument is null or false.
        service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null));
        MainActivityTest.drain();
        return service;
    }

    /** Plays DownloadManager: fetches the record's request into its destination, then completes it. */
    void transfer(String key) throws Exception {
        // Uses the download id that the first run stored. The enqueued request is replayed with
        // its own headers, such as Cookie and Referer, over HttpURLConnection.
        long id = NativeDownloads.read(context, key).getLong("download");
        DownloadManager.Request request = shadowOf(manager).getRequest(id);
        HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(request).getUri().toString()).openConnection();
        for (Pair<String, String> header : shadowOf(request).getRequestHeaders()) connection.setRequestProperty(header.first, header.second);
        File file = new File(shadowOf(request).getDestination().getPath());
        boolean ok = connection.getResponseCode() == 200;
        // Only a 200 body is copied. Files.copy refuses an existing target, so the destination
        // must not exist yet. Any other status leaves no file, and the request is marked failed
        // with a total size of -1.
        if (ok) try (InputStream input = connection.getInputStream()) { Files.copy(input, file.toPath()); }
        shadowOf(request).setStatus(ok ? DownloadManager.STATUS_SUCCESSFUL : DownloadManager.STATUS_FAILED);
        shadowOf(request).setTotalSize(ok ? file.length() : -1);
        complete(id);
    }

    /** DownloadManager's completion broadcast, delivered to the receivers that the manifest registers. */
    void complete(long id) {
        // The looper is idled so the manifest's receivers have run before the test asserts
        // anything.
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Two lower-case hex digits per byte give 64 characters. Tests upper-case it to check that
        // comparison ignores case.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    @Test
    public void theJobRunsProcessThenSchedulesTheNextRun() throws Exception {
        // After a first run the record waits: the service reports the job finished and leaves a
        // new pending job with a 60 000 ms minimum latency.
        replies.put("/aula.pdf", new Object[] {200, PDF});
        String key = tap("/aula.pdf");
        assertTrue(shadowOf(run(key)).getIsJobFinished());
        JSONObject value = NativeDownloads.read(context, key);
        assertEquals(60_000L, scheduler.getPendingJob(value.getInt("job")).getMinLatencyMillis());
    }

    @Test
    public void prepareProbesAndSendsTheCookieToTheOriginalHostOnly() throws Exception {
        CookieManager.getInstance().setCookie(site, "sessao=abc");
        replies.put("/pedido", new Object[] {302, NONE, "Location", "/aula.pdf"});
        replies.put("/aula.pdf", new Object[] {200, PDF, "Content-Type", "application/pdf", "X-Checksum-SHA256", sha256(PDF),
                "Content-Disposition", "attachment; filename=\"Aula 1.pdf\""});
        replies.put("/fora", new Object[] {302, NONE, "Location", site.replace("localhost", "127.0.0.1") + "/copia.pdf"});
        replies.put("/copia.pdf", new Object[] {200, PDF});
        String key = tap("/pedido"), away = tap("/fora");
        run(key);
        run(away);
        // The HEAD probe carries the tap's user agent and asks for identity encoding. The cookie
        // follows the redirect only while the host stays localhost.
        assertEquals("Agente", received.get("HEAD /pedido").getFirst("User-Agent"));
        assertEquals("identity", received.get("HEAD /pedido").getFirst("Accept-Encoding"));
        assertEquals("sessao=abc", received.get("HEAD /aula.pdf").getFirst("Cookie"));
        assertNull(received.get("HEAD /copia.pdf").getFirst("Cookie"));
        JSONObject value = NativeDownloads.read(context, key);
        // The record keeps the server's checksum, the body length from the HEAD's Content-Length,
        // and the Content-Disposition file name. The request targets the redirect's final URL and
        // writes to <key>.part in the app's external downloads folder.
        assertEquals(sha256(PDF), value.getString("hash"));
        assertEquals(PDF.length, value.getLong("bytes"));
        assertEquals("Aula 1.pdf", value.getString("name"));
        DownloadManager.Request request = shadowOf(manager).getRequest(value.getLong("download"));
        assertEquals(site + "/aula.pdf", shadowOf(request).getUri().toString());
        assertEquals(new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), key + ".part").getPath(),
                shadowOf(request).getDestination().getPath());
        assertTrue(shadowOf(request).getRequestHeaders().contains(Pair.create("Cookie", "sessao=abc")));
        assertTrue(shadowOf(request).getRequestHeaders().contains(Pair.create("Referer", site + "/curso")));
        request = shadowOf(manager).getRequest(NativeDownloads.read(context, away).getLong("download"));
        // The request for the other host carries exactly two headers, neither of them the cookie.
        assertEquals(2, shadowOf(request).getRequestHeaders().size());
    }

    @Test
    public void theCompletionBroadcastSchedulesTheMatchingRecordOnly() throws Exception {
        // Two downloading records with download ids 5 and 6. The broadcast for 5 must schedule
        // only job 111, with no delay, and leave job 222 unscheduled.
        NativeDownloads.write(context, "a", new JSONObject().put("state", "downloading").put("download", 5).put("job", 111));
        NativeDownloads.write(context, "b", new JSONObject().put("state", "downloading").put("download", 6).put("job", 222));
        complete(5);
        assertEquals(0, scheduler.getPendingJob(111).getMinLatencyMillis());
        assertNull(scheduler.getPendingJob(222));
    }

    @Test
    public void aFinishedDownloadIsValidatedAndKept() throws Exception {
        CookieManager.getInstance().setCookie(site, "sessao=abc");
        // The checksum arrives upper-case under X-EBDI-SHA256. The file name "aula:2" is expected
        // to be kept as "aula_2.pdf", with the colon replaced and ".pdf" added from the sniffed
        // type.
        replies.put("/baixar", new Object[] {200, PDF, "Content-Type", "application/pdf", "X-EBDI-SHA256", sha256(PDF).toUpperCase(),
                "Content-Disposition", "attachment; filename=\"aula:2\""});
        String key = tap("/baixar");
        run(key);
        transfer(key);
        run(key);
        JSONObject value = NativeDownloads.read(context, key);
        assertEquals("ready", value.getString("state"));
        // The kept file lives under filesDir/external/<key>/. Afterwards the record has no cookie,
        // the DownloadManager request is gone, and no job is pending.
        File kept = new File(context.getFilesDir(), "external/" + key + "/aula_2.pdf");
        assertEquals(kept.getAbsolutePath(), value.getString("path"));
        assertEquals(new String(PDF), new String(Files.readAllBytes(kept.toPath())));
        assertEquals(sha256(PDF), value.getString("sha256"));
        assertTrue(value.getBoolean("verified"));
        assertFalse(value.has("cookie"));
        assertEquals(0, shadowOf(manager).getRequestCount());
        assertNull(scheduler.getPendingJob(value.getInt("job")));
    }

    @Test
    public void permanentAnswersEndTheRecordAtOnce() throws Exception {
        // Each case must end its record after a single run, with the given error and no pending
        // job. /ausente has no reply and so gets a 404. /enorme advertises 200 MiB plus one byte,
        // 209 715 201 bytes.
        replies.put("/negado", new Object[] {403, NONE});
        replies.put("/pagina", new Object[] {200, PDF, "Content-Type", "text/html; charset=utf-8"});
        replies.put("/inseguro", new Object[] {301, NONE, "Location", "http://localhost/aula.pdf"});
        replies.put("/enorme", new Object[] {200, NONE, "Content-Length", "" + (200L * 1024 * 1024 + 1)});
        replies.put("/outro", new Object[] {410, NONE});
        // Builds the chain /salto0 → /salto1 … /salto7, whose last hop points at an http address.
        for (int hop = 0; hop < 8; hop++) {
            replies.put("/salto" + hop, new Object[] {302, NONE, "Location", hop < 7 ? "/salto" + (hop + 1) : "http://localhost/aula.pdf"});
        }
        String[][] cases = {
                {"/negado", "Seu acesso expirou. Entre novamente e selecione o material."},
                {"/ausente", "Material não encontrado."},
                {"/pagina", "O servidor retornou uma página de acesso em vez do arquivo. Confira sua conta."},
                {"/inseguro", "Redirecionamento inseguro."},
                {"/salto0", "Redirecionamento inseguro."},
                {"/enorme", "Arquivo maior que 200 MB."},
                {"/outro", "O servidor não permitiu o download (410)."}};
        for (String[] item : cases) {
            String key = tap(item[0]);
            run(key);
            JSONObject value = NativeDownloads.read(context, key);
            assertEquals(item[1], value.getString("error"));
            assertNull(scheduler.getPendingJob(value.getInt("job")));
        }
    }

    @Test
    public void transientFailuresRetryThreeTimesThenEndTheRecord() throws Exception {
        // Every run gets 503. The first three runs reschedule after 2000, 4000 and 8000 ms, the
        // same values retryDelay gives. The fourth run ends the record with the combined message.
        replies.put("/ocupado", new Object[] {503, NONE});
        String key = tap("/ocupado");
        for (long delay : new long[] {2000, 4000, 8000}) {
            run(key);
            JSONObject value = NativeDownloads.read(context, key);
            assertEquals("retry", value.getString("state"));
            assertEquals(delay, scheduler.getPendingJob(value.getInt("job")).getMinLatencyMillis());
        }
        run(key);
        assertEquals("Não foi possível concluir após as tentativas automáticas. Servidor temporariamente indisponível.",
                NativeDownloads.read(context, key).getString("error"));

        replies.put("/falha.pdf", new Object[] {200, PDF});
        // HEAD /falha.pdf falls back to the 200 reply while its GET gets 500, so transfer fails.
        // /alterado.pdf advertises the hash of an empty body, so the fetched PDF does not match.
        replies.put("GET /falha.pdf", new Object[] {500, NONE});
        replies.put("/alterado.pdf", new Object[] {200, PDF, "X-EBDI-SHA256", sha256(NONE)});
        for (String path : new String[] {"/falha.pdf", "/alterado.pdf"}) {
            key = tap(path);
            run(key);
            transfer(key);
            run(key);
            // Both failures are retried after 2000 ms. The downloads folder stays empty, no
            // transfer.part is left, and the DownloadManager request is removed.
            assertEquals(path, 2000, scheduler.getPendingJob(NativeDownloads.read(context, key).getInt("job")).getMinLatencyMillis());
            assertEquals(0, context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).list().length);
            assertFalse(new File(context.getFilesDir(), "external/" + key + "/transfer.part").exists());
            assertEquals(0, shadowOf(manager).getRequestCount());
        }
    }

    /** Plays DownloadManager's provider, which opens a finished download. */
    public static class DownloadedFiles extends ContentProvider {
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // The request id is the last segment of the URI. Its destination file is opened
            // read-only.
            DownloadManager.Request request = shadowOf(NativeDownloads.manager(getContext())).getRequest(ContentUris.parseId(uri));
            return ParcelFileDescriptor.open(new File(shadowOf(request).getDestination().getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /**
         * The other provider operations are stubs returning null, 0 or true.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }
}

/*
 * Runs file downloads in the background, keeping one JSON record per download in private
 * preferences under a random key. start writes a queued record and schedules a persisted job whose
 * only extra is that key. Each job run calls process on the worker thread and schedules itself
 * again with the returned delay unless the record has ended. process probes the URL, enqueues a
 * system download, polls it each minute, and on success copies, checks and moves the file into
 * internal storage. Permanent errors end the record at once, other errors are retried up to three
 * times, and Completed and recover reschedule unfinished records immediately.
 */
package br.com.valnedor.app;

import android.app.DownloadManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.PersistableBundle;
import android.webkit.CookieManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class NativeDownloads extends JobService {
    /**
     * Job work and seen updates run one at a time on this single thread, so their
     * read-modify-write of a record never interleaves with each other.
     */
    static final ExecutorService WORK = Executors.newSingleThreadExecutor();

    /**
     * Each download is one entry in this file: the key is a UUID and the value is the record as a
     * JSON string.
     */
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("native-downloads", MODE_PRIVATE);
    }

    static Set<String> keys(Context context) {
        // The key set is copied into a new HashSet, so callers iterate a snapshot that later
        // writes do not change.
        return new HashSet<>(prefs(context).getAll().keySet());
    }

    /**
     * A missing key yields an empty record, and unparsable JSON is swallowed into an empty record
     * too; terminal treats such a record as still active.
     */
    static JSONObject read(Context context, String key) {
        try {
            return new JSONObject(prefs(context).getString(key, "{}"));
        } catch (Exception exception) {
            return new JSONObject();
        }
    }

    static void write(Context context, String key, JSONObject value) {
        // commit writes synchronously, so the record is stored before the caller goes on to
        // schedule or report anything.
        prefs(context).edit().putString(key, value.toString()).commit();
    }

    /**
     * The update runs on the worker thread and any failure is ignored; for a missing key the
     * result is a new record holding only seen.
     */
    static void seen(Context context, String key) {
        WORK.execute(() -> {
            try {
                JSONObject value = read(context, key);
                value.put("seen", true);
                write(context, key, value);
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * ready and error are the only end states; queued, retry, downloading or a missing state all
     * count as active.
     */
    static boolean terminal(JSONObject value) {
        return "ready".equals(value.optString("state")) || "error".equals(value.optString("state"));
    }

    /**
     * Synchronized so two concurrent calls cannot both pass the duplicate scan below before either
     * record is written.
     */
    static synchronized void start(Context context, String url, String filename, String mime,
                                   String userAgent, String pageUrl) throws Exception {
        // Non-HTTPS URLs are rejected before any record is created.
        if (!"https".equals(Uri.parse(url).getScheme())) {
            throw new IOException("O endereço deve usar HTTPS.");
        }
        // An unfinished record for the same URL makes this call return without starting a second
        // download; finished or failed records do not block a new start.
        for (String key : keys(context)) {
            JSONObject value = read(context, key);
            if (url.equals(value.optString("url")) && !terminal(value)) return;
        }
        String key = UUID.randomUUID().toString();
        JSONObject value = new JSONObject();
        value.put("url", url)
             .put("name", URLUtil.guessFileName(url, filename, mime))
             .put("mime", mime == null ? "application/octet-stream" : mime)
             .put("ua", userAgent)
             .put("cookie", CookieManager.getInstance().getCookie(url))
             .put("referer", pageUrl)
             .put("state", "queued")
             .put("attempt", 0);
        // The job id falls between 10,000 and 1,000,009,999 and stays fixed for the record's life,
        // so rescheduling with it replaces the pending job instead of adding another.
        value.put("job", new SecureRandom().nextInt(1_000_000_000) + 10_000);
        write(context, key, value);
        // The record is written before scheduling, so the job finds it when it runs.
        schedule(context, key, value, 0);
    }

    static void schedule(Context context, String key, JSONObject value, long delay) {
        PersistableBundle values = new PersistableBundle();
        values.putString("key", key);
        // Only the record key travels with the job; everything else is reread from preferences on
        // each run.
        JobInfo.Builder builder = new JobInfo.Builder(value.optInt("job"), new ComponentName(context, NativeDownloads.class))
                .setExtras(values)
                .setPersisted(true)
                .setMinimumLatency(Math.max(0, delay));
        // The network requirement applies only before a system download exists, since prepare
        // makes HTTP requests; afterwards the job only polls the system's status.
        if (value.optLong("download", -1) < 0) builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        ((JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE)).schedule(builder.build());
    }

    /**
     * Records read back as empty have no job id and are skipped.
     */
    static void recover(Context context) {
        for (String key : keys(context)) {
            JSONObject value = read(context, key);
            if (!terminal(value) && value.has("job")) schedule(context, key, value, 0);
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // Returning true tells the scheduler the job keeps running until jobFinished is called
        // from the worker task below.
        WORK.execute(() -> {
            String key = params.getExtras().getString("key");
            long delay = process(this, key);
            // The job finishes without asking the system to retry; the next run is scheduled by
            // hand with process's delay, unless that delay is -1 or the record has ended.
            new Handler(getMainLooper()).post(() -> {
                jobFinished(params, false);
                JSONObject value = read(this, key);
                if (delay >= 0 && !terminal(value)) schedule(this, key, value, delay);
            });
        });
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) { return true; }

    static DownloadManager manager(Context context) {
        return (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    // Returns the delay before the next check, or -1 when nothing more is to be done.
    static long process(Context context, String key) {
        JSONObject value = read(context, key);
        if (terminal(value)) return -1;
        try {
            long id = value.optLong("download", -1);
            // With no system download yet, the URL is probed and enqueued, then checked again
            // after a minute.
            if (id < 0) { prepare(context, key, value); return 60_000L; }
            try (Cursor cursor = manager(context).query(new DownloadManager.Query().setFilterById(id))) {
                // A download id the system no longer knows ends the record as an error, with no
                // retry.
                if (cursor == null || !cursor.moveToFirst()) throw new Permanent("O download foi removido ou cancelado.");
                int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                if (status == DownloadManager.STATUS_PENDING || status == DownloadManager.STATUS_RUNNING) return 60_000L;
                // Paused downloads are left to the system and polled like running ones.
                if (status == DownloadManager.STATUS_PAUSED) return 60_000L;
                if (status == DownloadManager.STATUS_FAILED) {
                    int reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
                    // For failed downloads COLUMN_REASON holds the HTTP status on HTTP errors, so
                    // 404, 401 and 403 are matched directly; every other reason goes to the retry
                    // path.
                    if (reason == 404) throw new Permanent("O arquivo não está disponível.");
                    if (reason == 401 || reason == 403) throw new Permanent("Seu acesso expirou. Entre novamente na conta.");
                    if (reason == DownloadManager.ERROR_INSUFFICIENT_SPACE) throw new Permanent("Libere espaço no aparelho.");
                    throw new IOException("Falha de transferência (" + reason + ").");
                }
                // The only remaining status is successful; the system's total size is passed on as
                // the content length to compare against.
                long total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                validate(context, key, value, id, total);
                return -1;
            }
        } catch (Permanent error) {
            fail(context, key, value, error.getMessage());
            return -1;
        } catch (Exception error) {
            int attempt = value.optInt("attempt");
            long id = value.optLong("download", -1);
            if (id >= 0) manager(context).remove(id);
            cleanup(context, key);
            try {
                // Dropping the download id makes the next run call prepare again, and makes
                // schedule require a network once more.
                value.remove("download");
                if (attempt >= 3) {
                    fail(context, key, value, "Não foi possível concluir após as tentativas automáticas. " + error.getMessage());
                    return -1;
                }
                value.put("attempt", attempt + 1).put("state", "retry");
                write(context, key, value);
            } catch (Exception ignored) {
            }
            return DownloadIntegrity.retryDelay(attempt);
        }
    }

    /**
     * Removes the system download and partial files, then stores the message with the error state;
     * the cookie is dropped from the ended record.
     */
    static void fail(Context context, String key, JSONObject value, String message) {
        long id = value.optLong("download", -1);
        if (id >= 0) manager(context).remove(id);
        cleanup(context, key);
        try {
            value.put("state", "error").put("error", message);
            value.remove("cookie");
            write(context, key, value);
        } catch (Exception ignored) {
        }
    }

    /**
     * Deletes both partial files for the key, the one DownloadManager writes under external app
     * storage and the internal copy made by validate; deleting a missing file is harmless.
     */
    static void cleanup(Context context, String key) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir != null) new File(dir, key + ".part").delete();
        new File(new File(context.getFilesDir(), "external/" + key), "transfer.part").delete();
    }

    static void prepare(Context context, String key, JSONObject value) throws Exception {
        String source = value.getString("url");
        String authorityCookie = value.optString("cookie", "");
        String location = source;
        // Each pass probes one URL with HEAD; a 3xx moves location to the Location target and
        // loops, and any other accepted response leaves through the break below.
        for (int redirects = 0; redirects < 8; redirects++) {
            URL parsed = new URL(location);
            if (!"https".equals(parsed.getProtocol())) throw new Permanent("Redirecionamento inseguro.");
            HttpURLConnection probe = (HttpURLConnection) parsed.openConnection();
            try {
                probe.setRequestMethod("HEAD");
                probe.setInstanceFollowRedirects(false);
                probe.setConnectTimeout(10_000);
                probe.setReadTimeout(10_000);
                probe.setRequestProperty("User-Agent", value.optString("ua"));
                probe.setRequestProperty("Accept-Encoding", "identity");
                // The stored cookie is sent only while the host matches the original URL's host,
                // so a redirect to another host gets no cookie.
                if (Uri.parse(source).getHost().equals(Uri.parse(location).getHost()) && !authorityCookie.isEmpty()) {
                    probe.setRequestProperty("Cookie", authorityCookie);
                }
                int response = probe.getResponseCode();
                if (response >= 300 && response < 400) {
                    String next = probe.getHeaderField("Location");
                    if (next == null) throw new IOException("Redirecionamento inválido.");
                    // A relative Location is resolved against the URL that returned it.
                    location = new URL(parsed, next).toString();
                    continue;
                }
                if (response == 401 || response == 403) throw new Permanent("Seu acesso expirou. Entre novamente e selecione o material.");
                if (response == 404) throw new Permanent("Material não encontrado.");
                // Server errors and 429 are plain IOExceptions, so process retries them; 401, 403,
                // 404 and unexpected codes are Permanent.
                if (response >= 500 || response == 429) throw new IOException("Servidor temporariamente indisponível.");
                // Only a 200 supplies metadata: an HTML content type ends the download, and the
                // digest, length, filename and MIME type from the headers replace the stored
                // values.
                if (response == 200) {
                    String type = probe.getContentType();
                    if (type != null && type.toLowerCase(Locale.ROOT).contains("text/html")) {
                        throw new Permanent("O servidor retornou uma página de acesso em vez do arquivo. Confira sua conta.");
                    }
                    String digest = probe.getHeaderField("X-EBDI-SHA256");
                    if (digest == null) digest = probe.getHeaderField("X-Checksum-SHA256");
                    // A missing or malformed digest clears any hash left from an earlier attempt,
                    // so validate then skips the hash comparison.
                    if (digest != null && digest.matches("(?i)[a-f0-9]{64}")) value.put("hash", digest);
                    else value.remove("hash");
                    String length = probe.getHeaderField("Content-Length");
                    // A non-numeric Content-Length throws NumberFormatException, which process
                    // handles as a retryable error.
                    if (length != null) value.put("bytes", Long.parseLong(length));
                    else value.remove("bytes");
                    String disposition = probe.getHeaderField("Content-Disposition");
                    if (disposition != null) value.put("name", URLUtil.guessFileName(location, disposition, type));
                    if (type != null) value.put("mime", type);
                } else if (response != 405 && response != 501) {
                    throw new Permanent("O servidor não permitiu o download (" + response + ").");
                }
            } finally {
                probe.disconnect();
            }
            break;
        }
        // Checked again because the loop can end after 8 redirects on a location it never probed.
        if (!"https".equals(new URL(location).getProtocol())) throw new Permanent("Redirecionamento inseguro.");
        // A missing bytes value reads as 0 and passes; the limit is 200 MiB, that is 209,715,200
        // bytes.
        if (value.optLong("bytes") > 200L * 1024 * 1024) throw new Permanent("Arquivo maior que 200 MB.");
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) throw new IOException("Armazenamento indisponível.");
        // Clears any file left at the destination name by an earlier attempt.
        new File(dir, key + ".part").delete();
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(location));
        request.setTitle(value.optString("name", "Material EBD"))
               .setDescription("EBD Ilustrada — baixando material")
               .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
               .setAllowedOverMetered(true)
               .setAllowedOverRoaming(false)
               .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, key + ".part");
        request.addRequestHeader("User-Agent", value.optString("ua"));
        request.addRequestHeader("Accept-Encoding", "identity");
        // Cookie and Referer go along only when the final URL is still on the original host.
        if (Uri.parse(source).getHost().equals(Uri.parse(location).getHost())) {
            if (!authorityCookie.isEmpty()) request.addRequestHeader("Cookie", authorityCookie);
            if (!value.optString("referer").isEmpty()) request.addRequestHeader("Referer", value.optString("referer"));
        }
        // Storing the system download id switches process from calling prepare to polling this
        // download.
        value.put("download", manager(context).enqueue(request)).put("state", "downloading");
        write(context, key, value);
    }

    /**
     * Copies the finished system download into a per-key internal folder while counting and
     * hashing, verifies size and hash, lets MaterialCheck settle the name and MIME type, then
     * renames the file into place and marks the record ready.
     */
    static void validate(Context context, String key, JSONObject value, long id,
                         long contentLength) throws Exception {
        File root = new File(context.getFilesDir(), "external/" + key);
        if (!root.isDirectory() && !root.mkdirs()) throw new IOException("Não foi possível salvar o material.");
        File temp = new File(root, "transfer.part");
        long received = 0;
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (ParcelFileDescriptor descriptor = manager(context).openDownloadedFile(id);
             InputStream input = new FileInputStream(descriptor.getFileDescriptor());
             FileOutputStream output = new FileOutputStream(temp)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                received += read;
                // The size cap is enforced again during the copy, since the HEAD length may be
                // missing or wrong; going over it is Permanent.
                if (received > 200L * 1024 * 1024) throw new Permanent("Arquivo maior que 200 MB.");
                output.write(buffer, 0, read);
                digest.update(buffer, 0, read);
            }
            // sync forces the copied bytes to storage before the rename below.
            output.getFD().sync();
        }
        StringBuilder hex = new StringBuilder();
        // b & 0xff turns the signed byte into 0 to 255, so -1 becomes ff; 32 bytes give 64
        // lowercase hex digits.
        for (byte b : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        String expected = value.optString("hash");
        // The HEAD Content-Length goes in as advertisedLength. It is 0 when absent, so it is
        // skipped.
        DownloadIntegrity.verify(received, contentLength, value.optLong("bytes"), hex.toString(), expected);
        // Anything other than a letter, digit, dot, underscore, space or hyphen becomes _, so a
        // name such as a/b.pdf becomes a_b.pdf and cannot leave root.
        String safeName = value.optString("name", "material").replaceAll("[^\\p{L}\\p{N}._ -]", "_");
        // The names . and .. would point at root itself or its parent, so they fall back to
        // material.
        if (safeName.equals(".") || safeName.equals("..") || safeName.isEmpty()) safeName = "material";
        MainActivity.MaterialCheck.Result accepted = MainActivity.MaterialCheck.inspect(
                temp, safeName, value.optString("mime"));
        File destination = new File(root, accepted.name);
        // A failed rename goes down the retry path in process, whose cleanup deletes the temp
        // file.
        if (!temp.renameTo(destination)) throw new IOException("Não foi possível finalizar o arquivo.");
        // verified is true only when a server hash was present, since verify has already thrown on
        // a mismatch.
        value.put("path", destination.getAbsolutePath())
             .put("name", accepted.name)
             .put("mime", accepted.mime)
             .put("state", "ready")
             .put("verified", !expected.isEmpty())
             .put("sha256", hex.toString());
        value.remove("cookie");
        write(context, key, value);
        // The system's copy is removed only after the ready record has been saved.
        manager(context).remove(id);
    }

    /**
     * Marks errors that retrying cannot fix; process sends these straight to fail, while other
     * IOExceptions are retried.
     */
    static class Permanent extends IOException {
        Permanent(String message) { super(message); }
    }

    /**
     * Handles the system's download-complete broadcast by rescheduling the matching unfinished
     * record with no delay, so the file is checked without waiting for the next one-minute poll.
     */
    public static class Completed extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) return;
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            for (String key : NativeDownloads.keys(context)) {
                JSONObject value = NativeDownloads.read(context, key);
                // The default of -2 keeps records with no download id from matching a broadcast
                // whose id extra is missing and reads as -1.
                if (id == value.optLong("download", -2) && !NativeDownloads.terminal(value)) {
                    NativeDownloads.schedule(context, key, value, 0);
                }
            }
        }
    }
}

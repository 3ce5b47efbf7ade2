/*
 * Shows a web page in a WebView with JavaScript and DOM storage on, loading the launching intent's
 * URI or HOME, and passes each download the page starts to NativeDownloads along with the page's
 * current URL. On every resume it walks the stored download records and shows one Toast for each
 * finished record not yet marked seen, then marks it. A tested record therefore announces its
 * outcome exactly once, whatever the number of resumes. MaterialCheck sniffs the first bytes of a
 * downloaded file to settle its MIME type and extension, and refuses a body that opens with
 * markup.
 */
package br.com.valnedor.app;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The course site in a WebView. Its downloads are handed to NativeDownloads, and the outcome of
 * each finished one is told once.
 */
public class MainActivity extends Activity {
    /** The page opened when the launching intent carries none. Set the course site's address here. */
    static final String HOME = "https://localhost/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // webView.getUrl() is read when the link is tapped, so the address handed on is the page
        // the user was on. The tests see it again as the Referer header. Anything start throws
        // becomes a long Toast with the exception's message instead of escaping the WebView
        // callback; an http link, for example, shows "O endereço deve usar HTTPS.".
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            try {
                NativeDownloads.start(this, url, contentDisposition, mimetype, userAgent, webView.getUrl());
            } catch (Exception error) {
                Toast.makeText(this, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
        setContentView(webView);
        Uri page = getIntent().getData();
        webView.loadUrl(page != null ? page.toString() : HOME);
        // Active downloads are scheduled again, for example after the app was updated.
        NativeDownloads.recover(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first one right after onCreate, so outcomes stored
        // before launch are shown at start.
        for (String key : NativeDownloads.keys(this)) {
            JSONObject value = NativeDownloads.read(this, key);
            // Records still in progress, such as "downloading", and records already announced are
            // skipped.
            if (!NativeDownloads.terminal(value) || value.optBoolean("seen")) continue;
            // A "ready" record names the saved file. Any other finished state shows the record's
            // stored error text as written.
            String message = "ready".equals(value.optString("state"))
                    ? "Material salvo: " + value.optString("name") : value.optString("error");
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            // Marked only after the Toast is shown, so the next resume finds "seen" and stays
            // silent for this record.
            NativeDownloads.seen(this, key);
        }
    }

    /**
     * Looks at the first bytes of a downloaded file. Known types get their MIME type and extension,
     * and a web page in place of the material is refused.
     */
    static final class MaterialCheck {
        static final class Result {
            final String name;
            final String mime;

            Result(String name, String mime) {
                this.name = name;
                this.mime = mime;
            }
        }

        static Result inspect(File file, String name, String mime) throws IOException {
            byte[] head = new byte[1024];
            int length;
            try (InputStream input = new FileInputStream(file)) {
                // A single read of up to 1024 bytes. An empty file makes read return -1, which is
                // clamped to 0: no signature can match and the markup scan does not run, so the
                // caller's name and MIME come back unchanged.
                length = Math.max(0, input.read(head));
            }
            if (starts(head, length, "%PDF".getBytes(StandardCharsets.US_ASCII))) {
                return typed(name, "application/pdf", ".pdf");
            }
            // The eight-byte PNG signature.
            if (starts(head, length, new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'})) {
                return typed(name, "image/png", ".png");
            }
            if (starts(head, length, new byte[] {(byte) 0xff, (byte) 0xd8, (byte) 0xff})) {
                // A name already ending in ".jpeg" (any case) is kept. Any other name gets ".jpg"
                // unless it already has it, so "foto" becomes "foto.jpg".
                return name.toLowerCase(Locale.ROOT).endsWith(".jpeg")
                        ? new Result(name, "image/jpeg") : typed(name, "image/jpeg", ".jpg");
            }
            // Leading spaces, tabs and line breaks are skipped. If the first other byte is '<',
            // the body is markup and is refused as permanent. Any other first byte ends the scan
            // and keeps the given type.
            for (int i = 0; i < length; i++) {
                if (head[i] == ' ' || head[i] == '\t' || head[i] == '\r' || head[i] == '\n') continue;
                if (head[i] == '<') {
                    throw new NativeDownloads.Permanent("O servidor enviou uma página em vez do material. Confira sua conta.");
                }
                break;
            }
            return new Result(name, mime);
        }

        static boolean starts(byte[] head, int length, byte[] signature) {
            // Bytes past length are the array's zero fill, so a read shorter than the signature
            // must not be compared.
            if (length < signature.length) return false;
            for (int i = 0; i < signature.length; i++) {
                if (head[i] != signature[i]) return false;
            }
            return true;
        }

        static Result typed(String name, String mime, String extension) {
            // The suffix test ignores case. "name" with ".pdf" becomes "name.pdf", while
            // "Aula.PDF" is kept as it is.
            return new Result(name.toLowerCase(Locale.ROOT).endsWith(extension) ? name : name + extension, mime);
        }
    }
}

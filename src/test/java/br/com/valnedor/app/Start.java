package br.com.valnedor.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start. Robolectric plays the Android host: it launches MainActivity on the page given
 * as -Dhome (else HOME) and prints what the app loaded and the last Toast it showed.
 * Run it with: mvn -q test -Dtest=Start -Dhome=https://...
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("home", MainActivity.HOME)));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        WebView page = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("Página carregada: " + shadowOf(page).getLastLoadedUrl());
        if (ShadowToast.shownToastCount() > 0) System.out.println("Aviso: " + ShadowToast.getTextOfLatestToast());
    }
}

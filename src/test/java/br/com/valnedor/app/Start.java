package br.com.valnedor.app;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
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
        WebView page = MainActivityTest.page(MainActivityTest.launch(System.getProperty("home", MainActivity.HOME)));
        System.out.println("Página carregada: " + shadowOf(page).getLastLoadedUrl());
        if (ShadowToast.shownToastCount() > 0) System.out.println("Aviso: " + ShadowToast.getTextOfLatestToast());
    }
}

/*
 * Checks the shipped config and the URLs built from it. The asset decrypts, with the
 * google_interstitial string as key, into 34 newline-separated values, and buildUrl assembles its
 * URL from those values and the saved API language.
 */
package com.evsaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.util.ApiHelper;
import app.util.CryptoUtil;

import java.util.Collections;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ConfigTest extends AppTestSupport {

    @Test
    public void shippedConfigDecryptsToTheApiValues() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String encrypted = new SPlash().readAssetFile(app);
        String[] values = CryptoUtil.decrypt(app.getString(R.string.google_interstitial), encrypted).split("\n");
        assertEquals(34, values.length);
        assertTrue(values[0].startsWith("http://localhost:8089/"));
    }

    @Test
    public void buildUrlPicksTheApiLanguage() {
        // loadConfig runs the splash's onCreate so that AdManager's apiStrings are filled before
        // any URL is built.
        loadConfig();
        Context app = RuntimeEnvironment.getApplication();
        String[] t = AdManager.getInstance().apiStrings;
        String tail = t[2] + ApiHelper.encodedOsVersion() + t[3] + ApiHelper.encodedDeviceModel() + t[4];
        // Each pair is a saved language and the segment expected right after t[0]: fr maps to www,
        // en and de pass through, and an unknown code falls back to en.
        String[][] cases = {{"fr", "www"}, {"en", "en"}, {"de", "de"}, {"xx", "en"}};
        for (String[] c : cases) {
            app.getSharedPreferences("default", Context.MODE_PRIVATE).edit().putString("configLanguageApi", c[0]).commit();
            String url = ApiHelper.buildUrl(app, "get", Collections.singletonMap("q", "a b"));
            // The query map is appended last, with the space form-encoded, so "a b" becomes
            // &q=a+b.
            assertEquals(t[0] + c[1] + t[1] + "get" + tail + Locale.getDefault() + t[5] + "29" + t[6] + "&q=a+b", url);
        }
    }
}

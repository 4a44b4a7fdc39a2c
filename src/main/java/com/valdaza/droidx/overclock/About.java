/*
 * Shows a page with the themed background, the logo for the detected phone, and the document at
 * Overclock.HELP_URL in a WebView made transparent so the background shows through.
 */
package com.valdaza.droidx.overclock;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.ImageView;

public class About extends Activity {
    
    protected void onCreate(Bundle savedInstanceState) {
        Overclock.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.link);
        if (Overclock.theme.equals("app")) {
            findViewById(R.id.Main_Layout).setBackgroundResource(Overclock.APPBG);
        } else {
            findViewById(R.id.Main_Layout).setBackgroundResource(Overclock.TRANSBG);
        }
        final ImageView logo = (ImageView)findViewById(R.id.logo);
        logo.setImageResource(Overclock.detectPhone());
        final WebView w1 = (WebView)findViewById(R.id.WebView);
        w1.setBackgroundColor(Color.TRANSPARENT);
        // HELP_URL is a shared static, so this page shows whatever the last caller set.
        w1.loadUrl(Overclock.HELP_URL);
    }
}

/*
 * Shows a bundled HTML asset in a WebView. A "name" extra on the launching intent selects that
 * asset and sets the privacy title; otherwise the open-source license page is loaded. The up arrow
 * acts like Back.
 */
package com.apps.applockIND.ui.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import com.apps.applockIND.R;

public class LicenseActivity extends AppExitActivity {
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        WebView webView = findViewById(R.id.web);
        // The extra is appended to the asset folder path as given. The early return keeps the
        // license page from replacing the loaded asset.
        if (getIntent().hasExtra("name")) {
            webView.loadUrl("file:///android_asset/" + getIntent().getExtras().getString("name"));
            setTitle(R.string.title_activity_privacy);
            toolbar.setTitle(R.string.title_activity_privacy);
            return;
        }
        webView.loadUrl("file:///android_asset/open_source_liecense.html");
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        // The up arrow reuses the normal back behaviour.
        onBackPressed();
        return true;
    }
}

package com.cysato.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.webkit.WebView;

/**
 * Shows the help-desk article picked in CysatoHelpDeskSearchView: its title (HTML, as in the
 * result list) and its HTML body in a WebView. Relative links and images resolve against the
 * "baseurl" extra: the article's address, or the file:// folder of its offline copy.
 */
public class CysatoHelpDeskArticleViewActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String title = intent.getStringExtra(Intent.EXTRA_TITLE);
        if (title != null) setTitle(Html.fromHtml(title));
        WebView view = new WebView(this);
        // The images of an offline copy lie beside it in the cache folder.
        view.getSettings().setAllowFileAccess(true);
        view.loadDataWithBaseURL(intent.getStringExtra("baseurl"), intent.getStringExtra(Intent.EXTRA_STREAM), "text/html", "UTF-8", null);
        setContentView(view);
    }
}

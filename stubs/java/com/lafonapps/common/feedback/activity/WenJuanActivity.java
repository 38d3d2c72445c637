// Stand-in for the survey screen of the library com.lafonapps.common, which no registry serves: it
// shows the survey URL in a WebView and records in the app's preferences that it was shown.
package com.lafonapps.common.feedback.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

public class WenJuanActivity extends Activity {

    private static final String PREFS = "wenjuan";
    private static final String SURVEY_DONE = "survey_done";
    private static final String EXTRA_URL = "url";

    public static void start(Context context, String url) {
        Intent intent = new Intent(context, WenJuanActivity.class);
        intent.putExtra(EXTRA_URL, url);
        context.startActivity(intent);
    }

    public static boolean isSurveyDone(Context context) {
        return context.getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean(SURVEY_DONE, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean(SURVEY_DONE, true).apply();
    }
}

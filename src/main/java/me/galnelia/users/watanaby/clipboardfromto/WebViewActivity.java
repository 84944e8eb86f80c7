/*
 * Builds its only view, a WebView made in code with no layout file, and loads the intent's address
 * into it once, during onCreate.
 */
package me.galnelia.users.watanaby.clipboardfromto;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the page whose address comes in the "web_page" extra (help and how to use).
 */
public class WebViewActivity extends AppCompatActivity {
  WebView webView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The view fills the whole window, and the field keeps it reachable after onCreate.
    webView = new WebView(this);
    setContentView(webView);
    webView.loadUrl(getIntent().getStringExtra("web_page"));
  }
}

package kr.co.zenneza.zenneza;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import message.PushMessage;

/**
 * Shows a push's content in a web view: a URL is loaded, other content shown as HTML.
 */
public class SimpleWebViewActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);

        PushMessage pushMsg = new PushMessage(getIntent().getExtras());
        setTitle(pushMsg.notiTitle);
        if (pushMsg.content.startsWith("http")) {
            webView.loadUrl(pushMsg.content);
        } else {
            webView.loadDataWithBaseURL(null, pushMsg.content, "text/html", "utf-8", null);
        }
    }
}

/*
 * Base for objects exposed to WebView JavaScript, holding the activity and WebView that subclasses
 * act on.
 */
package br.gov.miterio.receita.irpf.webview.bridge;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public abstract class WebViewBridge {

    protected Activity activity;
    protected WebView webView;

    public WebViewBridge() {
        //construtor padrão
    }

    public WebViewBridge (Activity activity, WebView webView) {

        this.activity = activity;
        this.webView = webView;
    }

    @JavascriptInterface
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void execute(String callback){

        // A subclass called from JavaScript with a callback must override this; the base version
        // always throws.
        throw new RuntimeException("Method 'execute' needs be implemented");
    }

    @JavascriptInterface
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void execute(){

    }
}

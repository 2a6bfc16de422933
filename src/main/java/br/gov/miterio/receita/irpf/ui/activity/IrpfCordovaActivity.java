/*
 * Hosts the Cordova web app, exposes Java bridge objects to its JavaScript, calls
 * GCM.registrarNuvem and loads launchUrl. Bridge classes listed in bridges are built by reflection
 * in init once the engine's WebView exists, so the list must be filled before init runs. A
 * permission result for request code 195 reruns StartAppBridge, passing jsCallback when one is
 * set.
 */
package br.gov.miterio.receita.irpf.ui.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.webkit.WebView;

import br.gov.miterio.receita.irpf.ui.IRPFApplication;
import br.gov.miterio.receita.irpf.util.GCM;
import br.gov.miterio.receita.irpf.webview.bridge.StartAppBridge;
import br.gov.miterio.receita.irpf.webview.bridge.WebViewBridge;
import br.gov.miterio.receita.rfb.util.PermissionUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;

public class IrpfCordovaActivity extends CordovaActivity {
    private static final int CODIGO_IMPORT_DEC = 195;

    protected ArrayList<Class<?>> bridges = new ArrayList<Class<?>>();
    protected WebView webView;
    protected GCM gcm;
    public String jsCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Added before super.onCreate so the list is complete whenever init reads it.
        bridges.add(StartAppBridge.class);
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // A launch extra "cdvStartInBackground" set to true sends the task to the background
            // right away.
            if (bundle.getBoolean("cdvStartInBackground", false)) {
                moveTaskToBack(true);
            }
        }

        gcm = new GCM();
        // The completion callback is empty, so nothing here waits for or reacts to the
        // registration.
        gcm.registrarNuvem(this, new Runnable() {
            @Override
            public void run() {
            }
        });

        loadUrl(launchUrl);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Os pedidos dos plugins do Cordova recebem o resultado pelo CordovaActivity
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case CODIGO_IMPORT_DEC: {

                PermissionUtil.hasPermissions(this, IRPFApplication.getRequiredPermissions());

                // When jsCallback is set it goes to executeAsync; otherwise the bridge runs
                // execute() with no callback.
                if (jsCallback != null) {
                    new StartAppBridge(this, webView).executeAsync(jsCallback);
                } else {
                    new StartAppBridge(this, webView).execute();
                }
                break;
            }
        }

    }

    public CordovaWebView getAppView() {
        return this.appView;
    }

    @Override
    protected void init() {
        super.init();

        // The engine's view is cast to WebView; a null view skips adding the interfaces.
        webView = (WebView) appView.getEngine().getView();

        if (webView != null) {
            addJavascriptInterfaces();
        }
    }

    protected void addJavascriptInterfaces() {
        if (bridges.size() > 0) {
            // Each class needs a constructor taking (Activity, WebView). One that fails to build
            // is logged and skipped, and the remaining classes are still added.
            for (Class<?> clazz : bridges) {
                try {
                    // Each bridge is exposed to JavaScript under its class name without the "Bridge" suffix
                    WebViewBridge wvb = (WebViewBridge) clazz.getDeclaredConstructor(Activity.class, WebView.class).newInstance(this, webView);
                    String name = wvb.getClass().getSimpleName().replace("Bridge", "");
                    webView.addJavascriptInterface(wvb, name);
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}

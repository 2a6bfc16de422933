/*
 * Exposes start-up actions to page JavaScript: a permission check followed by database
 * initialization with a completion callback, an about screen, and the push registration id.
 * execute(jsCallback) first checks the app's required permissions. If any are missing, it stores
 * the callback name on the activity and asks the user. Otherwise executeAsync runs InitDbTask with
 * a deferred whose done handler calls the named JavaScript function in the WebView and then clears
 * it. getInstance caches one bridge per activity.
 */
package br.gov.miterio.receita.irpf.webview.bridge;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import br.gov.miterio.receita.irpf.ui.IRPFApplication;
import br.gov.miterio.receita.irpf.ui.activity.AboutActivity;
import br.gov.miterio.receita.irpf.ui.activity.IrpfCordovaActivity;
import br.gov.miterio.receita.irpf.ui.task.InitDbTask;
import br.gov.miterio.receita.irpf.ui.task.SyncTaskTime;
import br.gov.miterio.receita.irpf.util.GCM;
import br.gov.miterio.receita.rfb.util.PermissionUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.jdeferred2.Deferred;
import org.jdeferred2.DoneCallback;
import org.jdeferred2.impl.DeferredObject;

public class StartAppBridge extends WebViewBridge {

    public static final String separadorLinha = System.getProperty("line.separator");
    private static StartAppBridge instance = null;

    public StartAppBridge(Activity activity, WebView webView) {

        super(activity, webView);
    }

    public StartAppBridge (Activity activity) {

        this.activity = activity;
    }

    /**
     * The instance is kept while the same activity asks for it; another activity gets a new one.
     * This instance is built without a WebView.
     */
    public static synchronized StartAppBridge getInstance( Activity activity) {

        if(instance == null || instance.activity != activity) {

            instance = new StartAppBridge(activity);
        }

        return instance;
    }

    @Override
    public void execute() {

        // No deferred is passed here, so nothing in this class calls back into the page when the
        // task ends.
        new InitDbTask(activity).execute();
    }

    @Override
    @JavascriptInterface
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void execute(String jsCallback) {

        checkPermissions(jsCallback);
    }

    @JavascriptInterface
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void showCopyright() {

        Intent intent = new Intent(activity.getApplicationContext(), AboutActivity.class);
        activity.startActivity(intent);
    }

    @JavascriptInterface
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public String getCloudToken() {

        return GCM.getRegistrationId(activity);
    }

    public void executeAsync(final String jsCallback) {

        Deferred deferred = new DeferredObject();
        deferred.promise().done(new DoneCallback<SyncTaskTime>() {

            @Override
            @TargetApi(Build.VERSION_CODES.KITKAT)
            public void onDone(SyncTaskTime result) {

                // The name is escaped for a JavaScript string, called with no arguments, then set
                // to null; e.g. "onReady" runs onReady() and then onReady= null, so the global no
                // longer holds the function.
                final String callback = StringEscapeUtils.escapeJavaScript(jsCallback);
                final String jsonpCallback = "javascript:" + callback + "()";
                webView.evaluateJavascript(jsonpCallback, null);
                webView.evaluateJavascript(callback + "= null", null);
            }
        });

        // The deferred goes to the task; onDone above runs only when it is resolved with a
        // SyncTaskTime.
        new InitDbTask(activity, deferred).execute();
    }

    private static final int REQUEST_PERMISSIONS =  195;

    @TargetApi(Build.VERSION_CODES.M)
    private void checkPermissions(String jsCallback) {

        List<String> permissionsNeeded = new ArrayList<String>();

        // PermissionUtil.addPermission decides which required permissions go into the list; a
        // non-empty list means the user must be asked.
        for (String permissao : IRPFApplication.getRequiredPermissions()) {
            PermissionUtil.addPermission(activity, permissionsNeeded, permissao);
        }

        if (permissionsNeeded.size() > 0) {
            ((IrpfCordovaActivity)activity).jsCallback = jsCallback;
            activity.requestPermissions(permissionsNeeded.toArray(new String[permissionsNeeded.size()]), REQUEST_PERMISSIONS);

        } else {
            executeAsync(jsCallback);
        }
    }
}

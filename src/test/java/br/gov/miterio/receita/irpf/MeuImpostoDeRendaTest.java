/*
 * Tests IrpfCordovaActivity, reached from the panel button or opened directly, with WebView
 * replaced by the WebViewGravado shadow. The shadow records every evaluated script and fires the
 * page-load callbacks. Tests fetch the StartApp bridge from the WebView's JavaScript interfaces
 * and call it as the page would. They then read WebViewGravado.scripts to see what the app ran
 * back in the page. novoProcesso runs around each test to call Host.servidor, empty the static
 * script list and grant the permissions. Tests that deny permissions grant them again before
 * delivering the result.
 */
package br.gov.miterio.receita.irpf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import br.gov.miterio.receita.irpf.model.Token;
import br.gov.miterio.receita.irpf.ui.IRPFApplication;
import br.gov.miterio.receita.irpf.ui.activity.AboutActivity;
import br.gov.miterio.receita.irpf.ui.activity.DashboardActivity;
import br.gov.miterio.receita.irpf.ui.activity.IrpfCordovaActivity;
import br.gov.miterio.receita.irpf.util.GCM;
import br.gov.miterio.receita.irpf.webview.bridge.StartAppBridge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nl.afas.cordova.plugin.secureLocalStorage.SecureLocalStorage;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Meu Imposto de Renda: a activity Cordova aberta pelo painel, a ponte StartApp que a página chama
 * (sob o Robolectric o WebView não roda JavaScript, então o teste chama a ponte como a página).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MeuImpostoDeRendaTest.WebViewGravado.class)
public class MeuImpostoDeRendaTest {

    private static final String[] PERMISSOES = IRPFApplication.getRequiredPermissions();

    /**
     * Guarda todos os scripts avaliados (o ShadowWebView guarda só o último) e, como o WebView de um
     * aparelho, avisa o fim da carga da página (sem o aviso o Cordova mostra um erro 20 s depois).
     */
    @Implements(WebView.class)
    public static class WebViewGravado extends ShadowWebView {
        /**
         * Static, because the tests read it without holding the shadow instance. It persists
         * across tests unless novoProcesso clears it.
         */
        static final List<String> scripts = new ArrayList<>();

        @RealObject
        WebView webView;

        @Implementation
        protected void loadUrl(String url) {
            // super runs first so getLastLoadedUrl still reports the URL. Then onPageStarted and
            // onPageFinished reach the client the activity installed, in that order.
            super.loadUrl(url);
            getWebViewClient().onPageStarted(webView, url, null);
            getWebViewClient().onPageFinished(webView, url);
        }

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Recording before delegating keeps the list in call order. The index check in
            // executePedePermissoesEChamaOCallbackUmaVezDepoisDoSplash depends on that order.
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    @Before
    @After
    public void novoProcesso() throws Exception {
        Host.servidor();
        WebViewGravado.scripts.clear();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSOES);
    }

    /** Do lançador ao painel e do botão "Meu Imposto de Renda" à activity Cordova. */
    private IrpfCordovaActivity abrirPeloPainel() {
        DashboardActivity painel = Host.painel();
        // The click must produce an intent for IrpfCordovaActivity, which Host.abrir then builds.
        painel.findViewById(R.id.dashboard_impostorenda).performClick();
        Intent intent = Host.proximaTela();
        assertEquals(IrpfCordovaActivity.class.getName(), intent.getComponent().getClassName());
        return Host.abrir(intent);
    }

    private static WebView webView(IrpfCordovaActivity activity) {
        return (WebView) activity.getAppView().getView();
    }

    private static StartAppBridge ponte(IrpfCordovaActivity activity) {
        // "StartApp" must match the name under which the activity registers the bridge; otherwise
        // this returns null.
        return (StartAppBridge) shadowOf(webView(activity)).getJavascriptInterface("StartApp");
    }

    @Test
    public void abreAPaginaComAPonteERegistraNaNuvem() throws Exception {
        IrpfCordovaActivity activity = abrirPeloPainel();
        System.out.println(Host.tela(activity));

        assertEquals("file:///android_asset/www/index.html", shadowOf(webView(activity)).getLastLoadedUrl());
        // open throws if www/index.html is not packaged in the assets, so this proves the loaded
        // page exists.
        activity.getAssets().open("www/index.html").close();
        assertNotNull(ponte(activity));
        // A non-empty GCM registration id shows the activity completed its cloud registration.
        Host.esperar(() -> !GCM.getRegistrationId(activity).isEmpty());
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        // With cdvStartInBackground set to true, the activity must move its task to the back.
        // Without the extra, the earlier check requires it to stay in front.
        Intent emSegundoPlano = new Intent(RuntimeEnvironment.getApplication(), IrpfCordovaActivity.class)
                .putExtra("cdvStartInBackground", true);
        IrpfCordovaActivity segundoPlano = Robolectric.buildActivity(IrpfCordovaActivity.class, emSegundoPlano).setup().get();
        assertTrue(shadowOf(segundoPlano).isTaskMovedToBack());
    }

    @Test
    public void executePedePermissoesEChamaOCallbackUmaVezDepoisDoSplash() {
        IrpfCordovaActivity activity = abrirPeloPainel();
        // Permissions are denied after the activity is open, so the bridge's execute must ask for
        // them.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PERMISSOES);

        ponte(activity).execute("aplicativoIniciado");

        ShadowActivity.PermissionsRequest pedido = shadowOf(activity).getLastRequestedPermission();
        assertEquals(195, pedido.requestCode);
        // The request covers both entries of PERMISSOES.
        assertEquals(2, pedido.requestedPermissions.length);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSOES);
        activity.onRequestPermissionsResult(195, PERMISSOES,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        // After the grant, the wait lasts until the cleanup script appears. Host.rodar then gives
        // any repeated call a chance to run before counting.
        Host.esperar(() -> WebViewGravado.scripts.contains("aplicativoIniciado= null"));
        Host.rodar();
        // The callback runs exactly once, and the cleanup follows it directly. For example, if
        // "javascript:aplicativoIniciado()" is at index 3, "aplicativoIniciado= null" must be at
        // index 4.
        assertEquals(1, Collections.frequency(WebViewGravado.scripts, "javascript:aplicativoIniciado()"));
        assertEquals(WebViewGravado.scripts.indexOf("javascript:aplicativoIniciado()") + 1,
                WebViewGravado.scripts.indexOf("aplicativoIniciado= null"));
    }

    @Test
    public void umPluginDoCordovaRecebeOResultadoDaPermissaoQuePediu() {
        IrpfCordovaActivity activity = abrirPeloPainel();
        int[] recebido = {0};
        CordovaPlugin plugin = new CordovaPlugin() {
            @Override
            public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
                recebido[0] = requestCode;
            }
        };
        // Reads the activity's private cordovaInterface field, which a rename would break.
        CordovaInterface cordova = ReflectionHelpers.getField(activity, "cordovaInterface");
        cordova.requestPermissions(plugin, 7, PERMISSOES);
        // The plugin asks with code 7, but the result is delivered with whatever code the activity
        // actually requested. The plugin must still receive 7, so the activity maps the code back
        // to the plugin's own.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, PERMISSOES,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(7, recebido[0]);
    }

    @Test
    public void comPermissoesMoveOsTokensParaOArmazenamentoSeguroEChamaOCallback() throws Exception {
        // Aberta direto, como a notificação do acompanhamento a abre.
        IrpfCordovaActivity activity = Robolectric.buildActivity(IrpfCordovaActivity.class).setup().get();
        Token token = new Token();
        token.cpf = "52998224725";
        token.token = "tk-maria";
        // The token is saved without palavraChave. The old preferences file, named by cpf, holds
        // the token and password that must be merged in.
        token.save();
        SharedPreferences antigas = activity.getSharedPreferences("52998224725", Context.MODE_PRIVATE);
        antigas.edit().putString("private_token", "tk-maria").putString("private_password", "chave1234").commit();

        ponte(activity).execute("pronto");

        // Permissions are already granted, so execute goes straight to the callback without a
        // request.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        Host.esperar(() -> WebViewGravado.scripts.contains("javascript:pronto()"));
        // Once the callback has run, secure storage holds one Token under the cpf with both
        // values. The old private_token entry must be gone.
        Token movido = SecureLocalStorage.getInstance(activity.getAppView()).getItem("52998224725", Token.class);
        assertEquals("tk-maria", movido.token);
        assertEquals("chave1234", movido.palavraChave);
        assertNull(activity.getSharedPreferences("52998224725", Context.MODE_PRIVATE).getString("private_token", null));
    }

    @Test
    public void showCopyrightAbreOSobreEGetCloudTokenDaORegistro() {
        IrpfCordovaActivity activity = abrirPeloPainel();
        Host.esperar(() -> !GCM.getRegistrationId(activity).isEmpty());

        // getCloudToken must return the same id GCM stored, read only after it is non-empty.
        assertEquals(GCM.getRegistrationId(activity), ponte(activity).getCloudToken());
        ponte(activity).showCopyright();
        assertEquals(AboutActivity.class.getName(), Host.proximaTela().getComponent().getClassName());
    }
}

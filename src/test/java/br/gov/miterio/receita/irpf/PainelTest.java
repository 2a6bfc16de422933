/*
 * Tests the dashboard after reaching it as a user would. abrirPainel starts at the splash with the
 * app's required permissions already granted, waits for the splash to finish, and opens the screen
 * the splash started. Small helpers read what the tests inspect: abertaAoClicar gives the class of
 * the screen a click starts, passoDoTour and botao find the help-tour overlay and its button in
 * the window, contador takes the badge beside Acompanhar, and telas joins the screen names a
 * tracker recorded. Some state is set before opening and read after: the "totalPushs" item in
 * SecureLocalStorage and the GCM registration id.
 */
package br.gov.miterio.receita.irpf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import br.gov.miterio.receita.irpf.ui.IRPFApplication;
import br.gov.miterio.receita.irpf.ui.activity.AboutActivity;
import br.gov.miterio.receita.irpf.ui.activity.AvaliacaoActivity;
import br.gov.miterio.receita.irpf.ui.activity.DashboardActivity;
import br.gov.miterio.receita.irpf.ui.activity.HistoricoAcompanharDeclaracaoActivity;
import br.gov.miterio.receita.irpf.ui.activity.IrpfCordovaActivity;
import br.gov.miterio.receita.irpf.ui.activity.OrientacoesListaActivity;
import br.gov.miterio.receita.irpf.ui.activity.PerguntasTopicoActivity;
import br.gov.miterio.receita.irpf.ui.activity.SplashActivity;
import br.gov.miterio.receita.irpf.util.Constantes;
import br.gov.miterio.receita.irpf.util.GCM;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.google.android.gms.analytics.Tracker;
import com.readystatesoftware.viewbadger.BadgeView;

import nl.afas.cordova.plugin.secureLocalStorage.SecureLocalStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/**
 * O painel: os botões e a barra abrem as telas, o tour de ajuda, o contador do Acompanhar, o registro
 * na nuvem, a tela Sobre e a análise de uso.
 */
@RunWith(RobolectricTestRunner.class)
public class PainelTest {

    /** Abre o aplicativo pelo lançador até o painel. */
    static DashboardActivity abrirPainel() {
        Host.servidor();
        // Permissions are granted before the splash is built, so the launch path runs with every
        // IRPFApplication.getRequiredPermissions entry already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(IRPFApplication.getRequiredPermissions());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Only once the splash is finishing is the screen it started taken as the dashboard.
        Host.esperar(splash::isFinishing);
        return Host.abrir(Host.proximaTela());
    }

    /**
     * Clicks the view and returns the component class name of the next started screen. A click
     * that starts nothing gives null from proximaTela, and then this line fails with a
     * NullPointerException.
     */
    private static String abertaAoClicar(View view) {
        view.performClick();
        return Host.proximaTela().getComponent().getClassName();
    }

    @Test
    public void botoesEBarraAbremAsTelas() {
        DashboardActivity painel = abrirPainel();
        assertEquals(HistoricoAcompanharDeclaracaoActivity.class.getName(), abertaAoClicar(painel.findViewById(R.id.dashboard_acompanhar)));
        assertEquals(AvaliacaoActivity.class.getName(), abertaAoClicar(painel.findViewById(R.id.dashboard_avaliacao)));
        assertEquals(IrpfCordovaActivity.class.getName(), abertaAoClicar(painel.findViewById(R.id.dashboard_impostorenda)));
        assertEquals(OrientacoesListaActivity.class.getName(), abertaAoClicar(painel.findViewById(R.id.dashboard_orientacoes)));
        assertEquals(PerguntasTopicoActivity.class.getName(), abertaAoClicar(painel.findViewById(R.id.dashboard_perguntas)));
        // The About screen is reached by clicking the whole toolbar, not a menu item.
        assertEquals(AboutActivity.class.getName(), abertaAoClicar(painel.findViewById(R.id.myToolBar)));
    }

    @Test
    public void sobreMostraIconeNomeEVersoes() {
        DashboardActivity painel = abrirPainel();
        painel.findViewById(R.id.myToolBar).performClick();
        AboutActivity sobre = Host.abrir(Host.proximaTela());
        assertTrue(Host.textos(sobre).contains(painel.getString(R.string.app_name)));
        assertTrue(Host.textos(sobre).toString().contains("5.2.0"));
        assertTrue(Host.textos(sobre).toString().contains(Constantes.VERSAO));
        // The icon is found by position: the first child of the first child of the content frame.
        // If the About layout moves the ImageView, this cast fails.
        ImageView icone = (ImageView) ((ViewGroup) ((ViewGroup) sobre.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertEquals(R.drawable.ic_launcher, shadowOf(icone.getDrawable()).getCreatedFromResId());
    }

    /**
     * Only the direct children of the decor view are scanned. It returns null when no tour step is
     * shown, and tourDeAjuda uses that to tell the tour has ended.
     */
    private static ShowcaseView passoDoTour(Activity activity) {
        ViewGroup janela = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < janela.getChildCount(); i++) {
            if (janela.getChildAt(i) instanceof ShowcaseView) {
                return (ShowcaseView) janela.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Returns the step's first Button child, or null if there is none. Clicking a null result
     * would throw.
     */
    private static Button botao(ShowcaseView passo) {
        for (int i = 0; i < passo.getChildCount(); i++) {
            if (passo.getChildAt(i) instanceof Button) {
                return (Button) passo.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void tourDeAjuda() {
        DashboardActivity painel = abrirPainel();
        // These are the five tour titles in the order the steps must appear. Each pass checks that
        // the title is on screen, then clicks the step's button to move to the next step.
        int[] titulos = {R.string.help_title_meu_imposto_renda, R.string.help_title_acompanhar_declaracao,
                R.string.help_title_perguntao, R.string.help_title_orientacoes, R.string.help_title_avaliacao};
        for (int titulo : titulos) {
            assertTrue(Host.textos(painel).contains(painel.getString(titulo)));
            botao(passoDoTour(painel)).performClick();
        }
        // After the fifth click, no overlay remains.
        assertNull(passoDoTour(painel));

        // Só na primeira abertura: depois, só pelo item de informação do menu.
        DashboardActivity outro = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        Host.rodar();
        // The second dashboard shows no tour on its own. Only the info menu item brings the first
        // step back.
        assertNull(passoDoTour(outro));
        shadowOf(outro).clickMenuItem(R.id.menu_item_info);
        assertTrue(Host.textos(outro).contains(outro.getString(R.string.help_title_meu_imposto_renda)));
    }

    /**
     * The badge is taken as child index 1 of the Acompanhar button's parent, so it depends on that
     * layout order.
     */
    private static BadgeView contador(Activity painel) {
        ViewGroup moldura = (ViewGroup) painel.findViewById(R.id.dashboard_acompanhar).getParent();
        return (BadgeView) moldura.getChildAt(1);
    }

    @Test
    public void contadorDoAcompanharSegueTotalPushs() throws Exception {
        // The count is stored before abrirPainel, so the dashboard reads 2 as it starts.
        SecureLocalStorage.getInstance(RuntimeEnvironment.getApplication()).setItem("totalPushs", 2);
        DashboardActivity painel = abrirPainel();
        assertTrue(contador(painel).isShown());
        assertEquals("2", contador(painel).getText().toString());

        // The value is written while the dashboard is open, this time through the activity's
        // context. The badge must show 5 without the screen being reopened.
        SecureLocalStorage.getInstance(painel).setItem("totalPushs", 5);
        assertEquals("5", contador(painel).getText().toString());

        // Tocar no Acompanhar esconde o contador.
        painel.findViewById(R.id.dashboard_acompanhar).performClick();
        assertFalse(contador(painel).isShown());
    }

    @Test
    public void contadorZeroNaoAparece() throws Exception {
        SecureLocalStorage.getInstance(RuntimeEnvironment.getApplication()).setItem("totalPushs", 0);
        // A stored 0 keeps the badge hidden from the first draw.
        assertFalse(contador(abrirPainel()).isShown());
    }

    @Test
    public void registroNaNuvemAoRetomar() {
        // Before the dashboard opens, the registration id is the empty string.
        assertEquals("", GCM.getRegistrationId(RuntimeEnvironment.getApplication()));
        abrirPainel();
        // The id only has to become non-empty at some point after the dashboard opens. The test
        // does not check its value.
        Host.esperar(() -> !GCM.getRegistrationId(RuntimeEnvironment.getApplication()).isEmpty());
    }

    /**
     * Appends each hit's "&cd" value followed by ';'. Two screen hits therefore give
     * "Splash;Dashboard;", with the trailing separator.
     */
    private static String telas(Tracker tracker) {
        StringBuilder telas = new StringBuilder();
        for (Map<String, String> hit : tracker.hits) {
            telas.append(hit.get("&cd")).append(';');
        }
        return telas.toString();
    }

    @Test
    public void analiseChegaAosDoisTrackers() {
        abrirPainel();
        IRPFApplication aplicacao = IRPFApplication.getApplication();
        // Both trackers must hold the same two screen hits in the same order: the splash, then the
        // dashboard.
        assertEquals("Splash;Dashboard;", telas(aplicacao.getTracker(IRPFApplication.TrackerName.APP_TRACKER)));
        assertEquals("Splash;Dashboard;", telas(aplicacao.getTracker(IRPFApplication.TrackerName.ECOMMERCE_TRACKER)));
    }
}

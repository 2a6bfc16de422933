/*
 * Walks the guidance screen from the dashboard's button to the browser and back. It drains the
 * screens the dashboard starts by itself, clicks the guidance button, and turns the started intent
 * into a live activity with Host.abrir. It then checks that the list holds two entries, that
 * tapping the second entry starts an ACTION_VIEW intent carrying that entry's link, and that the
 * toolbar's navigation button finishes the screen.
 */
package br.gov.miterio.receita.irpf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.widget.ImageButton;
import android.widget.ListView;

import br.gov.miterio.receita.irpf.model.Orientacao;
import br.gov.miterio.receita.irpf.ui.activity.DashboardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Orientações: a lista aberta pelo painel, o link da entrada tocada no navegador e a volta.
 */
@RunWith(RobolectricTestRunner.class)
public class OrientacoesTest {

    @Test
    public void listaAbreOLinkTocadoEVoltaFechaATela() {
        Host.servidor();
        DashboardActivity painel = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // This loop empties the screens queued at dashboard start-up. Without it, the proximaTela
        // call after the click would return one of those screens instead of the guidance screen.
        while (Host.proximaTela() != null) {
            // telas que o painel abre sozinho
        }
        painel.findViewById(R.id.dashboard_orientacoes).performClick();
        Activity tela = Host.abrir(Host.proximaTela());
        // Prints the screen's dump for reading in the test output. It asserts nothing.
        System.out.println(Host.tela(tela));

        Orientacao termos = Orientacao.obterOrientacoes().get(1);
        assertTrue(Host.textos(tela).contains(termos.titulo));
        ListView lista = tela.findViewById(R.id.listview_orientacoes);
        assertEquals(2, lista.getCount());
        // The view, position and id all point at the second row, which matches get(1) above.
        lista.performItemClick(lista.getChildAt(1), 1, 1);
        Intent link = Host.proximaTela();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(termos.link, link.getDataString());

        Toolbar toolbar = tela.findViewById(R.id.myToolBar);
        // The navigation button is found by type as an ImageButton child of the toolbar, and every
        // such child is clicked. Clicking it must leave the activity finishing.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(tela.isFinishing());
    }
}

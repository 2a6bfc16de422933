/*
 * Exercises the questions module reached from the dashboard's Perguntas button. Navigation helpers
 * chain together: topicos drains the dashboard's start-up screens, clicks the button and opens the
 * topic screen; tocar taps a row and opens the screen that row starts; and pergunta(n) goes from
 * topic 0 to question n. Reading helpers wait for loading where needed: itens waits for the list
 * adapter, html waits for the pager adapter, resposta picks the WebView of the visible page, and
 * alerta reads the latest dialog's message. The tests depend on the seeded data, which has three
 * topics, two subtopics under Deductions and three questions under the first topic. Favourites,
 * once changed, persist between page changes and screens.
 */
package br.gov.miterio.receita.irpf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import br.gov.miterio.receita.irpf.ui.activity.DashboardActivity;
import br.gov.miterio.receita.irpf.ui.activity.PerguntasListaActivity;
import br.gov.miterio.receita.irpf.ui.activity.PerguntasPerguntaActivity;
import br.gov.miterio.receita.irpf.ui.activity.PerguntasPerguntaRelacionadaActivity;
import br.gov.miterio.receita.irpf.ui.activity.PerguntasTopicoActivity;
import br.gov.miterio.receita.perguntas.R;

import androidx.test.platform.app.InstrumentationRegistry;
import com.alienlabz.activerecord.Model;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Perguntas e respostas, aberto pelo botão Perguntas do painel: tópicos, subtópicos, a pergunta no
 * paginador com a estrela de favorita, favoritas, pesquisa e perguntas relacionadas.
 */
@RunWith(RobolectricTestRunner.class)
public class PerguntasTest {

    /** Do lançador ao painel, e o botão Perguntas abre a tela de tópicos. */
    private static Activity topicos() {
        DashboardActivity painel = Host.painel();
        while (Host.proximaTela() != null) {
            // telas que o painel pediu ao abrir
        }
        // The imported R is br.gov.miterio.receita.perguntas.R, so the dashboard button's id is
        // named through the irpf R.
        painel.findViewById(br.gov.miterio.receita.irpf.R.id.dashboard_perguntas).performClick();
        Intent intent = Host.proximaTela();
        assertEquals(PerguntasTopicoActivity.class.getName(), intent.getComponent().getClassName());
        return Host.abrir(intent);
    }

    /** Os itens da lista da tela, quando ela tiver sido carregada. */
    private static List<String> itens(Activity activity, int idLista) {
        ListView lista = activity.findViewById(idLista);
        // Rows are read only after the adapter exists, since it is set once loading ends. Each row
        // is built with getView(i, null, lista) rather than taken from the list's children, so
        // rows that are not laid out are read too. Every row is assumed to be a TextView.
        Host.esperar(() -> lista.getAdapter() != null);
        List<String> itens = new ArrayList<>();
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            itens.add(((TextView) lista.getAdapter().getView(i, null, lista)).getText().toString());
        }
        return itens;
    }

    /** Toca o item da lista e abre a tela que ele pede. */
    private static <T extends Activity> T tocar(Activity activity, int idLista, int posicao) {
        ListView lista = activity.findViewById(idLista);
        Host.esperar(() -> lista.getAdapter() != null);
        // The tap uses a freshly built row view and passes posicao as both position and id.
        lista.performItemClick(lista.getAdapter().getView(posicao, null, lista), posicao, posicao);
        return Host.abrir(Host.proximaTela());
    }

    /** Tópico "Obrigatoriedade de declarar" (sem subtópicos), pergunta da posição dada. */
    private static PerguntasPerguntaActivity pergunta(int posicao) {
        // Topic 0 has no subtopics, so tapping it opens the question list directly.
        Activity lista = tocar(topicos(), R.id.perguntas_listview_topico, 0);
        return tocar(lista, R.id.perguntas_listview_lista, posicao);
    }

    private static Toolbar barra(Activity activity) {
        return activity.findViewById(R.id.myToolBar);
    }

    private static String alerta() {
        // The latest dialog is cast to android.app.AlertDialog. If no dialog was shown, or the
        // latest one is another type, this helper throws instead of returning a message.
        return shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    /** O WebView da resposta na página visível do paginador. */
    private static WebView resposta(AppCompatActivity activity) {
        ViewPager pager = activity.findViewById(R.id.perguntas_pager);
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Each page is a fragment whose "object" argument is its page index. Fragments for
            // neighbouring pages can also exist, so matching the index to getCurrentItem picks the
            // page on screen. Fragments without arguments are skipped.
            if (fragment.getArguments() != null && fragment.getArguments().getInt("object") == pager.getCurrentItem()) {
                return fragment.getView().findViewById(R.id.perguntas_webview_resposta);
            }
        }
        throw new AssertionError("página não encontrada");
    }

    /** O HTML da resposta na página visível, quando o paginador tiver sido carregado. */
    private static String html(PerguntasPerguntaActivity activity) {
        Host.esperar(() -> ((ViewPager) activity.findViewById(R.id.perguntas_pager)).getAdapter() != null);
        // Gives the data of the last loadDataWithBaseURL call on that WebView, not of every load.
        return shadowOf(resposta(activity)).getLastLoadDataWithBaseURL().data;
    }

    /** O usuário sai da tela e volta a ela. */
    private static void sairEVoltar(Activity activity) {
        Instrumentation instrumentacao = InstrumentationRegistry.getInstrumentation();
        // The activity is paused and resumed without a stop. This is the path that makes it reload
        // its pages.
        instrumentacao.callActivityOnPause(activity);
        instrumentacao.callActivityOnResume(activity);
        Host.rodar();
    }

    @Test
    public void topicosNaOrdem() {
        Activity topicos = topicos();
        System.out.println(Host.tela(topicos));
        assertEquals(Arrays.asList("Obrigatoriedade de declarar", "Deduções", "Restituição"), itens(topicos, R.id.perguntas_listview_topico));
    }

    @Test
    public void topicoMostraSubtopicosOuPerguntas() {
        Activity topicos = topicos();
        // Topic 1 has subtopics, so tapping it opens the same topic activity one level down.
        Activity subtopicos = tocar(topicos, R.id.perguntas_listview_topico, 1);
        assertTrue(subtopicos instanceof PerguntasTopicoActivity);
        assertEquals(Arrays.asList("Despesas médicas", "Dependentes"), itens(subtopicos, R.id.perguntas_listview_topico));
        Activity despesas = tocar(subtopicos, R.id.perguntas_listview_topico, 0);
        System.out.println(Host.tela(despesas));
        assertEquals(2, itens(despesas, R.id.perguntas_listview_lista).size());
        assertTrue(itens(despesas, R.id.perguntas_listview_lista).get(1).startsWith("005"));

        // The first topic screen is still alive and is tapped again, this time at topic 0, which
        // has no subtopics.
        Activity obrigatoriedade = tocar(topicos, R.id.perguntas_listview_topico, 0);
        assertTrue(obrigatoriedade instanceof PerguntasListaActivity);
        assertEquals(3, itens(obrigatoriedade, R.id.perguntas_listview_lista).size());
    }

    @Test
    public void perguntaNoPaginadorComEstrela() {
        PerguntasPerguntaActivity pergunta = pergunta(1);
        Host.esperar(() -> ((ViewPager) pergunta.findViewById(R.id.perguntas_pager)).getAdapter() != null);
        System.out.println(Host.tela(pergunta));
        ViewPager pager = pergunta.findViewById(R.id.perguntas_pager);
        TextView pagina = pergunta.findViewById(R.id.perguntas_textview_pagina);
        CheckBox estrela = pergunta.findViewById(R.id.perguntas_checkbox_favorito);
        // Topic 0 has three questions and pergunta(1) opens at page index 1. The label is
        // one-based, so it reads "2/3".
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals("2/3", pagina.getText().toString());
        assertTrue(Host.textos(pergunta).stream().anyMatch(t -> t.startsWith("002")));
        // Accented text reaches the WebView as numeric references, for example ç as &#231; and ã
        // as &#227;.
        assertTrue(shadowOf(resposta(pergunta)).getLastLoadDataWithBaseURL().data.contains("restitui&#231;&#227;o"));

        // The checkbox is a single view for all pages and follows the question on the current
        // page. It is ticked on page 1 and clear on page 2, and it is ticked again on return to
        // page 1. After unticking, leaving the page and coming back shows it clear, so each change
        // is stored at once.
        estrela.performClick();
        assertTrue(estrela.isChecked());
        pager.setCurrentItem(2);
        Host.rodar();
        assertEquals("3/3", pagina.getText().toString());
        assertFalse(estrela.isChecked());
        pager.setCurrentItem(1);
        Host.rodar();
        assertTrue(estrela.isChecked());
        estrela.performClick();
        assertFalse(estrela.isChecked());
        pager.setCurrentItem(0);
        Host.rodar();
        pager.setCurrentItem(1);
        Host.rodar();
        assertFalse(estrela.isChecked());
    }

    @Test
    public void favoritasListaAsMarcadas() {
        // The test starts on the third question and stars it, then moves to the second and stars
        // that too. That leaves two favourites, the second and third questions.
        PerguntasPerguntaActivity pergunta = pergunta(2);
        Host.esperar(() -> ((ViewPager) pergunta.findViewById(R.id.perguntas_pager)).getAdapter() != null);
        CheckBox estrela = pergunta.findViewById(R.id.perguntas_checkbox_favorito);
        estrela.performClick();
        ((ViewPager) pergunta.findViewById(R.id.perguntas_pager)).setCurrentItem(1);
        Host.rodar();
        estrela.performClick();

        // The favourites action runs through the toolbar's menu by its id, as a tap on that item
        // would.
        barra(pergunta).getMenu().performIdentifierAction(R.id.menuitem_favoritos, 0);
        Activity favoritas = Host.abrir(Host.proximaTela());
        System.out.println(Host.tela(favoritas));
        assertTrue(Host.textos(favoritas).contains("Favoritos"));
        List<String> itens = itens(favoritas, R.id.perguntas_listview_lista);
        assertEquals(2, itens.size());
        // Favourites are listed in question order, so the one starting "003" comes second.
        assertTrue(itens.get(1).startsWith("003"));

        // Desmarcada a última da lista, quem sai e volta vê a que resta; desmarcada esta, a
        // pergunta se fecha, a lista também, e o menu diz que não há favoritas.
        PerguntasPerguntaActivity daLista = tocar(favoritas, R.id.perguntas_listview_lista, 1);
        Host.esperar(() -> ((ViewPager) daLista.findViewById(R.id.perguntas_pager)).getAdapter() != null);
        CheckBox estrelaDaLista = daLista.findViewById(R.id.perguntas_checkbox_favorito);
        estrelaDaLista.performClick();
        // Unstarring the shown question and then resuming reloads the pager with the one favourite
        // left, so the label reads "1/1".
        sairEVoltar(daLista);
        assertEquals("1/1", ((TextView) daLista.findViewById(R.id.perguntas_textview_pagina)).getText().toString());
        estrelaDaLista.performClick();
        sairEVoltar(daLista);
        // With no favourite left, resuming finishes the question screen.
        assertTrue(daLista.isFinishing());
        // A cancelled result from the question screen is delivered to the favourites list by hand,
        // and that must finish the list too.
        shadowOf(favoritas).receiveResult(new Intent(favoritas, PerguntasPerguntaActivity.class), Activity.RESULT_CANCELED, null);
        assertTrue(favoritas.isFinishing());
        // This is the menu of the first question screen, which is still open. With no favourites,
        // it starts no screen and shows an alert instead.
        barra(pergunta).getMenu().performIdentifierAction(R.id.menuitem_favoritos, 0);
        assertNull(Host.proximaTela());
        assertEquals("Nenhuma pergunta marcada como favorita.", alerta());
    }

    @Test
    public void pesquisaPorPalavras() {
        Activity topicos = topicos();
        SearchView pesquisa = (SearchView) barra(topicos).getMenu().findItem(R.id.menuitem_pesquisar).getActionView();

        // Passing true submits the query. A single term matches three questions.
        pesquisa.setQuery("dependente", true);
        Activity uma = Host.abrir(Host.proximaTela());
        assertEquals(3, itens(uma, R.id.perguntas_listview_lista).size());

        // Terms joined by '+' must all appear, which narrows the result to the one question
        // starting "007".
        pesquisa.setQuery("dependente+dedução", true);
        Activity todas = Host.abrir(Host.proximaTela());
        System.out.println(Host.tela(todas));
        List<String> itens = itens(todas, R.id.perguntas_listview_lista);
        assertEquals(1, itens.size());
        assertTrue(itens.get(0).startsWith("007"));

        // A query that matches nothing starts no screen and only shows an alert.
        pesquisa.setQuery("xyzzy", true);
        assertNull(Host.proximaTela());
        assertEquals("Nenhuma pergunta encontrada.", alerta());
    }

    /**
     * A pesquisa, com ou sem '+', fica no idioma do aplicativo; na resposta os termos são
     * realçados sem tocar a marcação, e um '+' seguido de espaço não realça nada a mais.
     */
    @Test
    public void pesquisaNoIdiomaComRealce() {
        Activity topicos = topicos();
        // Uma pergunta em inglês, como as de um arquivo com a coluna Idioma.
        Model.executeSQL("INSERT INTO Perguntas (topico, pergunta, resposta, idioma, favorito) VALUES (?, ?, ?, 'en', 0)",
                "Refund", "010 — How do I check my restituição?", "With the CPF, on the Receita Federal site.");
        SearchView pesquisa = (SearchView) barra(topicos).getMenu().findItem(R.id.menuitem_pesquisar).getActionView();

        pesquisa.setQuery("receita", true);
        Activity lista = Host.abrir(Host.proximaTela());
        assertEquals(2, itens(lista, R.id.perguntas_listview_lista).size());
        // The first result's answer must keep its link target and its quoted app name unchanged
        // after highlighting.
        String html = html(tocar(lista, R.id.perguntas_listview_lista, 0));
        assertTrue(html.contains("href=\"https://www.gov.br/receitafederal\""));
        assertTrue(html.contains("aplicativo 'Meu Imposto de Renda'"));

        // Here a '+' is followed by a space, giving an empty term between CPF and restituição. The
        // result is still one question, and only the real terms get highlighted.
        pesquisa.setQuery("CPF+ +restituição", true);
        lista = Host.abrir(Host.proximaTela());
        assertEquals(1, itens(lista, R.id.perguntas_listview_lista).size());
        html = html(tocar(lista, R.id.perguntas_listview_lista, 0));
        // A matched word is wrapped in a span with a yellow background, and the surrounding text
        // is left as it was.
        assertTrue(html.contains("o <span style=\"background-color: yellow\">CPF</span> e a data"));
    }

    @Test
    public void linkAbrePerguntaRelacionada() {
        PerguntasPerguntaActivity pergunta = pergunta(0);
        Host.esperar(() -> ((ViewPager) pergunta.findViewById(R.id.perguntas_pager)).getAdapter() != null);
        WebView resposta = resposta(pergunta);
        // Related questions are linked in the answer as anchors whose href is '?' followed by the
        // question number.
        assertTrue(shadowOf(resposta).getLastLoadDataWithBaseURL().data.contains("<a href='?003'>003</a>"));

        shadowOf(resposta).getWebViewClient().shouldOverrideUrlLoading(resposta, "file:///android_asset/?003");
        Intent intent = Host.proximaTela();
        assertEquals(PerguntasPerguntaRelacionadaActivity.class.getName(), intent.getComponent().getClassName());
        Activity relacionada = Host.abrir(intent);
        System.out.println(Host.tela(relacionada));
        // The screen's second text is the related question's title, and its answer is loaded into
        // its own WebView.
        assertTrue(Host.textos(relacionada).get(1).startsWith("003 — O que acontece"));
        WebView respostaRelacionada = relacionada.findViewById(R.id.perguntas_webview_resposta_relacionada);
        assertTrue(shadowOf(respostaRelacionada).getLastLoadDataWithBaseURL().data.contains("multa por atraso"));

        // Um número que nenhuma pergunta tem só avisa.
        shadowOf(resposta).getWebViewClient().shouldOverrideUrlLoading(resposta, "file:///android_asset/?099");
        // No screen is started for an unknown number; an alert explains instead.
        assertNull(Host.proximaTela());
        assertEquals("Pergunta não encontrada.", alerta());
    }
}

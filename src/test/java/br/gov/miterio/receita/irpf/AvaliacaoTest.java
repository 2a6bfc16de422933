/*
 * Robolectric tests of the rating screen reached from the dashboard button. abrirAvaliacao calls
 * Host.servidor, drains the screens the dashboard opens by itself and opens the rating activity.
 * linhas and nota scroll the RecyclerView to a position before reading it, because only positions
 * bound to a view can be found. Sends are triggered through the floating button and judged by the
 * latest toast and by what Avaliacao and AvaliacaoServico hold afterwards.
 */
package br.gov.miterio.receita.irpf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import br.gov.miterio.receita.avaliacao.model.Avaliacao;
import br.gov.miterio.receita.avaliacao.model.AvaliacaoServico;
import br.gov.miterio.receita.irpf.ui.activity.DashboardActivity;

import com.alienlabz.activerecord.Model;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Avaliação: os cartões dos serviços, o envio ao serviço de avaliação (aceito ou sem resposta) e
 * uma avaliação por versão.
 * (Os ids e textos do módulo de avaliação estão também no R do aplicativo.)
 */
@RunWith(RobolectricTestRunner.class)
public class AvaliacaoTest {

    /** Abre a avaliação pelo botão do painel. */
    private Activity abrirAvaliacao() {
        Host.servidor();
        DashboardActivity painel = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // The drain stops when Host.proximaTela returns null, so the next screen taken is the one
        // the rating button opens.
        while (Host.proximaTela() != null) {
            // telas que o painel abre sozinho
        }
        painel.findViewById(R.id.dashboard_avaliacao).performClick();
        return Host.abrir(Host.proximaTela());
    }

    /** Cada linha da lista, rolada até ela: textos visíveis e, nos cartões, se as notas estão habilitadas. */
    private List<String> linhas(Activity tela) {
        RecyclerView lista = tela.findViewById(R.id.cardList);
        List<String> linhas = new ArrayList<>();
        for (int i = 0; i < lista.getAdapter().getItemCount(); i++) {
            lista.scrollToPosition(i);
            Host.rodar();
            View linha = lista.getLayoutManager().findViewByPosition(i);
            RatingBar nota = linha.findViewById(R.id.ratingBarClarezaInformacoes);
            // A plain TextView row is the header or footer and gives its text, or an empty string
            // when hidden. Any other row is a service card and gives its service name plus whether
            // its ratings are enabled.
            String texto = linha instanceof TextView ? (linha.getVisibility() == View.VISIBLE ? ((TextView) linha).getText().toString() : "")
                    : ((TextView) linha.findViewById(R.id.lblServico)).getText()
                    + (nota.isEnabled() ? " habilitado" : " desabilitado");
            linhas.add(texto);
        }
        System.out.println(Host.tela(tela) + "\n  linhas: " + linhas);
        return linhas;
    }

    private RatingBar nota(Activity tela, int posicao, int id) {
        RecyclerView lista = tela.findViewById(R.id.cardList);
        // Scrolling first binds the card at posicao to a view; otherwise findViewByPosition can
        // return null.
        lista.scrollToPosition(posicao);
        Host.rodar();
        return lista.getLayoutManager().findViewByPosition(posicao).findViewById(id);
    }

    private void enviar(Activity tela) {
        // The toast record is cleared so that the wait ends only on a toast raised by this send.
        ShadowToast.reset();
        tela.findViewById(R.id.fab_enviar_avaliacao).performClick();
        Host.esperar(() -> ShadowToast.getTextOfLatestToast() != null);
    }

    @Test
    public void listaUmCartaoPorServicoSemDataDeAvaliacao() {
        Activity tela = abrirAvaliacao();
        List<String> linhas = linhas(tela);
        // Six rows: a title header, four service cards at positions 1 to 4, and a footer that is
        // empty because no rating date is stored yet.
        assertEquals(6, linhas.size());
        assertEquals(tela.getString(R.string.avaliacao_titulo), linhas.get(0));
        assertEquals("Meu Imposto de Renda habilitado", linhas.get(1));
        assertEquals("Orientações habilitado", linhas.get(4));
        assertEquals("", linhas.get(5));
    }

    @Test
    public void envioAceitoGravaAvaliacaoENotas() {
        Activity tela = abrirAvaliacao();
        nota(tela, 2, R.id.ratingBarClarezaInformacoes).setRating(4);
        nota(tela, 2, R.id.ratingBarFacilidadeNavegacao).setRating(5);
        ((EditText) tela.findViewById(R.id.edittext_email)).setText("maria@exemplo.com");
        ((EditText) tela.findViewById(R.id.edittext_comentarios)).setText("Muito bom");
        enviar(tela);

        // The accepted send stores the e-mail, comment, version code and a date. The ratings set
        // on card 2 land on index 1 of obterServicos.
        assertEquals(tela.getString(R.string.AV001), ShadowToast.getTextOfLatestToast());
        Avaliacao avaliacao = Avaliacao.obterUltimaAvaliacao();
        assertEquals("maria@exemplo.com", avaliacao.email);
        assertEquals("Muito bom", avaliacao.comentario);
        // The same code the already-rated test saves to make the screen treat the version as
        // rated.
        assertEquals(5060001, avaliacao.versao_code);
        assertNotNull(avaliacao.dataAvaliacao);
        AvaliacaoServico acompanhar = AvaliacaoServico.obterServicos().get(1);
        assertEquals(4f, acompanhar.ratingClarezaInformacoes, 0);
        assertEquals(5f, acompanhar.ratingFacilidadeNavegacao, 0);
        assertTrue(linhas(tela).get(5).startsWith(tela.getString(R.string.AV008)));
    }

    @Test
    public void notasDeCadaCartaoRoladoVaoAoSeuServico() {
        Activity tela = abrirAvaliacao();
        // Clareza is set to 5, 4, 3, 2 on cards 1 to 4, then facilidade to i on card i, going from
        // 4 down to 1. Each card is scrolled away and back, so a rating kept by a recycled view
        // rather than by its card would land on the wrong service.
        for (int i = 1; i <= 4; i++) {
            // Every card must start at 0 before any rating is set.
            assertEquals(0f, nota(tela, i, R.id.ratingBarClarezaInformacoes).getRating(), 0);
            nota(tela, i, R.id.ratingBarClarezaInformacoes).setRating(6 - i);
        }
        for (int i = 4; i >= 1; i--) {
            nota(tela, i, R.id.ratingBarFacilidadeNavegacao).setRating(i);
        }
        enviar(tela);

        List<AvaliacaoServico> servicos = AvaliacaoServico.obterServicos();
        for (int i = 1; i <= 4; i++) {
            // Card i maps to service index i-1, with the service name as the failure message.
            assertEquals(servicos.get(i - 1).servico, 6f - i, servicos.get(i - 1).ratingClarezaInformacoes, 0);
            assertEquals(servicos.get(i - 1).servico, (float) i, servicos.get(i - 1).ratingFacilidadeNavegacao, 0);
        }
    }

    @Test
    public void envioSemServidorAvisaENaoGravaNada() {
        Activity tela = abrirAvaliacao();
        nota(tela, 1, R.id.ratingBarClarezaInformacoes).setRating(3);
        // The base property points at a local address where nothing listens, and is restored in
        // finally.
        String servidor = System.getProperty("rfb.servidor");
        System.setProperty("rfb.servidor", "http://127.0.0.1:1");
        try {
            enviar(tela);
        } finally {
            System.setProperty("rfb.servidor", servidor);
        }
        assertEquals(tela.getString(R.string.AV002), ShadowToast.getTextOfLatestToast());
        // A failed send saves no Avaliacao and leaves the service ratings null rather than zero.
        assertNull(Avaliacao.obterUltimaAvaliacao());
        assertNull(AvaliacaoServico.obterServicos().get(0).ratingClarezaInformacoes);
    }

    @Test
    public void versaoJaAvaliadaDesabilitaOsCartoesEOEnvio() {
        // A saved Avaliacao with this version code and a date makes the screen treat the version
        // as already rated.
        Avaliacao anterior = new Avaliacao();
        anterior.versao_code = 5060001;
        anterior.versao_app = "5.2.0";
        anterior.dataAvaliacao = System.currentTimeMillis();
        anterior.save();
        Activity tela = abrirAvaliacao();

        List<String> linhas = linhas(tela);
        for (int i = 1; i <= 4; i++) {
            assertTrue(linhas.get(i), linhas.get(i).endsWith(" desabilitado"));
        }
        assertTrue(linhas.get(5).startsWith(tela.getString(R.string.AV008)));
        // Tapping send must not add a second Avaliacao row.
        tela.findViewById(R.id.fab_enviar_avaliacao).performClick();
        Host.rodar();
        assertEquals(1, Model.findAll(Avaliacao.class).size());
    }
}

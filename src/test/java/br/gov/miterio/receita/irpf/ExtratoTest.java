/*
 * Robolectric tests that open the declaration statement screen the way the app does and check what
 * its Situação, Pendências and Débitos tabs show. abrirExtrato runs the app through Host, gets a
 * token from the tokenEcac service, saves it and queries the history, then opens the tracking
 * screen, taps the row for the requested year and opens the screen that tap started. abas reads
 * the tab titles and switches to one of them, and texto and mensagem read a view's text and the
 * latest alert's message. The expected values depend on the data the services return for each CPF
 * and key. In the Débitos test the key held by the screen's token is changed to make the DARF
 * request fail, then set back before the DARF image is made.
 */
package br.gov.miterio.receita.irpf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import br.gov.miterio.receita.irpf.model.ConsultaIRPFExtrato;
import br.gov.miterio.receita.irpf.model.SituacaoDeclaracao;
import br.gov.miterio.receita.irpf.model.Token;
import br.gov.miterio.receita.irpf.model.parametros.TokenEcacParam;
import br.gov.miterio.receita.irpf.model.resultado.TokenEcacResult;
import br.gov.miterio.receita.irpf.ui.activity.AcompanharDeclaracaoActivity;
import br.gov.miterio.receita.irpf.ui.activity.DashboardActivity;
import br.gov.miterio.receita.irpf.ui.activity.ExtratoActivity;
import br.gov.miterio.receita.irpf.ui.activity.ImageViewActivity;
import br.gov.miterio.receita.irpf.util.Constantes;
import br.gov.miterio.receita.rfb.model.HeaderPadrao;
import br.gov.miterio.receita.rfb.util.DataUtil;
import br.gov.miterio.receita.rfb.util.URLConnectionUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * O extrato de uma declaração (ExtratoActivity) com as abas Situação, Pendências e Débitos, aberto
 * como o aplicativo o abre: na tela de acompanhamento do CPF, tocando no exercício.
 */
@RunWith(RobolectricTestRunner.class)
public class ExtratoTest {

    /** Inicia o aplicativo, guarda o token do CPF e toca no exercício na tela de acompanhamento. */
    private static ExtratoActivity abrirExtrato(String cpf, String palavraChave, int exercicio) throws Exception {
        // Host.painel starts the service server and runs the splash, so the token request below
        // reaches that server and the dashboard can serve as the context for the next intent.
        DashboardActivity painel = Host.painel();

        TokenEcacParam param = new TokenEcacParam();
        param.cpf = cpf;
        param.senha = palavraChave;
        TokenEcacResult resultado = URLConnectionUtil.doPost("https://movel02.receita.miterio.gov.br:443/servicos-rfb/v2/Util/obter/tokenEcac",
                new HeaderPadrao("IRPF", Constantes.VERSAO, Constantes.DISPOSITIVO, "3.2"), param, TokenEcacResult.class);
        Token token = new Token();
        token.cpf = cpf;
        token.token = resultado.token;
        token.palavraChave = palavraChave;
        // The token must be saved before the history query, because that query reads it back by
        // CPF through Token.getToken.
        Token.saveToken(token);

        // O que a consulta do histórico entrega à tela de acompanhamento.
        SituacaoDeclaracao situacao = SituacaoDeclaracao.obterSituacaoDeclaracao(cpf, Token.getToken(cpf));
        // Host.abrir builds and resumes the activity for this intent, then runs the main loop
        // briefly.
        AcompanharDeclaracaoActivity acompanhar = Host.abrir(new Intent(painel, AcompanharDeclaracaoActivity.class)
                .putExtra("situacaoDeclaracao", situacao).putExtra("registros", 1));
        ListView lista = acompanhar.findViewById(R.id.listview_situacao_dec);
        // The list adapter is set only after the screen finishes its asynchronous work, and until
        // then getCount would give nothing to tap.
        Host.esperar(() -> lista.getAdapter() != null);
        // Every row for the year is tapped, not only the first. If no row matches, no screen is
        // started and the wait below fails after 20 s.
        for (int i = 0; i < lista.getCount(); i++) {
            if (((ConsultaIRPFExtrato) lista.getItemAtPosition(i)).exercicioDeclaracao == exercicio) {
                lista.performItemClick(null, i, i);
            }
        }
        // A one-element array lets the lambda store the intent it takes from the queue, since a
        // lambda can only capture effectively final locals.
        Intent[] extrato = new Intent[1];
        Host.esperar(() -> (extrato[0] = Host.proximaTela()) != null);
        return Host.abrir(extrato[0]);
    }

    /** Os títulos das abas; mostra a aba de título escolhido. */
    private static List<String> abas(ExtratoActivity extrato, String mostrar) {
        // Every page title is collected, but the page changes only for the matching title. If
        // nothing matches, the current page stays and only the titles come back.
        ViewPager pager = extrato.findViewById(R.id.viewpager);
        List<String> titulos = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            titulos.add(pager.getAdapter().getPageTitle(i).toString());
            if (titulos.get(i).equals(mostrar)) {
                pager.setCurrentItem(i);
                // Running the loop after the page change lets that page's views be created, so
                // later findViewById calls can find them.
                Host.rodar();
            }
        }
        return titulos;
    }

    /**
     * This throws if the id is missing or is not a TextView.
     */
    private static String texto(ExtratoActivity extrato, int id) {
        return ((TextView) extrato.findViewById(id)).getText().toString();
    }

    /**
     * This reads the most recently shown alert dialog and fails if no alert has been shown yet.
     */
    private static String mensagem() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void situacaoMostraExercicioSituacaoResultadoETextos() throws Exception {
        ExtratoActivity extrato = abrirExtrato("52998224725", "chave1234", 2026);
        // The printed screen description is only for reading the output; no assertion depends on
        // it.
        System.out.println(Host.tela(extrato));

        // The tab list follows the data. Without pendencies there are only two titles, so
        // Pendências is absent here.
        assertEquals(Arrays.asList("Situação", "Débitos"), abas(extrato, "Situação"));
        assertEquals("MARIA APARECIDA SOUZA", texto(extrato, R.id.tv_cabecalho_nome));
        assertEquals("529.982.247-25", texto(extrato, R.id.tv_cabecalho_cpf));
        assertEquals("2026", texto(extrato, R.id.tv_cabecalho_exercicio));
        assertTrue(texto(extrato, R.id.tv_situacao).startsWith("Processada"));
        assertEquals("Imposto a restituir: R$ 1.680,45", texto(extrato, R.id.tv_resultado));
        assertEquals("O crédito fica disponível no banco por um ano.", texto(extrato, R.id.tv_observacao1));
        assertEquals(View.GONE, extrato.findViewById(R.id.tv_observacao2).getVisibility());
        // O telefone do texto informativo vira link.
        URLSpan[] links = ((Spanned) ((TextView) extrato.findViewById(R.id.tv_mensageminform)).getText()).getSpans(0, 200, URLSpan.class);
        // Only the first link span in the informative text is checked.
        assertEquals("tel:0800-7290", links[0].getURL());
        // Restituição liberada: banco, agência, lote e data.
        assertEquals(View.VISIBLE, extrato.findViewById(R.id.linearlayout_situacao_detalhes_credito).getVisibility());
        // The four detail fields are joined with "|" so that a single failure message shows all of
        // them at once.
        assertEquals("001 - Banco do Brasil|1234-5|03|31/07/2026", texto(extrato, R.id.tv_banco) + "|" + texto(extrato, R.id.tv_agencia)
                + "|" + texto(extrato, R.id.tv_lote) + "|" + texto(extrato, R.id.tv_disponivel));

        // Sem débito, a aba Débitos diz só isso.
        abas(extrato, "Débitos");
        assertEquals("Não há débitos para a declaração do exercício 2026.", texto(extrato, R.id.textview_mensagem_sem_debitos));
        assertEquals("", texto(extrato, R.id.textview_label_total_imposto));
        assertEquals(View.GONE, extrato.findViewById(R.id.listview_cotas).getVisibility());
    }

    @Test
    public void pendenciasMostraTitulosETextosUmGrupoAbertoPorVez() throws Exception {
        ExtratoActivity extrato = abrirExtrato("11144477735", "anab20261", 2026);

        // This CPF has pendencies, so a third tab appears between the other two.
        assertEquals(Arrays.asList("Situação", "Pendências", "Débitos"), abas(extrato, "Pendências"));
        System.out.println(Host.tela(extrato));
        // Sem restituição liberada, nada de banco nem lote.
        assertFalse(extrato.findViewById(R.id.tv_lote).isShown());
        ExpandableListView lista = extrato.findViewById(R.id.listview_pendencias);
        assertEquals(2, lista.getExpandableListAdapter().getGroupCount());
        List<String> textos = Host.textos(extrato);
        assertTrue(textos.contains("Omissão de rendimentos"));
        assertTrue(textos.contains("Dedução de despesas médicas"));

        // In an ExpandableListView the flat positions count groups plus the children of expanded
        // groups, so position 0 is the first group.
        lista.performItemClick(null, 0, 0);
        Host.rodar();
        assertTrue(lista.isGroupExpanded(0));
        assertTrue(Host.textos(extrato).contains("Rendimentos informados pela fonte pagadora em DIRF não constam da declaração."));
        // Aberto o segundo grupo (posição 2, depois do texto do primeiro), o primeiro se fecha.
        lista.performItemClick(null, 2, 2);
        Host.rodar();
        // Checking both groups shows that opening one group also collapses the other, not just
        // that the tapped group expands.
        assertTrue(lista.isGroupExpanded(1));
        assertFalse(lista.isGroupExpanded(0));
    }

    @Test
    public void debitosMostraCotasEGeraODarf() throws Exception {
        ExtratoActivity extrato = abrirExtrato("39053344705", "joao20260", 2026);

        assertEquals(Arrays.asList("Situação", "Débitos"), abas(extrato, "Débitos"));
        System.out.println(Host.tela(extrato));
        // The total and the quota count come from the debt data for this CPF.
        assertEquals("R$ 6.234,56", texto(extrato, R.id.textview_total_imposto));
        assertEquals("Cotas: 4", texto(extrato, R.id.textview_qtd_cotas));
        ListView cotas = extrato.findViewById(R.id.listview_cotas);
        List<String> situacoes = new ArrayList<>();
        for (int i = 0; i < cotas.getCount(); i++) {
            // Calling getView with a null convertView inflates each row anew, so all four rows are
            // read even if the list has not laid them out.
            View linha = cotas.getAdapter().getView(i, null, cotas);
            situacoes.add(((TextView) linha.findViewById(R.id.textview_situacao)).getText().toString());
        }
        assertEquals(Arrays.asList("Situação: Quitada", "Situação: Quitada", "Situação: Em atraso", "Situação: Em atraso"), situacoes);

        // Cota paga: sem DARF, a mensagem.
        cotas.performItemClick(null, 0, 0);
        // Tapping a paid quota shows only the no-DARF message and never reaches the date picker.
        assertEquals(extrato.getString(R.string.mensagem_situacao_sem_darf), mensagem());

        // Cota com prazo de redução da multa de ofício: o aviso antes da data.
        cotas.performItemClick(null, 3, 3);
        // The warning ends with the deadline, and its positive button leads on to the date picker.
        assertTrue(mensagem().endsWith("30/01/2027"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.esperar(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);

        // A palavra-chave deixou de valer: o serviço recusa o DARF, a tela diz e não abre imagem.
        extrato.situacaoDeclaracao.token.palavraChave = "outra1234";
        // The screen's token now carries a key the service refuses, so this quota's DARF request
        // fails.
        cotas.performItemClick(null, 2, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait ends when extrato.dialog has closed and the latest dialog is no longer a date
        // picker, which is when the error alert is up.
        Host.esperar(() -> !(ShadowDialog.getLatestDialog() instanceof DatePickerDialog) && !extrato.dialog.isShowing());
        assertEquals(extrato.getString(R.string.Erro02), mensagem());
        // No image screen was requested, so the queue of started screens is empty.
        assertNull(Host.proximaTela());

        extrato.situacaoDeclaracao.token.palavraChave = "joao20260";
        cotas.performItemClick(null, 2, 2);
        // The cast expects this tap to leave a date picker as the latest dialog.
        DatePickerDialog data = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Uma data além do fim do mês volta ao último dia do mês.
        Calendar depois = Calendar.getInstance();
        // One month after today, for example day 15 of a 31-day month becomes day 15 of the next
        // month. The screen sets its calendar to day 31 of the current month instead.
        depois.add(Calendar.MONTH, 1);
        data.getDatePicker().updateDate(depois.get(Calendar.YEAR), depois.get(Calendar.MONTH), depois.get(Calendar.DAY_OF_MONTH));
        data.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.rodar();
        Calendar fimDoMes = Calendar.getInstance();
        fimDoMes.set(Calendar.DAY_OF_MONTH, fimDoMes.getActualMaximum(Calendar.DAY_OF_MONTH));
        // Comparing formatted dates ignores the time of day, which differs between the two
        // calendars.
        assertEquals(DataUtil.formatDate(fimDoMes.getTime()), DataUtil.formatDate(extrato.calendar.getTime()));

        Intent[] imagem = new Intent[1];
        // Generating the DARF starts an image screen whose intent carries the file path.
        Host.esperar(() -> (imagem[0] = Host.proximaTela()) != null);
        File arquivo = new File(imagem[0].getStringExtra("filePath"));
        // Only the last folder and the file name are compared, because the rest of the path
        // depends on the storage root.
        assertEquals("appIRPF/DARF_39053344705_0211_2026_3.png", arquivo.getParentFile().getName() + "/" + arquivo.getName());
        assertTrue(arquivo.getPath().contains("Pictures") && arquivo.length() > 0);
        ImageViewActivity tela = Host.abrir(imagem[0]);
        // The image view is expected as the first child of the activity's content view.
        ImageView imageView = (ImageView) ((ViewGroup) tela.findViewById(android.R.id.content)).getChildAt(0);
        assertNotNull(imageView.getDrawable());
    }

    @Test
    public void estrelaSegueEDeixaDeSeguirADeclaracao() throws Exception {
        ExtratoActivity extrato = abrirExtrato("11144477735", "anab20261", 2026);
        // The two star views stand for the two states, and only one of them is visible at a time.
        View estrela = extrato.findViewById(R.id.image_star);
        View marcada = extrato.findViewById(R.id.image_star_mark);
        assertEquals(View.GONE, marcada.getVisibility());

        estrela.performClick();
        Host.esperar(() -> marcada.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, estrela.getVisibility());
        // Following the declaration stores an entry for the CPF with acompanhamento set to 1.
        assertEquals(Integer.valueOf(1), SituacaoDeclaracao.obterAcompanhado("11144477735").acompanhamento);

        marcada.performClick();
        Host.esperar(() -> estrela.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, marcada.getVisibility());
        // Unfollowing removes the entry, so the lookup returns null.
        assertNull(SituacaoDeclaracao.obterAcompanhado("11144477735"));
    }
}

/*
 * Robolectric tests that drive the follow-up flow from the dashboard: the saved list of followed
 * CPFs with tap and swipe-to-delete, the CPF search with its keyword and device-enabling dialogs,
 * the declarations screen with its star and statement, the 40-entry cap, and the help overlay.
 * Each test first calls iniciar, which opens the dashboard and saves any given tokens, then
 * abrirHistorico, which taps the dashboard button and keeps the started history screen in the
 * historico field. The dialog helpers share one pattern: note the latest AlertDialog, act, then
 * wait for a newer non-progress dialog, so each step reads the alert its own action raised and not
 * an older one.
 */
package br.gov.miterio.receita.irpf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import br.gov.miterio.receita.irpf.model.SituacaoDeclaracao;
import br.gov.miterio.receita.irpf.model.Token;
import br.gov.miterio.receita.irpf.ui.activity.AcompanharDeclaracaoActivity;
import br.gov.miterio.receita.irpf.ui.activity.DashboardActivity;
import br.gov.miterio.receita.irpf.ui.activity.ExtratoActivity;
import br.gov.miterio.receita.irpf.ui.activity.HistoricoAcompanharDeclaracaoActivity;
import br.gov.miterio.receita.rfb.ui.widget.CPFEditText;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Acompanhar declaração: os CPFs acompanhados, a pesquisa de um CPF, a habilitação do aparelho, as
 * declarações de um CPF e a ajuda da tela, a partir do painel.
 */
@RunWith(RobolectricTestRunner.class)
public class AcompanharDeclaracaoTest {

    /**
     * CPF shared by every test. The screens show it masked as 529.982.247-25, and the service
     * answers for it with a named taxpayer.
     */
    private static final String MARIA = "52998224725";
    /** O token que o substituto dos serviços dá a Maria (SHA-256 de cpf:palavra-chave:servicosrfb). */
    private static final String TOKEN_MARIA = "75f2d139ee2255667472b5833bb72cc6";

    /**
     * Set by iniciar and used by abrirHistorico, which taps its follow-up button.
     */
    private DashboardActivity painel;
    /**
     * Replaced each time abrirHistorico runs, so buscar and the help helpers always act on the
     * newest history screen.
     */
    private HistoricoAcompanharDeclaracaoActivity historico;

    /** Abre o aplicativo pelo lançador e guarda, como a habilitação faria, os tokens dados. */
    private void iniciar(Token... tokens) throws Exception {
        // With no arguments the device holds no token, and a search then leads to the enabling
        // dialog.
        painel = Host.painel();
        for (Token token : tokens) {
            Token.saveToken(token);
        }
    }

    private HistoricoAcompanharDeclaracaoActivity abrirHistorico() {
        // The click only records the start request; Host.proximaTela takes that intent and
        // Host.abrir turns it into the screen the rest of the test uses.
        painel.findViewById(R.id.dashboard_acompanhar).performClick();
        historico = Host.abrir(Host.proximaTela());
        return historico;
    }

    /**
     * Builds an unsaved Token with a fixed device nickname. A null keyword makes the search ask
     * for one, while a stored keyword is sent straight to the service.
     */
    private static Token token(String cpf, String token, String palavraChave) {
        Token t = new Token();
        t.cpf = cpf;
        t.apelido = "aparelho1";
        t.token = token;
        t.palavraChave = palavraChave;
        return t;
    }

    /**
     * Saves a followed CPF row directly, bypassing the screens. acompanhamento is set to 1 so the
     * row appears in the followed list, and a fixed time completes the consultation stamp.
     */
    private static SituacaoDeclaracao acompanhado(String cpf, String nome, String data) {
        SituacaoDeclaracao s = new SituacaoDeclaracao();
        s.cpf = cpf;
        s.nomeContribuinte = nome;
        s.dataConsulta = data;
        s.horaConsulta = "10:00:00";
        s.acompanhamento = 1;
        s.naoLido = 0;
        s.save();
        return s;
    }

    /** Espera o próximo alerta (não o de progresso) depois de anterior. */
    private static AlertDialog alerta(AlertDialog anterior) {
        // Two conditions apply: the dialog must differ from the one passed in, and it must not be
        // a ProgressDialog, because a search shows progress before its real answer. Passing null
        // accepts the first dialog of any kind except progress.
        Host.esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != anterior
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String mensagem(AlertDialog alerta) {
        // String.valueOf turns a null message into the text null, so a dialog without a message
        // fails the comparison instead of throwing.
        return String.valueOf(shadowOf(alerta).getMessage());
    }

    /**
     * Returns the same dialog so the call can be nested inside alerta, which then waits for the
     * dialog that comes after it.
     */
    private static AlertDialog ok(AlertDialog alerta) {
        alerta.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return alerta;
    }

    /**
     * Types into the inner EditText of the CPFEditText and taps search without waiting for
     * anything. Tests that expect a new screen use this, and those that expect a dialog use
     * pesquisar.
     */
    private void buscar(String cpf) {
        ((CPFEditText) historico.findViewById(R.id.edittext_cpf)).getEditText().setText(cpf);
        historico.findViewById(R.id.button_pesquisar).performClick();
    }

    /**
     * The dialog captured before the search lets alerta return only a dialog that this search
     * raised.
     */
    private AlertDialog pesquisar(String cpf) {
        AlertDialog anterior = ShadowAlertDialog.getLatestAlertDialog();
        buscar(cpf);
        return alerta(anterior);
    }

    /** Preenche a habilitação do aparelho aberta pelo aviso e devolve o alerta que vem depois. */
    private static AlertDialog habilitar(AlertDialog aviso, String nome, String palavraChave) {
        // The first ok dismisses the notice, and the enabling form that follows is awaited. The
        // second ok submits name and keyword, and whatever alert comes next, error or result, is
        // returned.
        AlertDialog dialogo = alerta(ok(aviso));
        ((EditText) dialogo.findViewById(R.id.edittext_nome_aparelho)).setText(nome);
        ((EditText) dialogo.findViewById(R.id.edittext_palavra_chave)).setText(palavraChave);
        return alerta(ok(dialogo));
    }

    /**
     * Returns the keyword dialog itself, already confirmed; the caller passes it to alerta to
     * reach the answer.
     */
    private static AlertDialog palavraChave(AlertDialog dialogo, String palavraChave) {
        ((EditText) dialogo.findViewById(R.id.edittext_dialog_palavra_chave)).setText(palavraChave);
        return ok(dialogo);
    }

    private static Intent esperarTela() {
        // peekNextStartedActivity only looks at the queue, so the intent is still there for
        // Host.proximaTela to take once the wait ends.
        Host.esperar(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return Host.proximaTela();
    }

    @Test
    public void listaDosAcompanhadosToqueEExclusao() throws Exception {
        iniciar();
        acompanhado(MARIA, "MARIA APARECIDA SOUZA", "20/01/2026");
        acompanhado("39053344705", "JOAO CARLOS PEREIRA", "05/02/2026");
        abrirHistorico();
        // Printed for diagnosis only; no assertion reads it.
        System.out.println(Host.tela(historico));
        ListView lista = historico.findViewById(R.id.listview_historico_acompanhar_dec);
        assertEquals(2, lista.getAdapter().getCount());
        // Item 0 is the second row saved, the one with the later consultation date.
        assertEquals("39053344705", ((SituacaoDeclaracao) lista.getAdapter().getItem(0)).cpf);

        // Tapping position 1, the first CPF saved, copies it into the search field with the mask
        // applied.
        shadowOf(lista).performItemClick(1);
        assertEquals("529.982.247-25", ((CPFEditText) historico.findViewById(R.id.edittext_cpf)).getEditText().getText().toString());

        // Deslizar a primeira linha para a esquerda mostra a lixeira ao lado dela.
        View linha = lista.getChildAt(0);
        // The drag runs from ten pixels inside the right edge to x 10, at the row's vertical
        // centre, over 60 ms of event time; the list treats this as a swipe.
        float y = linha.getTop() + linha.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        lista.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, lista.getWidth() - 10, y, 0));
        lista.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, y, 0));
        lista.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 10, y, 0));
        Host.rodar();
        // After the swipe, the first row's second child is the revealed menu, and that menu's
        // first child is the delete button.
        ViewGroup menu = (ViewGroup) ((ViewGroup) lista.getChildAt(0)).getChildAt(1);
        menu.getChildAt(0).performClick();
        AlertDialog confirmacao = alerta(null);
        assertEquals("Deseja excluir este CPF do histórico?", mensagem(confirmacao));
        ok(confirmacao);
        // The count is polled because the removal may not be applied at the moment OK is clicked.
        Host.esperar(() -> lista.getAdapter().getCount() == 1);
        assertEquals(MARIA, ((SituacaoDeclaracao) lista.getAdapter().getItem(0)).cpf);
        // The row must be gone from the database too, not only from the adapter.
        assertNull(SituacaoDeclaracao.obterAcompanhado("39053344705"));
    }

    @Test
    public void pesquisaComTokenPedePalavraChaveEAbreAsDeclaracoes() throws Exception {
        // The token has no keyword, so the search has to ask for one before calling the service.
        iniciar(token(MARIA, TOKEN_MARIA, null));
        abrirHistorico();
        AlertDialog dialogo = pesquisar(MARIA);
        // Once the keyword is confirmed, the declarations screen is started with the
        // SituacaoDeclaracao from the service under the extra situacaoDeclaracao.
        palavraChave(dialogo, "chave1234");
        Intent intent = esperarTela();
        assertEquals(AcompanharDeclaracaoActivity.class.getName(), intent.getComponent().getClassName());
        SituacaoDeclaracao situacao = (SituacaoDeclaracao) intent.getSerializableExtra("situacaoDeclaracao");
        assertEquals("MARIA APARECIDA SOUZA", situacao.nomeContribuinte);
    }

    @Test
    public void pesquisaRecusasEErrosDoServico() throws Exception {
        // The first token carries a wrong stored keyword, and the second carries a token value the
        // service does not recognise.
        iniciar(token(MARIA, TOKEN_MARIA, "errada123"), token("39053344705", "0123456789abcdef0123456789abcdef", "joao20260"));
        abrirHistorico();

        // Sem token no aparelho a pesquisa leva à habilitação, que recusa o CPF vazio ou inválido.
        assertEquals("Informe o CPF.", mensagem(habilitar(pesquisar(""), "aparelho1", "chave1234")));
        assertEquals("CPF inválido.", mensagem(habilitar(pesquisar("12345678900"), "aparelho1", "chave1234")));

        // Palavra-chave guardada errada: a mensagem do serviço, a chave apagada e o pedido de outra.
        AlertDialog erro = pesquisar(MARIA);
        assertEquals("Palavra-chave inválida.", mensagem(erro));
        // On a keyword rejection, only the stored keyword is cleared to an empty string; the token
        // record stays.
        assertEquals("", Token.getToken(MARIA).palavraChave);
        // Confirming the error opens a new dialog that asks for the keyword. A seven-character
        // keyword is then refused locally with the length message.
        AlertDialog pedido = alerta(ok(erro));
        assertTrue(pedido.findViewById(R.id.edittext_dialog_palavra_chave) != null);
        palavraChave(pedido, "chave12");
        assertEquals("A palavra chave deve conter pelo menos 8 caracteres.", mensagem(alerta(pedido)));

        // Token que o serviço não reconhece: a mensagem, o token apagado e a habilitação oferecida.
        erro = pesquisar("39053344705");
        assertEquals("Token excluído ou inválido para o CPF. Ative o dispositivo novamente.", mensagem(erro));
        // An unrecognised token is removed from storage altogether, not just cleared.
        assertNull(Token.getToken("39053344705"));

        // The service base property is pointed at a local address where nothing answers, and the
        // finally block puts the old value back so later tests reach the working server.
        String servidor = System.getProperty("rfb.servidor");
        System.setProperty("rfb.servidor", "http://127.0.0.1:1");
        try {
            // The token is saved again with a good keyword because the earlier rejection cleared
            // it. Without a keyword the search would show a dialog instead of calling the service.
            Token.saveToken(token(MARIA, TOKEN_MARIA, "chave1234"));
            assertEquals("Serviço temporariamente indisponível. Tente novamente mais tarde.", mensagem(pesquisar(MARIA)));
        } finally {
            System.setProperty("rfb.servidor", servidor);
        }
    }

    @Test
    public void habilitacaoParaNoSelectTokenComAMensagemDoAplicativo() throws Exception {
        iniciar();
        abrirHistorico();
        // Both lengths are checked by the app before anything is sent: first a three-letter device
        // name, then a five-letter keyword.
        assertEquals("O nome do aparelho deve conter pelo menos 8 caracteres.", mensagem(habilitar(pesquisar(MARIA), "meu", "chave1234")));
        assertEquals("A palavra chave deve conter pelo menos 8 caracteres.", mensagem(habilitar(pesquisar(MARIA), "aparelho1", "chave")));
        // O serviço dá o token, mas Token.consultaToken lê Constantes.SELECT_TOKEN, que segue oculto.
        AlertDialog erro = habilitar(pesquisar(MARIA), "aparelho1", "chave1234");
        System.out.println(Host.tela(historico) + "\n  alerta: " + mensagem(erro));
        // The failure leaves the history screen open and stores no token for the CPF.
        assertEquals("Ocorreu um erro não previsto. Tente novamente.", mensagem(erro));
        assertFalse(historico.isFinishing());
        assertNull(Token.getToken(MARIA));
    }

    @Test
    public void declaracoesDoCpfEstrelaEExtrato() throws Exception {
        // With a keyword already stored, the search opens the declarations screen with no dialog,
        // which is why buscar is used instead of pesquisar.
        iniciar(token(MARIA, TOKEN_MARIA, "chave1234"));
        abrirHistorico();
        buscar(MARIA);
        AcompanharDeclaracaoActivity declaracoes = Host.abrir(esperarTela());
        System.out.println(Host.tela(declaracoes));
        // containsAll ignores the order of the texts and any other texts on the screen.
        assertTrue(Host.textos(declaracoes).containsAll(Arrays.asList("MARIA APARECIDA SOUZA", "529.982.247-25", "2026", "20/04/2026")));

        // Starring swaps in the filled star and adds the CPF to the followed history; tapping the
        // filled star undoes both.
        declaracoes.findViewById(R.id.image_star).performClick();
        Host.esperar(() -> declaracoes.findViewById(R.id.image_star_mark).getVisibility() == View.VISIBLE);
        // abrirHistorico opens a second history screen and replaces historico, while declaracoes
        // stays usable for the next taps.
        assertTrue(Host.textos(abrirHistorico()).contains("MARIA APARECIDA SOUZA"));
        declaracoes.findViewById(R.id.image_star_mark).performClick();
        Host.esperar(() -> declaracoes.findViewById(R.id.image_star).getVisibility() == View.VISIBLE);
        assertTrue(SituacaoDeclaracao.consultarAcompanhados().isEmpty());

        // Item 0 of the declarations list opens the statement screen, with the declaration under
        // the extra extratoDeclaracao.
        shadowOf((ListView) declaracoes.findViewById(R.id.listview_situacao_dec)).performItemClick(0);
        Intent extrato = esperarTela();
        assertEquals(ExtratoActivity.class.getName(), extrato.getComponent().getClassName());
        assertTrue(extrato.hasExtra("extratoDeclaracao"));
    }

    @Test
    public void acompanharNaoPassaDoLimiteDe40NemNoExtrato() throws Exception {
        // Forty followed rows with CPFs 10000000000 to 10000000039 fill the cap before the test
        // CPF is starred.
        iniciar(token(MARIA, TOKEN_MARIA, "chave1234"));
        for (int i = 0; i < 40; i++) {
            acompanhado(String.valueOf(10000000000L + i), "CONTRIBUINTE " + i, "01/01/2026");
        }
        abrirHistorico();
        buscar(MARIA);
        AcompanharDeclaracaoActivity declaracoes = Host.abrir(esperarTela());
        AlertDialog anterior = ShadowAlertDialog.getLatestAlertDialog();
        declaracoes.findViewById(R.id.image_star).performClick();
        // The star is refused with the limit alert and the CPF stays unsaved.
        assertEquals("Você já acompanha o limite de 40 declarações.", mensagem(alerta(anterior)));
        // Pending work runs before the check, so a save that came late would still be caught.
        Host.rodar();
        assertNull(SituacaoDeclaracao.obterAcompanhado(MARIA));

        shadowOf((ListView) declaracoes.findViewById(R.id.listview_situacao_dec)).performItemClick(0);
        ExtratoActivity extrato = Host.abrir(esperarTela());
        anterior = ShadowAlertDialog.getLatestAlertDialog();
        extrato.findViewById(R.id.image_star).performClick();
        assertEquals("Você já acompanha o limite de 40 declarações.", mensagem(alerta(anterior)));
        Host.rodar();
        assertNull(SituacaoDeclaracao.obterAcompanhado(MARIA));
        // Still exactly 40 after both attempts: nothing was added and no older row was dropped.
        assertEquals(40, SituacaoDeclaracao.consultarAcompanhados().size());
    }

    @Test
    public void ajudaNaPrimeiraVisitaEPeloMenu() throws Exception {
        iniciar();
        abrirHistorico();
        // Each of the four steps must be on screen before its overlay button is clicked. After the
        // fourth click the overlay is gone.
        String[] passos = {"Informe o CPF e toque na lupa", "Os CPFs consultados", "Toque num CPF do histórico", "Arraste um CPF"};
        for (String passo : passos) {
            String tela = Host.tela(historico);
            assertTrue(tela, tela.contains(passo));
            clicarBotaoDaAjuda();
        }
        assertFalse(Host.tela(historico).contains("Arraste um CPF"));

        // The second visit opens a new history screen without the tour.
        abrirHistorico();
        assertFalse(Host.tela(historico).contains("Informe o CPF e toque na lupa"));
        // The info menu item brings the tour back from its first step.
        shadowOf(historico).clickMenuItem(R.id.action_info);
        assertTrue(Host.tela(historico).contains("Informe o CPF e toque na lupa"));
    }

    /** O botão da camada de ajuda, a última view posta sobre a janela. */
    private void clicarBotaoDaAjuda() {
        // Assumes the overlay is the last child added to the decor view and that its button is the
        // overlay's last child.
        ViewGroup raiz = (ViewGroup) historico.getWindow().getDecorView();
        ViewGroup camada = (ViewGroup) raiz.getChildAt(raiz.getChildCount() - 1);
        camada.getChildAt(camada.getChildCount() - 1).performClick();
    }
}

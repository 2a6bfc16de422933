/*
 * Tests URLConnectionUtil.doPost and the service calls built on it. Before each test,
 * Host.servidor runs and a throwaway Activity is built, since the database needs a current
 * activity. obterToken fills a TokenEcacParam and posts it with a standard header, reading the
 * reply as a TokenEcacResult; its token then feeds SituacaoDeclaracao calls. The return-code test
 * runs a real consultation and checks that a wrong keyword and an unknown token become distinct
 * exceptions. The unavailability test points the rfb.servidor property at a local server that
 * answers 500, then stops that server, and restores the property afterwards.
 */
package br.gov.miterio.receita.rfb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import android.app.Activity;

import br.gov.miterio.receita.irpf.Host;
import br.gov.miterio.receita.irpf.exception.SenhaInvalidaException;
import br.gov.miterio.receita.irpf.exception.TokenExcluidoException;
import br.gov.miterio.receita.irpf.model.SituacaoDeclaracao;
import br.gov.miterio.receita.irpf.model.Token;
import br.gov.miterio.receita.irpf.model.parametros.TokenEcacParam;
import br.gov.miterio.receita.irpf.model.resultado.TokenEcacResult;
import br.gov.miterio.receita.rfb.exception.AmbienteIndisponivelException;
import br.gov.miterio.receita.rfb.exception.ErroGenericoServidorException;
import br.gov.miterio.receita.rfb.model.HeaderPadrao;
import br.gov.miterio.receita.rfb.util.Constantes;
import br.gov.miterio.receita.rfb.util.URLConnectionUtil;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * URLConnectionUtil.doPost: o pedido vai ao endereço de rfb.servidor, a resposta chega ligada à
 * classe e cada código de retorno vira o que o chamador espera; erro HTTP ou servidor ausente viram
 * AmbienteIndisponivelException.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicosTest {

    private static final String CPF = "52998224725";
    /**
     * The class comment says requests go to the rfb.servidor address, so only this URL's path
     * counts here.
     */
    private static final String URL_TOKEN = "https://movel02.receita.miterio.gov.br:443/servicos-rfb/v2/Util/obter/tokenEcac";

    @Before
    public void iniciar() {
        Host.servidor();
        // o banco é criado com uma tela aberta (IRPFApplication.databaseCreated usa a atividade corrente)
        Robolectric.buildActivity(Activity.class).setup();
    }

    private static TokenEcacResult obterToken(String senha) {
        TokenEcacParam param = new TokenEcacParam();
        param.cpf = CPF;
        param.senha = senha;
        param.apelido = "aparelho";
        return URLConnectionUtil.doPost(URL_TOKEN, new HeaderPadrao("IRPF", Constantes.VERSAO, Constantes.DISPOSITIVO, "3.2"),
                param, TokenEcacResult.class);
    }

    @Test
    public void codigosDeRetornoChegamAoChamador() {
        // 0908 com mensagem: o Token mostra o texto do servidor
        ErroGenericoServidorException erro = assertThrows(ErroGenericoServidorException.class,
                () -> Token.consultaToken("529.982.247-25", "aparelho", "errada"));
        assertNotNull(erro.getMessage());

        Token token = new Token();
        token.cpf = CPF;
        // A valid token is fetched with the right keyword first, so the calls below differ from it
        // in one field only.
        token.token = obterToken("chave1234").token;
        token.palavraChave = "chave1234";
        SituacaoDeclaracao situacao = SituacaoDeclaracao.obterSituacaoDeclaracao(CPF, token);
        assertEquals("MARIA APARECIDA SOUZA", situacao.nomeContribuinte);
        assertFalse(situacao.listResultadoConsultaIRPFExtrato.isEmpty());

        token.palavraChave = "errada";
        // The same valid token with a wrong keyword must give SenhaInvalidaException.
        assertThrows(SenhaInvalidaException.class, () -> SituacaoDeclaracao.obterSituacaoDeclaracao(CPF, token));
        token.palavraChave = "chave1234";
        // A token the server does not know must give TokenExcluidoException, even with the right
        // keyword.
        token.token = "0123456789abcdef0123456789abcdef";
        assertThrows(TokenExcluidoException.class, () -> SituacaoDeclaracao.obterSituacaoDeclaracao(CPF, token));
    }

    @Test
    public void erroHttpOuServidorAusenteViraAmbienteIndisponivel() throws Exception {
        // Port 0 lets the system pick a free loopback port, which is then read back through
        // getAddress().getPort().
        HttpServer falho = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        falho.createContext("/", troca -> {
            // Status 500 with length -1 sends no body.
            troca.sendResponseHeaders(500, -1);
            troca.close();
        });
        falho.start();
        // The current value is kept so the finally block can put it back for the other tests.
        String servidor = System.getProperty("rfb.servidor");
        try {
            System.setProperty("rfb.servidor", "http://127.0.0.1:" + falho.getAddress().getPort());
            assertThrows(AmbienteIndisponivelException.class, () -> obterToken("chave1234"));
            falho.stop(0);
            // With the server stopped, the connection itself fails, and that must map to the same
            // exception as the HTTP error.
            assertThrows(AmbienteIndisponivelException.class, () -> obterToken("chave1234"));
        } finally {
            falho.stop(0);
            System.setProperty("rfb.servidor", servidor);
        }
    }
}

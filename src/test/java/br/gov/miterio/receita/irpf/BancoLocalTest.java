package br.gov.miterio.receita.irpf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;

import br.gov.miterio.receita.avaliacao.model.AvaliacaoServico;
import br.gov.miterio.receita.irpf.model.SituacaoDeclaracao;
import br.gov.miterio.receita.irpf.model.Token;
import br.gov.miterio.receita.perguntas.model.Perguntas;

import com.alienlabz.AlienDroid;
import com.alienlabz.activerecord.DBOpenHelper;
import com.alienlabz.util.Beans;

import nl.afas.cordova.plugin.secureLocalStorage.SecureLocalStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;

/**
 * O banco do aplicativo (criação com as tabelas e DatabaseCreated, gravação, consulta e a
 * atualização entregue a IRPFApplication.databaseUpgrade) e o armazenamento seguro dos tokens.
 */
@RunWith(RobolectricTestRunner.class)
public class BancoLocalTest {

    private static final Locale PT_BR = new Locale("pt", "BR");

    private Activity activity;

    @Before
    public void abrirTela() {
        // IRPFApplication.databaseCreated carrega as perguntas pela atividade corrente
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void criacaoGravacaoEConsulta() {
        // criado o banco, IRPFApplication.databaseCreated já inseriu os serviços avaliados
        List<AvaliacaoServico> servicos = AvaliacaoServico.obterServicos();
        assertEquals(4, servicos.size());
        assertEquals("Meu Imposto de Renda", servicos.get(0).servico);
        assertFalse(Perguntas.obterTopicos(PT_BR).isEmpty());

        // favoritos: no máximo 40, sai o mais antigo; marcar de novo desmarca
        SituacaoDeclaracao ultima = null;
        for (int i = 0; i <= 40; i++) {
            ultima = new SituacaoDeclaracao();
            ultima.cpf = String.format("%011d", i);
            ultima.nomeContribuinte = "Contribuinte " + i;
            SituacaoDeclaracao.setFavorito(ultima);
        }
        assertFalse(SituacaoDeclaracao.isFavorito(String.format("%011d", 0)));
        assertTrue(SituacaoDeclaracao.isFavorito(String.format("%011d", 1)));
        assertEquals("Contribuinte 40", SituacaoDeclaracao.getSituacaoFavorito(ultima.cpf).nomeContribuinte);
        SituacaoDeclaracao.setFavorito(ultima);
        assertFalse(SituacaoDeclaracao.isFavorito(ultima.cpf));
    }

    @Test
    public void atualizacaoChegaAoAplicativoPassoAPasso() {
        SQLiteDatabase db = Beans.getBean(DBOpenHelper.class).getWritableDatabase();
        db.execSQL("DELETE FROM Perguntas");
        db.setVersion(8);
        Beans.getBean(DBOpenHelper.class).close();

        // novo início do aplicativo: de 8 para 10, os passos 8->9 e 9->10 recarregam as perguntas
        AlienDroid.init(RuntimeEnvironment.getApplication());
        assertFalse(Perguntas.obterTopicos(PT_BR).isEmpty());
        assertEquals(10, Beans.getBean(DBOpenHelper.class).getReadableDatabase().getVersion());
    }

    @Test
    public void tokenSobreviveANovoInicio() throws Exception {
        Token.init(activity);
        Token token = new Token();
        token.cpf = "52998224725";
        token.token = "0123456789abcdef0123456789abcdef";
        token.palavraChave = "chave1234";
        Token.saveToken(token);

        // novo processo: nenhuma instância do armazenamento em memória
        Field instancia = SecureLocalStorage.class.getDeclaredField("instancia");
        instancia.setAccessible(true);
        instancia.set(null, null);
        Token.init(activity);

        Token lido = Token.getToken("52998224725");
        assertEquals(token.token, lido.token);
        assertEquals("chave1234", lido.palavraChave);
        assertTrue(Token.isLogado("52998224725"));
    }
}

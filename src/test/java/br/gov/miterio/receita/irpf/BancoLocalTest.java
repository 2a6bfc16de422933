/*
 * Robolectric tests of local storage without screens. SituacaoDeclaracao favourites keep at most
 * 40 entries and toggle off on a repeated mark. Token records saved through SecureLocalStorage
 * must survive the loss of its in-memory instance.
 */
package br.gov.miterio.receita.irpf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import br.gov.miterio.receita.irpf.model.SituacaoDeclaracao;
import br.gov.miterio.receita.irpf.model.Token;


import nl.afas.cordova.plugin.secureLocalStorage.SecureLocalStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/**
 * Gravação e consulta no banco do aplicativo (os acompanhados guardados, no máximo 40) e o
 * armazenamento seguro dos tokens.
 */
@RunWith(RobolectricTestRunner.class)
public class BancoLocalTest {

    private Activity activity;

    @Before
    public void abrirTela() {
        // IRPFApplication.databaseCreated carrega as perguntas pela atividade corrente
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void favoritosGuardamNoMaximo40() {
        // favoritos: no máximo 40, sai o mais antigo; marcar de novo desmarca
        SituacaoDeclaracao ultima = null;
        // i runs from 0 to 40 inclusive, giving 41 CPFs zero-padded to 11 digits, so the cap
        // pushes out the first one.
        for (int i = 0; i <= 40; i++) {
            ultima = new SituacaoDeclaracao();
            ultima.cpf = String.format("%011d", i);
            ultima.nomeContribuinte = "Contribuinte " + i;
            SituacaoDeclaracao.setFavorito(ultima);
        }
        assertFalse(SituacaoDeclaracao.isFavorito(String.format("%011d", 0)));
        assertTrue(SituacaoDeclaracao.isFavorito(String.format("%011d", 1)));
        assertEquals("Contribuinte 40", SituacaoDeclaracao.getSituacaoFavorito(ultima.cpf).nomeContribuinte);
        // Marking the last CPF a second time removes it.
        SituacaoDeclaracao.setFavorito(ultima);
        assertFalse(SituacaoDeclaracao.isFavorito(ultima.cpf));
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
        // isLogado must also hold for the CPF after the reload.
        assertTrue(Token.isLogado("52998224725"));
    }
}

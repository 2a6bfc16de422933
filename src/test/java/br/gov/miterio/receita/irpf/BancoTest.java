/*
 * Checks the SQLite database the app builds through the DBOpenHelper bean, once
 * PainelTest.abrirPainel has opened the dashboard. coluna joins the first column of every result
 * row, each followed by a semicolon, and the assertions compare those exact strings. The upgrade
 * test writes a version-8 file by hand before the app touches it, so the app finds an older
 * database and upgrades it instead of creating one.
 */
package br.gov.miterio.receita.irpf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import br.gov.miterio.receita.irpf.model.Token;

import com.alienlabz.activerecord.DBOpenHelper;
import com.alienlabz.activerecord.Model;
import com.alienlabz.util.Beans;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * O banco do aplicativo: criado na primeira abertura com todas as tabelas, as perguntas e os quatro
 * serviços avaliados; um banco de versão anterior é atualizado por IRPFApplication.databaseUpgrade.
 */
@RunWith(RobolectricTestRunner.class)
public class BancoTest {

    private static SQLiteDatabase banco() {
        return Beans.getBean(DBOpenHelper.class).getReadableDatabase();
    }

    private static String coluna(String sql) {
        StringBuilder valores = new StringBuilder();
        // try-with-resources closes the cursor on every path, including a failing query.
        try (Cursor cursor = banco().rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                valores.append(cursor.getString(0)).append(';');
            }
        }
        return valores.toString();
    }

    @Test
    public void primeiraAberturaCriaOBanco() {
        PainelTest.abrirPainel();
        String tabelas = coluna("SELECT name FROM sqlite_master WHERE type = 'table' ORDER BY name");
        for (String tabela : new String[]{"Avaliacao", "AvaliacaoServico", "DEC", "Perguntas", "REC", "SituacaoDeclaracao", "Token"}) {
            // Every name in the joined list ends with a semicolon, but the first has none before
            // it, hence the separate startsWith check.
            assertTrue(tabela, tabelas.contains(";" + tabela + ";") || tabelas.startsWith(tabela + ";"));
        }
        assertTrue(DatabaseUtils.longForQuery(banco(), "SELECT count(*) FROM Perguntas WHERE idioma = 'pt'", null) > 0);
        // The four services must come back in ordem order, exactly these and no more.
        assertEquals("Meu Imposto de Renda;Acompanhar Declaração;Perguntas e Respostas;Orientações;",
                coluna("SELECT servico FROM AvaliacaoServico ORDER BY ordem"));
    }

    @Test
    public void bancoDaVersao8EAtualizadoAte10() {
        // The old file holds only the FTS3 Perguntas table with one favourite question,
        // AvaliacaoServico with one saved rating, and the Token table. It is stamped version 8
        // before the app opens it.
        SQLiteDatabase antigo = SQLiteDatabase.openOrCreateDatabase(RuntimeEnvironment.getApplication().getDatabasePath("irpf.db"), null);
        antigo.execSQL("CREATE VIRTUAL TABLE Perguntas USING FTS3 (ordemTopico, ordemSubtopico, topico, subTopico, pergunta, resposta, relacoes, enquadramento, idioma, favorito)");
        antigo.execSQL("INSERT INTO Perguntas (pergunta, idioma, favorito) VALUES ('Pergunta antiga', 'pt', 1)");
        antigo.execSQL("CREATE TABLE AvaliacaoServico(_id INTEGER PRIMARY KEY,servico TEXT collate nocase,ratingClarezaInformacoes REAL collate nocase,ratingFacilidadeNavegacao REAL collate nocase,ordem INTEGER)");
        antigo.execSQL("INSERT INTO AvaliacaoServico (servico, ratingClarezaInformacoes, ordem) VALUES ('Meu Imposto de Renda', 4, 1)");
        antigo.execSQL(Model.getSQLCreateTable(Token.class));
        antigo.setVersion(8);
        antigo.close();

        PainelTest.abrirPainel();
        assertEquals(10, banco().getVersion());
        // Um só evento de 8 a 10: as perguntas vêm de novo do arquivo; as avaliações guardadas ficam.
        assertEquals(0, DatabaseUtils.longForQuery(banco(), "SELECT count(*) FROM Perguntas WHERE pergunta = 'Pergunta antiga'", null));
        assertTrue(DatabaseUtils.longForQuery(banco(), "SELECT count(*) FROM Perguntas WHERE idioma = 'pt'", null) > 0);
        // Exactly one row remains, the pre-existing rating, read back as the REAL value 4.0.
        assertEquals("Meu Imposto de Renda:4.0;", coluna("SELECT servico || ':' || ratingClarezaInformacoes FROM AvaliacaoServico"));
    }
}

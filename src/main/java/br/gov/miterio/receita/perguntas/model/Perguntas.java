/*
 * Stores the frequently asked questions in an SQLite FTS3 table and reads them back by language,
 * topic, subtopic, number, words or favourite flag. insert builds one multi-row INSERT from the
 * perguntas.csv asset through csvToQuery and runs it on the given database. Most read methods get
 * the database from the DBOpenHelper bean, run a raw query from the constants, copy each row by
 * column position into a new Perguntas, and close the cursor and database. Every query filters by
 * the first two letters of the locale's language, and csvToQuery fills idioma with 'pt' when the
 * CSV has no Idioma column.
 */
package br.gov.miterio.receita.perguntas.model;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.design.widget.Snackbar;
import android.support.v4.util.PatternsCompat;
import android.util.Log;
import android.view.View;

import br.gov.miterio.receita.perguntas.exception.PerguntasCsvException;

import com.alienlabz.activerecord.DBOpenHelper;
import com.alienlabz.activerecord.Model;
import com.alienlabz.annotation.Transient;
import com.alienlabz.util.Beans;

import de.siegmar.fastcsv.reader.CsvContainer;
import de.siegmar.fastcsv.reader.CsvReader;
import de.siegmar.fastcsv.reader.CsvRow;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Representa as perguntas mais frequentes
 */
public class Perguntas extends Model {

    @Transient
    public static final String DROP_PERGUNTAS = "DROP TABLE IF EXISTS Perguntas";

    /**
     * FTS3 tables have no declared types or keys; each row gets an implicit docid, which the read
     * queries return as the last column and UPDATE_FAVORITA uses to find a row.
     */
    @Transient
    public static final String CREATE_VIRTUAL_PERGUNTAS = "CREATE VIRTUAL TABLE Perguntas USING FTS3 (" +
            "ordemTopico, ordemSubtopico, topico, subTopico, pergunta, resposta, relacoes, enquadramento, idioma, favorito" +
            ");";

    /**
     * This column order, not the one in CREATE_VIRTUAL_PERGUNTAS, is the order in which csvToQuery
     * writes values, so CSV columns must follow it, with idioma and favorito last.
     */
    @Transient
    public static final String INSERT_PERGUNTAS = "INSERT INTO Perguntas (" +
            "ordemTopico, topico, ordemSubtopico, subTopico, pergunta, resposta, relacoes, enquadramento, idioma, favorito" +
            ")";

    /**
     * Only topico and ordemTopico come from the table; the other columns are fixed literals, so
     * DISTINCT gives one row per topic and its order, sorted by ordemTopico.
     */
    @Transient
    public static final String SELECT_TOPICOS = "SELECT DISTINCT " +
            "topico, ordemTopico, 'ordemSubtopico' as ordemSubtopico, 'subTopico' as subTopico, " +
            "'pergunta' as pergunta, 'resposta' as resposta, 0 as favorito, 'relacoes' as relacoes, " +
            "'enquadramento' as enquadramento" +
            " FROM Perguntas WHERE idioma = ? ORDER BY ordemTopico ASC";

    /**
     * Reads the subTopico of a single row of the topic, which temSubTopico tests for a blank
     * value.
     */
    @Transient
    public static final String SELECT_TEM_SUBTOPICO = "SELECT DISTINCT " +
            "subTopico, topico, 'ordemTopico' as ordemTopico, ordemSubtopico, " +
            "'pergunta' as pergunta, 'resposta' as resposta, 0 as favorito, 'relacoes' as relacoes, " +
            "'enquadramento' as enquadramento" +
            " FROM Perguntas WHERE idioma = ? and topico = ? LIMIT 1";

    /**
     * count(1) without GROUP BY always returns exactly one row, holding 0 when the subtopic has no
     * questions.
     */
    @Transient
    public static final String SELECT_TOTAL_PERGUNTAS = "SELECT count(1) FROM Perguntas WHERE idioma = ? and subtopico = ?";

    /**
     * One row per subtopic of the given topic, ordered by ordemSubtopico; as in SELECT_TOPICOS,
     * the other columns are fixed literals.
     */
    @Transient
    public static final String SELECT_SUBTOPICOS = "SELECT DISTINCT " +
            "subTopico, 'topico' as topico, 'ordemTopico' as ordemTopico, ordemSubtopico, " +
            "'pergunta' as pergunta, 'resposta' as resposta, 0 as favorito, 'relacoes' as relacoes, " +
            "'enquadramento' as enquadramento" +
            " FROM Perguntas WHERE idioma = ? and topico = ? ORDER BY ordemSubtopico ASC";

    /**
     * The subTopico column here is the literal text 'subTopico', so rows read by
     * obterPerguntasTopicoFTS carry that text rather than a real subtopic.
     */
    @Transient
    public static final String SELECT_PERGUNTAS_POR_TOPICO = "SELECT " +
            "topico, 'subTopico' as subTopico, pergunta, resposta, favorito, relacoes, enquadramento, docid" +
            " FROM Perguntas WHERE idioma = ? and topico = ?";

    @Transient
    public static final String SELECT_PERGUNTAS_POR_SUBTOPICO = "SELECT " +
            "topico, subTopico, pergunta, resposta, favorito, relacoes, enquadramento, docid" +
            " FROM Perguntas WHERE idioma = ? and subTopico = ?";

    /**
     * Ends at MATCH with no value; obterPerguntaPorNumero appends the placeholder.
     */
    @Transient
    public static final String SELECT_PERGUNTAS_POR_NUMERO = "SELECT " +
            "topico, subTopico, pergunta, resposta, favorito, relacoes, enquadramento, docid" +
            " FROM Perguntas WHERE idioma = ? and pergunta MATCH";

    /**
     * Ends at WHERE; obterPerguntasPorPalavraFTS appends the conditions, once per searched part.
     */
    @Transient
    public static final String SELECT_PERGUNTAS_POR_PALAVRA_FTS = "SELECT " +
            "topico, subTopico, pergunta, resposta, favorito, relacoes, enquadramento, docid" +
            " FROM Perguntas WHERE";

    @Transient
    public static final String SELECT_PERGUNTAS_FAVORITAS = "SELECT " +
            "topico, subTopico, pergunta, resposta, favorito, relacoes, enquadramento, docid" +
            " FROM Perguntas WHERE idioma = ? and favorito = 1";

    /**
     * Sets the favourite flag of one row, found by its docid.
     */
    @Transient
    public static final String UPDATE_FAVORITA = "UPDATE Perguntas SET favorito = ? WHERE docid = ?";

    /*Atributos da classe*/
    public int ordemTopico;
    /**
     * Public fields mirror the table columns; the FTS read methods fill them by hand and set _id
     * from docid.
     */
    public int ordemSubtopico;
    public String topico;
    public String subTopico;
    public String pergunta;
    public String resposta;
    public int favorito;
    public String relacoes;
    public String enquadramento;

    public static List<Perguntas> obterTopicos(Locale localeDefault) {
        // The language code is cut to two letters, e.g. a Portuguese locale gives "pt", matching
        // the idioma values stored by csvToQuery.
        return Model.createSQLQuery(Perguntas.class, SELECT_TOPICOS, localeDefault.getLanguage().substring(0,2));
    }

    public static List<Perguntas> obterSubtopicos(Locale localeDefault, String topico) {
        return Model.createSQLQuery(Perguntas.class, SELECT_SUBTOPICOS, localeDefault.getLanguage().substring(0,2), topico);
    }

    /**
     * Returns false when the topic's first row has a null or blank subTopico or when the query
     * throws, and true when that row has a subtopic or when the topic has no rows at all.
     */
    public static boolean temSubTopico(Locale localeDefault, String topico) {

        try{

            List<Perguntas> lista = Model.createSQLQuery(Perguntas.class, SELECT_TEM_SUBTOPICO,
                    localeDefault.getLanguage().substring(0,2), topico);

            if (lista.size() > 0) {

                if (lista.get(0).subTopico == null || lista.get(0).subTopico.trim().equalsIgnoreCase("")) {
                    return false;
                }

                return true;
            } else {

                return true;
            }
        } catch (Exception ex) {

            return false;
        }
    }

    /**
     * Counts the subtopic's questions in the current language; the result is true only for two or
     * more, so one question or none gives false.
     */
    public static boolean temMaisDeUmaPergunta(Locale localeDefault, String subtopico) {

        DBOpenHelper dbOpenHelper = Beans.getBean(DBOpenHelper.class);
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(SELECT_TOTAL_PERGUNTAS, new String[] {localeDefault.getLanguage().substring(0,2), subtopico});

        boolean temMaisDeUmaPergunta = false;

        // The count query yields a single row, so the loop runs once and keeps that row's result.
        while (cursor.moveToNext()) {

            int totalPerguntas = cursor.getInt(0);
            temMaisDeUmaPergunta = totalPerguntas > 1;
        }

        cursor.close();
        db.close();
        return temMaisDeUmaPergunta;
    }

    public static List<Perguntas> obterPerguntasPorPalavraFTS(Locale localeDefault, String palavra) {

        // Double quotes are stripped, so a search for "renda" in quotes searches for renda.
        if (palavra.contains("\"")) {
            palavra = palavra.replace("\"", "");
        }

        List<Perguntas> lista = new ArrayList<Perguntas>();
        DBOpenHelper dbOpenHelper = Beans.getBean(DBOpenHelper.class);
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();

        String [] arrPalavra = null;

        // With '+', the parts are joined by INTERSECT, so a row must contain every part.
        // "imposto+renda" gives two SELECTs and six arguments, the language and "%imposto%" twice,
        // then the language and "%renda%" twice. An empty part, as in "+renda", becomes "%%" and
        // matches every row of the language. A lone "+" splits into nothing and is searched as
        // written.
        if (palavra.contains("+")) arrPalavra  = palavra.split("\\+");

        String query = "";
        List<String> args = new ArrayList<String>();
        // Each part becomes one SELECT with its own three arguments; INTERSECT also removes
        // duplicate rows from the result.
        if (arrPalavra != null && arrPalavra.length > 0) {

            for (int i = 0; i < arrPalavra.length; i++) {

                query += SELECT_PERGUNTAS_POR_PALAVRA_FTS + " idioma=? and (pergunta LIKE ?"
                + " OR resposta LIKE ?)";
                args.add(localeDefault.getLanguage().substring(0,2));
                args.add("%" + arrPalavra[i].trim() + "%");
                args.add("%" + arrPalavra[i].trim() + "%");

                // INTERSECT goes only between parts; e.g. with three parts it follows parts 0 and
                // 1 but not part 2.
                if ((arrPalavra.length - i) > 1) {
                    query += " INTERSECT ";
                }
            }
        } else {

            // Without '+', the whole trimmed text is one pattern, e.g. " renda " searches for
            // "%renda%" in question or answer; SQLite LIKE ignores case only for ASCII letters, so
            // accented letters must match exactly.
            query = SELECT_PERGUNTAS_POR_PALAVRA_FTS + " idioma=? and (pergunta LIKE ? OR resposta LIKE ?) ";
            args.add(localeDefault.getLanguage().substring(0,2));
            args.add("%" + palavra.trim() + "%");
            args.add("%" + palavra.trim() + "%");
        }

        Cursor cursor = db.rawQuery(query, args.toArray(new String[args.size()]));

        // Columns are read by position, following the SELECT list: topico, subTopico, pergunta,
        // resposta, favorito, relacoes, enquadramento, then docid into _id.
        while (cursor.moveToNext()) {

            Perguntas perguntas = new Perguntas();
            perguntas.topico = cursor.getString(0);
            perguntas.subTopico = cursor.getString(1);
            perguntas.pergunta = cursor.getString(2);
            perguntas.resposta = cursor.getString(3);
            perguntas.favorito = cursor.getInt(4);
            perguntas.relacoes = cursor.getString(5);
            perguntas.enquadramento = cursor.getString(6);
            perguntas._id= cursor.getInt(7);
            lista.add(perguntas);
        }

        cursor.close();
        db.close();
        return lista;

    }

    /**
     * Lists the current language's rows whose favorito is 1, mapped like the word search.
     */
    public static List<Perguntas> obterPerguntasFavoritosFTS(Locale localeDefault) {

        List<Perguntas> lista = new ArrayList<Perguntas>();
        DBOpenHelper dbOpenHelper = Beans.getBean(DBOpenHelper.class);
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(SELECT_PERGUNTAS_FAVORITAS, new String[] {localeDefault.getLanguage().substring(0,2)});

        while (cursor.moveToNext()) {

            Perguntas perguntas = new Perguntas();
            perguntas.topico = cursor.getString(0);
            perguntas.subTopico = cursor.getString(1);
            perguntas.pergunta = cursor.getString(2);
            perguntas.resposta = cursor.getString(3);
            perguntas.favorito = cursor.getInt(4);
            perguntas.relacoes = cursor.getString(5);
            perguntas.enquadramento = cursor.getString(6);
            perguntas._id= cursor.getInt(7);
            lista.add(perguntas);
        }

        cursor.close();
        db.close();
        return lista;
    }

    /**
     * Lists the questions of one subtopic in the current language, in the order SQLite returns
     * them, since the query has no ORDER BY.
     */
    public static List<Perguntas> obterPerguntasFTS(Locale localeDefault, String subtopico) {

        List<Perguntas> lista = new ArrayList<Perguntas>();
        DBOpenHelper dbOpenHelper = Beans.getBean(DBOpenHelper.class);
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(SELECT_PERGUNTAS_POR_SUBTOPICO, new String[] {localeDefault.getLanguage().substring(0,2), subtopico});

        while (cursor.moveToNext()) {

            Perguntas perguntas = new Perguntas();
            perguntas.topico = cursor.getString(0);
            perguntas.subTopico = cursor.getString(1);
            perguntas.pergunta = cursor.getString(2);
            perguntas.resposta = cursor.getString(3);
            perguntas.favorito = cursor.getInt(4);
            perguntas.relacoes = cursor.getString(5);
            perguntas.enquadramento = cursor.getString(6);
            perguntas._id= cursor.getInt(7);
            lista.add(perguntas);
        }

        cursor.close();
        db.close();
        return lista;
    }

    /**
     * Lists the questions of one topic; see SELECT_PERGUNTAS_POR_TOPICO for the fixed subTopico
     * value.
     */
    public static List<Perguntas> obterPerguntasTopicoFTS(Locale localeDefault, String topico) {

        List<Perguntas> lista = new ArrayList<Perguntas>();
        DBOpenHelper dbOpenHelper = Beans.getBean(DBOpenHelper.class);
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();

        Cursor cursor = db.rawQuery(SELECT_PERGUNTAS_POR_TOPICO, new String[] {localeDefault.getLanguage().substring(0,2), topico});

        while (cursor.moveToNext()) {

            Perguntas perguntas = new Perguntas();
            perguntas.topico = cursor.getString(0);
            perguntas.subTopico = cursor.getString(1);
            perguntas.pergunta = cursor.getString(2);
            perguntas.resposta = cursor.getString(3);
            perguntas.favorito = cursor.getInt(4);
            perguntas.relacoes = cursor.getString(5);
            perguntas.enquadramento = cursor.getString(6);
            perguntas._id= cursor.getInt(7);
            lista.add(perguntas);
        }

        cursor.close();
        db.close();
        return lista;
    }

    public static Perguntas obterPerguntaPorNumero(Locale localeDefault, String numero) {

        List<Perguntas> lista = new ArrayList<Perguntas>();
        DBOpenHelper dbOpenHelper = Beans.getBean(DBOpenHelper.class);
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();

        // The '*' makes an FTS prefix query, so "12" matches any pergunta with a word starting
        // with 12, such as 120; only the first row returned is kept, and null is returned when
        // none match.
        Cursor cursor = db.rawQuery(SELECT_PERGUNTAS_POR_NUMERO + " ?", new String[] {localeDefault.getLanguage().substring(0,2), numero + "*" });

        while (cursor.moveToNext()) {

            Perguntas perguntas = new Perguntas();
            perguntas.topico = cursor.getString(0);
            perguntas.subTopico = cursor.getString(1);
            perguntas.pergunta = cursor.getString(2);
            perguntas.resposta = cursor.getString(3);
            perguntas.favorito = cursor.getInt(4);
            perguntas.relacoes = cursor.getString(5);
            perguntas.enquadramento = cursor.getString(6);
            perguntas._id= cursor.getInt(7);
            lista.add(perguntas);
        }

        cursor.close();
        db.close();

        if (lista.size() > 0) {
            return  lista.get(0);
        } else {
            return null;
        }
    }

    /**
     * An IOException while reading the asset is only logged. A failure of execSQL is logged and,
     * when context is an Activity, shown in a Snackbar posted to the UI thread, because views may
     * only be touched there.
     */
    public static void insert(SQLiteDatabase db, Context context) {

        try{
            final String query = csvToQuery(context,"perguntas.csv");
            try{
                db.execSQL(query);
            } catch (final Exception e) {

                if (context instanceof Activity) {

                    final Activity activity = (Activity) context;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            String message = "Erro ao carregar dados do PERGUNTÃO. Verifique com o administrador!";

                            if (e instanceof PerguntasCsvException) {
                                message = "Erro na leitura do arquivo .csv. Verifique se possui um CABEÇALHO";
                            }

                            // The Snackbar is anchored to the activity's content view and is
                            // skipped if that view is not found.
                            final View view = activity.findViewById(android.R.id.content);

                            if (view != null) {

                                Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
                            }
                        }
                    });
                }

                //Irrecuperavel
                Log.e(e.getClass().getName(), e.getMessage());
                e.printStackTrace();
            }

        } catch (IOException e) {

            //Irrecuperavel
            Log.e(e.getClass().getName(), e.getMessage());
            e.printStackTrace();
        }
    }

    public static String csvToQuery(Context context, String file) throws IOException {

        // The asset stream is closed by try-with-resources once the query text is built.
        try (InputStream inputStream = context.getAssets().open(file)) {
            return csvToQuery(inputStream);
        }
    }

    /**
     * Returns one multi-row INSERT. A CSV with no data rows, or with every row skipped, gives an
     * empty string, and a null stream is rejected with IOException.
     */
    public static String csvToQuery(InputStream inputStream) throws IOException {

        if (inputStream == null) {
            throw new IOException("Arquivo .csv não encontrado ou corrompido. Dados não podem ser nulos");
        }

        StringBuilder query = new StringBuilder();

        final CsvReader csv = new CsvReader();

        //Configurando o módulo de leitura do .csv
        csv.setContainsHeader(true);
        csv.setSkipEmptyRows(false);
        // Fields are separated by '|', so commas in question or answer text need no quoting.
        csv.setFieldSeparator('|');

        // With a header configured, the reader takes the first line as header, so getRow(0) is the
        // first data row.
        final CsvContainer csvLines = csv.read(new InputStreamReader(inputStream));
        // Index of the related-questions column, or -1 when the header lacks it, in which case no
        // column is excluded from the number rule below.
        final Integer indiceCampoRelacoes = csvLines.getHeader().indexOf("Perguntas Relacionadas");

        if (csvLines.getRowCount() > 0) {

            query.append(Perguntas.INSERT_PERGUNTAS);
            query.append(" VALUES ");
            // Length of the text before the first row, used to tell whether any row has been
            // written yet.
            final int inicioValores = query.length();
            for (int i = 0; i < csvLines.getRowCount(); i++) {

                final CsvRow csvLine = csvLines.getRow(i);

                // Both fields missing is taken as a file without the expected header; the
                // exception is unchecked and stops the whole build.
                if (csvLine.getField("Pergunta") == null && csvLine.getField("Resposta") == null) {
                    throw new PerguntasCsvException("Um cabeçalho é requerido para o arquivo .csv. Campos 'Pergunta' e 'Resposta' são obrigatórios");
                }

                // Only rows for which getField("Pergunta ID") gives null are written; any other
                // row is skipped.
                if (csvLine.getField("Pergunta ID") == null) {

                    // Every row after the first one kept is preceded by a comma.
                    query.append(query.length() > inicioValores ? ",(" : "(");

                    // Values are written in CSV column order, which must match the
                    // INSERT_PERGUNTAS column list.
                    for (int j = 0; j < csvLine.getFieldCount(); j++) {

                        final String field = csvLine.getField(j);

                        // An empty field becomes SQL NULL rather than an empty string.
                        if (field.isEmpty()) {
                            query.append("NULL");
                        } else if (field.matches("\\d+") && !indiceCampoRelacoes.equals(j)) {

                            // Digits-only fields go in unquoted as numbers, e.g. 12 stays 12,
                            // except in the related-questions column, where "12" is written as
                            // '12' and stays text.
                            query.append(field);
                        } else {

                            // Other text is quoted, with links wrapped in anchors, "<BR>" or "<
                            // br >" turned into "<br/>" and each quote doubled, as SQL literals
                            // take it.
                            query.append(String.format("'%s'", PatternsCompat.WEB_URL.matcher(field).replaceAll("<a class=\"external\" href=\"$1\">$1</a>")
                                    .replaceAll("(?i)<br>|<\\s+br\\s+>", "<br/>").trim().replace("'", "''")));
                        }
                        // After the last field, 'pt' is added when the CSV has no Idioma column,
                        // then 0 for favorito; e.g. a row of 8 fields plus 'pt' and 0 gives the 10
                        // values INSERT_PERGUNTAS names.
                        if (j < csvLine.getFieldCount() - 1) {
                            query.append(",");
                        } else {

                            if (csvLine.getField("Idioma") == null) {
                                query.append(",'pt'");
                            }
                            //Nenhum favorito por padrão
                            query.append(",0");
                        }
                    }

                    query.append(")");
                }
            }

            // The statement ends after the last row kept; with none kept there is no statement.
            if (query.length() > inicioValores) {
                query.append(";");
            } else {
                query.setLength(0);
            }
        }

        return query.toString();
    }
}

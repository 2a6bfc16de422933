// Substituto escrito para este projeto de com.alienlabz.activerecord.Model (a biblioteca original
// não está disponível): ActiveRecord simples sobre o SQLite do DBOpenHelper. A tabela tem o nome
// simples da classe; as colunas são os campos públicos, não estáticos e sem @Transient, de tipo
// texto (String), inteiro (int, long, short, byte, boolean e seus wrappers) ou real (float,
// double e seus wrappers); _id é a chave. Os valores vão sempre como parâmetros.
package com.alienlabz.activerecord;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alienlabz.annotation.Transient;
import com.alienlabz.util.Beans;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class Model {

    /**
     * Chave da linha; null enquanto o objeto não foi gravado.
     */
    public Integer _id;

    /**
     * Insere a linha quando _id é null (e guarda a chave gerada em _id), senão atualiza a linha
     * de mesmo _id.
     */
    public void save() {
        SQLiteDatabase db = getDatabase();
        ContentValues valores = new ContentValues();
        try {
            for (Field campo : getColunas(getClass())) {
                putValor(valores, campo.getName(), campo.get(this));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        if (_id == null) {
            _id = (int) db.insertOrThrow(getTabela(getClass()), null, valores);
        } else {
            db.update(getTabela(getClass()), valores, "_id = ?", new String[]{String.valueOf(_id)});
        }
    }

    /**
     * Apaga a linha de mesmo _id; sem _id não há linha a apagar.
     */
    public void delete() {
        if (_id != null) {
            getDatabase().delete(getTabela(getClass()), "_id = ?", new String[]{String.valueOf(_id)});
        }
    }

    public static <T extends Model> List<T> findAll(Class<T> classe) {
        return createSQLQuery(classe, "SELECT * FROM " + getTabela(classe));
    }

    /**
     * condicao é o que segue o WHERE (pode trazer ORDER BY); cada ? recebe um dos args.
     */
    public static <T extends Model> List<T> where(Class<T> classe, String condicao, String... args) {
        return createSQLQuery(classe, "SELECT * FROM " + getTabela(classe) + " WHERE " + condicao, args);
    }

    /**
     * Cada linha vira um objeto da classe: cada coluna vai para o campo de mesmo nome (sem
     * diferenciar maiúsculas); colunas sem campo são ignoradas. Texto não numérico numa coluna
     * lida por um campo numérico vale 0.
     */
    public static <T extends Model> List<T> createSQLQuery(Class<T> classe, String sql, String... args) {
        Map<String, Field> campos = new HashMap<>();
        for (Field campo : getCampos(classe)) {
            campos.put(campo.getName().toLowerCase(Locale.ROOT), campo);
        }
        List<T> lista = new ArrayList<>();
        Cursor cursor = getDatabase().rawQuery(sql, args);
        try {
            while (cursor.moveToNext()) {
                T objeto = classe.getDeclaredConstructor().newInstance();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    Field campo = campos.get(cursor.getColumnName(i).toLowerCase(Locale.ROOT));
                    Object valor = campo == null ? null : getValor(cursor, i, campo.getType());
                    if (valor != null) {
                        campo.set(objeto, valor);
                    }
                }
                lista.add(objeto);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            cursor.close();
        }
        return lista;
    }

    public static void executeSQL(String sql, Object... args) {
        getDatabase().execSQL(sql, args);
    }

    /**
     * CREATE TABLE IF NOT EXISTS da classe: _id INTEGER PRIMARY KEY e uma coluna por campo.
     */
    public static String getSQLCreateTable(Class<? extends Model> classe) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(getTabela(classe))
                .append(" (_id INTEGER PRIMARY KEY");
        for (Field campo : getColunas(classe)) {
            sql.append(", ").append(campo.getName()).append(' ').append(getTipoSQL(campo.getType()));
        }
        return sql.append(")").toString();
    }

    private static SQLiteDatabase getDatabase() {
        return Beans.getBean(DBOpenHelper.class).getWritableDatabase();
    }

    private static String getTabela(Class<?> classe) {
        return classe.getSimpleName();
    }

    /**
     * Campos persistidos, _id incluído.
     */
    private static List<Field> getCampos(Class<?> classe) {
        List<Field> campos = new ArrayList<>();
        for (Field campo : classe.getFields()) {
            if (!Modifier.isStatic(campo.getModifiers()) && !campo.isAnnotationPresent(Transient.class)
                    && getTipoSQL(campo.getType()) != null) {
                campos.add(campo);
            }
        }
        return campos;
    }

    /**
     * Campos persistidos, sem _id.
     */
    private static List<Field> getColunas(Class<?> classe) {
        List<Field> colunas = getCampos(classe);
        for (int i = colunas.size() - 1; i >= 0; i--) {
            if (colunas.get(i).getName().equals("_id")) {
                colunas.remove(i);
            }
        }
        return colunas;
    }

    private static String getTipoSQL(Class<?> tipo) {
        if (tipo == String.class) {
            return "TEXT";
        } else if (tipo == float.class || tipo == Float.class) {
            return "REAL";
        } else if (tipo == int.class || tipo == Integer.class || tipo == long.class || tipo == Long.class) {
            return "INTEGER";
        }
        return null;
    }

    private static void putValor(ContentValues valores, String coluna, Object valor) {
        if (valor == null) {
            valores.putNull(coluna);
        } else if (valor instanceof String) {
            valores.put(coluna, (String) valor);
        } else if (valor instanceof Float) {
            valores.put(coluna, ((Number) valor).doubleValue());
        } else {
            valores.put(coluna, ((Number) valor).longValue());
        }
    }

    private static Object getValor(Cursor cursor, int i, Class<?> tipo) {
        if (cursor.isNull(i)) {
            return null;
        }
        if (tipo == String.class) {
            return cursor.getString(i);
        }
        BigDecimal numero;
        if (cursor.getType(i) == Cursor.FIELD_TYPE_STRING) {
            try {
                numero = new BigDecimal(cursor.getString(i).trim());
            } catch (NumberFormatException e) {
                numero = BigDecimal.ZERO;
            }
        } else if (cursor.getType(i) == Cursor.FIELD_TYPE_FLOAT) {
            numero = BigDecimal.valueOf(cursor.getDouble(i));
        } else {
            numero = BigDecimal.valueOf(cursor.getLong(i));
        }
        if (tipo == int.class || tipo == Integer.class) {
            return numero.intValue();
        } else if (tipo == long.class || tipo == Long.class) {
            return numero.longValue();
        }
        return numero.floatValue();
    }
}

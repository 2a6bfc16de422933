/*
 * Caps a table at maximo rows. It saves first, then reads every row in _id order and deletes the
 * lowest rows beyond the cap.
 */
package br.gov.miterio.receita.rfb.util;

import com.alienlabz.activerecord.Model;

import java.util.List;

/**
 * Gravação com limite de registros por tabela.
 */
public class DatabaseUtil {

	/**
	 * Grava o registro e apaga os mais antigos (menor _id) da mesma tabela além de maximo.
	 */
	public static boolean gravarFavorito(Model registro, int maximo) {
		registro.save();
		List<? extends Model> registros = Model.where(registro.getClass(), "1=1 ORDER BY _id");
		// Example: 12 rows with maximo 10 deletes indices 0 and 1. With maximo 0 every row is
		// deleted, the one just saved included.
		for (int i = 0; i < registros.size() - maximo; i++) {
			registros.get(i).delete();
		}
		// Always returns true, whatever the save and delete calls did.
		return true;
	}

	/** Como gravarFavorito. */
	public static boolean gravarAcompanhamento(Model registro, int maximo) {
		return gravarFavorito(registro, maximo);
	}
}

package br.gov.miterio.receita.irpf.util;

import java.io.File;
import java.io.FileFilter;

/**
 * Classe criada para fazer o Filtro dos arquivos e ser passada como param no
 * método listFiles da classe File
 */
public class DECFilter implements FileFilter {

	/**
	 * Aceita somente os arquivos .dec e .rec, além de diretórios.
	 */
	@Override
	public boolean accept(File file) {
		// Lowercasing the name makes the extension check case-insensitive, so "X.DEC" and "y.Rec"
		// both pass.
		String file_name = file.getName().toLowerCase();

		// Verifica apenas arquivos com extensão .dec e .rec no nome
		if (file_name.endsWith(".dec") || file_name.endsWith(".rec")) {
			return true;
		}
		// Diretórios também são aceitos
		if (file.isDirectory()) {
			return true;
		} else {
			return false;
		}
	}
}

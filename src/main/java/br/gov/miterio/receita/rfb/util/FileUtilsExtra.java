/*
 * Finds files by name suffix on external storage with a depth-first walk that fills one shared
 * result list. It also copies a Uri's content into the app cache under its display name. createDir
 * counts a folder that already exists as success.
 */
package br.gov.miterio.receita.rfb.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Arquivos no armazenamento do aparelho.
 */
public class FileUtilsExtra {

	/** Cria a pasta (e as que faltarem acima); true quando ela existe ao final. */
	public static boolean createDir(File pasta) {
		// isDirectory is checked first because mkdirs returns false when the folder already
		// exists.
		return pasta.isDirectory() || pasta.mkdirs();
	}

	/**
	 * Arquivos do armazenamento externo cujo nome termina com uma das extensões (ex.: ".dec");
	 * com recursivo, também os das subpastas.
	 */
	public static List<File> getSystemFiles(String[] extensoes, boolean recursivo) {
		List<File> arquivos = new ArrayList<File>();
		procurar(Environment.getExternalStorageDirectory(), extensoes, recursivo, arquivos);
		return arquivos;
	}

	private static void procurar(File pasta, String[] extensoes, boolean recursivo, List<File> arquivos) {
		File[] conteudo = pasta.listFiles();
		// listFiles returns null for a folder that cannot be read or a path that is not a folder;
		// such paths are skipped without error.
		if (conteudo == null) {
			return;
		}
		for (File arquivo : conteudo) {
			if (arquivo.isDirectory()) {
				if (recursivo) {
					// recursivo is always true on this path, because this branch runs only when
					// recursion is on.
					procurar(arquivo, extensoes, true, arquivos);
				}
			} else {
				for (String extensao : extensoes) {
					// The match is case-sensitive, so ".dec" does not match "X.DEC".
					if (arquivo.getName().endsWith(extensao)) {
						arquivos.add(arquivo);
						// break keeps a file from being added twice when two suffixes both match
						// it.
						break;
					}
				}
			}
		}
	}

	/**
	 * Copia o conteúdo do Uri (content:// ou file://) para um arquivo de mesmo nome na pasta de
	 * cache do aplicativo e o devolve.
	 */
	public static File createCacheFileFromUri(Context context, Uri uri) throws IOException {
		// This is the fallback name, used when there is no cursor or no display name.
		String nome = uri.getLastPathSegment();
		Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst() && cursor.getString(0) != null) {
				nome = cursor.getString(0);
			}
			cursor.close();
		}
		// getName removes any folder part of the name, so the file always lands directly in the
		// cache folder. A file there with the same name is overwritten.
		File arquivo = new File(context.getCacheDir(), new File(nome).getName());
		// copyInputStreamToFile fecha o stream ao final.
		FileUtils.copyInputStreamToFile(context.getContentResolver().openInputStream(uri), arquivo);
		return arquivo;
	}
}

/*
 * Puts image files in a subfolder of the shared Pictures folder and asks the media scanner to
 * index them so that gallery apps list them.
 */
package br.gov.miterio.receita.rfb.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

/**
 * Arquivos de imagem na galeria.
 */
public class ImageUtil {

	/**
	 * Arquivo nomeArquivo na pasta diretorio dentro das imagens públicas (criada se faltar).
	 * tipo: 1 = imagem, o único tipo usado.
	 */
	public static File getOutputMediaFile(int tipo, String diretorio, String nomeArquivo) {
		File pasta = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), diretorio);
		// Only the folder is created here; the returned File is just a path, and no file is
		// written.
		pasta.mkdirs();
		return new File(pasta, nomeArquivo);
	}

	/** Avisa o sistema do novo arquivo para ele aparecer na galeria. */
	public static void adicionarNaGaleria(Context context, Uri arquivo) {
		// sendBroadcast returns at once, so the scan finishes later.
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, arquivo));
	}
}

/*
 * Fetches a DARF payment slip from the server and saves it as a PNG that is added to the gallery.
 * consultarDarf normalizes the CPF, posts a DarfParam with header data built from the request
 * values and the token, and maps return codes to exceptions. gerarImagem fills the darf.html asset
 * template and loads it into a hidden WebView, whose progress callback captures the page as a
 * bitmap once loading reaches 100. gerarDarf instead draws the same values onto the darf.png asset
 * at fixed pixel positions, once for each of the two copies on the slip. Both methods build the
 * same file name for a given debt and installment.
 */
package br.gov.miterio.receita.irpf.model;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.net.Uri;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import br.gov.miterio.receita.irpf.exception.ErroInternoGrandePorteException;
import br.gov.miterio.receita.irpf.model.parametros.DarfParam;
import br.gov.miterio.receita.irpf.ui.IRPFApplication;
import br.gov.miterio.receita.irpf.ui.activity.ImageViewActivity;
import br.gov.miterio.receita.irpf.util.Constantes;
import br.gov.miterio.receita.rfb.exception.AmbienteIndisponivelException;
import br.gov.miterio.receita.rfb.exception.CPFInvalidoException;
import br.gov.miterio.receita.rfb.exception.CPFNaoInformadoException;
import br.gov.miterio.receita.rfb.exception.ErroGenericoServidorException;
import br.gov.miterio.receita.rfb.exception.ParametrosInformadosNaoInformadosException;
import br.gov.miterio.receita.rfb.exception.UsuarioSemPermissaoDeAcessoException;
import br.gov.miterio.receita.rfb.model.CodigoRetorno;
import br.gov.miterio.receita.rfb.model.HeaderPadrao;
import br.gov.miterio.receita.rfb.model.RetornoPadrao;
import br.gov.miterio.receita.rfb.util.CPF;
import br.gov.miterio.receita.rfb.util.ImageUtil;
import br.gov.miterio.receita.rfb.util.Strings;
import br.gov.miterio.receita.rfb.util.URLConnectionUtil;
import br.gov.miterio.receita.rfb.util.Validador;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Response body of the slip request. The inherited codigoRetorno and mensagemRetorno fields drive
 * the error handling in consultarDarf.
 */
public class Darf extends RetornoPadrao {

	private static final String TAG = Darf.class.getSimpleName();

	public String cpf;

	public int numero;

	public String nomeContribuinte;

	public String dataVencimento;

	public String referencia;

	public String periodoApuracao;

	public String valorPrincipal;

	public String valorMulta;

	public String valorJuros;

	public String valorTotal;

	public String descricaoSituacaoCota;

	public String codigoReceita;

	public String dataPagamento;

	public int situacaoCota;

	public String valorCota;
	
	/**
	 * Needs non-null cpf, ref and token. cpf may arrive formatted, ref is sent as
	 * numeroComponente, and numeroDebito and dataPagamentoDarf are sent as given.
	 */
	public static Darf consultarDarf(String cpf, String nome,String ref,String numeroDebito,String dataPagamentoDarf, Token token) {
		String url = "https://movel02.receita.miterio.gov.br:443/servicos-rfb/v2/IRPF/gerar/darf";
		
		// Removes dots and the dash, so "111.222.333-44" becomes "11122233344" before the empty
		// check and validation.
		cpf = cpf.replaceAll("\\.", "").replace("-", "");

		// Pads a one-digit installment number, e.g. "3" becomes "03"; empty or longer values pass
		// unchanged.
		if(ref.length()==1)
		    ref = "0"+ref;
			
		if(cpf.equals("")) {
			throw new CPFNaoInformadoException();
		} else if (!Validador.isCPFValido(cpf)) {
			throw new CPFInvalidoException();
		}
		// Joins cpf, date, padded ref, debt number, token id and key with no separators, in this
		// order. The result is passed to HeaderPadrao as its last argument.
		String data = cpf + dataPagamentoDarf + ref + numeroDebito+token.token+token.palavraChave;

		HeaderPadrao header = new HeaderPadrao("IRPF", Constantes.VERSAO, Constantes.DISPOSITIVO, "3.2", data);

		Darf darf = null;

		try {

			DarfParam param = new DarfParam();
			param.cpf = cpf;
			param.dataPagamentoDarf = dataPagamentoDarf;
			param.numeroDebito = numeroDebito;
			param.numeroComponente = ref;
			param.id = token.token;
			param.senha = token.palavraChave;

			darf = URLConnectionUtil.doPost(url, header, param, Darf.class);

		} catch(Exception e) {
			// Any failure of the request, including a response that cannot be read, surfaces as
			// AmbienteIndisponivelException; the cause is only printed.
			e.printStackTrace();
			throw new AmbienteIndisponivelException();
		}

		// A null result is treated the same as a failed request.
		if(darf == null) {
			throw new AmbienteIndisponivelException();
		}


		String codigoRetorno = darf.codigoRetorno;
		String mensagemRetorno = darf.mensagemRetorno;


		// Known error codes map to specific exceptions in this order. For any other code, a
		// non-null mensagemRetorno is thrown as an error, so only a reply without a message
		// returns normally.
		if(CodigoRetorno.ERRO_01.getValue().equals(codigoRetorno)) {
			throw new ParametrosInformadosNaoInformadosException();
		} else if(CodigoRetorno.ERRO_02.getValue().equals(codigoRetorno)) {
			throw new UsuarioSemPermissaoDeAcessoException();
		} else if(CodigoRetorno.ERRO_98.getValue().equals(codigoRetorno)) {
			throw new ErroInternoGrandePorteException();
		} else if(CodigoRetorno.ERRO_99.getValue().equals(codigoRetorno)) {
			throw new AmbienteIndisponivelException();
		} else {
			// MENSAGEM_RETORNO
			if(mensagemRetorno != null) {
				throw new ErroGenericoServidorException(mensagemRetorno);
			}
		}
		return darf;
	}

	/**
	 * Returns right after starting the load. The file is written later, on the WebView's thread,
	 * when progress reaches 100. cota and debito must be non-null because the file name, the
	 * installment text and the balance comparison read them.
	 */
	public static void gerarImagem(final WebView wv,final Dialog dialog,final Activity activity,
                                   final Darf objDarf, final Cota cota, final Debito debito, String dataLimite) {

		final Context context = IRPFApplication.getContext();

		//Esconder o webview
		wv.setVisibility(View.INVISIBLE);

		// Set before loadDataWithBaseURL below, so the callback is in place for this load.
		wv.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(final WebView view, int progress) {

				if (progress == 100) {

					// The capture runs one second after progress reaches 100. The bitmap takes the
					// full picture size, not the view's on-screen size.
					view.postDelayed(new Runnable() {

						@Override
						public void run() {
							try {
								//CONVERTER HTML EM IMAGEM
								Picture picture = view.capturePicture();
								Bitmap b = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888);
								Canvas c = new Canvas(b);
								picture.draw(c);

								//Salvar a imagem na memória
								String nomeArquivo = "DARF_" + objDarf.cpf + "_" + objDarf.codigoReceita + "_" + debito.exercicio;
								// For revenue code 0211 the installment number is appended, e.g.
								// DARF_<cpf>_0211_<exercicio>_2, so each installment gets its own
								// file. Other codes give one name per debt and exercicio.
								if (objDarf.codigoReceita.equals("0211")) {
									nomeArquivo += "_" + cota.numeroComponente;
								}

								File mediaFile = ImageUtil.getOutputMediaFile(1,
										"appIRPF", nomeArquivo + ".png");

								FileOutputStream fos = new FileOutputStream(mediaFile);

								// PNG is lossless, so the quality value of 100 has no effect on
								// the output.
								b.compress(Bitmap.CompressFormat.PNG, 100, fos);
								fos.close();

								//Atualizar a galeria de Imagens
								ImageUtil.adicionarNaGaleria(context,
										Uri.fromFile(mediaFile));

								Toast.makeText(context, "Imagem gerada com sucesso!", Toast.LENGTH_SHORT).show();


								// Opens the saved file in ImageViewActivity through the filePath
								// extra.
								Intent i = new Intent(activity, ImageViewActivity.class);
								i.putExtra("filePath", mediaFile.getPath());
								activity.startActivity(i);
							} catch (Exception e) {
								e.printStackTrace();
								Toast.makeText(context, "Não foi possível gerar a imagem.", Toast.LENGTH_SHORT).show();
							} finally {
								// Runs after both a successful save and a failed one, so the
								// dialog never stays open once the capture is attempted.
								dialog.hide();
							}
						}
					}, 1000);

				}
			}
		});

		// Reads the template line by line, drops blank lines and joins the rest without newlines.
		// If reading fails, dados keeps whatever was read, possibly nothing, and the replacements
		// below act on that.
		String dados = "";

		try {
			InputStream is = context.getAssets().open("darf.html");
			BufferedReader in = new BufferedReader(new InputStreamReader(is));

			String line;
			while ((line = in.readLine()) != null) {
				if (!line.trim().equals("")) {
					dados += line;
				}
			}

			in.close();
			is.close();

		} catch (IOException e) {
			e.printStackTrace();
		}

		// String.replace fills every occurrence of each placeholder and throws on a null
		// replacement, so each of these objDarf fields must be non-null.
		String arquivoHTML = dados.replace("$nome_fone", objDarf.nomeContribuinte)
				.replace("$periodo_apuracao", objDarf.periodoApuracao)
				.replace("$numero_ni", br.gov.miterio.receita.rfb.util.CPF.formatar(objDarf.cpf))
				.replace("$codigo_receita", objDarf.codigoReceita)
				.replace("$numero_referencia", objDarf.referencia)
				.replace("$data_vencimento", objDarf.dataVencimento)
				.replace("$valor_principal", objDarf.valorPrincipal)
				.replace("$valor_multa", objDarf.valorMulta)
				.replace("$valor_juros", objDarf.valorJuros)
				.replace("$valor_total", objDarf.valorTotal);

		//Informações sobre a Quota
		if (objDarf.codigoReceita.equals("0211")) {
			// For code 0211 the notice of the installment and the exercicio are shown, followed by
			// a line break; for other codes the placeholder is cleared.
			arquivoHTML = arquivoHTML.replace("$info_cota", cota.notificacaoCota + " "+ debito.exercicio + "<br/>");
		} else {
			arquivoHTML = arquivoHTML.replace("$info_cota", "");
		}

		// The limit date comes from the dataLimite argument rather than objDarf.dataPagamento, and
		// this sentence is always shown.
		arquivoHTML = arquivoHTML.replace("$data_pagamento", "DARF válido para pagamento até " + dataLimite);

		// The amounts are compared as text. When the installment's original value differs from its
		// remaining balance, a note says only the balance was used as principal.
		if (!cota.valorOriginarioCota.equals(cota.valorSaldoCota)) {
			arquivoHTML = arquivoHTML.replace("$info_importante", "<br/><br/><b>Atenção:</b> Na apuração do valor principal foi considerado apenas o saldo devedor.");
		} else {
			arquivoHTML = arquivoHTML.replace("$info_importante", "");
		}

		arquivoHTML = arquivoHTML.replace("$data_multa_oficio", "");

		// Special characters become HTML entities before loading. The asset base URL lets the
		// template refer to files in the assets folder.
		wv.loadDataWithBaseURL("file:///android_asset/", Strings.converterParaElementosHTMLEspeciais(arquivoHTML), "text/html", "iso-8859-1", null);

		wv.setVisibility(View.GONE);
	}

	/**
	 * Draws the slip synchronously onto a copy of the darf.png asset and returns the saved file.
	 * Unlike gerarImagem, it shows the payment-limit sentence only when dataPagamento differs from
	 * dataVencimento. A failure while saving becomes ErroGenericoServidorException.
	 */
	public static File gerarDarf(Darf objDarf, Cota cota, Debito debito) {

		final Context context = IRPFApplication.getContext();

		Bitmap bitmap = null;

		try {
			BitmapFactory.Options o = new BitmapFactory.Options();
			// A sample size of 1 decodes the template at full size, which keeps the fixed pixel
			// coordinates below aligned with its layout.
			o.inSampleSize = 1;
			o.inPurgeable = true;

			InputStream imagem = context.getAssets().open("darf.png");
			bitmap = BitmapFactory.decodeStream(imagem, null, o);
			imagem.close();
			// Decoded bitmaps are immutable by default, and Canvas can draw only on the mutable
			// ARGB_8888 copy.
			bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);

		} catch (IOException e) {
			e.printStackTrace();
			bitmap = null;
		}

		Canvas canvas = new Canvas(bitmap);
		// Right-aligned, so x 2310 marks where each value ends, lining values up at the right edge
		// of the column.
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setTextSize(30);
		paint.setTextAlign(Paint.Align.RIGHT);

		Paint paint_contribuinte = new Paint();
		paint_contribuinte.setColor(Color.BLACK);
		paint_contribuinte.setTextSize(30);

		Paint paint_info = new Paint();
		paint_info.setColor(Color.BLACK);
		paint_info.setTextSize(40);

		String infoCota = "";
		//Informações sobre a Quota
		if (objDarf.codigoReceita.equals("0211")) {
			infoCota = cota.notificacaoCota + " "+ debito.exercicio;
		}

		String dataPagamento = "";
		if (!objDarf.dataPagamento.equals(objDarf.dataVencimento)) {
			dataPagamento = "DARF válido para pagamento até " + objDarf.dataPagamento;
		}

		// Two empty lines by default, so the draw calls below need no checks. The note is split
		// over two lines drawn at fixed positions.
		String[] infoImportante = new String[] {"", ""};
		if (!cota.valorOriginarioCota.equals(cota.valorSaldoCota)) {
			infoImportante = new String[] {"Atenção: Na apuração do valor principal foi",
				"considerado apenas o saldo devedor."};
		}

		//Via Contribuinte
		canvas.drawText(objDarf.nomeContribuinte, 120, 520, paint_contribuinte);
		// The contributor copy uses y 220 to 1030 and the collector copy repeats the same values
		// between y 1660 and 2480, so moving a field means changing both blocks.
		canvas.drawText(objDarf.periodoApuracao, 2310, 220, paint);
		canvas.drawText(br.gov.miterio.receita.rfb.util.CPF.formatar(objDarf.cpf), 2310, 310, paint);
		canvas.drawText(objDarf.codigoReceita, 2310, 400, paint);
		canvas.drawText(objDarf.referencia, 2310, 490, paint);
		canvas.drawText(objDarf.dataVencimento, 2310, 610, paint);
		canvas.drawText(objDarf.valorPrincipal, 2310, 720, paint);
		canvas.drawText(objDarf.valorMulta, 2310, 820, paint);
		canvas.drawText(objDarf.valorJuros, 2310, 930, paint);
		canvas.drawText(objDarf.valorTotal, 2310, 1030, paint);

		// Empty strings draw nothing, which is how the optional lines disappear from both copies.
		canvas.drawText(infoCota, 410, 780, paint_info);
		canvas.drawText(dataPagamento, 220, 820, paint_info);
		canvas.drawText(infoImportante[0], 220, 870, paint_info);
		canvas.drawText(infoImportante[1], 280, 910, paint_info);

		//Via Coletor
		canvas.drawText(objDarf.nomeContribuinte, 120, 1970, paint_contribuinte);
		canvas.drawText(objDarf.periodoApuracao, 2310,1660, paint);
		canvas.drawText(br.gov.miterio.receita.rfb.util.CPF.formatar(objDarf.cpf), 2310, 1750, paint);
		canvas.drawText(objDarf.codigoReceita, 2310, 1840, paint);
		canvas.drawText(objDarf.referencia, 2310, 1940, paint);
		canvas.drawText(objDarf.dataVencimento, 2310, 2050, paint);
		canvas.drawText(objDarf.valorPrincipal, 2310, 2170, paint);
		canvas.drawText(objDarf.valorMulta, 2310, 2260, paint);
		canvas.drawText(objDarf.valorJuros, 2310, 2380, paint);
		canvas.drawText(objDarf.valorTotal, 2310, 2480, paint);

		canvas.drawText(infoCota, 410, 2220, paint_info);
		canvas.drawText(dataPagamento, 220, 2260, paint_info);
		canvas.drawText(infoImportante[0], 220, 2310, paint_info);
		canvas.drawText(infoImportante[1], 280, 2350, paint_info);

		try {
			if (bitmap != null) {
				//Salvar a imagem na memória
				String nomeArquivo = "DARF_" + objDarf.cpf + "_" + objDarf.codigoReceita + "_" + debito.exercicio;
				// Same naming rule as gerarImagem, so both methods produce the same name for a
				// given debt and installment.
				if (objDarf.codigoReceita.equals("0211")) {
					nomeArquivo += "_" + cota.numeroComponente;
				}

				File mediaFile = ImageUtil.getOutputMediaFile(1,
						"appIRPF", nomeArquivo + ".png");
				FileOutputStream fos = new FileOutputStream(mediaFile);

				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);

				fos.flush();
				fos.close();

				// The bitmap is released once compressed, and only the file is returned.
				bitmap.recycle();

				//Atualizar a galeria de Imagens
				ImageUtil.adicionarNaGaleria(context,
						Uri.fromFile(mediaFile));

				return mediaFile;
			}
		} catch(Exception e) {
			e.printStackTrace();
			// Any error while writing or registering the file is reported with this fixed message.
			throw new ErroGenericoServidorException("Erro ao gerar DARF");
		}

		return null;
	}
}

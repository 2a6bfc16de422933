/*
 * Sends one JSON POST per call. It resolves the target URL, sets timeouts and headers, writes the
 * Gson form of param, and reads the whole body into memory as UTF-8. It then returns the body as
 * text or parsed. Only IO failures are mapped to the package exceptions; a Gson parse error passes
 * through unchanged.
 */
package br.gov.miterio.receita.rfb.util;

import br.gov.miterio.receita.rfb.exception.AmbienteIndisponivelException;
import br.gov.miterio.receita.rfb.exception.TimeoutException;
import br.gov.miterio.receita.rfb.model.HeaderPadrao;
import br.gov.miterio.receita.rfb.model.ParametroPadrao;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * POST de JSON aos serviços. O corpo é o parâmetro em JSON (Gson), os campos não nulos de
 * HeaderPadrao vão como cabeçalhos de mesmo nome (valores codificados como em URL) e a resposta
 * JSON é ligada à classe pedida (ou devolvida como texto para String). Com a propriedade de
 * sistema "rfb.servidor" (ex.: http://127.0.0.1:8089) o esquema, o host e a porta dela tomam o
 * lugar dos da URL.
 */
public class URLConnectionUtil {

	private static final String PROPRIEDADE_SERVIDOR = "rfb.servidor";

	/**
	 * In milliseconds. It applies separately to connecting and to each read, so a slow response
	 * can take more than 30 s in total.
	 */
	private static final int TIMEOUT = 30000;

	public static String doPost(String url, HeaderPadrao header, ParametroPadrao param) {
		// Asking for String.class skips Gson and returns the raw body.
		return doPost(url, header, param, String.class);
	}

	/**
	 * Tempo esgotado gera TimeoutException; qualquer outra falha de comunicação ou resposta
	 * HTTP de erro gera AmbienteIndisponivelException.
	 */
	public static <T> T doPost(String url, HeaderPadrao header, ParametroPadrao param, Class<T> classe) {
		Gson gson = new Gson();
		try {
			HttpURLConnection conexao = (HttpURLConnection) obterURL(url).openConnection();
			conexao.setConnectTimeout(TIMEOUT);
			conexao.setReadTimeout(TIMEOUT);
			conexao.setRequestMethod("POST");
			// setDoOutput must be set before getOutputStream can send a body.
			conexao.setDoOutput(true);
			conexao.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			conexao.setRequestProperty("Accept", "application/json");
			// header must not be null; a field that is null is skipped by adicionarCabecalho.
			adicionarCabecalho(conexao, "aplicativo", header.aplicativo);
			adicionarCabecalho(conexao, "versao", header.versao);
			adicionarCabecalho(conexao, "dispositivo", header.dispositivo);
			adicionarCabecalho(conexao, "versaoAplicativo", header.versaoAplicativo);
			adicionarCabecalho(conexao, "dados", header.dados);

			OutputStream saida = conexao.getOutputStream();
			// A null param is written as the JSON text null.
			saida.write(gson.toJson(param).getBytes("UTF-8"));
			saida.close();

			// For an HTTP error status getInputStream throws IOException, which ends as
			// AmbienteIndisponivelException, so the error body is never read.
			InputStream entrada = conexao.getInputStream();
			ByteArrayOutputStream resposta = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int lidos;
			while ((lidos = entrada.read(buffer)) != -1) {
				resposta.write(buffer, 0, lidos);
			}
			entrada.close();
			conexao.disconnect();

			// The bytes are collected first and decoded once, so a multibyte character split
			// across two reads still decodes correctly.
			String texto = resposta.toString("UTF-8");
			if (classe == String.class) {
				// cast keeps the generic return type without an unchecked warning.
				return classe.cast(texto);
			}
			// An empty body makes Gson return null.
			return gson.fromJson(texto, classe);
		} catch (SocketTimeoutException e) {
			// This catch must stay above the IOException catch, because SocketTimeoutException is
			// a subclass of IOException.
			throw new TimeoutException();
		} catch (IOException e) {
			throw new AmbienteIndisponivelException();
		}
	}

	private static URL obterURL(String url) throws IOException {
		URL destino = new URL(url);
		String servidor = System.getProperty(PROPRIEDADE_SERVIDOR);
		// If the property is unset or empty, the URL is used as given.
		if (servidor == null || servidor.isEmpty()) {
			return destino;
		}
		URL local = new URL(servidor);
		return new URL(local.getProtocol(), local.getHost(), local.getPort(), destino.getFile());
	}

	/** O valor vai codificado como em URL (UTF-8), já que cabeçalhos HTTP só levam ASCII. */
	private static void adicionarCabecalho(HttpURLConnection conexao, String nome, String valor) throws IOException {
		if (valor != null) {
			// URLEncoder uses form encoding, so a space becomes + and not %20.
			conexao.setRequestProperty(nome, URLEncoder.encode(valor, "UTF-8"));
		}
	}
}

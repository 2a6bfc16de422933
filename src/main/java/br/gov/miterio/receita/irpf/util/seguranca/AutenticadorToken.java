/*
 * Builds access keys for an authorizer URL from a date-time string. The day of month selects a
 * word set from TabelaToken, and the four words plus year, month, day, hour and a five-minute slot
 * number are hashed with MD5 into lowercase hex. autentica posts op=d and keeps the "dt" value of
 * the JSON reply in data. getUrl and abreDeclaracao append op=k, the key and v=3.2 to the URL; the
 * Context overload opens it in Chrome when possible and otherwise through any ACTION_VIEW handler.
 */
package br.gov.miterio.receita.irpf.util.seguranca;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import br.gov.miterio.receita.irpf.model.parametros.AutenticadorMirpfParam;
import br.gov.miterio.receita.rfb.model.HeaderPadrao;
import br.gov.miterio.receita.rfb.util.URLConnectionUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class AutenticadorToken {

	/**
	 * Holds "dt" from the last autentica call, or "" when the post, parse or lookup failed.
	 */
	private String data;
	
	public AutenticadorToken(final Context ctx) {
		
	}

	public void autentica(String url) {
		
		setData(recuperaData(url));
	}

	private String recuperaData(String url) {
		
		try {
			JSONObject retorno = chamaPaginaData(url);

			// chamaPaginaData returns null on any exception, including a non-JSON reply. A missing
			// "dt" key throws JSONException; both cases end in "".
			if (retorno == null) {
				return "";
			}

			return retorno.get("dt").toString();

		} catch (JSONException e1) {
			e1.printStackTrace();
			return "";
		}
	}
	
	private JSONObject chamaPaginaData(String urlAutorizador) {

		JSONObject toReturn = null;
		HeaderPadrao header = new HeaderPadrao("Android");

		try {
			final AutenticadorMirpfParam p = new AutenticadorMirpfParam();
			p.op = "d";

			p.v = "3.2";
			String result = URLConnectionUtil.doPost(urlAutorizador,
					header, p);

			toReturn = new JSONObject(result);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return toReturn;
	}

	/**
	 * If recuperaChave returns null, string concatenation puts the text "null" after k=.
	 */
	public String getUrl(final String dataHora, String urlAutorizador) {
		return urlAutorizador + "?op=k&k="
				+ recuperaChave(dataHora) + "&v=3.2";
	}
	
	public Uri abreDeclaracao(final String dataHora, String urlAutorizador) {
		return Uri.parse(urlAutorizador + "?op=k&k="
				+ recuperaChave(dataHora) + "&v=3.2");
	}
	
	public void abreDeclaracao(final String dataHora, Context context, String urlAutorizador) {
		Uri uri = Uri.parse(urlAutorizador + "?op=k&k="
				+ recuperaChave(dataHora) + "&v=3.2");
		try {
			// getLaunchIntentForPackage returns null when Chrome is absent. The resulting
			// NullPointerException moves control to the catch, which uses a generic ACTION_VIEW
			// intent.
			Intent intentChrome = context.getPackageManager().getLaunchIntentForPackage("com.android.chrome");

			intentChrome.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intentChrome.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			intentChrome.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			intentChrome.setAction(Intent.ACTION_VIEW);
			intentChrome.setData(uri);
			context.startActivity(intentChrome);
		} catch (Exception ex) {
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

			context.startActivity(intent);
		}
    }

	// Chave: MD5 das palavras do dia somadas a data, hora e grupo de 5 minutos
	private String recuperaChave(final String ddMMuuuuHHMM) {

		// Reads day at 0–1, month 3–4, year 6–9, hour 11–12 and minute 14–15, leaving the
		// characters between them unchecked. A non-numeric field returns null, and a too-short
		// string throws and is caught, also giving null.
		try {
			final int d = getIntegerValue(ddMMuuuuHHMM.substring(0, 2));
			if (d == -1) {
				return null;
			}

			final int m = getIntegerValue(ddMMuuuuHHMM.substring(3, 5));
			if (m == -1) {
				return null;
			}

			final int a = getIntegerValue(ddMMuuuuHHMM.substring(6, 10));
			if (a == -1) {
				return null;
			}

			final int hora = getIntegerValue(ddMMuuuuHHMM.substring(11, 13));
			if (hora == -1) {
				return null;
			}

			final int minuto = getIntegerValue(ddMMuuuuHHMM.substring(14, 16));
			if (minuto == -1) {
				return null;
			}

			int horaTotalEmMinutos = hora * 60 + minuto;
			// 14:37 is 877 minutes, 877/5 = 175 and +1 = 176; slot 1 covers 00:00–00:04. truncaNum
			// gives its argument back here.
			final int numero5Min = truncaNum(horaTotalEmMinutos / 5 + 1, 0);

			final Token t = TabelaToken.get(d);
			if (t != null) {
				// Numbers are appended unpadded, since parsing drops leading zeros. For year 2014,
				// month 3, day 7, hour 9 and slot 110 the tail is "2014379110".
				return calculaHash(t.getPalavra1() + t.getPalavra2()
						+ t.getPalavra3() + t.getPalavra4() + a + m + d + hora
						+ numero5Min);
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	private int getIntegerValue(String dado) {
		if (isInteger(dado)) {
			return Integer.parseInt(dado);
		} else {
			return -1;
		}
	}

	private int truncaNum(final int t, final int semente) {
		// With semente 0, p is 10, and t * 10 / 10 in int arithmetic returns t before widening to
		// double.
		final int p = semente ^ 0x0a;
		final double td = t * p / p;

		return truncateDouble(td, 0);
	}
	
	/**
	 * Works on the decimal text. With casas <= 0, 176.0 gives "176.0", ponto 3, tamanhoFinal 3,
	 * and the substring "176" parses to 176.
	 */
	public int truncateDouble(final double target, final int casas) {
		final int tam = casas <= 0 ? -1 : casas;
		String data = String.valueOf(target);
		int ponto = data.indexOf(".");
		String texto = "";
		int tamAtual = data.length();
		int valorFinal;

		int tamanhoFinal = (ponto + tam + 1);
		int tamanho = (tamAtual - tamanhoFinal);

		if (tamanho < 0) {
			for (int i = 0; i < -tamanho; i++) {
				texto += "0";
			}
			data = data + texto;
		} else {
			data = data.substring(0, tamanhoFinal);
		}

		valorFinal = Integer.parseInt(data);

		return valorFinal;
	}

	private String calculaHash(final String palavra) {

		try {
			MessageDigest md = MessageDigest.getInstance("MD5");

			// getBytes uses the platform default charset, so non-ASCII words could hash
			// differently across platforms.
			md.update(palavra.getBytes());
			byte[] aMessageDigest = md.digest();

			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < aMessageDigest.length; i++) {
				// Masking with 0xFF keeps negative bytes from producing long hex strings. Padding
				// single digits with '0' keeps the result at 32 characters.
				String textoHexa = Integer.toHexString(0xFF & aMessageDigest[i]);
				if (textoHexa.length() == 1) {
					hexString.append('0');
				}
				hexString.append(textoHexa);
			}

			return hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}

	private boolean isInteger(String str) {
		try {
			Integer.parseInt(str);
			return true;

		} catch (NumberFormatException ex) {
			return false;
		}
	}
	
	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
}

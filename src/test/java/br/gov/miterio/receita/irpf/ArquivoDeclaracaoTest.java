/*
 * Checks the chained CRC validation of DECUtil and RECUtil on real files in the cache directory. A
 * declaration fetched from the service must validate, and changing a single digit must make
 * validarDEC return null. A receipt built here, with each record followed by the running
 * java.util.zip.CRC32 value, must validate and must fail after a one-character edit.
 */
package br.gov.miterio.receita.irpf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.util.Base64;

import br.gov.miterio.receita.irpf.model.DEC;
import br.gov.miterio.receita.irpf.model.REC;
import br.gov.miterio.receita.irpf.util.DECUtil;
import br.gov.miterio.receita.irpf.util.RECUtil;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

/**
 * O CRC encadeado (serpro Crc32 com a semente PLong) com que DECUtil e RECUtil validam os arquivos:
 * igual ao CRC-32 das linhas em sequência; um caractere trocado invalida o arquivo.
 */
@RunWith(RobolectricTestRunner.class)
public class ArquivoDeclaracaoTest {

    @Test
    public void crcEncadeadoDaDeclaracaoRecuperada() throws Exception {
        // Needed only here because recuperarDeclaracao calls the service; the receipt test builds
        // its data locally.
        Host.servidor();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String base64 = DEC.recuperarDeclaracao("529.982.247-25", "2025", "chave1234").conteudo;
        // ISO-8859-1 maps each byte to one char, so decoding and writing back reproduces the file
        // byte for byte.
        String texto = new String(Base64.decode(base64, Base64.DEFAULT), StandardCharsets.ISO_8859_1);
        File arquivo = new File(activity.getCacheDir(), "recuperada.DEC");
        FileUtils.writeStringToFile(arquivo, texto, StandardCharsets.ISO_8859_1);

        DEC dec = DECUtil.validarDEC(arquivo);
        assertEquals("52998224725", dec.cpf);
        assertEquals("MARIA APARECIDA SOUZA", dec.nomeContribuite);

        String[] linhas = texto.split("\r\n");
        // Picks a digit different from the one at index 5 of the third line, so the edit always
        // changes the file.
        char trocado = linhas[2].charAt(5) == '9' ? '8' : '9';
        linhas[2] = linhas[2].substring(0, 5) + trocado + linhas[2].substring(6);
        // The CRLF separators and the final CRLF are restored, so the new file differs from the
        // valid one in that single character only.
        FileUtils.writeStringToFile(arquivo, String.join("\r\n", linhas) + "\r\n", StandardCharsets.ISO_8859_1);
        assertNull(DECUtil.validarDEC(arquivo));
    }

    @Test
    public void crcEncadeadoDoRecibo() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String[] registros = {"52998224725IRPF2025S", "R9259876543215052025"};
        // The CRC object is never reset, so each ten-digit suffix covers its own record and all
        // earlier ones. %010d zero-pads the unsigned value, whose maximum 4294967295 has ten
        // digits.
        CRC32 crc = new CRC32();
        StringBuilder recibo = new StringBuilder();
        for (String registro : registros) {
            crc.update(registro.getBytes(StandardCharsets.ISO_8859_1));
            recibo.append(registro).append(String.format("%010d", crc.getValue())).append('\n');
        }
        // FIM closes the records and has no CRC of its own.
        recibo.append("FIM\n");
        File arquivo = new File(activity.getCacheDir(), "52998224725-IRPF-S-2025-2024-ORIGI.REC");
        FileUtils.writeStringToFile(arquivo, recibo.toString(), StandardCharsets.ISO_8859_1);

        REC rec = RECUtil.validarREC(arquivo);
        assertEquals("52998224725", rec.cpf);
        assertEquals("2025", rec.exercicio);
        assertEquals("S", rec.tipoDeclaracao);

        // R9 becomes R8 in the second record while its stored CRC stays the same.
        FileUtils.writeStringToFile(arquivo, recibo.toString().replace("R9", "R8"), StandardCharsets.ISO_8859_1);
        assertNull(RECUtil.validarREC(arquivo));
    }
}

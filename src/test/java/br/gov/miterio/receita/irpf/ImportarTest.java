/*
 * Builds DEC and REC files in a folder under the app's files dir and hands them to
 * ImportarActivity through share intents. Each test then checks the toast text and whether a copy
 * appears in the folder named by the activity's DEFAULT_STORAGE_LOCATION field. The file contents
 * carry CRC values computed with Crc32. A corrupted file differs from a valid one only by a record
 * whose bytes no longer match the trailer CRC. preparar runs before each test, so every test
 * starts with no copies and with permissions granted unless it denies them itself.
 */
package br.gov.miterio.receita.irpf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import br.gov.miterio.receita.irpf.ui.IRPFApplication;
import br.gov.miterio.receita.irpf.ui.activity.ImportarActivity;
import br.gov.miterio.receita.irpf.ui.activity.IrpfCordovaActivity;
import br.gov.miterio.receita.irpf.util.Constantes;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import serpro.hash.Crc32;
import serpro.util.PLong;

/**
 * Arquivos .dec e .rec compartilhados com o aplicativo (ImportarActivity): validação, cópia para a
 * pasta do aplicativo, mensagem e abertura do Meu Imposto de Renda.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportarTest {

    private static final String[] PERMISSOES = IRPFApplication.getRequiredPermissions();
    /**
     * The exercise year is taken from index 1 of Constantes.EXERCICIOS. The name adds the year
     * before it: if ANO is "2025", NOME ends in "-2025-2024-ORIGI".
     */
    private static final String ANO = Constantes.EXERCICIOS[1];
    private static final String NOME = "52998224725-IRPF-A-" + ANO + "-" + (Integer.parseInt(ANO) - 1) + "-ORIGI";

    private File compartilhados;

    @Before
    public void preparar() throws Exception {
        // copia("") resolves to the copy folder itself, so every copy left by an earlier test is
        // removed. Without this, the exists checks could see a stale file.
        FileUtils.deleteQuietly(copia(""));
        compartilhados = new File(RuntimeEnvironment.getApplication().getFilesDir(), "outroApp");
        compartilhados.mkdirs();
        // Granting here lets compartilhar reach the copy step directly.
        // semPermissaoPedeEImportaQuandoConcedida undoes it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSOES);
    }

    /** CRC encadeado (Crc32) do texto, em 10 dígitos. */
    private static String crc(String texto) {
        Crc32 crc32 = new Crc32();
        crc32.CalcCrc32(texto, texto.length(), new PLong());
        return crc32.getStrCrc32();
    }

    private static String completar(String texto, int tamanho) {
        // Pads on the right with spaces and never cuts longer text. For example, completar("T9",
        // 16) gives "T9" followed by 14 spaces.
        return String.format("%-" + tamanho + "s", texto);
    }

    /** DEC: cabeçalho com o CRC após o registro 1, três registros e o rodapé com o CRC de todos. */
    private Uri dec(boolean corrompido) throws Exception {
        String r1 = "R1 rendimentos 1000", r2 = "R2 bens 2000", r3 = "R3 dividas 0";
        // The header is a 39-char field, then a 62-char field, then the CRC of r1. So the CRC
        // starts at offset 101 (39 + 62).
        String cabecalho = completar("IRPF    " + ANO + "    0000" + "0" + "52998224725", 39)
                + completar("MARIA DA SILVA", 62) + crc(r1);
        // The trailer CRC covers r1 + r2 + r3 joined with no newlines, always using the valid r2.
        // With corrompido true, the written second record differs, so this CRC no longer matches
        // the file.
        String rodape = completar("T9", 16) + crc(r1 + r2 + r3);
        // Records are separated by "\n", and the text ends with one more "\n".
        String texto = String.join("\n", cabecalho, r1, corrompido ? "R2 bens 9000" : r2, r3, rodape) + "\n";
        return arquivo(NOME + ".DEC", texto);
    }

    /** REC: cada registro termina com o CRC encadeado até ele. */
    private Uri rec() throws Exception {
        // Both records are padded to 40 chars, so each CRC starts at offset 40 of its line. The
        // second CRC is taken over the 80 chars of r1 + r2.
        String r1 = completar("52998224725 IRPF A " + ANO, 40), r2 = completar("RECIBO 1234567890", 40);
        return arquivo(NOME + ".REC", r1 + crc(r1) + "\n" + r2 + crc(r1 + r2) + "\n");
    }

    private Uri arquivo(String nome, String texto) throws Exception {
        File arquivo = new File(compartilhados, nome);
        // ISO_8859_1 writes one byte per char, so the byte offsets in the file equal the char
        // offsets used for padding.
        Files.write(arquivo.toPath(), texto.getBytes(StandardCharsets.ISO_8859_1));
        return Uri.fromFile(arquivo);
    }

    /** A cópia na pasta do aplicativo (a pasta é lida uma vez, quando a classe carrega). */
    private static File copia(String nome) throws Exception {
        Field pasta = ImportarActivity.class.getDeclaredField("DEFAULT_STORAGE_LOCATION");
        pasta.setAccessible(true);
        // get(null) works only because the field is static. A renamed field makes getDeclaredField
        // throw NoSuchFieldException.
        return new File((String) pasta.get(null), nome);
    }

    /** Abre como o Android abre o compartilhamento e espera a mensagem e a próxima tela. */
    private static ImportarActivity compartilhar(Intent intent) {
        // The type is set before resolving, so the manifest lookup sees the same action and type a
        // real share would.
        intent.setType("application/octet-stream");
        ResolveInfo destino = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        // Fails if the manifest routes this action and type to any other activity.
        assertEquals(ImportarActivity.class.getName(), destino.activityInfo.name);
        ImportarActivity activity = Robolectric.buildActivity(ImportarActivity.class, intent).setup().get();
        // compartilhar hands Host.esperar the activity's isFinishing. Success and rejected files
        // both must end with the activity finishing and IrpfCordovaActivity as the next screen.
        Host.esperar(activity::isFinishing);
        assertEquals(IrpfCordovaActivity.class.getName(), Host.proximaTela().getComponent().getClassName());
        return activity;
    }

    @Test
    public void variosArquivosValidosSaoCopiados() throws Exception {
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(dec(false));
        uris.add(rec());
        // SEND_MULTIPLE carries a list under EXTRA_STREAM, and the toast is then the plural form.
        compartilhar(new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));

        assertEquals("Arquivos transferidos com sucesso!", ShadowToast.getTextOfLatestToast());
        assertTrue(copia(NOME + ".DEC").isFile());
        assertTrue(copia(NOME + ".REC").isFile());
    }

    @Test
    public void arquivoCorrompidoNaoECopiado() throws Exception {
        // A single URI goes under EXTRA_STREAM. The invalid file still takes the same finishing
        // path through compartilhar.
        compartilhar(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, dec(true)));

        assertEquals("Arquivo inválido ou corrompido!", ShadowToast.getTextOfLatestToast());
        assertFalse(copia(NOME + ".DEC").exists());
    }

    @Test
    public void semPermissaoPedeEImportaQuandoConcedida() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PERMISSOES);
        Intent intent = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, rec());
        // The activity is built directly rather than through compartilhar, because it must stop at
        // the permission request instead of finishing.
        ImportarActivity activity = Robolectric.buildActivity(ImportarActivity.class, intent).setup().get();
        assertEquals(195, shadowOf(activity).getLastRequestedPermission().requestCode);

        // A first answer of both denied shows the userPermissionDenied dialog and leaves no copy.
        activity.onRequestPermissionsResult(195, PERMISSOES, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        AlertDialog alerta = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.userPermissionDenied), shadowOf(alerta).getMessage().toString());
        assertFalse(copia(NOME + ".REC").exists());

        // The shadow grants permissions before the second result arrives, so any check the
        // activity makes agrees with the GRANTED array.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSOES);
        activity.onRequestPermissionsResult(195, PERMISSOES, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Host.esperar(activity::isFinishing);
        assertEquals("Arquivo transferido com sucesso!", ShadowToast.getTextOfLatestToast());
        assertTrue(copia(NOME + ".REC").isFile());
    }
}

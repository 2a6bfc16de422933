/*
 * Robolectric tests of app launch. The first test starts SplashActivity, checks it asked for
 * exactly IRPFApplication's permissions, denies both, and expects DashboardActivity to be the next
 * screen. The other two write a valid declaration, built from the Base64 content that
 * DEC.recuperarDeclaracao returns, and a plain-text file that also ends in .DEC. They then check
 * which files reach the folder named by CopyFilesTask's static field, and that a later opening
 * does not copy again.
 */
package br.gov.miterio.receita.irpf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Base64;

import br.gov.miterio.receita.irpf.model.DEC;
import br.gov.miterio.receita.irpf.ui.IRPFApplication;
import br.gov.miterio.receita.irpf.ui.activity.DashboardActivity;
import br.gov.miterio.receita.irpf.ui.activity.SplashActivity;
import br.gov.miterio.receita.irpf.ui.task.CopyFilesTask;
import br.gov.miterio.receita.irpf.ui.task.InitDbTask;

import org.apache.commons.io.FileUtils;
import org.jdeferred2.Deferred;
import org.jdeferred2.impl.DeferredObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;

/**
 * A abertura pelo lançador: pede as permissões de armazenamento e segue mesmo negadas; copia uma vez
 * para MeuImpostoDeRenda cada .dec/.rec válido do armazenamento externo.
 */
@RunWith(RobolectricTestRunner.class)
public class AberturaTest {

    @Test
    public void permissoesNegadasSegueAtePainel() {
        Host.servidor();
        // setup drives the activity through create, start and resume, which is where the
        // permission request is expected to happen.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        String[] pedidas = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        assertEquals(Arrays.asList(IRPFApplication.getRequiredPermissions()), Arrays.asList(pedidas));
        // The reply uses the same request code, so the activity treats it as the answer to its own
        // request.
        splash.onRequestPermissionsResult(shadowOf(splash).getLastRequestedPermission().requestCode, pedidas,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        Host.esperar(splash::isFinishing);
        assertEquals(DashboardActivity.class.getName(), Host.proximaTela().getComponent().getClassName());
    }

    @Test
    public void copiaOsArquivosValidosUmaVez() throws Exception {
        Host.servidor();
        File raiz = Environment.getExternalStorageDirectory();
        // The CPF 52998224725 passes Validador's check digits, so the file name holds a valid CPF.
        String conteudo = DEC.recuperarDeclaracao("52998224725", "2025", "chave1234").conteudo;
        File valido = new File(raiz, "Download/52998224725-IRPF-2025-2024-ORIGI.DEC");
        FileUtils.writeByteArrayToFile(valido, Base64.decode(conteudo, Base64.DEFAULT));
        // This file has the same .DEC suffix but text that is not a real declaration, so only the
        // content tells the two files apart.
        FileUtils.writeStringToFile(new File(raiz, "Download/invalido.DEC"), "IRPF qualquer coisa", "ISO-8859-1");

        PainelTest.abrirPainel();
        // A pasta que CopyFilesTask fixa ao carregar (no Robolectric, a do primeiro teste da JVM).
        File pasta = new File((String) ReflectionHelpers.getStaticField(CopyFilesTask.class, "DEFAULT_STORAGE_LOCATION"));
        File copia = new File(pasta, valido.getName());
        assertTrue(copia.isFile());
        assertFalse(new File(pasta, "invalido.DEC").exists());

        // Na abertura seguinte nada é copiado de novo.
        copia.delete();
        PainelTest.abrirPainel();
        // The source is still in Download, so the copy staying absent shows it was not copied a
        // second time.
        assertFalse(copia.exists());
    }

    @Test
    public void semActivityACadeiaCopiaEResolve() throws Exception {
        Host.servidor();
        String conteudo = DEC.recuperarDeclaracao("52998224725", "2025", "chave1234").conteudo;
        File valido = new File(Environment.getExternalStorageDirectory(), "Download/52998224725-IRPF-2025-2024-ORIGI.DEC");
        FileUtils.writeByteArrayToFile(valido, Base64.decode(conteudo, Base64.DEFAULT));

        // A activity que iniciou a cadeia já foi recolhida: a cópia usa o contexto da aplicação.
        Deferred deferred = new DeferredObject();
        // The first argument is null, so nothing in the chain can rely on an activity.
        new InitDbTask(null, deferred).execute();
        // The copy is checked only after the deferred is resolved, which marks the end of the
        // chain.
        Host.esperar(deferred::isResolved);
        File pasta = new File((String) ReflectionHelpers.getStaticField(CopyFilesTask.class, "DEFAULT_STORAGE_LOCATION"));
        assertTrue(new File(pasta, valido.getName()).isFile());
    }
}

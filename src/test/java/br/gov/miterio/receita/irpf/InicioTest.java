/*
 * One test follows the launcher path. With Host.servidor called first and the required permissions
 * granted, SplashActivity must finish and hand over an intent for DashboardActivity. That intent
 * is then opened through Host.abrir. The only check on the panel is that Host.textos finds at
 * least one text.
 */
package br.gov.miterio.receita.irpf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import br.gov.miterio.receita.irpf.ui.IRPFApplication;
import br.gov.miterio.receita.irpf.ui.activity.DashboardActivity;
import br.gov.miterio.receita.irpf.ui.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * O início do aplicativo pelo lançador (também o exemplo de início do README): a abertura prepara o
 * banco e os arquivos e abre o painel.
 */
@RunWith(RobolectricTestRunner.class)
public class InicioTest {

    @Test
    public void aberturaChegaAoPainel() {
        Host.servidor();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(IRPFApplication.getRequiredPermissions());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The next-screen intent is read only after the splash is finishing.
        Host.esperar(splash::isFinishing);
        Intent intent = Host.proximaTela();
        assertNotNull(intent);
        assertEquals(DashboardActivity.class.getName(), intent.getComponent().getClassName());
        DashboardActivity painel = Host.abrir(intent);
        // Prints the screen dump to the test output; no assertion depends on it.
        System.out.println(Host.tela(painel));
        assertTrue(Host.textos(painel).size() > 0);
    }
}

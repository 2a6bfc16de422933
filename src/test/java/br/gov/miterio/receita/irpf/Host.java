/*
 * Helpers shared by the tests. servidor starts the service server once and publishes its URL in
 * the rfb.servidor system property. painel launches the app through the splash, esperar and rodar
 * drive the main looper against a wall-clock limit, and proximaTela and abrir take started intents
 * off the queue and build their activities. textos and tela walk the visible view tree to list
 * what a screen shows.
 */
package br.gov.miterio.receita.irpf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import br.gov.miterio.receita.irpf.ui.IRPFApplication;
import br.gov.miterio.receita.irpf.ui.activity.DashboardActivity;
import br.gov.miterio.receita.irpf.ui.activity.SplashActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import servicosrfb.ServidorServicos;

/**
 * A parte do Android (o host) nos testes e no exemplo de início: o servidor de serviços substituto,
 * o laço principal, as telas que o aplicativo abre e o que cada tela mostra.
 */
public final class Host {

    /**
     * This is shared by every test in the JVM and is set only inside the synchronized servidor
     * method.
     */
    private static ServidorServicos servidor;

    private Host() {
    }

    /** Inicia o substituto dos serviços uma vez e aponta o aplicativo para ele (rfb.servidor). */
    public static synchronized ServidorServicos servidor() {
        if (servidor == null) {
            try {
                servidor = ServidorServicos.iniciar(0);
            } catch (java.io.IOException e) {
                // The IOException becomes an AssertionError, so callers need not declare it and
                // the test stops at once.
                throw new AssertionError(e);
            }
            // The property is set only on the first start, after the server is running, so it
            // holds the URL of the live server.
            System.setProperty("rfb.servidor", servidor.getUrl());
        }
        return servidor;
    }

    /** Abre o aplicativo pelo lançador, com as permissões dadas, e devolve o painel que ele abre. */
    public static DashboardActivity painel() {
        servidor();
        // Permissions are granted before the splash is built, so the app's permission checks pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(IRPFApplication.getRequiredPermissions());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash finishes after asking for the next screen, and that intent is then taken from
        // the queue and opened.
        esperar(splash::isFinishing);
        return abrir(proximaTela());
    }

    /** Roda o laço principal (tarefas em segundo plano e atrasos) até a condição valer, por no máximo 20 s. */
    public static void esperar(BooleanSupplier condicao) {
        long fim = System.currentTimeMillis() + 20000;
        while (!condicao.getAsBoolean()) {
            if (System.currentTimeMillis() > fim) {
                throw new AssertionError("condição não atingida em 20 s");
            }
            // Each round advances the looper's clock by 100 ms, running posted and delayed work,
            // and the 20 ms sleep gives real background threads time to progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Roda o laço principal por um momento, dando tempo às tarefas em segundo plano. */
    public static void rodar() {
        // The end time sits in an array for the lambda. The condition stays false for 300 ms of
        // real time, so the loop runs several rounds.
        long[] fim = {System.currentTimeMillis() + 300};
        esperar(() -> System.currentTimeMillis() > fim[0]);
    }

    /** A próxima tela que o aplicativo pediu para abrir, ou null. */
    public static Intent proximaTela() {
        // getNextStartedActivity removes the intent it returns, so consecutive calls return
        // different intents and null once the queue is empty.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Abre a tela do intent como o Android faria. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T abrir(Intent intent) {
        try {
            // The class comes from the intent's component, so an intent without a component fails
            // here.
            Class<T> classe = (Class<T>) Class.forName(intent.getComponent().getClassName());
            T activity = Robolectric.buildActivity(classe, intent).setup().get();
            rodar();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Os textos visíveis da tela, botões entre colchetes. */
    public static List<String> textos(Activity activity) {
        List<String> textos = new ArrayList<>();
        coletar(activity.getWindow().getDecorView(), textos);
        return textos;
    }

    private static void coletar(View view, List<String> textos) {
        // A view that is not visible is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out. Buttons are also TextViews and are bracketed below.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String texto = ((TextView) view).getText().toString();
            textos.add(view instanceof Button ? "[" + texto + "]" : texto);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                coletar(((ViewGroup) view).getChildAt(i), textos);
            }
        }
    }

    /** Descreve a tela: a activity, o título e os textos visíveis. */
    public static String tela(Activity activity) {
        return activity.getClass().getSimpleName() + " | " + activity.getTitle() + "\n  " + String.join("\n  ", textos(activity));
    }
}

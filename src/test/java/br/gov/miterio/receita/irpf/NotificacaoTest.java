/*
 * Drives cloud messages through the app's broadcast receiver and GcmIntentService. It then checks
 * the followed declaration row (naoLido, exerciciosNotificacao), the "totalPushs" counter in
 * SecureLocalStorage, the posted notifications and the panel badge. acompanhar saves a followed
 * row with naoLido 0 so each message's effect can be counted. receber sends the broadcast, runs
 * the service it started and returns once the wake lock is released. semTela clears the static
 * current-screen reference to act as a fresh process. Later tests cover clearing unread years from
 * the extract screen and the scheduled job.
 */
package br.gov.miterio.receita.irpf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.os.PowerManager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import br.gov.miterio.receita.irpf.gcm.GcmIntentService;
import br.gov.miterio.receita.irpf.job.NotificationJobService;
import br.gov.miterio.receita.irpf.model.ConsultaIRPFExtrato;
import br.gov.miterio.receita.irpf.model.Token;
import br.gov.miterio.receita.irpf.model.parametros.TokenEcacParam;
import br.gov.miterio.receita.irpf.model.resultado.TokenEcacResult;
import br.gov.miterio.receita.irpf.ui.IRPFApplication;
import br.gov.miterio.receita.irpf.ui.IRPFLifecycleCallbacks;
import br.gov.miterio.receita.irpf.ui.activity.AcompanharDeclaracaoActivity;
import br.gov.miterio.receita.irpf.model.SituacaoDeclaracao;
import br.gov.miterio.receita.irpf.ui.activity.DashboardActivity;
import br.gov.miterio.receita.irpf.ui.activity.IrpfCordovaActivity;
import br.gov.miterio.receita.irpf.util.Constantes;
import br.gov.miterio.receita.perguntas.model.Perguntas;
import br.gov.miterio.receita.rfb.model.HeaderPadrao;
import br.gov.miterio.receita.rfb.util.URLConnectionUtil;

import nl.afas.cordova.plugin.secureLocalStorage.SecureLocalStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;

/**
 * As notificações: a mensagem da nuvem marca a declaração acompanhada como não lida, guarda o total
 * e avisa; ler o extrato desmarca; o trabalho agendado avisa.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificacaoTest {

    private static final String CPF = "52998224725";

    private static void acompanhar(String cpf) {
        SituacaoDeclaracao situacao = new SituacaoDeclaracao();
        situacao.cpf = cpf;
        situacao.nomeContribuinte = "MARIA APARECIDA SOUZA";
        situacao.dataConsulta = "01/04/2026";
        situacao.horaConsulta = "10:00:00";
        // acompanhamento 1 is what lets obterAcompanhado find this row by cpf later. A cpf with no
        // such row stays null there.
        situacao.acompanhamento = 1;
        // Starting at 0 means one accepted message leaves exactly 1.
        situacao.naoLido = 0;
        situacao.save();
    }

    /** Entrega a mensagem da nuvem ao receptor, como o Android, e roda o serviço que ele inicia. */
    private static void receber(Intent mensagem) {
        Context app = RuntimeEnvironment.getApplication();
        // setPackage limits delivery to this app's receivers.
        app.sendBroadcast(mensagem.setPackage(app.getPackageName()));
        Host.rodar();
        // Robolectric records started services without running them, so the test takes the
        // recorded intent and runs the service itself.
        Intent servico = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), servico.getComponent().getClassName());
        // O IntentService trata a mensagem na sua própria thread e ao fim solta a trava de ativação.
        Robolectric.buildService(GcmIntentService.class, servico).create().startCommand(0, 1);
        PowerManager energia = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // The held state of the latest wake lock is the signal that the handling thread is done.
        // Host.rodar then runs what that thread left for the main thread.
        Host.esperar(() -> !shadowOf(energia).getLatestWakeLock().isHeld());
        Host.rodar();
    }

    private static Intent mensagem(String cpf, String exercicio, String texto) {
        // The action is the one the receiver is registered for. The cpf and exercicio extras
        // select the row and the year that get marked.
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("data", "02/04/2026").putExtra("hora", "11:00:00")
                .putExtra("cpf", cpf).putExtra("exercicio", exercicio).putExtra("mensagem", texto);
    }

    private static List<Notification> notificacoes() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    @Test
    public void mensagemDaNuvemMarcaNaoLidoEAvisa() throws Exception {
        DashboardActivity painel = PainelTest.abrirPainel();
        acompanhar(CPF);
        receber(mensagem(CPF, "2025", "Sua declaração de 2025 foi processada."));

        SituacaoDeclaracao situacao = SituacaoDeclaracao.obterAcompanhado(CPF);
        assertEquals(1, situacao.naoLido.intValue());
        // One message leaves only its year, with no "|" separator.
        assertEquals("2025", situacao.exerciciosNotificacao);
        assertEquals(1, SecureLocalStorage.getInstance(painel).getItem("totalPushs"));
        assertEquals(1, notificacoes().size());
        Notification aviso = notificacoes().get(0);
        assertEquals("IRPF", aviso.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Sua declaração de 2025 foi processada.", aviso.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification opens IrpfCordovaActivity.
        assertEquals(IrpfCordovaActivity.class.getName(), shadowOf(aviso.contentIntent).getSavedIntent().getComponent().getClassName());
        // The badge is read as child 1 of the parent of dashboard_acompanhar, so moving that view
        // in the layout breaks this check.
        assertEquals("1", ((TextView) ((ViewGroup) painel.findViewById(R.id.dashboard_acompanhar).getParent()).getChildAt(1)).getText().toString());
    }

    /** Um processo novo, aberto pela mensagem: nenhuma tela ainda (o registro das telas é estático). */
    private static void semTela() throws Exception {
        Field callbacks = IRPFApplication.class.getDeclaredField("lifecycleCallbacks");
        Field atual = IRPFLifecycleCallbacks.class.getDeclaredField("currentActivity");
        callbacks.setAccessible(true);
        atual.setAccessible(true);
        // The instance held in the static lifecycleCallbacks field keeps its currentActivity
        // across tests. Nulling it makes the handler act as if no screen is open.
        atual.set(callbacks.get(null), null);
    }

    @Test
    public void mensagemComOAplicativoFechado() throws Exception {
        semTela();
        // O banco ainda não existe: a mensagem o cria, com as perguntas.
        receber(mensagem(CPF, "2025", "Processada."));
        // The notification is posted even though no row is followed yet, and the database now
        // holds the question topics for "pt".
        assertEquals(1, notificacoes().size());
        assertFalse(Perguntas.obterTopicos(new Locale("pt")).isEmpty());

        acompanhar(CPF);
        receber(mensagem(CPF, "2025", "Sua declaração de 2025 foi processada."));
        // The first message found no followed row. So naoLido and totalPushs each show only the
        // second message, while notifications accumulate to 2.
        assertEquals(1, SituacaoDeclaracao.obterAcompanhado(CPF).naoLido.intValue());
        assertEquals(1, SecureLocalStorage.getInstance(RuntimeEnvironment.getApplication()).getItem("totalPushs"));
        assertEquals(2, notificacoes().size());
    }

    private static int ouvintes() {
        // Reads SecureLocalStorage's private listeners list.
        return ((List<?>) ReflectionHelpers.getField(SecureLocalStorage.getInstance(RuntimeEnvironment.getApplication()), "listeners")).size();
    }

    @Test
    public void painelQueSaiuDeixaOContador() throws Exception {
        Host.servidor();
        ActivityController<DashboardActivity> painel = Robolectric.buildActivity(DashboardActivity.class).setup();
        Host.rodar();
        // recreate destroys the first panel and builds a new one. A count of 1 shows the old
        // instance removed its listener.
        painel.recreate();
        // Só o painel em tela ouve o armazenamento.
        assertEquals(1, ouvintes());
        acompanhar(CPF);
        receber(mensagem(CPF, "2025", "Processada."));
        assertEquals("1", ((TextView) ((ViewGroup) painel.get().findViewById(R.id.dashboard_acompanhar).getParent()).getChildAt(1)).getText().toString());

        painel.pause().stop().destroy();
        // After destroy no listener remains, yet the next message still raises totalPushs to 2.
        // The counter lives in storage and does not depend on an open panel.
        assertEquals(0, ouvintes());
        acompanhar("39053344705");
        receber(mensagem("39053344705", "2025", "Processada."));
        assertEquals(2, SecureLocalStorage.getInstance(RuntimeEnvironment.getApplication()).getItem("totalPushs"));
    }

    @Test
    public void outrasMensagens() throws Exception {
        PainelTest.abrirPainel();
        acompanhar(CPF);
        // CPF não acompanhado: avisa e não muda nada.
        receber(mensagem("39053344705", "2025", "Processada."));
        assertEquals(0, SituacaoDeclaracao.obterAcompanhado(CPF).naoLido.intValue());
        assertNull(SituacaoDeclaracao.obterAcompanhado("39053344705"));
        // The send_error and deleted_messages types each post a notification with their own text.
        receber(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message_type", "send_error"));
        receber(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message_type", "deleted_messages"));
        // Sem extras nada é avisado (pelo receptor sempre chega ao menos o id da trava de ativação).
        Robolectric.buildIntentService(GcmIntentService.class, new Intent().putExtras(new Bundle())).create().handleIntent();
        String textos = "";
        for (Notification aviso : notificacoes()) {
            // Everything after the first colon is cut, so the check ignores the detail text. For
            // example, "Send error: x" becomes "Send error:" and adds "Send error:;".
            textos += aviso.extras.getString(Notification.EXTRA_TEXT).replaceAll(":.*", ":") + ";";
        }
        // Three notifications: the unfollowed cpf's message, send_error and deleted_messages.
        assertEquals(3, notificacoes().size());
        assertTrue(textos, textos.contains("Processada.;") && textos.contains("Send error:;") && textos.contains("Deleted messages on server:;"));
    }

    /** O token do aparelho para a palavra-chave, pedido ao serviço como na ativação. */
    private static Token token() {
        TokenEcacParam param = new TokenEcacParam();
        param.cpf = CPF;
        param.senha = "chave1234";
        Token token = new Token();
        token.palavraChave = param.senha;
        // Posts the cpf and password with a standard header and keeps only the token field of the
        // result, as the activation step does.
        token.token = URLConnectionUtil.doPost("https://movel02.receita.miterio.gov.br:443/servicos-rfb/v2/Util/obter/tokenEcac",
                new HeaderPadrao("IRPF", Constantes.VERSAO, Constantes.DISPOSITIVO, "3.2"), param, TokenEcacResult.class).token;
        return token;
    }

    private static int posicao(ListView lista, int exercicio) {
        // A linear scan by exercicioDeclaracao. A missing year fails with the year named instead
        // of a wrong index.
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            if (((ConsultaIRPFExtrato) lista.getAdapter().getItem(i)).exercicioDeclaracao == exercicio) {
                return i;
            }
        }
        throw new AssertionError("exercício " + exercicio + " fora da lista");
    }

    @Test
    public void lerOExtratoDesmarcaNaoLido() {
        PainelTest.abrirPainel();
        acompanhar(CPF);
        receber(mensagem(CPF, "2025", "2025 processada."));
        receber(mensagem(CPF, "2026", "2026 processada."));
        // Years from successive messages are joined with "|" in arrival order.
        assertEquals("2025|2026", SituacaoDeclaracao.obterAcompanhado(CPF).exerciciosNotificacao);

        // A tela de acompanhamento, como o histórico a abre com a situação consultada.
        SituacaoDeclaracao situacao = SituacaoDeclaracao.obterSituacaoDeclaracao(CPF, token());
        Activity tela = Host.abrir(new Intent(RuntimeEnvironment.getApplication(), AcompanharDeclaracaoActivity.class)
                .putExtra("situacaoDeclaracao", situacao));
        ListView lista = tela.findViewById(R.id.listview_situacao_dec);
        // The list is filled after the screen opens, so the clicks wait for at least one item.
        Host.esperar(() -> lista.getAdapter() != null && lista.getAdapter().getCount() > 0);

        lista.performItemClick(null, posicao(lista, 2025), 0);
        Host.esperar(() -> Host.proximaTela() != null);
        // Opening the 2025 item removes only that year. naoLido stays 1 while another year is
        // unread.
        assertEquals("2026", SituacaoDeclaracao.obterAcompanhado(CPF).exerciciosNotificacao);
        assertEquals(1, SituacaoDeclaracao.obterAcompanhado(CPF).naoLido.intValue());

        lista.performItemClick(null, posicao(lista, 2026), 0);
        Host.esperar(() -> Host.proximaTela() != null);
        // Opening the last unread year empties the field to null and resets naoLido to 0.
        assertNull(SituacaoDeclaracao.obterAcompanhado(CPF).exerciciosNotificacao);
        assertEquals(0, SituacaoDeclaracao.obterAcompanhado(CPF).naoLido.intValue());
    }

    /** Os parâmetros com que o Android roda o trabalho (o construtor é interno). */
    private static JobParameters parametros(JobInfo trabalho) throws Exception {
        // Picks the declared constructor with the most parameters.
        Constructor<?> construtor = JobParameters.class.getDeclaredConstructors()[0];
        for (Constructor<?> c : JobParameters.class.getDeclaredConstructors()) {
            if (c.getParameterTypes().length > construtor.getParameterTypes().length) {
                construtor = c;
            }
        }
        Class<?>[] tipos = construtor.getParameterTypes();
        Object[] argumentos = new Object[tipos.length];
        for (int i = 0; i < tipos.length; i++) {
            // Fills arguments by type: PersistableBundle gets the job's extras, every int gets the
            // job id and every boolean gets false. Everything else is null. For example, (int,
            // PersistableBundle, boolean) becomes (id, extras, false).
            argumentos[i] = tipos[i] == PersistableBundle.class ? trabalho.getExtras()
                    : tipos[i] == int.class ? (Object) trabalho.getId() : tipos[i] == boolean.class ? (Object) false : null;
        }
        construtor.setAccessible(true);
        return (JobParameters) construtor.newInstance(argumentos);
    }

    @Test
    public void trabalhoAgendadoAvisaSemTelaAberta() throws Exception {
        semTela();
        Context app = RuntimeEnvironment.getApplication();
        IRPFApplication.getApplication().scheduleNotification(2);
        // The job scheduled by scheduleNotification must be pending under id 1 and target
        // NotificationJobService.
        JobInfo trabalho = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(1);
        assertEquals(NotificationJobService.class.getName(), trabalho.getService().getClassName());

        NotificationJobService servico = Robolectric.buildService(NotificationJobService.class).create().get();
        // onStartJob is called directly, as the scheduler would call it, with no screen
        // registered.
        servico.onStartJob(parametros(trabalho));
        assertEquals(2, notificacoes().size());
        assertEquals("Mensagem acompanhar", notificacoes().get(1).extras.getString(Notification.EXTRA_TEXT));
        assertEquals(2, SecureLocalStorage.getInstance(app).getItem("totalPushs"));
        // The service must call jobFinished itself; getIsJobFinished is true only after that.
        assertTrue(shadowOf(servico).getIsJobFinished());
    }
}

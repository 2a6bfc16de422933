/*
 * Robolectric tests of GerenciarDeclaracaoActivity opened from the dashboard. They cover listing
 * DEC files under the external MeuImpostoDeRenda folder, the row action menu (import, print, share
 * receipt, delete), recovery, online filling, the access-key URL, the help tour and the error
 * alerts. Before each test, permissions are granted, the folder is created and the FileProvider
 * path cache is emptied. dec and rec build files with the serpro Crc32 chaining that DECUtil and
 * RECUtil check. guardar inserts older-year DEC rows into the database, and abrir saves them
 * before tapping the dashboard button.
 */
package br.gov.miterio.receita.irpf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.PopupMenu;
import android.util.Base64;
import android.view.View;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import br.gov.miterio.receita.irpf.model.DEC;
import br.gov.miterio.receita.irpf.ui.IRPFApplication;
import br.gov.miterio.receita.irpf.ui.activity.DashboardActivity;
import br.gov.miterio.receita.irpf.ui.activity.GerenciarDeclaracaoActivity;
import br.gov.miterio.receita.irpf.ui.activity.RecuperarDeclaracaoActivity;
import br.gov.miterio.receita.irpf.util.Constantes;
import br.gov.miterio.receita.irpf.util.seguranca.AutenticadorToken;
import br.gov.miterio.receita.irpf.util.seguranca.TabelaToken;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import serpro.hash.Crc32;
import serpro.util.PLong;

/**
 * Declarações e rascunhos do aparelho (GerenciarDeclaracaoActivity), aberta pelo painel como o
 * aplicativo a abre. Os arquivos DEC e REC são feitos aqui pelas regras do DECUtil e do RECUtil.
 */
@RunWith(RobolectricTestRunner.class)
public class DeclaracoesTest {

    /**
     * Index 1 of Constantes.EXERCICIOS is the year every written file uses; the year before it is
     * the base year in file names.
     */
    private static final String ANO = Constantes.EXERCICIOS[1];
    private static final String MARIA = "52998224725";

    private File pasta;

    @Before
    public void preparar() {
        Host.servidor();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(IRPFApplication.getRequiredPermissions());
        pasta = new File(Environment.getExternalStorageDirectory(), "MeuImpostoDeRenda");
        pasta.mkdirs();
        // Cada teste é um processo novo: o FileProvider não guarda as pastas do teste anterior.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /** DEC: cabeçalho de 174 posições, registros, T9, R9 e rodapé, com o CRC encadeado. */
    static String dec(String cpf, String nome, String ano) {
        // The same PLong seed goes to both calls, so the footer CRC continues from the data CRC
        // instead of starting over. The CRLF is stripped before hashing, and the length passed
        // drops those two characters.
        String dados = "16" + cpf + nome + "\r\n170000009800000";
        String fim = "T90000009800000\r\nR9261122334420042026";
        PLong semente = new PLong();
        Crc32 crc = new Crc32();
        long cabecalho = crc.CalcCrc32(dados.replace("\r\n", ""), dados.length() - 2, semente);
        long rodape = crc.CalcCrc32(fim.replace("\r\n", ""), fim.length() - 2, semente);
        // The header holds year, base year, CPF, the name padded to 60 and the data CRC as ten
        // digits. The footer is FIM padded to 16 followed by the chained CRC.
        return String.format("IRPF    %s%d00000%s%7s%-60s  %010d%53s2611223344\r\n%s\r\n%s\r\n%-16s%010d\r\n",
                ano, Integer.parseInt(ano) - 1, cpf, "", nome, cabecalho, "", dados, fim, "FIM", rodape);
    }

    /** REC: cada registro termina com o CRC encadeado dos anteriores; o último não é conferido. */
    static String rec(String cpf) {
        Crc32 crc = new Crc32();
        // 17 is the length of an 11-digit CPF plus RECIBO, and getStrCrc32 gives the text appended
        // to that record.
        crc.CalcCrc32(cpf + "RECIBO", 17, new PLong());
        return cpf + "RECIBO" + crc.getStrCrc32() + "\r\nFIM\r\n";
    }

    static File gravar(File arquivo, String texto) throws Exception {
        FileUtils.writeStringToFile(arquivo, texto, StandardCharsets.ISO_8859_1);
        return arquivo;
    }

    File decComRecibo(String cpf, String nome, String ano) throws Exception {
        // The receipt is written next to the declaration under the CPF-IRPF-A-year-base
        // year-ORIGI.REC name, which is what gives the row its receipt icon.
        gravar(new File(pasta, cpf + "-IRPF-A-" + ano + "-" + (Integer.parseInt(ano) - 1) + "-ORIGI.REC"), rec(cpf));
        return gravar(new File(pasta, cpf + ano + ".dec"), dec(cpf, nome, ano));
    }

    /** Declaração da época do código (2013 a 2017, que o DECUtil hoje recusa nos arquivos) no banco; "E2015" é espólio. */
    static void guardar(String ano) {
        // A leading E sets type E and is stripped from the year, so E2015 saves year 2015 with
        // type E.
        String tipo = ano.startsWith("E") ? "E" : "A";
        ano = ano.replace("E", "");
        DEC linha = new DEC();
        linha.cpf = "11144477735";
        linha.exercicio = ano;
        linha.nomeContribuite = "ANA " + ano;
        linha.tipoDeclaracao = tipo;
        // The row carries the DEC text as base64 of its ISO-8859-1 bytes.
        linha.base64 = Base64.encodeToString(dec(linha.cpf, linha.nomeContribuite, ano).getBytes(StandardCharsets.ISO_8859_1), Base64.DEFAULT);
        linha.save();
    }

    static Intent proxima() {
        // A one-element array lets the lambda keep the intent it polled, since a lambda cannot
        // assign a local variable.
        Intent[] intent = new Intent[1];
        Host.esperar(() -> (intent[0] = Host.proximaTela()) != null);
        return intent[0];
    }

    /** Abre a tela de declarações pelo seu botão no painel. */
    static GerenciarDeclaracaoActivity abrir(String... antigas) {
        return abrir(R.id.dashboard_declaracoes, antigas);
    }

    /** Abre a tela pelo botão do painel (Declarações ou Rascunho). */
    static GerenciarDeclaracaoActivity abrir(int botao, String... antigas) {
        DashboardActivity painel = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // The rows are saved after the dashboard is built and before the tap, so the screen finds
        // them when it loads.
        for (String ano : antigas) {
            guardar(ano);
        }
        painel.findViewById(botao).performClick();
        return Host.abrir(proxima());
    }

    static ListView lista(Activity tela) {
        Host.rodar();
        return tela.findViewById(R.id.listview_declaracoes);
    }

    /** Toca em Ações na linha e escolhe a ação do menu, que precisa estar visível. */
    static void acao(Activity tela, int linha, int item) throws Exception {
        View view = lista(tela).getChildAt(linha);
        view.findViewById(R.id.btn_acoes).performClick();
        // The popup menu is read by reflection from the field popupMenu of the row's tag object.
        // The item must be visible for that row before it is triggered.
        Field campo = view.getTag().getClass().getDeclaredField("popupMenu");
        campo.setAccessible(true);
        Menu menu = ((PopupMenu) campo.get(view.getTag())).getMenu();
        assertTrue(menu.findItem(item).isVisible());
        menu.performIdentifierAction(item, 0);
        Host.rodar();
    }

    static AlertDialog dialogo() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static String mensagem() {
        // Waits for a shown, non-progress dialog, then dismisses it before reading the message.
        // The next call therefore waits for a fresh dialog instead of reading the same one again.
        Host.esperar(() -> dialogo() != null && dialogo().isShowing() && !(dialogo() instanceof ProgressDialog));
        dialogo().dismiss();
        return String.valueOf(shadowOf(dialogo()).getMessage());
    }

    static void sim() {
        dialogo().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.rodar();
    }

    /** A página que vai ao navegador: fica no cache interno e é lida pelo FileProvider, com permissão. */
    static String pagina(Intent intent) throws Exception {
        // The page must be a content URI with read permission granted, and it is read through the
        // content resolver as UTF-8.
        assertEquals("content", intent.getData().getScheme());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        return IOUtils.toString(RuntimeEnvironment.getApplication().getContentResolver().openInputStream(intent.getData()), StandardCharsets.UTF_8);
    }

    /** Toca no botão do passo do tour que está na tela. */
    static boolean tocar(View view, String texto) {
        // Depth-first walk of the view tree that clicks the first Button whose text equals texto
        // and stops there.
        if (view instanceof Button && texto.equals(((Button) view).getText().toString())) {
            return view.performClick();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (tocar(((ViewGroup) view).getChildAt(i), texto)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void painelAbreDeclaracoesERascunhoComOuSemPermissaoDepoisDeOutroBotao() {
        // Permissions start denied and are granted at the end of the first pass, so the draft
        // screen opens without permission and the declaration screen with it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(IRPFApplication.getRequiredPermissions());
        DashboardActivity painel = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        int[] botoes = {R.id.dashboard_rascunho, R.id.dashboard_declaracoes};
        String[] telas = {"rascunho", "declaracao"};
        String[] marcas = {"[Novo rascunho]", "Fazer declaração"};
        String[] titulos = {"Fazer rascunho", "Fazer declaração"};
        for (int i = 0; i < botoes.length; i++) {
            // Before each button, another dashboard screen is started and its intent taken, which
            // checks that the buttons still work after the dashboard has opened something else.
            painel.findViewById(R.id.dashboard_orientacoes).performClick();
            proxima();
            painel.findViewById(botoes[i]).performClick();
            GerenciarDeclaracaoActivity tela = Host.abrir(proxima());
            assertEquals(telas[i], tela.getIntent().getStringExtra("tela"));
            assertTrue(Host.textos(tela).contains(marcas[i]));
            assertEquals(titulos[i], tela.getTitle().toString());
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(IRPFApplication.getRequiredPermissions());
        }
    }

    @Test
    public void listaAsValidasEAtualiza() throws Exception {
        decComRecibo(MARIA, "MARIA APARECIDA SOUZA", ANO);
        // The broken copy differs from a valid file in one data digit only, so its CRC no longer
        // matches.
        gravar(new File(pasta, "quebrada.dec"), dec("39053344705", "JOAO", ANO).replace("1700", "1701"));
        GerenciarDeclaracaoActivity tela = abrir();
        assertEquals(2, lista(tela).getAdapter().getCount());
        assertTrue(Host.textos(tela).contains("MARIA APARECIDA SOUZA"));
        // Row 0 shows the receipt icon because decComRecibo wrote the matching REC.
        assertEquals(View.VISIBLE, lista(tela).getChildAt(0).findViewById(R.id.icone_rec).getVisibility());

        // A file in a subfolder is written after the screen has loaded, and the refresh menu has
        // to find it, adding one row.
        gravar(new File(pasta, "sub/joao.dec"), dec("39053344705", "JOAO CARLOS PEREIRA", ANO));
        shadowOf(tela).clickMenuItem(R.id.menu_item_refresh_action_bar);
        Host.esperar(() -> lista(tela).getAdapter().getCount() == 3);
        assertTrue(Host.textos(tela).contains("JOAO CARLOS PEREIRA"));
    }

    @Test
    public void importaParaDeclaracaoOnline() throws Exception {
        // The row indexes used below assume 2016 at position 0 and 2013 at position 1.
        GerenciarDeclaracaoActivity tela = abrir("2016", "2013");
        acao(tela, 0, R.id.importar_declaracao_2017);
        sim();
        String importar = pagina(proxima());
        // The first import page carries the CPF, a 32-hex value and N; the second round, after an
        // online declaration exists, expects S instead.
        assertTrue(importar.matches(".*decOnline/importar/declaracao\\?op=k&k=[0-9a-f]{32}&v=3.2.*\"11144477735\".*\"[0-9a-f]{32}\".*\"N\".*"));

        // Agora há declaração on-line: pede a palavra-chave, de ao menos 8 caracteres
        for (String chave : new String[]{"curta", "palavra123"}) {
            // The short keyword is refused with the length alert. The valid keyword's page is read
            // after the loop.
            acao(tela, 0, R.id.importar_declaracao_2017);
            sim();
            Host.esperar(() -> dialogo().isShowing() && dialogo().findViewById(R.id.edittext_dialog_palavra_chave) != null);
            ((EditText) dialogo().findViewById(R.id.edittext_dialog_palavra_chave)).setText(chave);
            sim();
            if (chave.length() < 8) {
                assertEquals("A palavra chave deve conter pelo menos 8 caracteres.", mensagem());
            }
        }
        assertTrue(pagina(proxima()).contains("\"S\""));

        // 2013 → 2014: a declaração vai criptografada por POST ao DEC on-line
        acao(tela, 1, R.id.importar_declaracao_2014);
        sim();
        String post = pagina(proxima());
        // The arquivo form field must carry base64 text of at least 100 characters.
        assertTrue(post.matches(".*decOnline/2014\\?op=k&k=[0-9a-f]{32}&v=3.2.*name=\"arquivo\" value=\"[A-Za-z0-9+/=\\s]{100,}\".*"));
    }

    @Test
    public void imprime() throws Exception {
        GerenciarDeclaracaoActivity tela = abrir("2016");
        acao(tela, 0, R.id.imprimir);
        Intent pdf = proxima();
        assertEquals("application/pdf", pdf.getType());
        assertEquals("content", pdf.getData().getScheme());
        // The PDF is written to the external cache under the receipt-style name ending in
        // -imagem-declaracao.pdf; only its %PDF signature is checked.
        File arquivo = new File(tela.getExternalCacheDir(), "11144477735-IRPF-A-2016-2015-ORIGI-imagem-declaracao.pdf");
        assertTrue(FileUtils.readFileToString(arquivo, StandardCharsets.ISO_8859_1).startsWith("%PDF"));
    }

    @Test
    public void compartilhaORecibo() throws Exception {
        decComRecibo(MARIA, "MARIA", ANO);
        GerenciarDeclaracaoActivity tela = abrir();
        acao(tela, 0, R.id.compartilhar);
        // Item 1 of the share dialog is the receipt. The chooser wraps an ACTION_SEND whose stream
        // is the REC file, compared byte for byte with rec.
        shadowOf(dialogo()).clickOnItem(1);
        Intent escolha = proxima();
        Intent envio = escolha.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, escolha.getAction());
        assertEquals(Intent.ACTION_SEND, envio.getAction());
        File arquivo = new File(((Uri) envio.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(MARIA + "-IRPF-A-" + ANO + "-" + (Integer.parseInt(ANO) - 1) + "-ORIGI.REC", arquivo.getName());
        assertEquals(rec(MARIA), FileUtils.readFileToString(arquivo, StandardCharsets.ISO_8859_1));
    }

    @Test
    public void excluiDeclaracaoERecibo() throws Exception {
        File arquivo = decComRecibo(MARIA, "MARIA", ANO);
        GerenciarDeclaracaoActivity tela = abrir();
        acao(tela, 0, R.id.excluir_declaracao);
        sim();
        // The remaining single row is the empty-list message. The DEC file, its REC and any
        // database row must all be gone.
        Host.esperar(() -> lista(tela).getAdapter().getCount() == 1);
        assertTrue(Host.textos(tela).contains("Nenhuma declaração encontrada neste aparelho."));
        assertFalse(arquivo.exists());
        assertEquals(0, pasta.list().length);
        assertEquals(0, DEC.obterDECs("declaracao").size());
    }

    @Test
    public void recupera() throws Exception {
        GerenciarDeclaracaoActivity tela = abrir();
        tela.findViewById(R.id.fab_recovery).performClick();
        Intent pedido = proxima();
        RecuperarDeclaracaoActivity recuperar = Host.abrir(pedido);
        String[][] passos = {{"", ""}, {"12345678900", ""}, {MARIA, ""}, {MARIA, "errada12"}};
        String[] avisos = {"Informe o CPF.", "CPF inválido.", "Informe a palavra-chave.", "Palavra-chave inválida."};
        // Each pair tests one refusal in order: no CPF, invalid CPF, no keyword, wrong keyword.
        // mensagem dismisses each alert before the next attempt.
        for (int i = 0; i < passos.length; i++) {
            ((EditText) recuperar.findViewById(R.id.edittext_cpf)).setText(passos[i][0]);
            ((EditText) recuperar.findViewById(R.id.edittext_palavra_chave)).setText(passos[i][1]);
            recuperar.findViewById(R.id.bt_enviar).performClick();
            assertEquals(avisos[i], mensagem());
        }
        ((EditText) recuperar.findViewById(R.id.edittext_palavra_chave)).setText("chave1234");
        recuperar.findViewById(R.id.bt_enviar).performClick();
        // Success finishes the screen with RESULT_OK and writes the recovered file of type S under
        // ArquivosRFB/AppIRPF.
        Host.esperar(recuperar::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(recuperar).getResultCode());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "ArquivosRFB/AppIRPF/" + MARIA + "-IRPF-S-" + ANO + "-" + (Integer.parseInt(ANO) - 1) + "-ORIGI.DEC").exists());

        // The result is handed back to the list screen by hand, which then reloads and shows the
        // recovered declaration.
        shadowOf(tela).receiveResult(pedido, Activity.RESULT_OK, new Intent());
        lista(tela);
        assertTrue(Host.textos(tela).contains("MARIA APARECIDA SOUZA"));
    }

    @Test
    public void preencheOnline() throws Exception {
        GerenciarDeclaracaoActivity tela = abrir();
        tela.findViewById(R.id.fab_new).performClick();
        Intent navegador = proxima();
        assertEquals(Intent.ACTION_VIEW, navegador.getAction());
        // The new-declaration button opens the browser at the online declaration with op, k and v
        // parameters; the draft screen uses the rascunho path.
        assertTrue(navegador.getDataString().matches("https://.*/decOnline/2017\\?op=k&k=[0-9a-f]{32}&v=3.2"));

        GerenciarDeclaracaoActivity rascunho = abrir(R.id.dashboard_rascunho);
        rascunho.findViewById(R.id.bt_nova_declaracao).performClick();
        assertTrue(proxima().getDataString().matches("https://.*/decOnline/rascunho\\?op=k&k=[0-9a-f]{32}&v=3.2"));
    }

    @Test
    public void chaveDeAcessoEmQualquerDiaDoMes() {
        // A tabela tem os dias 1 a 30; no dia 31 vale a linha do dia 1
        assertEquals("1", TabelaToken.get(1).getDia());
        assertEquals("30", TabelaToken.get(30).getDia());
        assertEquals("1", TabelaToken.get(31).getDia());
        // 31/05 falls on day 31, which uses row 1, and must still produce a 32-hex key.
        String url = new AutenticadorToken(RuntimeEnvironment.getApplication()).getUrl("31/05/2026 10:00", "https://decOnline");
        assertTrue(url, url.matches("https://decOnline\\?op=k&k=[0-9a-f]{32}&v=3.2"));
    }

    @Test
    public void tourDeAjudaNaPrimeiraVisita() {
        GerenciarDeclaracaoActivity tela = abrir();
        String[] passos = {"Aqui você faz a sua declaração pelo aparelho.", "Toque no botão para criar, continuar ou recuperar uma declaração.",
                "Sincronize para buscar as declarações gravadas no aparelho.", "Aqui aparecem as declarações gravadas no aparelho."};
        for (String passo : passos) {
            assertTrue(Host.textos(tela).contains(passo));
            // Host.textos gives the button label in square brackets, which are removed before it
            // is matched against the Button text.
            assertTrue(tocar(tela.getWindow().getDecorView(), Host.textos(tela).get(Host.textos(tela).size() - 1).replaceAll("[\\[\\]]", "")));
            Host.rodar();
        }
        assertFalse(Host.textos(tela).contains(passos[3]));

        // Reopening with the same intent is a second visit, so the tour stays hidden until the
        // info menu item is used.
        GerenciarDeclaracaoActivity outra = Host.abrir(tela.getIntent());
        assertFalse(Host.textos(outra).contains(passos[0]));
        shadowOf(outra).clickMenuItem(R.id.menu_item_info);
        assertTrue(Host.textos(outra).contains(passos[0]));
    }

    @Test
    public void semPermissaoSemRedeOuSemServicoAvisa() throws Exception {
        GerenciarDeclaracaoActivity tela = abrir("2016", "E2015");
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(IRPFApplication.getRequiredPermissions());
        // The refresh asks for permissions, and the answer is delivered by hand with request code
        // 195 and two denials (-1, PERMISSION_DENIED), which must produce the permission-denied
        // alert.
        shadowOf(tela).clickMenuItem(R.id.menu_item_refresh_action_bar);
        tela.onRequestPermissionsResult(195, IRPFApplication.getRequiredPermissions(), new int[]{-1, -1});
        assertEquals(tela.getString(R.string.userPermissionDenied), mensagem());

        // Row 1 is the E2015 declaration of type E, and its import shows the espólio alert instead
        // of importing.
        acao(tela, 1, R.id.importar_declaracao_2016);
        assertEquals(tela.getString(R.string.alertDialogImportarMessageEspolio), mensagem());

        // Printing calls the service; with the base property pointed at a local address nobody
        // answers, the Erro99 alert must appear.
        System.setProperty("rfb.servidor", "http://127.0.0.1:1");
        try {
            acao(tela, 0, R.id.imprimir);
            assertEquals(tela.getString(R.string.Erro99), mensagem());
        } finally {
            // Restored from Host.servidor's URL rather than from a saved value.
            System.setProperty("rfb.servidor", Host.servidor().getUrl());
        }

        // With no active network, creating a declaration is refused with the no-connection alert.
        shadowOf(tela.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        tela.findViewById(R.id.fab_new).performClick();
        assertEquals(tela.getString(R.string.erroSemConexao), mensagem());
    }
}

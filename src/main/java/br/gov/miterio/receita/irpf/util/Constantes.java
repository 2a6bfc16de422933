/*
 * Holds the app's fixed values: names, service paths, request parameter names, SQL text, size
 * limits, preference keys and the allowed tax years. It extends the shared constants class, so
 * callers can reach both sets of values through this one class name. Every value is set when the
 * class loads, including EXERCICIOS, which is computed from the clock at that moment.
 */
package br.gov.miterio.receita.irpf.util;

import br.gov.miterio.receita.rfb.util.ObfuscatedString;

import java.io.File;
import java.util.Calendar;

public class Constantes extends br.gov.miterio.receita.rfb.util.Constantes {

    public static final String NOME_APP = "IRPF";
    public static final String VERSAO_APP = "3.2";
    public static final String ORIGINAL = "ORIGI";
    public static final String RETIFICADORA = "RETIF";
    public static final String IRPF = "IRPF";
    public static final String IRPF_DEFAULT_PATH = "ArquivosRFB" + File.separator + "AppIRPF";
    public static final String SENDER_ID = "YOUR_SENDER_ID";
    public static final String TELA_RASCUNHO = "rascunho";
    public static final String TELA_DECLARACAO = "declaracao";
    public static final String EXIBE_MENSAGEM_DASHBOARD = "exibeMsgDashboard";
    public static final String EXIBE_MENSAGEM_RASCUNHO = "exibeMsgRascunho";
    public static final String EXIBE_MENSAGEM_DECLARACAO = "exibeMsgDeclaracao";
    /**
     * The SERVICO_ constants below are paths only, with no host; this base holds the scheme, host
     * and port.
     */
    public static final String SERVICOS_RFB_REST_BASE_URL = "https://servicos.example:443";
    public static final String SERVICO_IMPORTAR_DEC_REST = "/servicos-rfb/v2/IRPF/importar";
    public static final String SERVICO_VALIDAR_RASCUNHO_REST = "/servicos-rfb/v2/IRPF/verificar/rascunho";
    public static final String SERVICO_RECUPERAR_DECLARACAO_REST = "/servicos-rfb/v2/IRPF/recuperar/declaracao";
    public static final String SERVICO_GERAR_DECLARACAO_REST = "/servicos-rfb/v2/IRPF/gerar/semT9";
    public static final String SERVICO_IMPRIMIR_DEC_REST = "/servicos-rfb/v2/IRPF/visualizar/declaracao";
    public static final String SERVICO_ACOMPANHAR = "/servicos-rfb/v2/IRPF/acompanhar";
    public static final String SERVICO_GERAR_DARF = "/servicos-rfb/v2/IRPF/gerar/darf";
    public static final String SERVICO_CONSULTA_EXTRATO_IRPF_REST = "/servicos-rfb/v2/ExtratoIRPF/consultar/validacao";
    public static final String SERVICO_CONSULTA_EXTRATO_IRPF_HOM_REST = "/servicos-rfb/v2/ExtratoIRPF/consultar";
    public static final String SERVICO_DETALHE_EXTRATO_IRPF_REST = "/servicos-rfb/v2/ExtratoIRPF/detalhar";
    public static final String SERVICO_CRIPTOGRAFA_DEC_REST_2014 = "/servicos-rfb/v2/Util/encryptRC4";
    public static final String SERVICO_TOKEN = "/servicos-rfb/v2/Util/obter/tokenEcac";
    /**
     * These hold parameter names, not values.
     */
    public static final String PARAM_TOKEN = "private_token";
    public static final String PARAM_SENHA = "private_password";
    /**
     * Built once at class load by turning the long array into a string; the query text does not
     * appear here as a literal.
     */
    public static final String SELECT_TOKEN = new ObfuscatedString(new long[]{-6326912462788327993L,-5207233191667351478L,7991506725330535277L,2863291300836276271L,-5573012932479308789L,5989228937834023517L}).toString();
    public static final int MAX_HISTORICO_ACOMPANHAR_DECLARACAO = 40;
    public static final int MIN_CARACTERES_DARF = 8;
    public static final String SINCRONIZAR_DECLARACOES = "sincDeclaracoes";
    /**
     * The cpf is bound to the ? placeholder rather than joined into the SQL text.
     */
    public static final String SELECT_FAVORITO_CPF = "SELECT * FROM SituacaoDeclaracao WHERE cpf = ? ";
    /**
     * 150 × 1024 = 153600. The REC limit below uses the same value.
     */
    public static final int TAMANHO_MAXIMO_ARQUIVO_DEC = 150 * 1024;
    public static final int TAMANHO_MAXIMO_ARQUIVO_REC = 150 * 1024;
    public static final String NOTIFICATION_TOTAL_PUSHS_NAO_LIDOS = "totalPushs";
    public static final String BADGE_ACOMPANHAR_COUNT = "badge_acompanhar_count";
    public static final String EXERCICIO_RASCUNHO = "2017";
    /**
     * Computed once at class load from the current year. A process that keeps running into a new
     * year keeps the old list until it restarts.
     */
    public static final String[] EXERCICIOS = getExerciciosPermitidos();
    public static final int NOTIFICATION_ID = 100089;
    public static final String[] CPFS_HOMOLOGACAO = {"27924394087", "90396316034", "37098381349", "44150350000", "00096380080", "42230314904", "63612364049", "36379352015", "80126391068", "02140499069", "63941490044", "90793323053", "59195398015", "74789309053", "09295353838"};

    /**
     * Returns seven years, newest first: anoSeguinte holds the current year plus one, followed by
     * the six years below it. In 2024 the list is "2025" down to "2019".
     */
    private static final String[] getExerciciosPermitidos() {

        // The year comes from the device clock in its default time zone, so a wrong device date
        // shifts every entry.
        Calendar cal = Calendar.getInstance();
        int anoSeguinte = cal.get(Calendar.YEAR) + 1;
        String[] lista = new String[7];
        lista[0] = String.valueOf(anoSeguinte);

        // Indices 1 to 6 fill the remaining slots of the seven, so no entry is left null.
        for (int i = 1; i <= 6; i++) {
            lista[i] = String.valueOf(anoSeguinte - i);
        }

        return lista;
    }

}

/*
 * Substituto dos serviços da Receita (servicos-rfb e o autorizador do DEC on-line), escrito para
 * este projeto: os serviços reais não estão disponíveis aqui. Um pequeno servidor HTTP sobre o
 * com.sun.net.httpserver do JDK, em 127.0.0.1, que responde a cada caminho que o aplicativo chama.
 * Cada resposta é calculada do pedido e dos contribuintes de /servicosrfb/contribuintes.json, com os
 * códigos de rfb.model.CodigoRetorno quando algo está errado. Inicia sozinho com a porta como
 * argumento, ou no mesmo processo com iniciar(0).
 */
package servicosrfb;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;

public class ServidorServicos {

    private static final String BASE = "/servicos-rfb/v2/";
    private static final DateTimeFormatter DATA = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    private static final DateTimeFormatter HORA = DateTimeFormatter.ofPattern("HH:mm:ss");
    private static final DateTimeFormatter DATA_HORA = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");
    private static final String SEGREDO_TOKEN = ":servicosrfb";
    private static final String CHAVE_RC4 = "RFB-DEC-";
    private static final String TIMEOUT_IMPORTACAO = "600";

    private final Gson gson = new Gson();
    private final HttpServer servidor;
    private final ExecutorService executor;
    private final Map<String, Contribuinte> contribuintes = new LinkedHashMap<>();
    /** cpf -> ids de push registrados para acompanhar. */
    private final Map<String, Set<String>> acompanhamentos = new ConcurrentHashMap<>();
    /** cpf:exercicio -> "S" (rascunho on-line) ou "N" (declaração em andamento on-line). */
    private final Map<String, String> situacaoOnline = new ConcurrentHashMap<>();
    /** hash da importação -> cpf:exercicio. */
    private final Map<String, String> importacoes = new ConcurrentHashMap<>();
    private final List<JsonObject> avaliacoes = new ArrayList<>();

    // Dados do arquivo contribuintes.json
    static class Dados { List<Contribuinte> contribuintes; }

    static class Contribuinte {
        String cpf, nome, dataNascimento, palavraChave;
        List<Declaracao> declaracoes = new ArrayList<>();
    }

    static class Declaracao {
        int exercicio, retificadora, codigoSituacao;
        String tipo, dataEntrega, numeroRecibo, situacao, mensagem;
        String rendimentos, impostoDevido, impostoRetido;
        String banco, agencia, lote, disponivelEm, msgInfo, observacao, observacao2;
        List<Pendencia> pendencias = new ArrayList<>();
        DebitoDados debito;
        boolean rascunhoOnline, declaracaoOnline, alterada;
    }

    static class Pendencia { String titulo, texto; }

    static class DebitoDados {
        String numeroDebito, numeroProcesso, notificacao;
        List<CotaDados> cotas = new ArrayList<>();
    }

    static class CotaDados {
        String vencimento, dataVencimentoMultaOficio;
        boolean paga;
    }

    /** Resposta com código de erro; vira o JSON da resposta. */
    static class Erro extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final String codigo;
        final String mensagem;

        Erro(String codigo, String detalhe, boolean exibirMensagem) {
            super(detalhe);
            this.codigo = codigo;
            this.mensagem = exibirMensagem ? detalhe : null;
        }
    }

    private ServidorServicos(int porta) throws IOException {
        try (InputStreamReader leitor = new InputStreamReader(
                ServidorServicos.class.getResourceAsStream("/servicosrfb/contribuintes.json"), StandardCharsets.UTF_8)) {
            for (Contribuinte c : gson.fromJson(leitor, Dados.class).contribuintes) {
                contribuintes.put(c.cpf, c);
                for (Declaracao d : c.declaracoes) {
                    if (d.rascunhoOnline) {
                        situacaoOnline.put(c.cpf + ":" + d.exercicio, "S");
                    } else if (d.declaracaoOnline) {
                        situacaoOnline.put(c.cpf + ":" + d.exercicio, "N");
                    }
                }
            }
        }
        servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), porta), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "servicosrfb");
            t.setDaemon(true);
            return t;
        });
        servidor.setExecutor(executor);
        servidor.createContext("/", this::atender);
        servidor.start();
    }

    /** Inicia o servidor em 127.0.0.1; porta 0 escolhe uma porta livre. */
    public static ServidorServicos iniciar(int porta) throws IOException {
        return new ServidorServicos(porta);
    }

    /** Valor para a propriedade de sistema rfb.servidor. */
    public String getUrl() {
        return "http://127.0.0.1:" + servidor.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        ServidorServicos s = iniciar(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Serviços RFB (substituto) em " + s.getUrl());
    }

    private void atender(HttpExchange troca) throws IOException {
        String caminho = troca.getRequestURI().getPath();
        byte[] resposta;
        String tipo = "application/json; charset=UTF-8";
        try {
            if ("GET".equals(troca.getRequestMethod())) {
                resposta = paginaDecOnline(troca.getRequestURI().getRawQuery()).getBytes(StandardCharsets.UTF_8);
                tipo = "text/html; charset=UTF-8";
            } else {
                JsonObject corpo = lerCorpo(troca);
                Object retorno;
                try {
                    retorno = despachar(caminho, troca.getRequestURI().getRawQuery(), corpo);
                } catch (Erro e) {
                    Map<String, Object> erro = new LinkedHashMap<>();
                    erro.put("codigoRetorno", e.codigo);
                    erro.put("mensagemRetorno", e.mensagem);
                    erro.put("exception", e.getMessage());
                    retorno = erro;
                }
                if (retorno instanceof String) {
                    resposta = ((String) retorno).getBytes(StandardCharsets.UTF_8);
                    tipo = "text/html; charset=UTF-8";
                } else {
                    resposta = gson.toJson(retorno).getBytes(StandardCharsets.UTF_8);
                }
            }
            troca.getResponseHeaders().set("Content-Type", tipo);
            troca.sendResponseHeaders(200, resposta.length);
        } catch (RuntimeException e) {
            resposta = ("{\"codigoRetorno\":\"99\",\"exception\":" + gson.toJson(String.valueOf(e)) + "}")
                    .getBytes(StandardCharsets.UTF_8);
            troca.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            troca.sendResponseHeaders(200, resposta.length);
        }
        try (OutputStream saida = troca.getResponseBody()) {
            saida.write(resposta);
        }
    }

    private JsonObject lerCorpo(HttpExchange troca) throws IOException {
        byte[] bytes = lerTudo(troca.getRequestBody());
        String texto = new String(bytes, StandardCharsets.UTF_8).trim();
        if (texto.isEmpty()) {
            return new JsonObject();
        }
        if (texto.startsWith("{")) {
            return gson.fromJson(texto, JsonObject.class);
        }
        // Formulário do navegador (página de importação)
        JsonObject formulario = new JsonObject();
        for (String par : texto.split("&")) {
            String[] nv = par.split("=", 2);
            formulario.addProperty(URLDecoder.decode(nv[0], "UTF-8"), nv.length > 1 ? URLDecoder.decode(nv[1], "UTF-8") : "");
        }
        return formulario;
    }

    private static byte[] lerTudo(InputStream entrada) throws IOException {
        ByteArrayOutputStream saida = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int lidos;
        while ((lidos = entrada.read(buffer)) != -1) {
            saida.write(buffer, 0, lidos);
        }
        return saida.toByteArray();
    }

    private Object despachar(String caminho, String consulta, JsonObject p) throws IOException {
        switch (caminho.startsWith(BASE) ? caminho.substring(BASE.length()) : caminho) {
            case "Util/obter/tokenEcac":
                return obterToken(p);
            case "ExtratoIRPF/consultar/validacao":
                return consultarExtrato(p, true);
            case "ExtratoIRPF/consultar":
                return consultarExtrato(p, false);
            case "ExtratoIRPF/detalhar":
                return detalharExtrato(p);
            case "IRPF/acompanhar":
                return acompanhar(p);
            case "IRPF/gerar/darf":
                return gerarDarf(p);
            case "IRPF/verificar/rascunho":
                return verificarRascunho(p);
            case "IRPF/importar":
                return importar(p);
            case "IRPF/recuperar/declaracao":
                return recuperar(p);
            case "IRPF/gerar/semT9":
                return gerarSemT9(p);
            case "IRPF/visualizar/declaracao":
                return visualizar(p);
            case "Util/encryptRC4":
                return criptografar(p);
            case "Avaliacao/avaliar":
                return avaliar(p);
            default:
                if (p.has("hash")) {
                    return paginaImportacao(p);
                }
                if (p.has("op")) {
                    return autorizador(p);
                }
                if (consulta != null && consulta.contains("op=k")) {
                    String arquivo = texto(p, "arquivo");
                    return paginaDecOnline(consulta).replace("</p>", arquivo == null ? "</p>"
                            : " Declaração recebida: " + base64(arquivo).length + " bytes criptografados.</p>");
                }
                throw new Erro("01", "Serviço desconhecido: " + caminho, true);
        }
    }

    // ---------------------------------------------------------------- token e extrato

    private Map<String, Object> obterToken(JsonObject p) {
        String cpf = obrigatorio(p, "cpf", true);
        String senha = obrigatorio(p, "senha", true);
        Contribuinte c = contribuinte(cpf, true);
        if (!c.palavraChave.equals(senha)) {
            throw new Erro("0908", "Senha inválida para o CPF informado.", true);
        }
        Map<String, Object> r = ok();
        r.put("token", token(c));
        return r;
    }

    private Map<String, Object> consultarExtrato(JsonObject p, boolean validar) {
        Contribuinte c = contribuinte(obrigatorio(p, "cpf", false), true);
        if (validar) {
            validarToken(c, obrigatorio(p, "id", false), obrigatorio(p, "senha", false), "0901", "0908");
        }
        boolean acompanha = !acompanhamentos.getOrDefault(c.cpf, Set.of()).isEmpty();
        List<Map<String, Object>> lista = new ArrayList<>();
        List<String> alteradas = new ArrayList<>();
        for (Declaracao d : c.declaracoes) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("exercicioDeclaracao", d.exercicio);
            item.put("dataEntrega", d.dataEntrega);
            item.put("codigoSituacaoDeclaracao", d.codigoSituacao);
            item.put("situacaoDeclaracao", d.situacao);
            item.put("resultadoDeclaracao", resultado(d));
            item.put("textoResultadoDeclaracao", textoResultado(d));
            item.put("codigoExibicao", d.codigoSituacao);
            item.put("mensagem", d.situacao + ". " + d.mensagem);
            item.put("hash", hashDeclaracao(c, d));
            item.put("nd", d.numeroRecibo);
            lista.add(item);
            if (d.alterada) {
                alteradas.add(String.valueOf(d.exercicio));
            }
        }
        lista.sort((a, b) -> (Integer) b.get("exercicioDeclaracao") - (Integer) a.get("exercicioDeclaracao"));
        Map<String, Object> r = ok();
        r.put("nomeContribuinte", c.nome);
        r.put("cpf", c.cpf);
        r.put("listResultadoConsultaIRPFExtrato", lista);
        r.put("acompanhamento", acompanha ? 1 : 0);
        r.put("naoLido", acompanha && !alteradas.isEmpty() ? 1 : 0);
        r.put("exerciciosNotificacao", acompanha && !alteradas.isEmpty() ? String.join("|", alteradas) : null);
        return r;
    }

    private Map<String, Object> detalharExtrato(JsonObject p) {
        Contribuinte c = contribuinte(obrigatorio(p, "cpf", false), false);
        validarToken(c, obrigatorio(p, "id", false), obrigatorio(p, "senha", false), "0901", "02");
        Declaracao d = declaracao(c, obrigatorio(p, "exercicio", false), false);
        if (!hashDeclaracao(c, d).equals(texto(p, "hash")) || !d.numeroRecibo.equals(texto(p, "nd"))) {
            throw new Erro("03", "Declaração não encontrada para o hash e número informados.", false);
        }
        String resultado = resultado(d);
        boolean credito = "R".equals(resultado) && (d.codigoSituacao == 9 || d.codigoSituacao == 10);
        String[] titulos = new String[d.pendencias.size()];
        String[] textos = new String[d.pendencias.size()];
        for (int i = 0; i < titulos.length; i++) {
            titulos[i] = d.pendencias.get(i).titulo;
            textos[i] = d.pendencias.get(i).texto;
        }
        Map<String, Object> detalhe = new LinkedHashMap<>();
        detalhe.put("cpf", c.cpf);
        detalhe.put("cpfFormatado", cpfFormatado(c.cpf));
        detalhe.put("nomeContribuinte", c.nome);
        detalhe.put("codSituacao", String.valueOf(d.codigoSituacao));
        detalhe.put("descSituacao", d.situacao);
        detalhe.put("msgStatus", "<b>" + d.situacao + "</b><br/>" + d.mensagem);
        detalhe.put("msgRetorno", d.situacao + ". " + d.mensagem);
        detalhe.put("resultado", "<b>" + textoResultado(d) + "</b>");
        // Os textos que a declaração não tem não vão na resposta (null)
        detalhe.put("observacao", d.observacao);
        detalhe.put("observacao2", d.observacao2);
        detalhe.put("msgInfo", d.msgInfo);
        detalhe.put("quantidadeMalha", titulos.length > 0 ? String.valueOf(titulos.length) : null);
        detalhe.put("titulosMalha", titulos);
        detalhe.put("textosMalha", textos);
        detalhe.put("banco", credito ? vazio(d.banco) : "");
        detalhe.put("agencia", credito ? vazio(d.agencia) : "");
        detalhe.put("lote", credito ? vazio(d.lote) : "");
        detalhe.put("disponivelEm", credito ? vazio(d.disponivelEm) : "");
        detalhe.put("codRetorno", "00");
        Map<String, Object> r = ok();
        r.put("detalheIRPFExtrato", detalhe);
        r.put("debito", debito(c, d));
        r.put("listTitulosMalha", titulos);
        r.put("listTextosMalha", textos);
        return r;
    }

    private Map<String, Object> debito(Contribuinte c, Declaracao d) {
        Map<String, Object> debito = new LinkedHashMap<>();
        debito.put("exercicio", String.valueOf(d.exercicio));
        debito.put("cpf", c.cpf);
        if (d.debito == null || !"P".equals(resultado(d))) {
            debito.put("codRetorno", "03");
            debito.put("mensagemRetorno", "Não há débitos para a declaração do exercício " + d.exercicio + ".");
            return debito;
        }
        DebitoDados dd = d.debito;
        BigDecimal[] valores = valoresCotas(d);
        BigDecimal saldo = BigDecimal.ZERO;
        List<Map<String, Object>> cotas = new ArrayList<>();
        for (int i = 0; i < dd.cotas.size(); i++) {
            CotaDados cd = dd.cotas.get(i);
            int situacao = situacaoCota(cd);
            if (!cd.paga) {
                saldo = saldo.add(valores[i]);
            }
            Map<String, Object> cota = new LinkedHashMap<>();
            cota.put("numeroDebito", dd.numeroDebito);
            cota.put("numeroProcesso", dd.numeroProcesso);
            cota.put("numeroDeclaracao", d.numeroRecibo);
            cota.put("codigoReceita", "0211");
            cota.put("exercicio", String.valueOf(d.exercicio));
            cota.put("numeroComponente", i + 1);
            cota.put("notificacaoCota", "Quota " + (i + 1) + "/" + dd.cotas.size() + " do IRPF exercício");
            cota.put("dataVencimentoCota", cd.vencimento);
            cota.put("dataProrrogadaCota", cd.vencimento);
            cota.put("valorOriginario", moeda(valores[i]));
            cota.put("valorOriginarioCota", moeda(valores[i]));
            cota.put("valorSaldoCota", moeda(cd.paga ? BigDecimal.ZERO : valores[i]));
            cota.put("valorMulta", situacao == 14 ? moeda(multa(valores[i], data(cd.vencimento), LocalDate.now())) : "");
            cota.put("situacaoCota", situacao);
            cota.put("descricaoSituacaoCota", descricaoSituacaoCota(situacao));
            cota.put("dataVencimentoMultaOficio", cd.dataVencimentoMultaOficio == null ? "" : cd.dataVencimentoMultaOficio);
            cota.put("indicadorEncargo", situacao == 14 ? "S" : "N");
            cota.put("descricaoIndicadorEncargo", situacao == 14 ? "Com multa e juros de mora" : "Sem encargos");
            cota.put("alocacao", cd.paga ? "Pagamento alocado" : "");
            cotas.add(cota);
        }
        for (Map<String, Object> cota : cotas) {
            cota.put("saldoDevedorDebito", moeda(saldo));
        }
        debito.put("codRetorno", "00");
        debito.put("numeroDeclaracao", d.numeroRecibo);
        debito.put("periodoApuracao", "31/12/" + (d.exercicio - 1));
        debito.put("numeroDebito", dd.numeroDebito);
        debito.put("numeroProcesso", dd.numeroProcesso);
        debito.put("tipoNotificacao", "IRPF");
        debito.put("notificacao", dd.notificacao);
        debito.put("dataVencimentoNotificacao", dd.cotas.get(0).vencimento);
        debito.put("debitoAutomatico", "N");
        debito.put("situacaoDebito", saldo.signum() == 0 ? 12 : 11);
        debito.put("descricaoSituacaoDebito", saldo.signum() == 0 ? "Quitado" : "Devedor");
        debito.put("unidadeMonetaria", "R$");
        debito.put("descricaoUnidadeMonetaria", "Real");
        debito.put("quantidadeCotas", dd.cotas.size());
        debito.put("valorOriginarioDebito", moeda(valorResultado(d)));
        debito.put("saldoDevedorDebito", moeda(saldo));
        debito.put("cotas", cotas);
        return debito;
    }

    private Map<String, Object> acompanhar(JsonObject p) {
        Contribuinte c = contribuinte(obrigatorio(p, "cpf", false), false);
        String id = obrigatorio(p, "id", false);
        String operacao = texto(p, "operacao");
        Set<String> ids = acompanhamentos.computeIfAbsent(c.cpf, k -> ConcurrentHashMap.newKeySet());
        if ("I".equals(operacao)) {
            ids.add(id);
        } else if ("R".equals(operacao)) {
            ids.remove(id);
        } else {
            throw new Erro("01", "Operação inválida: " + operacao, false);
        }
        return ok();
    }

    // ---------------------------------------------------------------- DARF

    private Map<String, Object> gerarDarf(JsonObject p) {
        Contribuinte c = contribuinte(obrigatorio(p, "cpf", false), false);
        validarToken(c, obrigatorio(p, "id", false), obrigatorio(p, "senha", false), "02", "02");
        String numeroDebito = obrigatorio(p, "numeroDebito", false);
        int componente;
        LocalDate pagamento;
        try {
            componente = Integer.parseInt(obrigatorio(p, "numeroComponente", false).trim());
            pagamento = data(obrigatorio(p, "dataPagamentoDarf", false));
        } catch (RuntimeException e) {
            throw new Erro("03", "Data de pagamento ou quota inválida.", true);
        }
        Declaracao d = null;
        for (Declaracao x : c.declaracoes) {
            if (x.debito != null && x.debito.numeroDebito.equals(numeroDebito)) {
                d = x;
            }
        }
        if (d == null || componente < 1 || componente > d.debito.cotas.size()) {
            throw new Erro("03", "Débito ou quota não encontrado para o CPF informado.", true);
        }
        CotaDados cd = d.debito.cotas.get(componente - 1);
        if (cd.paga) {
            throw new Erro("03", "A quota " + componente + " já está paga.", true);
        }
        if (pagamento.isBefore(LocalDate.now())) {
            throw new Erro("03", "A data de pagamento não pode ser anterior à data atual.", true);
        }
        BigDecimal principal = valoresCotas(d)[componente - 1];
        LocalDate vencimento = data(cd.vencimento);
        BigDecimal multa = multa(principal, vencimento, pagamento);
        BigDecimal juros = BigDecimal.ZERO;
        if (pagamento.isAfter(vencimento)) {
            // Interest is a flat 1% for each calendar month after the due month. For example, due
            // 31/03 and paid 02/05 gives 2 months, so 2% of the principal. The Receita charges the
            // accumulated Selic rate plus 1% for the month of payment.
            long meses = ChronoUnit.MONTHS.between(vencimento.withDayOfMonth(1), pagamento.withDayOfMonth(1));
            juros = principal.multiply(new BigDecimal("0.01")).multiply(BigDecimal.valueOf(meses))
                    .setScale(2, RoundingMode.HALF_UP);
        }
        int situacao = situacaoCota(cd);
        Map<String, Object> r = ok();
        r.put("cpf", c.cpf);
        r.put("numero", componente);
        r.put("nomeContribuinte", c.nome);
        r.put("dataVencimento", cd.vencimento);
        r.put("referencia", numeroDebito);
        r.put("periodoApuracao", "31/12/" + (d.exercicio - 1));
        r.put("valorPrincipal", moeda(principal));
        r.put("valorMulta", moeda(multa));
        r.put("valorJuros", moeda(juros));
        r.put("valorTotal", moeda(principal.add(multa).add(juros)));
        r.put("descricaoSituacaoCota", descricaoSituacaoCota(situacao));
        r.put("codigoReceita", "0211");
        r.put("dataPagamento", DATA.format(pagamento));
        r.put("situacaoCota", situacao);
        r.put("valorCota", moeda(principal));
        return r;
    }

    /** Multa de mora: 0,33% por dia de atraso, até 20%. */
    private static BigDecimal multa(BigDecimal principal, LocalDate vencimento, LocalDate pagamento) {
        long dias = ChronoUnit.DAYS.between(vencimento, pagamento);
        if (dias <= 0) {
            return BigDecimal.ZERO.setScale(2);
        }
        BigDecimal taxa = new BigDecimal("0.0033").multiply(BigDecimal.valueOf(dias)).min(new BigDecimal("0.20"));
        return principal.multiply(taxa).setScale(2, RoundingMode.HALF_UP);
    }

    private static int situacaoCota(CotaDados cd) {
        if (cd.paga) {
            return 12;
        }
        return data(cd.vencimento).isBefore(LocalDate.now()) ? 14 : 11;
    }

    private static String descricaoSituacaoCota(int situacao) {
        return situacao == 12 ? "Quitada" : situacao == 14 ? "Em atraso" : "A vencer";
    }

    /** O saldo a pagar dividido pelas quotas; os centavos que sobram vão para a primeira. */
    private static BigDecimal[] valoresCotas(Declaracao d) {
        int n = d.debito.cotas.size();
        BigDecimal total = valorResultado(d);
        // The debt is split into equal quotas with the leftover cents in the first one, and no
        // interest is added to later quotas. For example, 100.01 in 3 quotas gives 33.35, 33.33
        // and 33.33. Under the Receita's rules, quotas from the second one on carry Selic
        // interest.
        BigDecimal cota = total.divide(BigDecimal.valueOf(n), 2, RoundingMode.DOWN);
        BigDecimal[] valores = new BigDecimal[n];
        for (int i = 0; i < n; i++) {
            valores[i] = cota;
        }
        valores[0] = total.subtract(cota.multiply(BigDecimal.valueOf(n - 1)));
        return valores;
    }

    // ---------------------------------------------------------------- serviços da DEC

    private Map<String, Object> verificarRascunho(JsonObject p) {
        String cpf = obrigatorio(p, "cpf", true);
        String exercicio = obrigatorio(p, "exercicio", true);
        String situacao = situacaoOnline.get(cpf + ":" + exercicio);
        if (situacao == null) {
            throw new Erro("15", "Não há rascunho nem declaração on-line para o CPF e o exercício " + exercicio + ".", true);
        }
        Map<String, Object> r = ok();
        r.put("conteudo", situacao);
        return r;
    }

    private Map<String, Object> importar(JsonObject p) {
        String[] linhas = linhasDec(obrigatorio(p, "dec", true));
        String cpf = linhas[0].substring(21, 32);
        String exercicio = linhas[0].substring(8, 12);
        if (!cpf.equals(texto(p, "cpf") == null ? cpf : texto(p, "cpf"))) {
            throw new Erro("02", "O CPF da declaração não é o CPF informado.", true);
        }
        String palavraChave = texto(p, "palavraChave");
        if (palavraChave != null && !palavraChave.isEmpty() && palavraChave.length() < 8) {
            throw new Erro("01", "A palavra-chave deve conter pelo menos 8 caracteres.", true);
        }
        String hash = sha256(cpf + exercicio + String.join("", linhas) + System.nanoTime()).substring(0, 32);
        // Only cpf:exercicio is kept under the hash, and the file's records are dropped. So the
        // import page can confirm the import but cannot show any of the declaration's data.
        importacoes.put(hash, cpf + ":" + exercicio);
        boolean rascunho = "S".equals(situacaoOnline.get(cpf + ":" + exercicio));
        situacaoOnline.put(cpf + ":" + exercicio, rascunho && "true".equals(texto(p, "mergeRascunho")) ? "S" : "N");
        Map<String, Object> r = ok();
        r.put("hash", hash);
        r.put("timeout", TIMEOUT_IMPORTACAO);
        return r;
    }

    private Map<String, Object> recuperar(JsonObject p) {
        Contribuinte c = contribuinte(obrigatorio(p, "cpf", true), true);
        Declaracao d = declaracao(c, obrigatorio(p, "exercicio", true), true);
        if (!c.palavraChave.equals(obrigatorio(p, "palavraChave", true))) {
            throw new Erro("0908", "Palavra-chave inválida.", true);
        }
        Map<String, Object> r = ok();
        r.put("conteudo", Base64.getEncoder().encodeToString(arquivoDec(c, d, true)));
        return r;
    }

    private Map<String, Object> gerarSemT9(JsonObject p) {
        Contribuinte c = contribuinte(obrigatorio(p, "cpf", true), true);
        Declaracao d = declaracao(c, obrigatorio(p, "exercicio", true), true);
        if (!obrigatorio(p, "texto", true).trim().matches("\\d{1,10}")) {
            throw new Erro("01", "Hash da declaração inválido.", true);
        }
        Map<String, Object> r = ok();
        r.put("conteudo", Base64.getEncoder().encodeToString(arquivoDec(c, d, true)));
        return r;
    }

    private Map<String, Object> visualizar(JsonObject p) {
        String[] linhas = linhasDec(obrigatorio(p, "dec", true));
        String cabecalho = linhas[0];
        String cpf = cabecalho.substring(21, 32);
        String exercicio = cabecalho.substring(8, 12);
        String nome = cabecalho.length() >= 99 ? cabecalho.substring(39, 99).trim() : "";
        String recibo = cabecalho.length() >= 174 ? cabecalho.substring(164, 174).trim() : "";
        String rec = texto(p, "rec");
        // The PDF is only a one-page text summary of the header and records 17, 18 and R9, not a
        // print of the whole declaration.
        List<String> texto = new ArrayList<>();
        boolean eRecibo = rec != null && !rec.isEmpty();
        texto.add(eRecibo ? "RECIBO DE ENTREGA DA DECLARAÇÃO DE AJUSTE ANUAL" : "DECLARAÇÃO DE AJUSTE ANUAL - IMPOSTO DE RENDA PESSOA FÍSICA");
        texto.add("Exercício " + exercicio + " - Ano-calendário " + (Integer.parseInt(exercicio) - 1));
        texto.add("");
        texto.add("Nome: " + nome);
        texto.add("CPF: " + cpfFormatado(cpf));
        texto.add("Declaração " + (cabecalho.charAt(20) == '0' ? "original" : "retificadora"));
        if (!recibo.isEmpty()) {
            texto.add("Número do recibo: " + recibo);
        }
        texto.add("");
        for (int i = 1; i < linhas.length; i++) {
            String linha = linhas[i];
            if (linha.startsWith("17")) {
                texto.add("Rendimentos tributáveis: R$ " + moeda(centavos(linha.substring(2, 15))));
            } else if (linha.startsWith("18")) {
                texto.add("Imposto devido: R$ " + moeda(centavos(linha.substring(2, 15))));
                texto.add("Imposto retido na fonte: R$ " + moeda(centavos(linha.substring(15, 28))));
                BigDecimal saldo = centavos(linha.substring(15, 28)).subtract(centavos(linha.substring(2, 15)));
                texto.add(saldo.signum() > 0 ? "Imposto a restituir: R$ " + moeda(saldo)
                        : saldo.signum() < 0 ? "Saldo de imposto a pagar: R$ " + moeda(saldo.negate())
                        : "Sem saldo de imposto a pagar ou a restituir");
            } else if (linha.startsWith("R9")) {
                texto.add("Entregue em " + linha.substring(12, 14) + "/" + linha.substring(14, 16) + "/" + linha.substring(16, 20));
            }
        }
        if (eRecibo) {
            texto.add("");
            String[] registros = new String(base64(rec), StandardCharsets.ISO_8859_1).split("\r?\n");
            if (!registros[0].startsWith(cpf)) {
                throw new Erro("02", "O recibo não é da declaração informada.", true);
            }
            texto.add("Recibo com " + registros.length + " registro(s), emitido em " + DATA.format(LocalDate.now()) + ".");
        }
        Map<String, Object> r = ok();
        r.put("conteudo", Base64.getEncoder().encodeToString(pdf(texto)));
        return r;
    }

    private Map<String, Object> criptografar(JsonObject p) {
        byte[] dec = base64(obrigatorio(p, "dec", true));
        String cpf = texto(p, "cpf");
        if (cpf == null && dec.length > 32) {
            cpf = new String(dec, 21, 11, StandardCharsets.ISO_8859_1);
        }
        Map<String, Object> r = ok();
        r.put("conteudo", Base64.getEncoder().encodeToString(rc4((CHAVE_RC4 + cpf).getBytes(StandardCharsets.UTF_8), dec)));
        return r;
    }

    // ---------------------------------------------------------------- DEC on-line e avaliação

    /** op=d devolve a data e hora atuais (dt) no formato dd/MM/yyyy HH:mm que o aplicativo usa na chave. */
    private Map<String, Object> autorizador(JsonObject p) {
        if (!"d".equals(texto(p, "op"))) {
            throw new Erro("01", "Operação do autorizador inválida: " + texto(p, "op"), true);
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("dt", DATA_HORA.format(LocalDateTime.now()));
        r.put("v", texto(p, "v"));
        return r;
    }

    private String paginaDecOnline(String consulta) throws IOException {
        Map<String, String> q = new LinkedHashMap<>();
        if (consulta != null) {
            for (String par : consulta.split("&")) {
                String[] nv = par.split("=", 2);
                q.put(nv[0], nv.length > 1 ? URLDecoder.decode(nv[1], "UTF-8") : "");
            }
        }
        boolean chaveValida = "k".equals(q.get("op")) && q.getOrDefault("k", "").matches("[0-9a-f]{32}");
        // Access is granted for any op=k whose k is 32 lowercase hex digits, and v is echoed back,
        // so v=2 gives "versão 2". Nothing links k to the time given by op=d, and no declaration
        // form follows the page.
        return "<html><body><h1>DEC on-line</h1><p>"
                + (chaveValida ? "Acesso autorizado (versão " + q.get("v") + ")." : "Chave de acesso inválida.")
                + "</p></body></html>";
    }

    private String paginaImportacao(JsonObject p) {
        String sessao = importacoes.get(texto(p, "hash"));
        if (sessao == null) {
            return "<html><body><h1>DEC on-line</h1><p>Importação não encontrada ou expirada.</p></body></html>";
        }
        String[] cpfExercicio = sessao.split(":");
        Contribuinte c = contribuintes.get(cpfExercicio[0]);
        return "<html><body><h1>DEC on-line</h1><p>Declaração " + cpfExercicio[1] + " de "
                + (c != null ? c.nome : cpfFormatado(cpfExercicio[0])) + " importada.</p></body></html>";
    }

    private Map<String, Object> avaliar(JsonObject p) {
        obrigatorio(p, "aplicativo", true);
        obrigatorio(p, "versao", true);
        if (p.has("servicos") && p.get("servicos").isJsonArray()) {
            for (JsonElement e : p.getAsJsonArray("servicos")) {
                for (String campo : new String[]{"ratingClarezaInformacoes", "ratingFacilidadeNavegacao"}) {
                    JsonElement nota = e.getAsJsonObject().get(campo);
                    if (nota != null && !nota.isJsonNull() && (nota.getAsDouble() < 0 || nota.getAsDouble() > 5)) {
                        throw new Erro("01", "Nota fora da escala de 0 a 5.", true);
                    }
                }
            }
        }
        synchronized (avaliacoes) {
            // Evaluations are held only in this in-memory list and never read back, so they are
            // lost when the process ends.
            avaliacoes.add(p);
        }
        Map<String, Object> r = ok();
        LocalDateTime agora = LocalDateTime.now();
        r.put("dataConsulta", DATA.format(agora));
        r.put("horaConsulta", HORA.format(agora));
        return r;
    }

    // ---------------------------------------------------------------- arquivo DEC e PDF

    /**
     * Cabeçalho de 174 posições (ver DECUtil), registros 16, 17 e 18, T9 (totais), R9 (recibo) e o
     * rodapé. O CRC do cabeçalho é o CRC-32 encadeado até o registro 18; o do rodapé, até o R9.
     */
    private static byte[] arquivoDec(Contribuinte c, Declaracao d, boolean comT9) {
        List<String> linhas = new ArrayList<>();
        linhas.add("16" + c.cpf + campo(c.nome, 60) + c.dataNascimento.replace("/", ""));
        linhas.add("17" + numero(centavos(d.rendimentos), 13));
        linhas.add("18" + numero(centavos(d.impostoDevido), 13) + numero(centavos(d.impostoRetido), 13));
        CRC32 crc = new CRC32();
        for (String linha : linhas) {
            crc.update(linha.getBytes(StandardCharsets.ISO_8859_1));
        }
        long crcCabecalho = crc.getValue();
        if (comT9) {
            linhas.add("T9" + numero(centavos(d.rendimentos), 13) + numero(centavos(d.impostoDevido), 13)
                    + numero(centavos(d.impostoRetido), 13));
        }
        linhas.add("R9" + d.numeroRecibo + d.dataEntrega.replace("/", ""));
        for (String linha : linhas.subList(3, linhas.size())) {
            crc.update(linha.getBytes(StandardCharsets.ISO_8859_1));
        }
        String tipo = "S".equals(d.tipo) ? "0020" : "E".equals(d.tipo) ? "0021" : "0000";
        String cabecalho = "IRPF    " + d.exercicio + (d.exercicio - 1) + tipo + d.retificadora + c.cpf + campo("", 7)
                + campo(c.nome, 60) + "  " + numero(BigDecimal.valueOf(crcCabecalho), 10) + campo("", 53) + d.numeroRecibo;
        StringBuilder arquivo = new StringBuilder(cabecalho).append("\r\n");
        for (String linha : linhas) {
            arquivo.append(linha).append("\r\n");
        }
        arquivo.append(campo("FIM", 16)).append(numero(BigDecimal.valueOf(crc.getValue()), 10)).append("\r\n");
        return arquivo.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String[] linhasDec(String base64) {
        String conteudo = new String(base64(base64), StandardCharsets.ISO_8859_1);
        String[] linhas = conteudo.split("\r?\n");
        if (linhas[0].length() < 32 || !linhas[0].regionMatches(true, 0, "IRPF", 0, 4)
                || !linhas[0].substring(8, 12).matches("\\d{4}")) {
            throw new Erro("01", "O arquivo informado não é uma declaração IRPF.", true);
        }
        return linhas;
    }

    /** PDF de uma página, Helvetica, uma linha de texto por item. */
    private static byte[] pdf(List<String> texto) {
        StringBuilder conteudo = new StringBuilder("BT /F1 11 Tf 50 800 Td 14 TL\n");
        for (String linha : texto) {
            conteudo.append('(').append(linha.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)"))
                    .append(") Tj T*\n");
        }
        conteudo.append("ET\n");
        byte[] fluxo = conteudo.toString().getBytes(StandardCharsets.ISO_8859_1);
        String[] objetos = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
                "<< /Length " + fluxo.length + " >>\nstream\n" + new String(fluxo, StandardCharsets.ISO_8859_1) + "endstream"
        };
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] posicoes = new int[objetos.length];
        for (int i = 0; i < objetos.length; i++) {
            posicoes[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objetos[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objetos.length + 1).append("\n0000000000 65535 f \n");
        for (int posicao : posicoes) {
            pdf.append(String.format("%010d 00000 n \n", posicao));
        }
        pdf.append("trailer\n<< /Size ").append(objetos.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static byte[] rc4(byte[] chave, byte[] dados) {
        int[] s = new int[256];
        for (int i = 0; i < 256; i++) {
            s[i] = i;
        }
        for (int i = 0, j = 0; i < 256; i++) {
            j = (j + s[i] + (chave[i % chave.length] & 0xff)) & 0xff;
            int t = s[i]; s[i] = s[j]; s[j] = t;
        }
        byte[] saida = new byte[dados.length];
        for (int k = 0, i = 0, j = 0; k < dados.length; k++) {
            i = (i + 1) & 0xff;
            j = (j + s[i]) & 0xff;
            int t = s[i]; s[i] = s[j]; s[j] = t;
            saida[k] = (byte) (dados[k] ^ s[(s[i] + s[j]) & 0xff]);
        }
        return saida;
    }

    // ---------------------------------------------------------------- apoio

    private static Map<String, Object> ok() {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("codigoRetorno", "00");
        LocalDateTime agora = LocalDateTime.now();
        r.put("dataConsulta", DATA.format(agora));
        r.put("horaConsulta", HORA.format(agora));
        return r;
    }

    private static String texto(JsonObject p, String campo) {
        JsonElement e = p.get(campo);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static String obrigatorio(JsonObject p, String campo, boolean exibirMensagem) {
        String valor = texto(p, campo);
        if (valor == null || valor.trim().isEmpty()) {
            throw new Erro("01", "Parâmetro não informado: " + campo, exibirMensagem);
        }
        return valor;
    }

    private Contribuinte contribuinte(String cpf, boolean exibirMensagem) {
        Contribuinte c = contribuintes.get(cpf.replaceAll("[.-]", ""));
        if (c == null) {
            throw new Erro("03", "CPF não encontrado na base de contribuintes.", exibirMensagem);
        }
        return c;
    }

    private static Declaracao declaracao(Contribuinte c, String exercicio, boolean exibirMensagem) {
        for (Declaracao d : c.declaracoes) {
            if (String.valueOf(d.exercicio).equals(exercicio.trim())) {
                return d;
            }
        }
        throw new Erro("03", "Não há declaração transmitida para o exercício " + exercicio + ".", exibirMensagem);
    }

    /**
     * O token (id) tem de ser o do CPF e a senha a palavra-chave do contribuinte. Só a consulta
     * (0901/0908) leva mensagem; detalhar e DARF respondem só com o código.
     */
    private static void validarToken(Contribuinte c, String id, String senha, String codigoToken, String codigoSenha) {
        boolean exibir = "0908".equals(codigoSenha);
        if (!token(c).equals(id)) {
            throw new Erro(codigoToken, "Token excluído ou inválido para o CPF. Ative o dispositivo novamente.", exibir);
        }
        if (!c.palavraChave.equals(senha)) {
            throw new Erro(codigoSenha, "Palavra-chave inválida.", exibir);
        }
    }

    private static String token(Contribuinte c) {
        return sha256(c.cpf + ":" + c.palavraChave + SEGREDO_TOKEN).substring(0, 32);
    }

    private static String hashDeclaracao(Contribuinte c, Declaracao d) {
        return sha256(c.cpf + d.exercicio + d.numeroRecibo).substring(0, 16);
    }

    /** A tela passa estes textos por Html.fromHtml, que não aceita null. */
    private static String vazio(String valor) {
        return valor == null ? "" : valor;
    }

    private static BigDecimal valorResultado(Declaracao d) {
        return new BigDecimal(d.impostoRetido).subtract(new BigDecimal(d.impostoDevido)).abs();
    }

    /** R: a restituir, P: a pagar, S: sem saldo. */
    private static String resultado(Declaracao d) {
        int sinal = new BigDecimal(d.impostoRetido).compareTo(new BigDecimal(d.impostoDevido));
        return sinal > 0 ? "R" : sinal < 0 ? "P" : "S";
    }

    private static String textoResultado(Declaracao d) {
        switch (resultado(d)) {
            case "R":
                return "Imposto a restituir: R$ " + moeda(valorResultado(d));
            case "P":
                return "Imposto a pagar: R$ " + moeda(valorResultado(d))
                        + (d.debito != null ? " em " + d.debito.cotas.size() + " quota(s)" : "");
            default:
                return "Sem saldo de imposto a pagar ou a restituir";
        }
    }

    private static String moeda(BigDecimal valor) {
        DecimalFormat f = new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(new Locale("pt", "BR")));
        return f.format(valor.setScale(2, RoundingMode.HALF_UP));
    }

    private static BigDecimal centavos(String valor) {
        String v = valor.trim();
        return v.contains(".") ? new BigDecimal(v) : new BigDecimal(v).movePointLeft(2);
    }

    private static String numero(BigDecimal valor, int tamanho) {
        String digitos = valor.scale() > 0 ? valor.movePointRight(2).toBigInteger().toString() : valor.toBigInteger().toString();
        return String.format("%" + tamanho + "s", digitos).replace(' ', '0');
    }

    private static String campo(String valor, int tamanho) {
        return String.format("%-" + tamanho + "." + tamanho + "s", valor);
    }

    private static LocalDate data(String valor) {
        return LocalDate.parse(valor.trim(), DATA);
    }

    private static String cpfFormatado(String cpf) {
        return cpf.substring(0, 3) + "." + cpf.substring(3, 6) + "." + cpf.substring(6, 9) + "-" + cpf.substring(9);
    }

    private static byte[] base64(String valor) {
        try {
            return Base64.getMimeDecoder().decode(valor);
        } catch (IllegalArgumentException e) {
            throw new Erro("01", "Conteúdo Base64 inválido.", true);
        }
    }

    private static String sha256(String valor) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(valor.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Stores declarations and finds their receipts by the four identifying fields, and imports .dec
 * and .rec files found on external storage. It also wraps the declaration web services. Every
 * service call goes through enviar, which builds the URL and fixed header and turns transport
 * failures into exceptions. Most calls then pass the reply to validarRetorno, which maps error
 * codes to the exceptions the screens handle. recibo is transient and is filled by the list
 * methods with one receipt query per declaration.
 */
package br.gov.miterio.receita.irpf.model;

import android.os.Environment;
import android.util.Base64;

import br.gov.miterio.receita.irpf.exception.ErroInternoGrandePorteException;
import br.gov.miterio.receita.irpf.model.parametros.DECParam;
import br.gov.miterio.receita.irpf.util.Constantes;
import br.gov.miterio.receita.irpf.util.DECFilter;
import br.gov.miterio.receita.irpf.util.DECUtil;
import br.gov.miterio.receita.irpf.util.RECUtil;
import br.gov.miterio.receita.rfb.exception.AmbienteIndisponivelException;
import br.gov.miterio.receita.rfb.exception.ErroGenericoServidorException;
import br.gov.miterio.receita.rfb.exception.ParametrosInformadosNaoInformadosException;
import br.gov.miterio.receita.rfb.exception.TimeoutException;
import br.gov.miterio.receita.rfb.exception.UsuarioSemPermissaoDeAcessoException;
import br.gov.miterio.receita.rfb.model.CodigoRetorno;
import br.gov.miterio.receita.rfb.model.HeaderPadrao;
import br.gov.miterio.receita.rfb.model.RetornoPadrao;
import br.gov.miterio.receita.rfb.util.URLConnectionUtil;

import com.alienlabz.activerecord.Model;
import com.alienlabz.annotation.Transient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * <p>Declaração (arquivo .DEC) guardada no aparelho, com o seu recibo (REC) quando houver.</p>
 *
 * <p>Uma declaração é identificada pelo CPF, exercício, tipo e indicador de retificadora, os
 * mesmos dados que formam o nome dos arquivos gerados pelo aplicativo.</p>
 */
public class DEC extends Model {

    /**
     * Condição que liga uma declaração ao banco e ao seu recibo.
     */
    @Transient
    private static final String CONDICAO_DECLARACAO = "cpf = ? AND exercicio = ? AND tipoDeclaracao = ? AND indicadorRetificadora = ?";

    /**
     * Pastas do aplicativo onde ficam os arquivos copiados/importados e os recuperados.
     */
    @Transient
    private static final String[] PASTAS = {"MeuImpostoDeRenda", Constantes.IRPF_DEFAULT_PATH};

    public String cpf;

    public String exercicio;

    public String nomeContribuite;

    /**
     * A (ajuste anual), S (saída definitiva) ou E (espólio).
     */
    public String tipoDeclaracao;

    /**
     * 0 para original, 1 para retificadora.
     */
    public int indicadorRetificadora;

    /**
     * Conteúdo do arquivo em Base64.
     */
    public String base64;

    public String filePath;

    @Transient
    public REC recibo;

    /**
     * Declarações guardadas no banco, cada uma com o seu recibo. Na tela de rascunho, só as do
     * exercício que pode ser importado para o rascunho.
     */
    public static List<DEC> obterDECs(String tela) {
        List<DEC> listDEC = null;
        // Only TELA_RASCUNHO selects the draft filter; any other value, including null, gets every
        // row.
        if (Constantes.TELA_RASCUNHO.equals(tela)) {
            // Only rows of the exercise that can be imported into a draft are kept, ordered by
            // contributor name.
            listDEC = Model.where(DEC.class, "exercicio = ? ORDER BY nomeContribuite", Constantes.EXERCICIO_RASCUNHO);
        } else {
            // Other screens get every row, newest exercise first; 1=1 is a filler condition so
            // ordering can pass through where.
            listDEC = Model.where(DEC.class, " 1=1 ORDER BY exercicio DESC, nomeContribuite");
        }

        // One receipt query runs per declaration; declarations without a receipt keep recibo null.
        for (DEC dec : listDEC) {
            dec.recibo = obterREC(dec);
        }
        return listDEC;
    }

    /**
     * Lê os arquivos .dec e .rec das pastas do aplicativo (e subpastas). Os válidos por DECUtil e
     * RECUtil que ainda não estão no banco são gravados; um arquivo inválido fica de fora.
     * Retorna as declarações válidas lidas, cada uma com o seu recibo.
     */
    public static List<DEC> obterDECDoSistemaDeArquivos() {
        List<File> arquivos = new ArrayList<File>();
        // Both folders are searched under the external storage root; a folder that is missing
        // simply adds nothing.
        for (String pasta : PASTAS) {
            listarArquivos(new File(Environment.getExternalStorageDirectory(), pasta), arquivos);
        }

        List<DEC> listDEC = new ArrayList<DEC>();
        for (File arquivo : arquivos) {
            try {
                // The extension check ignores case, so NAME.DEC also counts; every other listed
                // file is tried as a receipt.
                if (arquivo.getName().toLowerCase().endsWith(".dec")) {
                    // validarDEC returns null for a file it rejects, and that file is then skipped
                    // without error.
                    DEC dec = DECUtil.validarDEC(arquivo);
                    if (dec != null) {
                        // Lido depois da validação, que pode ter regerado o arquivo.
                        dec.base64 = Base64.encodeToString(FileUtils.readFileToByteArray(arquivo), Base64.DEFAULT);
                        // filePath records where this copy was found.
                        dec.filePath = arquivo.getPath();
                        // A declaration already in the table is returned but not saved again, so
                        // its stored filePath and content stay as first imported.
                        if (!isDEC(dec)) {
                            dec.save();
                        }
                        listDEC.add(dec);
                    }
                } else {
                    REC rec = RECUtil.validarREC(arquivo);
                    if (rec != null) {
                        // As with the declaration, the receipt content is read into Base64 after
                        // validation.
                        rec.base64 = Base64.encodeToString(FileUtils.readFileToByteArray(arquivo), Base64.DEFAULT);
                        rec.filePath = arquivo.getPath();
                        // Receipts are deduplicated by the same four fields, so a second file for
                        // the same receipt is ignored.
                        if (Model.where(REC.class, CONDICAO_DECLARACAO, rec.cpf, rec.exercicio, rec.tipoDeclaracao,
                                String.valueOf(rec.indicadorRetificadora)).isEmpty()) {
                            rec.save();
                        }
                    }
                }
            } catch (Exception e) {
                // Arquivo ilegível ou fora do formato: fica de fora.
                e.printStackTrace();
            }
        }

        // Receipts are matched only after all files are handled, so a receipt read after its
        // declaration is still attached.
        for (DEC dec : listDEC) {
            dec.recibo = obterREC(dec);
        }
        return listDEC;
    }

    private static void listarArquivos(File pasta, List<File> arquivos) {
        // listFiles returns null for a missing or unreadable folder, which the check below skips;
        // recursion only reaches subfolders that the filter accepts.
        File[] lista = pasta.listFiles(new DECFilter());
        if (lista != null) {
            for (File arquivo : lista) {
                if (arquivo.isDirectory()) {
                    listarArquivos(arquivo, arquivos);
                } else {
                    arquivos.add(arquivo);
                }
            }
        }
    }

    private static REC obterREC(DEC dec) {
        List<REC> listREC = Model.where(REC.class, CONDICAO_DECLARACAO, dec.cpf, dec.exercicio, dec.tipoDeclaracao,
                String.valueOf(dec.indicadorRetificadora));
        // If several rows match, the first one returned is used.
        return listREC.isEmpty() ? null : listREC.get(0);
    }

    /**
     * Indica se a declaração (mesmo CPF, exercício, tipo e indicador de retificadora) já está no
     * banco.
     */
    public static boolean isDEC(DEC dec) {
        // indicadorRetificadora is passed as text, like the other query arguments.
        return !Model.where(DEC.class, CONDICAO_DECLARACAO, dec.cpf, dec.exercicio, dec.tipoDeclaracao,
                String.valueOf(dec.indicadorRetificadora)).isEmpty();
    }

    /**
     * Verifica se há rascunho ou declaração on-line para o CPF e exercício. Código 15: não há
     * (importa direto); código 00: há, e conteudo diz "S" se for rascunho.
     */
    public static RetornoPadrao verificarRascunho(DEC dec) {
        DECParam param = new DECParam();
        param.cpf = dec.cpf;
        param.exercicio = dec.exercicio;

        RetornoPadrao retorno = enviar(Constantes.SERVICO_VALIDAR_RASCUNHO_REST, param);
        // Code 15 means nothing exists online, which is a normal answer, so it is returned
        // unvalidated; any other code goes through the usual checks.
        if (!CodigoRetorno.ERRO_15.getValue().equals(retorno.codigoRetorno)) {
            validarRetorno(retorno);
        }
        return retorno;
    }

    /**
     * Envia a declaração ao serviço de importação. O retorno traz hash e timeout, que o
     * formulário do DEC on-line usa para buscá-la.
     */
    public static RetornoPadrao importarDeclaracao(DEC dec, String palavraChave, String mergeRascunho) {
        // The whole declaration content is sent, together with the keyword and the draft-merge
        // choice made by the caller.
        DECParam param = new DECParam();
        param.cpf = dec.cpf;
        param.exercicio = dec.exercicio;
        param.dec = dec.base64;
        param.palavraChave = palavraChave;
        param.mergeRascunho = mergeRascunho;

        RetornoPadrao retorno = enviar(Constantes.SERVICO_IMPORTAR_DEC_REST, param);
        validarRetorno(retorno);
        return retorno;
    }

    /**
     * Recupera a declaração transmitida. O conteudo do retorno é o arquivo DEC em Base64.
     */
    public static RetornoPadrao recuperarDeclaracao(String cpf, String exercicio, String palavraChave) {
        DECParam param = new DECParam();
        // Strips the dots and the hyphen from a formatted CPF: 123.456.789-01 becomes 12345678901.
        param.cpf = cpf.replaceAll("\\.", "").replace("-", "");
        param.exercicio = exercicio;
        param.palavraChave = palavraChave;

        RetornoPadrao retorno = enviar(Constantes.SERVICO_RECUPERAR_DECLARACAO_REST, param);
        validarRetorno(retorno);
        return retorno;
    }

    /**
     * Gera a imagem para impressão: do recibo, quando informado, senão da declaração. O conteudo
     * do retorno é o PDF em Base64.
     */
    public static RetornoPadrao imprimir(DEC dec, REC rec) {
        DECParam param = new DECParam();
        param.cpf = dec.cpf;
        param.exercicio = dec.exercicio;
        param.dec = dec.base64;
        // rec may be null, and then only the declaration content is sent.
        param.rec = rec != null ? rec.base64 : null;

        RetornoPadrao retorno = enviar(Constantes.SERVICO_IMPRIMIR_DEC_REST, param);
        validarRetorno(retorno);
        return retorno;
    }

    /**
     * Pede a declaração regerada com o registro T9. O retorno vem como o serviço respondeu: só
     * com código 00 o conteudo traz o arquivo DEC em Base64.
     */
    public static RetornoPadrao gerarDeclaracaoSemT9(String cpf, String exercicio, String hashDEC) {
        DECParam param = new DECParam();
        param.cpf = cpf;
        param.exercicio = exercicio;
        param.texto = hashDEC;

        // The reply is not passed to validarRetorno, so an error code reaches the caller instead
        // of an exception; transport failures still throw from enviar.
        return enviar(Constantes.SERVICO_GERAR_DECLARACAO_REST, param);
    }

    /**
     * Criptografa a declaração para o DEC on-line 2014. Retorna o conteúdo criptografado em
     * Base64, ou null em qualquer falha.
     */
    public static String criptografarDEC(DEC dec) {
        try {
            DECParam param = new DECParam();
            param.cpf = dec.cpf;
            param.dec = dec.base64;

            RetornoPadrao retorno = enviar(Constantes.SERVICO_CRIPTOGRAFA_DEC_REST_2014, param);
            validarRetorno(retorno);
            return retorno.conteudo;
        } catch (Exception e) {
            // Every failure, including the exceptions from enviar and validarRetorno, ends here
            // and is reported only as null.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Posta o parâmetro no serviço. Tempo esgotado segue como TimeoutException; qualquer outra
     * falha, ou resposta vazia, vira AmbienteIndisponivelException.
     */
    private static RetornoPadrao enviar(String servico, DECParam param) {
        String url = Constantes.SERVICOS_RFB_REST_BASE_URL + servico;
        // The application name and the last field are fixed literals; version and device come from
        // Constantes.
        HeaderPadrao header = new HeaderPadrao("IRPF", Constantes.VERSAO, Constantes.DISPOSITIVO, "3.2");

        RetornoPadrao retorno = null;
        try {
            retorno = URLConnectionUtil.doPost(url, header, param, RetornoPadrao.class);
        } catch (TimeoutException e) {
            // The timeout is rethrown before the generic catch below so it stays distinct from an
            // unreachable service.
            throw e;
        } catch (Exception e) {
            throw new AmbienteIndisponivelException();
        }

        if (retorno == null) {
            // An empty reply is treated like an unreachable service, so callers never receive null
            // from enviar.
            throw new AmbienteIndisponivelException();
        }
        return retorno;
    }

    /**
     * Os códigos conhecidos viram as exceções tratadas pelas telas; qualquer outro código
     * diferente de 00 vira ErroGenericoServidorException com a mensagem do servidor.
     */
    private static void validarRetorno(RetornoPadrao retorno) {
        // A null code matches none of the constants and ends as ErroGenericoServidorException; so
        // does code 15 from any service except verificarRascunho.
        String codigoRetorno = retorno.codigoRetorno;

        // Codes are checked in this order, and OK is the only code that passes without an
        // exception.
        if (CodigoRetorno.ERRO_01.getValue().equals(codigoRetorno)) {
            throw new ParametrosInformadosNaoInformadosException();
        } else if (CodigoRetorno.ERRO_02.getValue().equals(codigoRetorno)) {
            throw new UsuarioSemPermissaoDeAcessoException();
        } else if (CodigoRetorno.ERRO_98.getValue().equals(codigoRetorno)) {
            throw new ErroInternoGrandePorteException();
        } else if (CodigoRetorno.ERRO_99.getValue().equals(codigoRetorno)) {
            throw new AmbienteIndisponivelException();
        } else if (!CodigoRetorno.OK.getValue().equals(codigoRetorno)) {
            throw new ErroGenericoServidorException(retorno.mensagemRetorno);
        }
    }

}

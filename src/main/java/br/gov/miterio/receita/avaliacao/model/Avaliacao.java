/*
 * Saves the user's app evaluations as active-record rows and reads back the latest one. The two
 * endpoint fields are transient, so they stay on the object only while it is sent and never reach
 * the table.
 */
package br.gov.miterio.receita.avaliacao.model;

import com.alienlabz.activerecord.Model;
import com.alienlabz.annotation.Transient;

import java.util.List;

/**
 * Avaliação do aplicativo feita pelo usuário. É gravada depois de enviada ao serviço de
 * avaliação, com a data do envio; a última gravada decide se a versão atual ainda pode ser
 * avaliada.
 */
public class Avaliacao extends Model {

    /**
     * Endereço e porta do serviço de avaliação; não são gravados.
     */
    @Transient
    public String SERVICO_AVALIACAO_URL;

    @Transient
    public int SERVICO_AVALIACAO_PORTA;

    public String aplicativo;

    public String versao;

    public String versao_app;

    /**
     * Coluna criada com NOT NULL DEFAULT (0), por isso int.
     */
    public int versao_code;

    public String modeloDispositivo;

    public String email;

    public String comentario;

    /**
     * Data do envio em milissegundos; null enquanto a avaliação não foi enviada.
     */
    public Long dataAvaliacao;

    /**
     * Retorna a última avaliação gravada, ou null quando nenhuma foi feita.
     */
    public static Avaliacao obterUltimaAvaliacao() {
        // The always-true 1=1 lets ordering and limit pass through the where clause; ordering by
        // _id descending with LIMIT 1 gives at most the row with the highest _id.
        List<Avaliacao> lista = Model.where(Avaliacao.class, " 1=1 ORDER BY _id DESC LIMIT 1");
        if (lista.isEmpty()) {
            return null;
        }
        return lista.get(0);
    }
}

/*
 * Holds one row per evaluated service, with its two ratings and display position, and lists the
 * rows in position order for the evaluation cards.
 */
package br.gov.miterio.receita.avaliacao.model;

import com.alienlabz.activerecord.Model;

import java.util.List;

/**
 * Serviço do aplicativo avaliado em um cartão da tela de avaliação, com as notas dadas (de 0 a
 * 5 estrelas). As linhas são inseridas por IRPFApplication.insertAvaliacaoServico.
 */
public class AvaliacaoServico extends Model {

    public String servico;

    /**
     * Null enquanto o serviço não foi avaliado.
     */
    public Float ratingClarezaInformacoes;

    public Float ratingFacilidadeNavegacao;

    public Integer ordem;

    /**
     * Retorna os serviços na ordem em que os cartões são exibidos.
     */
    public static List<AvaliacaoServico> obterServicos() {
        // 1=1 is only a filler condition so the ORDER BY can pass through where.
        return Model.where(AvaliacaoServico.class, " 1=1 ORDER BY ordem");
    }
}

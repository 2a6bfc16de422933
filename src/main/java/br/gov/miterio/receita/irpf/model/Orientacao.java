/*
 * Pairs a title with a link for one guidance entry. obterOrientacoes builds a new list of the same
 * two fixed entries on every call, so a caller can change the list it gets without affecting later
 * calls.
 */
package br.gov.miterio.receita.irpf.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Orientacao implements Serializable {

    private static final long serialVersionUID = 1L;

    public String titulo;

    public String link;

    public Orientacao(String titulo, String link) {
        this.titulo = titulo;
        this.link = link;
    }

    public static  List<Orientacao> obterOrientacoes() {
        List<Orientacao> orientacoes = new ArrayList<>();
        orientacoes.add(
                new Orientacao("Declaração IRPF em dispositivos móveis (Meu Imposto de Renda)",
                        "http://idg.receita.miterio.gov.br/interface/cidadao/irpf/2018/declaracao/dispositivos-moveis"));

        orientacoes.add(
                new Orientacao("Termos e condições do Meu Imposto de Renda",
                        "http://idg.receita.miterio.gov.br/interface/cidadao/irpf/2018/declaracao/termos-e-condicoes-do-meu-imposto-de-renda"));

        return orientacoes;
    }

}

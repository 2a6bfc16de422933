package br.gov.miterio.receita.irpf.model.resultado;

import br.gov.miterio.receita.irpf.model.ConsultaIRPFExtrato;
import br.gov.miterio.receita.irpf.model.Token;
import br.gov.miterio.receita.rfb.model.RetornoPadrao;

import java.util.List;

/**
 * The Integer fields are boxed and may be null when absent, so unboxing them without a check
 * throws.
 */
public class ExtratoIRPFResult extends RetornoPadrao {
    public String nomeContribuinte;
    public String cpf;
    public Token token;
    public List<ConsultaIRPFExtrato> listResultadoConsultaIRPFExtrato;
    public String exerciciosNotificacao;
    public Integer acompanhamento; //indica se o contribuinte deseja receber atualização sobre a declaração (0, 1)
    public Integer naoLido; //indica que houve alteração da situação com base na lista de exercícios
    public String retornoMensagem;
}

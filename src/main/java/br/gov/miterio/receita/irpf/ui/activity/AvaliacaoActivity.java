package br.gov.miterio.receita.irpf.ui.activity;

import android.content.SharedPreferences;
import android.os.Bundle;

import br.gov.miterio.receita.avaliacao.model.Avaliacao;
import br.gov.miterio.receita.avaliacao.ui.activity.AvaliacaoBaseActivity;
import br.gov.miterio.receita.irpf.ui.IRPFApplication;
import br.gov.miterio.receita.irpf.util.Analytics;
import br.gov.miterio.receita.irpf.util.Constantes;

/**
 * Classe que contém o processo para avaliar o aplicativo.
 *
 * A avaliação é preenchida com a versão do aplicativo, a versão do sistema, o modelo do dispositivo,
 * e o comentário e e-mail informados pelo usuário.
 */
public class AvaliacaoActivity extends AvaliacaoBaseActivity {
    /**
     * Método que é chamado quando a activity está sendo inicializada.
     * Registra a abertura da tela no Analytics.
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.startGoogleAnalytics("Avaliação");
    }

    /**
     * Popula o Contexto da Activity.
     */
    @Override
    public void setContext() {
        this.context = this;
    }

    /**
     * Preenche a avaliação com os dados do aplicativo, do dispositivo e do usuário.
     * @param avaliacao
     */
    @Override
    protected void preencheAvaliacao(Avaliacao avaliacao) {
        avaliacao.email = this.editTextEmail.getText().toString();
        avaliacao.comentario = this.editTextComentarios.getText().toString();
        avaliacao.modeloDispositivo = Constantes.DISPOSITIVO;
        avaliacao.versao = Constantes.VERSAO;
        avaliacao.aplicativo = "IRPF";
        avaliacao.versao_app = "5.2.0";
        // podeAvaliar compares against these same version values. Both places must change
        // together, or a rating already made in this version will no longer block a new one.
        avaliacao.versao_code = 5060001;
        avaliacao.SERVICO_AVALIACAO_URL = "https://movel02.receita.miterio.gov.br";
        avaliacao.SERVICO_AVALIACAO_PORTA = 443;
    }

    /**
     * Permite avaliar apenas se existe uma avaliação anterior e ela não foi feita nesta versão do aplicativo.
     * @param avaliacao
     * @return
     */
    @Override
    public boolean podeAvaliar(Avaliacao avaliacao) {
        // Blocks when nothing is stored, or when both code and name match. For example, stored
        // 5060001 with "5.2.0" gives false, and stored 5050000 gives true. The name is compared
        // ignoring case.
        if (avaliacao == null || (5060001 == avaliacao.versao_code && "5.2.0".equalsIgnoreCase(avaliacao.versao_app))) {
            return false;
        }
        return true;
    }

    @Override
    public SharedPreferences getPreferences() {
        // Uses the application-wide preferences, not this activity's own file.
        return IRPFApplication.getPreferences();
    }

    /**
     * Registra o evento de Avaliação no Analytics
     *
     * @param idAction ID da Ação selecionada
     */
    @Override
    public void registrarAvalytics(int idAction) {
        String descricao = "";
        switch (idAction) {
            case 1:
                descricao = "Acionou Avaliação";
                break;
            case 2:
                descricao = "Pedido de Avaliação";
                break;
            case 3:
                descricao = "Resultado de Avaliação";
                break;
        }

        // An idAction other than 1, 2 or 3 leaves descricao empty, so nothing is sent.
        if (!descricao.equals("")) {
            Analytics.startGoogleAnalytics(descricao);
        }
    }
}

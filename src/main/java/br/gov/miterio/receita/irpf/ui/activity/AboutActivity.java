package br.gov.miterio.receita.irpf.ui.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;

import br.gov.miterio.receita.irpf.R;
import br.gov.miterio.receita.irpf.util.Constantes;
import br.gov.miterio.receita.rfb.ui.activity.RFBAboutActivity;

/**
 * Classe que contém o processo para informar os dados referente ao aplicativo: Nome, Código, Versão e Acessibilidade
 * @modulo IRPF
 */
public class AboutActivity extends RFBAboutActivity {

	/***
	 * Método que é chamado quando a activity está sendo inicializada.
	 * Ele é responsável por popular os atributos obrigatórios da classe base.
	 * Ao final da inicialização, chama o método pré-definido para exibir o conteúdo na tela
	 * @param savedInstanceState
	 */
	
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		// The fields below are set only after the base onCreate has run.
		super.onCreate(savedInstanceState);
		icon = R.drawable.ic_launcher;
		name = getString(R.string.app_name);
		version = "5.2.0";
		versionSO = Constantes.VERSAO;
		// preencherTela fills the screen from icon, name, version and versionSO, so it must stay
		// after these assignments.
		preencherTela();
	}

	/**
	 * Método para abrir os links do conteúdo. Como não temos link, deixamos em branco.
	 * @param url
	 */
	@Override
	public void openLink(final String url) {
		//Não tem URL
	}
}

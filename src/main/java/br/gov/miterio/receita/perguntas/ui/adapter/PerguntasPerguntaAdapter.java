package br.gov.miterio.receita.perguntas.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import br.gov.miterio.receita.perguntas.model.Perguntas;
import br.gov.miterio.receita.perguntas.ui.fragment.PerguntasPerguntaFragment;

import java.util.List;

/**
 * A classe {@code PerguntasPerguntaAdapter} contém lista de perguntas para serem exibidas em tela.
 */
public class PerguntasPerguntaAdapter extends FragmentPagerAdapter{

	/**
	 * guarda a posição atual; reiniciada a cada página criada.
	 */
	public Integer posicaoAtual = 0;
	private List<Perguntas> lista;

	/**
	 * This constructor leaves lista null, so getItem and getCount work only with the constructor
	 * that takes a list.
	 */
	public PerguntasPerguntaAdapter(FragmentManager fm) {
		super(fm);
	}

	public PerguntasPerguntaAdapter(FragmentManager fm, List<Perguntas> lista) {
		super(fm);
		this.lista = lista;
	}

	@Override
	public Fragment getItem(int position) {
		// posicaoAtual goes back to 0 each time a page is created. The adapter passes itself to
		// the new fragment, along with the page position and the total page count.
		posicaoAtual = 0;
		return PerguntasPerguntaFragment.newInstance(lista.get(position).pergunta, lista.get(position).resposta, lista.get(position).relacoes, lista.get(position).enquadramento, lista.size(), position, this);
	}

	@Override
	public int getCount() {
		return lista.size();
	}
}

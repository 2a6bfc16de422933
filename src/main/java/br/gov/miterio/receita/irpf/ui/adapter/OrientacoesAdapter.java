/*
 * Supplies the titulo of each Orientacao in a list to a ListView, one row per item, and uses the
 * item's list index as its id.
 */
package br.gov.miterio.receita.irpf.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import br.gov.miterio.receita.irpf.R;
import br.gov.miterio.receita.irpf.model.Orientacao;

import java.util.Collections;
import java.util.List;

/**
 * Adapter para listar os titulo das orientacoes na ListView
 */
public class OrientacoesAdapter extends BaseAdapter {

	/**
	 * The empty default is replaced in the constructor by the caller's list, which is held by
	 * reference rather than copied.
	 */
	private List<Orientacao> orientacoes = Collections.emptyList();
	private Context context;

	public OrientacoesAdapter(Context context, List<Orientacao> orientacoes) {
		this.context = context;
		this.orientacoes = orientacoes;
	}

	@Override
	public int getCount() {
		return orientacoes.size();
	}

	@Override
	public Orientacao getItem(int position) {
		return orientacoes.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is. Only the title text is set again, on the
		// android.R.id.text1 view of the listview_orientacoes_item layout.
		View v = convertView;

		if (v == null) {
			LayoutInflater li = LayoutInflater.from(context);
			v = li.inflate(R.layout.listview_orientacoes_item, null);
		}

		Orientacao orientacao = getItem(position);

		TextView tv = (TextView) v.findViewById(android.R.id.text1);
		tv.setText(orientacao.titulo);
		return v;
	}
}

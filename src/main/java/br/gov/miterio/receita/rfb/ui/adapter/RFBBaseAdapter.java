/*
 * Count, item and id all come from listData. listData is the same List object the caller passed
 * in, so the adapter and the caller see the same items. checkedItems holds positions, not items.
 */
package br.gov.miterio.receita.rfb.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Base dos adapters de lista: guarda o context, os itens, o inflater e as posições marcadas
 * (checkedItems) do modo de seleção múltipla (multiMode). A subclasse faz o getView.
 */
public abstract class RFBBaseAdapter<T> extends BaseAdapter {

	protected Context context;

	protected List<T> listData;

	protected LayoutInflater inflater;

	/**
	 * These are positions in listData, so they point to the wrong items if the list changes
	 * without clearing them too.
	 */
	protected List<Integer> checkedItems = new ArrayList<Integer>();

	protected boolean multiMode;

	public RFBBaseAdapter(Context context, List<T> listData) {
		this.context = context;
		this.listData = listData;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return listData.size();
	}

	@Override
	public T getItem(int position) {
		return listData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is only the position, so an item's id changes when items before it are added or
		// removed.
		return position;
	}

	/** Esvazia a lista e as marcações; não avisa a lista na tela, pois quem chama troca o adapter em seguida. */
	public void clear() {
		// This also empties the caller's own list, since listData is the object given to the
		// constructor.
		listData.clear();
		checkedItems.clear();
	}
}

/*
 * Adapts a list of Perguntas rows to a ListView, one text per row: the subtopic name for subtopic
 * rows and the topic name otherwise. Recycled row views are reused.
 */
package br.gov.miterio.receita.perguntas.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import br.gov.miterio.receita.perguntas.R;
import br.gov.miterio.receita.perguntas.model.Perguntas;

import java.util.List;

/**
 * A classe {@code PerguntasTopicoAdapter} é responsável por exibir os tópicos, ou os subtópicos
 * de um tópico, em lista.
 */
public class PerguntasTopicoAdapter extends BaseAdapter {

    private Context context;
    private List<Perguntas> lista;

    public PerguntasTopicoAdapter(Context _context, List<Perguntas> listaDeTopicos){
        this.context = _context;
        this.lista = listaDeTopicos;
    }

    @Override
    public int getCount() {
        // The list is held by reference, not copied, so changes to it show after
        // notifyDataSetChanged.
        return this.lista.size();
    }

    @Override
    public Object getItem(int position) {
        return lista.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are not stable across changes to the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        // A recycled row is reused, so only its text is set below.
        if (view == null) {
            LayoutInflater inflate = LayoutInflater.from(this.context);
            // The row is inflated without a parent, so the layout parameters of the row layout's
            // root are not applied.
            view = inflate.inflate(R.layout.listview_perguntas_lista, null);
        }

        TextView textView = (TextView) view.findViewById(R.id.perguntas_textview_lista);
        Perguntas item = lista.get(position);

        // Na lista de subtópicos o campo topico traz o literal 'topico' (SELECT_SUBTOPICOS) e o
        // nome fica em subTopico.
        if (item.topico.equalsIgnoreCase("topico")) {
            textView.setText(item.subTopico);
        } else {
            textView.setText(item.topico);
        }

        return view;
    }

}

/*
 * Binds each tax return entry held by a SituacaoDeclaracao to a list row, showing its exercise
 * year, result text, message and delivery date, with an icon chosen from the entry's situation
 * code. The constructor reads the entry list from that SituacaoDeclaracao and keeps the object to
 * decide, row by row, whether the row is painted red. A row is red when the object's naoLido flag
 * is 1 and its exerciciosNotificacao contains the row's exercise year as text. Rows are recycled
 * through a ViewHolder stored as the view's tag, so getView sets every property it touches on each
 * call, clearing values left from an earlier row.
 */
package br.gov.miterio.receita.irpf.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import br.gov.miterio.receita.irpf.R;
import br.gov.miterio.receita.irpf.model.ConsultaIRPFExtrato;
import br.gov.miterio.receita.irpf.model.SituacaoDeclaracao;

import java.util.Collections;
import java.util.List;

public class AcompanharDeclaracaoAdapter extends BaseAdapter {

	private List<ConsultaIRPFExtrato> lista = Collections.emptyList();
	private Context context;
	/**
	 * Kept so getView can read naoLido and exerciciosNotificacao each time a row is drawn.
	 */
	private SituacaoDeclaracao situacaoDeclaracao;
		
	public AcompanharDeclaracaoAdapter(Context context, SituacaoDeclaracao situacaoDeclaracao) {
		this.context = context;
		// This is a plain Java reference assignment, and getCount and getItem read the list on
		// every call, so the list's contents at call time decide the rows.
		this.lista = situacaoDeclaracao.listResultadoConsultaIRPFExtrato;
		this.situacaoDeclaracao = situacaoDeclaracao;
	}

	public int getCount() {
		return lista.size();
	}

	public ConsultaIRPFExtrato getItem(int position) {
		return lista.get(position);
	}

	/**
	 * The position doubles as the id, and no field of the entry is used.
	 */
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		// A new row is inflated and its child views looked up once; a reused row reads the same
		// holder back from its tag and skips the findViewById calls.
		if (convertView == null) {
			LayoutInflater layoutInflater = LayoutInflater.from(context);
			convertView = layoutInflater.inflate(R.layout.listview_acompanhar_dec_item, null);			
		
			holder = new ViewHolder();
			holder.ivImagem = (ImageView) convertView.findViewById(R.id.acompanhar_dec_imagem);
	        holder.tvExercicio = (TextView) convertView.findViewById(R.id.acompanhar_dec_exercicio);
	        holder.tvResultado = (TextView) convertView.findViewById(R.id.acompanhar_dec_resultado);
	        holder.tvSituacao = (TextView) convertView.findViewById(R.id.acompanhar_dec_situacao);
	        holder.tvData = (TextView) convertView.findViewById(R.id.acompanhar_dec_data);
	        holder.tvEntregue = (TextView) convertView.findViewById(R.id.acompanhar_dec_label_data);	        
	        holder.position = position;
			convertView.setTag(holder);
			
		} else {
			holder = (ViewHolder) convertView.getTag();
			
		}

		ConsultaIRPFExtrato item = getItem(position);
		
		holder.tvExercicio.setText(String.valueOf(item.exercicioDeclaracao));
		holder.tvResultado.setText(item.textoResultadoDeclaracao);
		holder.tvSituacao.setText(item.mensagem);
		
		holder.tvData.setText(item.dataEntrega);
		
		// Codes map to icons in pairs: 0 or 7 gives ic_declaracao, 3 or 4 ic_declaracao_pendencia,
		// and 9 or 10 ic_declaracao_completa; any other code, such as 5, falls through to
		// ic_declaracao_espera.
		if(item.codigoSituacaoDeclaracao == 0 || item.codigoSituacaoDeclaracao == 7) {
			holder.ivImagem.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_declaracao));
		} else if (item.codigoSituacaoDeclaracao == 3 || item.codigoSituacaoDeclaracao == 4) {
			holder.ivImagem.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_declaracao_pendencia));
		} else if (item.codigoSituacaoDeclaracao == 9 || item.codigoSituacaoDeclaracao == 10) {
			holder.ivImagem.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_declaracao_completa));
		} else {
			holder.ivImagem.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_declaracao_espera));
		}
		convertView.setBackgroundResource(R.drawable.selector_list);
		// The null checks come first because naoLido == 1 unboxes the value and contains is called
		// on the list. Only when all conditions hold, with the entry's year turned into a string
		// found in the list, do all five text views turn red.
		if(this.situacaoDeclaracao.naoLido != null && (this.situacaoDeclaracao.naoLido == 1) && this.situacaoDeclaracao.exerciciosNotificacao != null
				&& this.situacaoDeclaracao.exerciciosNotificacao.contains(String.valueOf(item.exercicioDeclaracao))) {
			holder.tvExercicio.setTextColor(context.getResources().getColor(R.color.vermelho));
			holder.tvResultado.setTextColor(context.getResources().getColor(R.color.vermelho));
			holder.tvData.setTextColor(context.getResources().getColor(R.color.vermelho));
			holder.tvSituacao.setTextColor(context.getResources().getColor(R.color.vermelho));
			holder.tvEntregue.setTextColor(context.getResources().getColor(R.color.vermelho));
		} else {
			holder.tvExercicio.setTextColor(context.getResources().getColor(android.R.color.black));
			holder.tvResultado.setTextColor(context.getResources().getColor(android.R.color.black));
			holder.tvData.setTextColor(context.getResources().getColor(android.R.color.black));
			holder.tvSituacao.setTextColor(context.getResources().getColor(android.R.color.black));
			holder.tvEntregue.setTextColor(context.getResources().getColor(android.R.color.black));
		}

		
		return convertView;
	}


	/**
	 * Caches the row's child views so reuse needs no new layout search.
	 */
	static class ViewHolder {
        ImageView ivImagem;
        TextView tvExercicio;
        TextView tvResultado;
        TextView tvData;
        TextView tvEntregue;
        TextView tvSituacao;        
        int position;
    }
}

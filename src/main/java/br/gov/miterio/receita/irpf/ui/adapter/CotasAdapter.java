/*
 * Binds the installments (Cota) of a debt to list rows. Installment, due date, situation and
 * original value are each written twice: into a bold, HTML-formatted text view and, as the raw
 * value, into a second plain view. Installments for which cotaLiquidada returns true get a lighter
 * text colour and a green list selector; the rest get black text and the default selector. A
 * non-empty fine value is shown with its label; otherwise both are hidden. Row views are reused
 * through a ViewHolder kept in each view's tag.
 */
package br.gov.miterio.receita.irpf.ui.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import br.gov.miterio.receita.irpf.R;
import br.gov.miterio.receita.irpf.model.Cota;
import br.gov.miterio.receita.irpf.ui.IRPFApplication;

import java.util.Collections;
import java.util.List;

public class CotasAdapter extends BaseAdapter {

	/**
	 * The empty default is replaced by the constructor's list.
	 */
	private List<Cota> listaCotas = Collections.emptyList();
	private Context context;
	public String notificacao;

	public CotasAdapter(Context context, List<Cota> listaCotas) {
		this.context = context;
		// The list is kept by reference, and getCount and getItem read it on each call.
		this.listaCotas = listaCotas;
	}

	public int getCount() {
		return listaCotas.size();
	}

	public Cota getItem(int position) {
		return listaCotas.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// The ten child views are looked up only when a row is first created. The holder is then
		// stored as the tag, which is read back just below for both new and recycled rows.
		if (convertView == null) {
			LayoutInflater layoutInflater = LayoutInflater.from(context);
			convertView = layoutInflater.inflate(R.layout.listview_cotas_debito_item, null);

			ViewHolder holder = new ViewHolder();
			holder.textviewCota = (TextView) convertView.findViewById(R.id.textview_cota);
			holder.textviewCotaAtual = (TextView) convertView.findViewById(R.id.textview_cota_atual);
			holder.textviewVencimento = (TextView) convertView.findViewById(R.id.textview_vencimento);
			holder.textviewVencimentoAtual = (TextView) convertView.findViewById(R.id.textview_vencimento_atual);
			holder.textviewSituacao = (TextView) convertView.findViewById(R.id.textview_situacao);
			holder.textviewSituacaoAtual = (TextView) convertView.findViewById(R.id.textview_situacao_atual);
			holder.textviewValor = (TextView) convertView.findViewById(R.id.textview_valor);
			holder.textviewValorAtual = (TextView) convertView.findViewById(R.id.textview_valor_atual);
			holder.textviewValorMulta = (TextView) convertView.findViewById(R.id.textview_valor_multa);
			holder.textviewLabelValorMulta = (TextView) convertView.findViewById(R.id.textview_label_valor_multa);
			holder.position = position;
			
			convertView.setTag(holder);

		}

		ViewHolder holder = (ViewHolder) convertView.getTag();
		Cota item = getItem(position);
		
		// Html.fromHtml renders the tags as bold. Concatenating a null field yields the text
		// "null" rather than failing.
		String cota = "<b>" + item.notificacaoCota + "</b>";
		holder.textviewCota.setText(Html.fromHtml(cota));		
		// The "" + prefix turns the value into a String, so it always reaches setText as text,
		// whatever the field's type.
		holder.textviewCotaAtual.setText("" + item.notificacaoCota);
		
		String vencimento = "<b>Vencimento:</b> " + item.dataVencimentoCota;
		holder.textviewVencimento.setText(Html.fromHtml(vencimento));
		holder.textviewVencimentoAtual.setText("" + item.dataVencimentoCota);
		
		String situacao = "<b>Situação:</b> " + item.descricaoSituacaoCota;
		holder.textviewSituacao.setText(Html.fromHtml(situacao));
		holder.textviewSituacaoAtual.setText("" + item.descricaoSituacaoCota);
		
		String valor = "<b>R$ " + item.valorOriginarioCota + "</b>";
		holder.textviewValor.setText(Html.fromHtml(valor));
		holder.textviewValorAtual.setText("" + item.valorOriginarioCota);
		
		int cor;
		// The colour chosen here is applied to all four bold views and, when shown, to the fine
		// and its label. It is read from the application context, not the adapter's context.
		if (item.cotaLiquidada()){
			cor = IRPFApplication.getContext().getResources().getColor(android.R.color.tertiary_text_dark);
			convertView.setBackgroundResource(R.drawable.selector_list_green);
		} else {
			cor = IRPFApplication.getContext().getResources().getColor(android.R.color.black);
	        convertView.setBackgroundResource(R.drawable.selector_list);
		}
		// Both null and the empty string hide the fine. For example, valorMulta "12,50" shows a
		// bold "R$ 12,50" next to its label, while "" sets both views to GONE.
		if (item.valorMulta != null && !item.valorMulta.equals("")){
			String valorMulta = "<b>R$ " + item.valorMulta + "</b>";
			holder.textviewValorMulta.setText(Html.fromHtml(valorMulta));
			holder.textviewValorMulta.setVisibility(View.VISIBLE);
			holder.textviewLabelValorMulta.setVisibility(View.VISIBLE);
			holder.textviewValorMulta.setTextSize(13.0F);
			holder.textviewValorMulta.setTextColor(cor);
			holder.textviewLabelValorMulta.setTextSize(13.0F);
			holder.textviewLabelValorMulta.setTextColor(cor);
			
			
		} else {
			// GONE takes the views out of the layout. Resetting them here matters because a
			// recycled row may have shown a fine earlier.
			holder.textviewValorMulta.setVisibility(View.GONE);
			holder.textviewLabelValorMulta.setVisibility(View.GONE);
						
		}
		// Colour and size 13 are set on every bind, overriding any value left on a reused row.
		holder.textviewCota.setTextColor(cor);
		holder.textviewCota.setTextSize(13.0F);
		holder.textviewVencimento.setTextColor(cor);
		holder.textviewVencimento.setTextSize(13.0F);
		holder.textviewSituacao.setTextColor(cor);
		holder.textviewSituacao.setTextSize(13.0F);
		holder.textviewValor.setTextColor(cor);
		holder.textviewValor.setTextSize(13.0F);


		return convertView;
	}


	/**
	 * Caches the row's child views, including the plain views that receive the raw values.
	 */
	static class ViewHolder {
        TextView textviewCota;
        TextView textviewCotaAtual;
        TextView textviewVencimento;
        TextView textviewVencimentoAtual;
        TextView textviewSituacao;
        TextView textviewSituacaoAtual;
        TextView textviewValor;
        TextView textviewValorAtual;
        TextView textviewValorMulta;
        TextView textviewLabelValorMulta;
        int position;
    }
}

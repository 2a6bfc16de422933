/*
 * Binds each SituacaoDeclaracao in the list to a row that shows the taxpayer name, the CPF, and
 * the consultation date and time. Row views are reused through a ViewHolder kept in each view's
 * tag. The background selector and the checked highlight depend on the inherited multiMode flag
 * and checkedItems set. Rows whose naoLido flag is 1 are drawn in red.
 */
package br.gov.miterio.receita.irpf.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.gov.miterio.receita.irpf.R;
import br.gov.miterio.receita.irpf.model.SituacaoDeclaracao;
import br.gov.miterio.receita.rfb.ui.adapter.RFBBaseAdapter;

import java.util.List;

public class HistoricoAcompanharDeclaracaoAdapter extends RFBBaseAdapter<SituacaoDeclaracao> {

    public HistoricoAcompanharDeclaracaoAdapter(Context context, List<SituacaoDeclaracao> listaPushs) {
        super(context, listaPushs);
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        View view = convertView;

        // Only a newly inflated row looks up its TextViews. A recycled convertView already carries
        // its holder in the tag, so the findViewById calls run once per row view, not once per
        // bind.
        if (view == null) {
            view = inflater.inflate(R.layout.listview_historico_acompanhar_dec_item, null);

            holder = new ViewHolder();
            holder.textViewNome = (TextView)view.findViewById(R.id.historico_nome);
            holder.textViewCpf  = (TextView)view.findViewById(R.id.historico_cpf);
            holder.textViewData = (TextView)view.findViewById(R.id.historico_data);

            holder.position = position;

            view.setTag(holder);
        }

        holder = (ViewHolder) view.getTag();
        final SituacaoDeclaracao situacao = getItem(position);

        holder.textViewNome.setText(situacao.nomeContribuinte);
        holder.textViewCpf.setText(situacao.cpf);
        // The shown text is dataConsulta, one space, then horaConsulta.
        holder.textViewData.setText(situacao.dataConsulta + " " + situacao.horaConsulta);

        //Remover efeito de clique padrao
        view.setBackgroundResource(multiMode ? R.drawable.selector_list_multimode : R.drawable.selector_list);
        // The background is reset on every bind and its checked state is set in both branches,
        // because a recycled row may still carry the checked state of the position it showed
        // before. The negated attribute marks the drawable as not checked.
        if (checkedItems.contains(position)) {
            view.getBackground().setState(new int[]{ android.R.attr.state_checked });
        } else {
            view.getBackground().setState(new int[]{ -android.R.attr.state_checked });
        }

        // Both branches set all three colors, so a recycled row that was red for an unread item
        // turns black again when reused. Any naoLido value other than 1 counts as read.
        if (situacao.naoLido == 1) {
            holder.textViewNome.setTextColor(context.getResources().getColor(R.color.vermelho));
            holder.textViewCpf.setTextColor(context.getResources().getColor(R.color.vermelho));
            holder.textViewData.setTextColor(context.getResources().getColor(R.color.vermelho));
        } else {
            holder.textViewNome.setTextColor(context.getResources().getColor(android.R.color.black));
            holder.textViewCpf.setTextColor(context.getResources().getColor(android.R.color.black));
            holder.textViewData.setTextColor(context.getResources().getColor(android.R.color.black));
        }

        return view;
    }

    /**
     * Caches the row's three TextViews. position records the index the row was first inflated for
     * and is not updated when the row is reused.
     */
    static class ViewHolder {
        int position;
        TextView textViewNome;
        TextView textViewCpf;
        TextView textViewData;
    }
}

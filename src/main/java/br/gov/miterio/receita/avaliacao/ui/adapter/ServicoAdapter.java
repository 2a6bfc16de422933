/*
 * Backs a RecyclerView of rated services framed by a header card and a footer card.
 * getItemViewType maps position 0 to the header, the last position to the footer and every
 * position between to a service at list index position - 1. onCreateViewHolder inflates the layout
 * for that type and keeps each item holder in listItensView so other code can read the rating bars
 * back. onBindViewHolder fills item cards from the list and the footer from the evaluation's date.
 * podeAvaliar is read only while holders are created, so setPodeAvaliar must run before the list
 * is first laid out to disable its cards.
 */
package br.gov.miterio.receita.avaliacao.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import br.gov.miterio.receita.avaliacao.R;
import br.gov.miterio.receita.avaliacao.model.Avaliacao;
import br.gov.miterio.receita.avaliacao.model.AvaliacaoServico;
import br.gov.miterio.receita.rfb.util.WidgetUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ServicoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View-type codes shared by getItemViewType and onCreateViewHolder; they only need to differ
     * from one another.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_FOOTER = 2;
    /**
     * Held by reference as passed to the constructor, not copied; its size alone fixes
     * getItemCount.
     */
    private List<AvaliacaoServico> list;
    /**
     * May be null, in which case the footer is left as inflated.
     */
    private Avaliacao avaliacao;
    /**
     * Taken from the parent in onCreateViewHolder, which RecyclerView always runs before binding
     * that holder, so the footer bind can load its string from it.
     */
    private Context context;
    /**
     * Starts true, so cards stay enabled unless setPodeAvaliar(false) is called first.
     */
    private boolean podeAvaliar = true;

    /**
     * Grows by one for each item card inflated, in creation order; RecyclerView reuses holders, so
     * entries match inflated cards, not services, and their order need not follow positions.
     */
    private ArrayList<ItemViewHolder> listItensView = new ArrayList<ItemViewHolder>();

    public ServicoAdapter(List<AvaliacaoServico> list, Avaliacao avaliacao) {
        this.list = list;
        this.avaliacao = avaliacao;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        // A viewType other than the three codes falls through every branch to the exception below.
        if (viewType == TYPE_ITEM) {
            View itemView = LayoutInflater.from(context)
                    .inflate(R.layout.card_servico, parent, false);

            ItemViewHolder itemViewHolder = new ItemViewHolder(itemView);
            // Recorded once here, at creation, so a recycled holder is not added a second time
            // when it is bound again.
            listItensView.add(itemViewHolder);
            // Disabling happens only at creation, so a recycled card keeps whatever state it was
            // inflated with.
            if (!podeAvaliar) {
                WidgetUtil.disabledViews(itemView);
            }
            return itemViewHolder;
        } else if (viewType == TYPE_HEADER) {
            View itemView = LayoutInflater.from(context)
                    .inflate(R.layout.card_header, parent, false);
            return new HeaderViewHolder(itemView);
        } else if (viewType == TYPE_FOOTER) {
            View itemView = LayoutInflater.from(context)
                    .inflate(R.layout.card_footer, parent, false);
            if (!podeAvaliar) {
                WidgetUtil.disabledViews(parent);
            }
            return new FooterViewHolder(itemView);
        }
        // getItemViewType returns only the three codes, so this is reached only if that method and
        // this one stop matching.
        throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Header holders get no binding and keep the content of their inflated layout.
        if (viewHolder instanceof ItemViewHolder) {
            // For example, position 1 reads list index 0, the first service.
            AvaliacaoServico item = getItem(position);
            ItemViewHolder itemViewHolder = (ItemViewHolder) viewHolder;
            itemViewHolder.getTextViewServico().setText(item.servico);
            // A null rating shows no stars, so a reused holder drops the value it last had.
            itemViewHolder.getRatingBarClarezaInformacoes().setRating(item.ratingClarezaInformacoes != null ? item.ratingClarezaInformacoes : 0);
            itemViewHolder.getRatingBarFacilidadeNavegacao().setRating(item.ratingFacilidadeNavegacao != null ? item.ratingFacilidadeNavegacao : 0);
        } else if (viewHolder instanceof FooterViewHolder) {
            // Without a date nothing is set, so the footer text and its visibility stay as the
            // layout defines them.
            if (avaliacao != null && avaliacao.dataAvaliacao != null) {
                final String textoUltimaAvaliacao = context.getString(R.string.AV008);
                // A new formatter is built on each footer bind and applies the device's default
                // locale to the day/month/year hour:minute pattern.
                final String dataFormatada = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(avaliacao.dataAvaliacao);
                FooterViewHolder footerViewHolder = (FooterViewHolder) viewHolder;
                // The resource text and the formatted date are joined with a single space.
                footerViewHolder.textviewDataUltimaAvaliacao.setText(textoUltimaAvaliacao + " " + dataFormatada);
                footerViewHolder.textviewDataUltimaAvaliacao.setVisibility(View.VISIBLE);
            }
        }

    }

    @Override
    public int getItemCount() {
        // One extra slot each for header and footer; a list of 3 gives 5 positions (header 0,
        // services 1 to 3, footer 4), and an empty list gives 2.
        return list.size() + 2;
    }

    @Override
    public int getItemViewType(int position) {
        if (isPositionHeader(position)) {
            return TYPE_HEADER;
        } else if (isPositionFooter(position)) {
            return TYPE_FOOTER;
        }
        return TYPE_ITEM;
    }

    public AvaliacaoServico getItem(int position) {
        // Valid only for positions 1 through list.size(); position 0, the header, would ask the
        // list for index -1.
        return list.get(position - 1);
    }

    private boolean isPositionHeader(int position) {
        return position == 0;
    }

    private boolean isPositionFooter(int position) {
        // Derived from getItemCount, so the footer moves with the list size; with an empty list it
        // sits at position 1, right after the header.
        return position == getItemCount() - 1;
    }

    /**
     * Returns the adapter's own list, so entries added later by onCreateViewHolder appear in it
     * too.
     */
    public List<ItemViewHolder> getListItensView() {
        return listItensView;
    }

    /**
     * Looks up the service name and the two rating bars once per inflated card, so binding needs
     * no further findViewById calls.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {

        private TextView textViewServico;
        private RatingBar ratingBarFacilidadeNavegacao;
        private RatingBar ratingBarClarezaInformacoes;

        public ItemViewHolder(View itemView) {
            super(itemView);
            this.textViewServico = (TextView) itemView.findViewById(R.id.lblServico);

            ratingBarFacilidadeNavegacao = (RatingBar) itemView.findViewById(R.id.ratingBarFacilidadeNavegacao);
            ratingBarClarezaInformacoes = (RatingBar) itemView.findViewById(R.id.ratingBarClarezaInformacoes);
        }

        public RatingBar getRatingBarFacilidadeNavegacao() {
            return ratingBarFacilidadeNavegacao;
        }

        public RatingBar getRatingBarClarezaInformacoes() {
            return ratingBarClarezaInformacoes;
        }

        public TextView getTextViewServico() {
            return textViewServico;
        }

    }

    /**
     * Caches the title view of the header card; onBindViewHolder never writes to it.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {

        protected TextView textViewTituloAvaliacao;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            this.textViewTituloAvaliacao = (TextView) itemView.findViewById(R.id.tituloAvaliacao);
        }

    }

    /**
     * Caches the text view that onBindViewHolder fills with the last evaluation's date.
     */
    public class FooterViewHolder extends RecyclerView.ViewHolder {

        protected TextView textviewDataUltimaAvaliacao;

        public FooterViewHolder(View itemView) {
            super(itemView);
            this.textviewDataUltimaAvaliacao = (TextView) itemView.findViewById(R.id.lblDataUltimaAvaliacao);
        }

    }

    public void setPodeAvaliar(boolean podeAvaliar) {
        this.podeAvaliar = podeAvaliar;
    }

}

/*
 * Adapter that shows each question's text in a list row. It highlights search terms in yellow and
 * bolds the lead text before an em dash. Rows are inflated once and then reused through
 * convertView. The optional search string from the three-argument constructor is either one term
 * or several terms joined by '+'. Each term is matched case-insensitively, and only its first
 * occurrence is highlighted.
 */
package br.gov.miterio.receita.perguntas.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import br.gov.miterio.receita.perguntas.R;
import br.gov.miterio.receita.perguntas.model.Perguntas;
import br.gov.miterio.receita.rfb.util.Strings;

import java.util.List;

/**
 * A classe {@code PerguntasListaAdapter} é responsável por exibir as perguntas em lista.
 */
public class PerguntasListaAdapter extends BaseAdapter {

    private Context context;
    private List<Perguntas> lista;
    /**
     * Stays null with the two-argument constructor, in which case no highlighting is applied.
     */
    private String palavra;

    public PerguntasListaAdapter(Context _context, List<Perguntas> listaDePerguntas){
        this.context = _context;
        this.lista = listaDePerguntas;
    }

    public PerguntasListaAdapter(Context _context, List<Perguntas> listaDePerguntas, String palavra){
        this.context = _context;
        this.lista = listaDePerguntas;
        this.palavra = palavra;
    }

    @Override
    public int getCount() {
        return this.lista.size();
    }

    @Override
    public Object getItem(int position) {
        return lista.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the position itself, so ids are not stable across changes to the list.
        return position;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            LayoutInflater inflate = LayoutInflater.from(this.context);
            view = inflate.inflate(R.layout.listview_perguntas_lista,null);
        }

        TextView textView = (TextView) view.findViewById(R.id.perguntas_textview_lista);
        // Entities are decoded first so that match indices refer to the text actually displayed.
        String pergunta = Strings.desconverterElementosHTMLEspeciais(lista.get(position).pergunta, Html.FROM_HTML_MODE_LEGACY);

        SpannableStringBuilder spanBuilder = new SpannableStringBuilder(pergunta);
        String[] palavras = null;

        // Example: "imposto + renda" splits into ["imposto ", " renda"]. Each term is trimmed
        // before it is searched and before its highlight length is taken.
        if (palavra!=null && palavra.contains("+")){
            palavras = palavra.split("\\+"); /* No metodo split usa-se \\  */
        }

        if (palavras != null)
        {
            for(String pal : palavras){
                int index = pergunta.toLowerCase().indexOf(pal.trim().toLowerCase());
                if (index > -1){
                    spanBuilder.setSpan(new BackgroundColorSpan(Color.YELLOW), index, index + pal.trim().length(), 0);
                }
            }
        }
        else if (palavra!=null){
            // Single-term case: "Renda" matches "renda" case-insensitively, and the span length is
            // the length of the untrimmed term.
            if (pergunta.toLowerCase().contains(palavra.toLowerCase())){
                int index = pergunta.toLowerCase().indexOf(palavra.toLowerCase());
                spanBuilder.setSpan(new BackgroundColorSpan(Color.YELLOW), index, index + palavra.length(), 0);
            }
        }
        // Example: in "IRPF — declaração" the dash is at 5, so bold covers 0 to 4, which is
        // "IRPF", leaving the space before the dash unbolded.
        int index =  pergunta.toLowerCase().indexOf("\u2014"); //caracter "hifen grande" (travessão)

        if (index > -1)
            spanBuilder.setSpan(new StyleSpan(Typeface.BOLD), 0, index - 1, 0);

        textView.setText(spanBuilder);

        return view;
    }

}

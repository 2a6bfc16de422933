/*
 * Fills in the single-question screen built on PerguntasPerguntaBaseActivity. It points each
 * navigation intent at this app's question activities, reports related questions before opening
 * them, and handles search submission.
 */
package br.gov.miterio.receita.irpf.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.MenuItemCompat;
import android.view.MenuItem;

import br.gov.miterio.receita.irpf.R;
import br.gov.miterio.receita.irpf.util.Analytics;
import br.gov.miterio.receita.perguntas.model.Perguntas;
import br.gov.miterio.receita.perguntas.ui.activity.PerguntasPerguntaBaseActivity;

public class PerguntasPerguntaActivity extends PerguntasPerguntaBaseActivity {

    @Override
    public void setContext() {
        // Needed before the intent builders run, since each of them except the related-question
        // one passes context to the Intent constructor.
        context = this;
    }

    @Override
    public Intent getPerguntasListaIntent() {
        return new Intent(context, PerguntasListaActivity.class);
    }

    @Override
    public Intent getPerguntasTopicoIntent() {
        return new Intent(context, PerguntasTopicoActivity.class);
    }

    @Override
    public Intent getPerguntasPerguntaIntent() {
        return new Intent(context, PerguntasPerguntaActivity.class);
    }

    @Override
    public Intent getPerguntasRelacionadasIntent(String link) {
        String perguntaNumero = link.replace("file:///android_asset/?", "");
        Perguntas pergunta = Perguntas.obterPerguntaPorNumero(locale, perguntaNumero);

        if (pergunta != null) {
            Analytics.startGoogleAnalytics("Perguntão IRPF - " + pergunta.pergunta);
        }

        // This intent is built on the application context instead of on context. The explicit
        // class still chooses the activity, and the link travels as the intent's data URI.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link), getApplicationContext(), PerguntasPerguntaRelacionadaActivity.class);
    }

    @Override
    public boolean onQueryTextSubmit(String texto) {
        // pesquisar decides whether to collapse. On a false result the search field stays open, so
        // the text can be edited and submitted again.
        if (pesquisar(texto)) {
            final MenuItem item = mainMenu.findItem(R.id.menuitem_pesquisar);
            if (item != null) {
                MenuItemCompat.collapseActionView(item);
            }
        }

        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // Returning false leaves typing to the SearchView's default handling; no search runs until
        // the text is submitted.
        return false;
    }
}

/*
 * Supplies the app-specific parts of the question list screen, whose shared behaviour lives in
 * PerguntasListaBaseActivity. These parts are the context, the intents for the other question
 * screens, an Analytics report before a question is shown, and search submission. Links to related
 * questions are turned into a question number and looked up for the current locale. The question
 * is reported before the related-question screen opens.
 */
package br.gov.miterio.receita.irpf.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.MenuItemCompat;
import android.view.MenuItem;

import br.gov.miterio.receita.irpf.R;
import br.gov.miterio.receita.irpf.util.Analytics;
import br.gov.miterio.receita.perguntas.model.Perguntas;
import br.gov.miterio.receita.perguntas.ui.activity.PerguntasListaBaseActivity;

public class PerguntasListaActivity extends PerguntasListaBaseActivity {

    @Override
    public void setContext() {
        // The intent builders below create their intents from context, so this assignment must
        // have run before any of them.
        context = this;
    }

    @Override
    public void setActionsBeforeShow(Perguntas pergunta) {
        Analytics.startGoogleAnalytics("Perguntão IRPF - " + pergunta.pergunta);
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

        return new Intent(Intent.ACTION_VIEW, Uri.parse(link), context, PerguntasPerguntaRelacionadaActivity.class);
    }

    @Override
    public boolean onQueryTextSubmit(String texto) {
        // The search field is collapsed only when pesquisar reports success. Returning false lets
        // the SearchView carry out its default submit handling too.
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
        return false;
    }
}

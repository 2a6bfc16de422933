/*
 * Fills in the related-question screen built on PerguntasPerguntaRelacionadaBaseActivity. It
 * supplies the context, the intents to the other question screens and search submission. A related
 * link opens this same screen again, so one related question can lead to another.
 */
package br.gov.miterio.receita.irpf.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.MenuItemCompat;
import android.view.MenuItem;

import br.gov.miterio.receita.irpf.R;
import br.gov.miterio.receita.irpf.util.Analytics;
import br.gov.miterio.receita.perguntas.model.Perguntas;
import br.gov.miterio.receita.perguntas.ui.activity.PerguntasPerguntaRelacionadaBaseActivity;

public class PerguntasPerguntaRelacionadaActivity extends PerguntasPerguntaRelacionadaBaseActivity {

    @Override
    public void setContext() {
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
        // replace removes every occurrence of the prefix. A link that lacks the prefix is passed
        // whole as the question number, and a null lookup result only skips the report.
        String perguntaNumero = link.replace("file:///android_asset/?", "");
        Perguntas pergunta = Perguntas.obterPerguntaPorNumero(locale, perguntaNumero);

        if (pergunta != null) {
            Analytics.startGoogleAnalytics("Perguntão IRPF - " + pergunta.pergunta);
        }

        // The target is this same class, so the new screen receives the link as its data.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link), getApplicationContext(), PerguntasPerguntaRelacionadaActivity.class);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // pesquisar runs first; the menu item is looked up and collapsed only after a successful
        // search.
        if (pesquisar(query)) {
            final MenuItem item = mainMenu.findItem(R.id.menuitem_pesquisar);
            if (item != null) {
                MenuItemCompat.collapseActionView(item);
            }
        }

        // false tells the SearchView it may still apply its default submit action.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

}

/*
 * Topic screen of the question section, built on PerguntasTopicoBaseActivity. It reports the
 * section when created and routes each navigation intent to this app's question activities. It
 * also turns related-question links into a number lookup plus a report.
 */
package br.gov.miterio.receita.irpf.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.MenuItem;

import br.gov.miterio.receita.irpf.R;
import br.gov.miterio.receita.irpf.util.Analytics;
import br.gov.miterio.receita.perguntas.model.Perguntas;
import br.gov.miterio.receita.perguntas.ui.activity.PerguntasTopicoBaseActivity;

public class PerguntasTopicoActivity extends PerguntasTopicoBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super runs first so the base screen is set up before the report is sent.
        super.onCreate(savedInstanceState);

        // Sent on each onCreate, so a recreated activity, such as after a rotation, reports the
        // section again.
        Analytics.startGoogleAnalytics("Perguntão IRPF");
    }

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
        String perguntaNumero = link.replace("file:///android_asset/?", "");
        Perguntas pergunta = Perguntas.obterPerguntaPorNumero(locale, perguntaNumero);

        if (pergunta != null) {
            Analytics.startGoogleAnalytics("Perguntão IRPF - " + pergunta.pergunta);
        }

        // The report above does not affect navigation; the intent is returned whether or not the
        // question was found.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link), context, PerguntasPerguntaRelacionadaActivity.class);
    }

    @Override
    public boolean onQueryTextSubmit(String texto) {
        // A submitted search collapses the menu item only if pesquisar returns true; otherwise the
        // search field stays expanded.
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

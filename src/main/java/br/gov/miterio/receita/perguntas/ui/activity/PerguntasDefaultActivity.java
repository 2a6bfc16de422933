/*
 * Base for the question screens. It wraps the context in the app locale, reads the screen mode
 * (tela), topic, subtopic and position from the launching intent, and builds the options menu
 * around that mode. Menu actions and searches run full-text queries through Perguntas. When
 * something matches they open the list screen supplied by the subclass; otherwise an alert is
 * shown. Subclasses must assign context in setContext, since the dialogs and pesquisar use it, and
 * they supply the intents for the other screens.
 */
package br.gov.miterio.receita.perguntas.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.WindowManager;
import android.widget.TextView;

import br.gov.miterio.receita.perguntas.R;
import br.gov.miterio.receita.perguntas.model.Perguntas;
import br.gov.miterio.receita.rfb.util.KeyboardUtils;
import br.gov.miterio.receita.rfb.util.LocaleManager;
import br.gov.miterio.receita.rfb.util.Utils;

import java.util.List;
import java.util.Locale;

public abstract class PerguntasDefaultActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {
    protected static final String TAG = "PerguntasDefaultActivity";
    protected Toolbar toolBar;
    protected Menu mainMenu;
    protected SubMenu subMenu;
    /**
     * Position passed between screens as the "pos" extra; 0 when the intent lacks it.
     */
    protected int pos;
    protected String topico;
    protected String subTopico;
    /**
     * Screen mode from the "tela" extra: "favoritos", "busca", or null for topic browsing. It
     * decides the menu content and which query the subclasses run.
     */
    protected String tela;
    public Context context;

    /**
     * Only set when the mode keeps the search item. pesquisar reads it, so that menu must have
     * been built first.
     */
    protected SearchView mSearchView;

    /**
     * Read after attachBaseContext has applied LocaleManager, and passed to every Perguntas query
     * here.
     */
    public Locale locale = null;

    @Override
    protected void attachBaseContext(Context base) {
        // The locale must be applied before the activity reads any resources, so that strings and
        // the locale stored in onCreate follow the app's setting.
        super.attachBaseContext(LocaleManager.changeLocale(base));

        Log.d(TAG, "attachBaseContext");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setContext runs first so that context is ready before anything else uses it.
        setContext();
        setExtras();

        locale = LocaleManager.getLocale(getResources());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // A configuration change would bring back the device locale; applying it again keeps the
        // app's choice.
        LocaleManager.changeLocale(this);

        Log.d(TAG, "onConfigurationChanged: " + newConfig.locale.getLanguage());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_perguntas, menu);

        // Favourites mode drops both the search item and the item with id actionbar_menu. Search
        // mode drops only the search item. Any other mode wires the search field to this activity.
        if (tela != null && tela.equals("favoritos")) {
            menu.removeItem(R.id.menuitem_pesquisar);
            menu.removeItem(R.id.actionbar_menu);
        } else
        if (tela != null && tela.equals("busca")) {
            menu.removeItem(R.id.menuitem_pesquisar);
        } else {
            final MenuItem item = menu.findItem(R.id.menuitem_pesquisar);
            mSearchView = (SearchView) MenuItemCompat.getActionView(item);
            mSearchView.setOnQueryTextListener(this);
            mSearchView.setQueryHint(getString(R.string.search_hint));
        }

        this.mainMenu = menu;

        // Index 1 is read after the removals above, so which item's submenu lands in subMenu
        // depends on the mode. With one item or none, subMenu stays unset.
        if(menu.size() > 1) {
            MenuItem itemAjuda = menu.getItem(1);
            this.subMenu = itemAjuda.getSubMenu();
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        if (item.getItemId() == R.id.menuitem_sobre) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(getString(R.string.alertDialogTitle))
                    .setPositiveButton(getString(R.string.alertDialogButtonPositive), null);

            builder.setMessage(Html.fromHtml(getString(R.string.textview_perguntas_mensagem_inicial)));

            AlertDialog dialog = builder.create();

            // Dimming is flagged but its amount is set to zero, so the screen behind the dialog
            // keeps its full brightness.
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.dimAmount = 0.0f;
            dialog.getWindow().setAttributes(lp);

            dialog.show();

            // The message view exists only once the dialog has been shown. Giving it
            // LinkMovementMethod makes the links in the HTML text clickable.
            TextView textView = (TextView) dialog.findViewById(android.R.id.message);
            textView.setMovementMethod(LinkMovementMethod.getInstance());

        } else
        if (item.getItemId() == R.id.menuitem_favoritos) {
            // The favourites are queried here only to decide what happens. With at least one
            // favourite, the list screen opens at position 0; otherwise the PR003 message is
            // shown.
            List<Perguntas> lista = Perguntas.obterPerguntasFavoritosFTS(locale);

            if (lista.size() > 0 ) {
                Intent intent = getPerguntasListaIntent();

                intent.putExtra("pos", 0);
                intent.putExtra("tela", "favoritos");

                startActivity(intent);
            } else {
                Utils.mensagemDeAlerta(getString(R.string.alertDialogTitle), getString(R.string.alertDialogButtonPositive), context, getString(R.string.PR003));
            }
        }

        // Every item is reported as handled, including ids not matched above.
        return true;
    }

    protected void setExtras() {
        if (getIntent().getExtras() != null) {
            tela = getIntent().getExtras().getString("tela");
            topico = getIntent().getExtras().getString("topico");
            subTopico = getIntent().getExtras().getString("subTopico");
            pos = getIntent().getExtras().getInt("pos");
        }
    }

    /**
     * Returns true only when the trimmed query found matches and the list screen was started.
     * Blank input (PR001) and no results (PR002) show an alert and return false. Hiding the
     * keyboard first requires context to be an Activity and mSearchView to exist. The list screen
     * reruns the same search from the trimmed "search" extra, e.g. "  imposto " is sent as
     * "imposto".
     */
    protected boolean pesquisar(String query) {
        KeyboardUtils.esconderTeclado((Activity) context, mSearchView.getWindowToken());

        if (!query.trim().equals("")) {
            List<Perguntas> lista = Perguntas.obterPerguntasPorPalavraFTS(locale, query.trim());

            if (lista.size() > 0 ) {
                Intent intent = getPerguntasListaIntent();

                intent.putExtra("tela", "busca");
                intent.putExtra("search", query.trim());
                intent.putExtra("pos", 0);

                startActivity(intent);

                return true;
            } else {
                Utils.mensagemDeAlerta(getString(R.string.alertDialogTitle), getString(R.string.alertDialogButtonPositive), context, getString(R.string.PR002));
            }
        } else {
            Utils.mensagemDeAlerta(getString(R.string.alertDialogTitle), getString(R.string.alertDialogButtonPositive), context, getString(R.string.PR001));
        }

        return false;
    }

    /**
     * Subclasses assign context here. It is called from onCreate before the extras are read.
     */
    public abstract void setContext();
    public abstract Intent getPerguntasListaIntent();
    public abstract Intent getPerguntasPerguntaIntent();
    public abstract Intent getPerguntasTopicoIntent();
    public abstract Intent getPerguntasRelacionadasIntent(String link);
}

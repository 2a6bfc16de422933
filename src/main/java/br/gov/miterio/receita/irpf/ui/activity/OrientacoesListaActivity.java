/*
 * Lists guidance entries in a ListView and opens the tapped entry's link with an ACTION_VIEW
 * intent. onCreate reports the screen, sets up the toolbar, finds the list, attaches the click
 * listener and then fills the list through an OrientacoesAdapter. The listener and the adapter
 * share the orientacoes field, and the listener indexes it by the tapped row position.
 */
package br.gov.miterio.receita.irpf.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import br.gov.miterio.receita.irpf.R;
import br.gov.miterio.receita.irpf.model.Orientacao;
import br.gov.miterio.receita.irpf.ui.adapter.OrientacoesAdapter;
import br.gov.miterio.receita.irpf.util.Analytics;

import java.util.List;

public class OrientacoesListaActivity extends AppCompatActivity {

    private List<Orientacao> orientacoes;
    protected Toolbar toolBar;
    private ListView listaOrientacoes;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orientacoes_lista);

        Analytics.startGoogleAnalytics("Orientações");

        initToolBar();
        // Must run before the listener is attached, because it is what fills listaOrientacoes.
        loadScreenObjects();

        // The listener reads orientacoes only when a row is tapped, so assigning the field further
        // down in onCreate is enough.
        listaOrientacoes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // At most one event is reported per tap. A title containing both "m-IRPF" and
                // "Rascunho" counts as m-IRPF. A title with neither is not reported, but its link
                // still opens.
                if (orientacoes.get(position).titulo.contains("m-IRPF"))
                    Analytics.startGoogleAnalytics("Orientações - Orientações sobre m-IRPF");
                else if (orientacoes.get(position).titulo.contains("Rascunho"))
                    Analytics.startGoogleAnalytics("Orientações - Orientações sobre o Rascunho");

                // abrindo o link conforme a posicao que o usuário clicou
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(orientacoes.get(position).link)));
            }
        });

        orientacoes = Orientacao.obterOrientacoes();
        // criando o adapter
        OrientacoesAdapter adapter = new OrientacoesAdapter(OrientacoesListaActivity.this, orientacoes);
        // adiciona a lista de orientações no adapter
        listaOrientacoes.setAdapter(adapter);

    }

    protected void initToolBar() {
        toolBar = findViewById(R.id.myToolBar);
        setSupportActionBar(toolBar);
        toolBar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        // The back arrow just calls onBackPressed, so it leaves this screen the same way the
        // system back key does.
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void loadScreenObjects() {
        listaOrientacoes = findViewById(R.id.listview_orientacoes);
    }

}

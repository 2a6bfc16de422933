/*
 * Fragment with no logic of its own: it inflates the fragment_perguntas_lista layout without
 * attaching it and leaves adding the view to the fragment manager.
 */
package br.gov.miterio.receita.perguntas.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.gov.miterio.receita.perguntas.R;

public class PerguntasListaFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_perguntas_lista, container, false);
    }
}

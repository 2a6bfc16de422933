/*
 * Shows the pending items from the host ExtratoActivity's extrato as an expandable list of titles,
 * each with its texts. Only one group stays expanded at a time, and when there is a single group
 * it is opened at once.
 */
package br.gov.miterio.receita.irpf.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import br.gov.miterio.receita.irpf.R;
import br.gov.miterio.receita.irpf.ui.activity.ExtratoActivity;
import br.gov.miterio.receita.irpf.ui.adapter.PendenciasAdapter;
import br.gov.miterio.receita.irpf.util.Analytics;

/**
 * Pendências
 */
public class PendenciasFragment extends Fragment {

    private ExtratoActivity activity = null;
    private ExpandableListView listPendencias;
    private PendenciasAdapter adapter;
    /**
     * Position of the group expanded last, or -1 before any expansion; the expand listener updates
     * it.
     */
    private int lastExpandedPosition = -1;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (ExtratoActivity) activity;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            Analytics.startGoogleAnalytics("Acompanhar Declaração - Visualização de tela de pendências");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pendencias, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listPendencias = (ExpandableListView) getView().findViewById(R.id.listview_pendencias);
        // With no extrato, the list is left without an adapter.
        if (activity.extrato != null) {

            // Faz com que apenas uma Qualificação seja expandida por vez
            listPendencias.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
                public void onGroupExpand(int groupPosition) {
                    // Expanding a different group collapses the previous one; for example, with
                    // group 0 open, expanding group 2 closes 0 and stores 2. Re-expanding the same
                    // group leaves the list as it is.
                    if (lastExpandedPosition != -1
                            && groupPosition != lastExpandedPosition) {
                        listPendencias.collapseGroup(lastExpandedPosition);
                    }
                    lastExpandedPosition = groupPosition;
                }
            });

            // The adapter receives the title list and the text list from the extrato.
            adapter = new PendenciasAdapter(activity, activity.extrato.listTitulosMalha, activity.extrato.listTextosMalha);
            adapter.notifyDataSetChanged();

            listPendencias.setAdapter(adapter);
            listPendencias.buildDrawingCache(true);

            // The single group is opened directly, and the expand listener records position 0 as
            // the last one expanded.
            if (adapter.getGroupCount() == 1) {
                listPendencias.expandGroup(0);
            }
        }
    }
}

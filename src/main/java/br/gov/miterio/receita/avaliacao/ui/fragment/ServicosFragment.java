/*
 * Shows the services page inside an AvaliacaoBaseActivity and hands its RecyclerView to that
 * activity, which fills it. onAttach keeps the host cast to that type, onViewCreated stores the
 * list view in activity.cardList and asks the activity to refresh it, and each time the page
 * becomes visible it hides the keyboard and updates the host's controls.
 */
package br.gov.miterio.receita.avaliacao.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.gov.miterio.receita.avaliacao.R;
import br.gov.miterio.receita.avaliacao.ui.activity.AvaliacaoBaseActivity;
import br.gov.miterio.receita.rfb.util.KeyboardUtils;

public class ServicosFragment extends Fragment {

    private AvaliacaoBaseActivity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast fails with a ClassCastException if the fragment is attached to any other kind
        // of activity.
        activity = (AvaliacaoBaseActivity) getActivity();
    }

    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // The visibility hint can arrive before onAttach, while activity is still null, and the
        // email field's window token is needed to hide the keyboard, so both are checked first.
        if (isVisibleToUser && activity != null && activity.editTextEmail != null) {
            KeyboardUtils.esconderTeclado(activity, activity.editTextEmail.getWindowToken());
            activity.animateFab(View.VISIBLE);
            activity.fill(false);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_servicos, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // cardList is assigned before updateRecyclerView is called, so that call sees this
        // fragment's list view.
        activity.cardList = (RecyclerView) getView().findViewById(R.id.cardList);
        activity.updateRecyclerView();
    }

}

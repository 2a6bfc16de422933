/*
 * Maps tab positions to extract fragments and titles, dropping the middle tab when there are no
 * pending items, so the same position can mean different tabs.
 */
package br.gov.miterio.receita.irpf.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import br.gov.miterio.receita.irpf.ui.fragment.DebitosFragment;
import br.gov.miterio.receita.irpf.ui.fragment.PendenciasFragment;
import br.gov.miterio.receita.irpf.ui.fragment.SituacaoFragment;

/**
 * Abas do extrato da declaração: Situação, Pendências (só quando a declaração tem pendências) e
 * Débitos. Cada fragmento lê os dados do extrato na ExtratoActivity que o hospeda.
 */
public class ExtratoTabsPagerAdapter extends FragmentPagerAdapter {

    private boolean temPendencias;

    public ExtratoTabsPagerAdapter(FragmentManager fm, boolean temPendencias) {
        super(fm);
        this.temPendencias = temPendencias;
    }

    @Override
    public Fragment getItem(int position) {
        // Without pending items, position 1 falls through to Débitos; with them, Débitos moves to
        // position 2.
        if (position == 0) {
            return new SituacaoFragment();
        } else if (position == 1 && temPendencias) {
            return new PendenciasFragment();
        }
        return new DebitosFragment();
    }

    @Override
    public int getCount() {
        // This must agree with getItem and getPageTitle: 3 tabs with pending items, 2 without.
        return temPendencias ? 3 : 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Uses the same branching as getItem so each title matches its fragment.
        if (position == 0) {
            return "Situação";
        } else if (position == 1 && temPendencias) {
            return "Pendências";
        }
        return "Débitos";
    }
}

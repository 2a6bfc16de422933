/*
 * A plain LinearLayout with only the two-argument constructor, so it can be inflated from XML but
 * not built with new DashboardLayout(context).
 */
package br.gov.miterio.receita.rfb.ui.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Área do painel inicial que agrupa os botões de um serviço (declarada no layout XML).
 */
public class DashboardLayout extends LinearLayout {

	public DashboardLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

/*
 * Shared base for list screens. onCreate only fetches the input method service, and onResume calls
 * updateData each time the screen comes back to the front, so the data reloads after every return
 * from another screen. initToolBar is not called here.
 */
package br.gov.miterio.receita.rfb.ui.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.inputmethod.InputMethodManager;

import br.gov.miterio.receita.rfb.ui.adapter.RFBBaseAdapter;

import java.util.List;

/**
 * Base das telas de lista. A subclasse monta o layout e a barra (initToolBar) e carrega
 * listData e listAdapter em updateData, chamado a cada onResume.
 */
public abstract class RFBListActivity<T> extends AppCompatActivity {

	protected Toolbar toolBar;

	protected ProgressDialog dialog;

	protected List<T> listData;

	protected RFBBaseAdapter<T> listAdapter;

	protected InputMethodManager inputMethodManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This runs after super.onResume on every resume, the first one included, so updateData
		// must cope with being called many times.
		updateData();
	}

	protected abstract void initToolBar();

	protected abstract void updateData();

	/** dp em pixels na densidade da tela. */
	protected int dp2px(int dp) {
		// Example: 16 dp at density 1.5 gives 24 px. Math.round rounds halves up.
		return Math.round(dp * getResources().getDisplayMetrics().density);
	}
}

/*
 * Home screen that hosts DashboardFragment and reacts to the option ids the fragment reports. Most
 * options start their activity directly. The declarations and draft options set tela, then go
 * through checkPermissions, optionally the one-time sincronizarDeclaracoes, and finally
 * exibeMensagem, which opens GerenciarDeclaracaoActivity. A progress dialog created hidden in
 * onCreate is shown during the sync, hidden in onPause and dismissed in onDestroy. Every resume
 * calls registrarNuvem, and tapping the toolbar opens AboutActivity.
 */
package br.gov.miterio.receita.irpf.ui.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import br.gov.miterio.receita.irpf.R;
import br.gov.miterio.receita.irpf.model.DEC;
import br.gov.miterio.receita.irpf.ui.IRPFApplication;
import br.gov.miterio.receita.irpf.ui.fragment.DashboardFragment;
import br.gov.miterio.receita.irpf.util.Analytics;
import br.gov.miterio.receita.irpf.util.Constantes;
import br.gov.miterio.receita.irpf.util.GCM;
import br.gov.miterio.receita.rfb.util.PermissionUtil;

import java.util.ArrayList;
import java.util.List;

public class DashboardActivity extends AppCompatActivity implements DashboardFragment.OnDashboardOptionClickedListener {
	protected Toolbar toolBar;
	/**
	 * Set in onDashboardOptionClicked and read later by exibeMensagem, possibly after the
	 * asynchronous sync finishes. It stays null for options other than declarations and draft.
	 */
	private String tela;
	private static final String TAG = "DashboardActivity";
	private ProgressDialog dialog;
	private GCM gcm;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dashboard);
		Analytics.startGoogleAnalytics("Dashboard");
		initToolBar();
		// Show followed by hide creates the dialog once, kept hidden, so later code only toggles
		// it.
		dialog = ProgressDialog.show(this, "Informação", "Processando...", true);
		dialog.hide();
		gcm = new GCM();
	}

	private void initToolBar() {
		toolBar = findViewById(R.id.myToolBar);
		setSupportActionBar(toolBar);
		toolBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(DashboardActivity.this, AboutActivity.class));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, not only on first creation.
		gcm.registrarNuvem(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Hides any progress still showing when the screen leaves the foreground.
		if (dialog != null) {
			dialog.hide();
		}
	}

	@Override
	protected void onDestroy() {
		// O diálogo criado no onCreate sai com a activity
		dialog.dismiss();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_versao_homologacao, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		// Only the info item is handled, and it delegates to the fragment found by id. The method
		// returns true for every item.
		if (item.getItemId() == R.id.menu_item_info) {
			DashboardFragment f = (DashboardFragment) getSupportFragmentManager().findFragmentById(R.id.dashboard);
			f.exibirFazerDeclaracao();
		}
		return true;
	}


	@SuppressLint("StaticFieldLeak")
	public void sincronizarDeclaracoes() {
		final SharedPreferences prefs = IRPFApplication.getPreferences();
		// A missing key reads as false, so the sync runs once. After it succeeds, later calls go
		// straight to exibeMensagem.
		if (!prefs.getBoolean("sincDeclaracoes", false)) {
			AsyncTask<Void, Void, List<DEC>> task = new AsyncTask<Void, Void, List<DEC>>() {
				@Override
				protected void onPreExecute() {
					dialog.show();
				}

				@Override
				protected List<DEC> doInBackground(Void... voids) {
					try {
						return DEC.obterDECDoSistemaDeArquivos();
					} catch (Exception e) {
						e.printStackTrace();
					}
					// On an exception the list is null. onPostExecute then leaves the flag unset,
					// so the read is tried again on the next call.
					return null;
				}

				@Override
				protected void onPostExecute(List<DEC> list) {
					dialog.hide();
					// Navigation happens whether or not the read succeeded. Only the flag depends
					// on a non-null list.
					exibeMensagem();
					if (list != null) {
						final SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("sincDeclaracoes", true);
						editor.apply();
					}
				}
			};
			task.execute();
		} else
			exibeMensagem();
	}

	public void exibeMensagem() {
		Intent intent = new Intent(this, GerenciarDeclaracaoActivity.class);
		intent.putExtra("tela", this.tela);
		startActivity(intent);
	}

	@Override
	public void onDashboardOptionClicked(int id) {
		// The tapped button's background is switched to the light transparent border.
		Button objBtn = findViewById(id);
		objBtn.setBackgroundResource(R.drawable.background_border_light_transparent);

		// Resetting tela keeps a value from an earlier tap from reaching
		// GerenciarDeclaracaoActivity.
		tela = null;
        Intent nextActivity = null;

        switch(id) {
			case R.id.dashboard_acompanhar:
                nextActivity = new Intent(this, HistoricoAcompanharDeclaracaoActivity.class);
				break;
			case R.id.dashboard_avaliacao:
                nextActivity = new Intent(this, AvaliacaoActivity.class);
				break;
			case R.id.dashboard_impostorenda:
                nextActivity = new Intent(this, IrpfCordovaActivity.class);
				break;
			case R.id.dashboard_orientacoes:
                nextActivity = new Intent(this, OrientacoesListaActivity.class);
				break;
			case R.id.dashboard_perguntas:
                nextActivity = new Intent(this, PerguntasTopicoActivity.class);
				break;
			// These two options leave nextActivity null, so nothing is started below. Navigation
			// continues through checkPermissions instead.
			case R.id.dashboard_declaracoes:
				tela = Constantes.TELA_DECLARACAO;
				checkPermissions();
				break;
			case R.id.dashboard_rascunho:
				tela = Constantes.TELA_RASCUNHO;
				checkPermissions();
				break;
		}

        if (nextActivity != null) {
            startActivity(nextActivity);
        }
	}

	@TargetApi(Build.VERSION_CODES.M)
	private void checkPermissions() {
		// Each required permission goes through PermissionUtil.addPermission. If the list ends up
		// non-empty, exibeMensagem runs directly and the sync is skipped. The sync runs only when
		// the list is empty.
		List<String> permissionsToAsk = new ArrayList<>();
		String[] required = IRPFApplication.getRequiredPermissions();
		for (String permission : required) {
			PermissionUtil.addPermission(this, permissionsToAsk, permission);
		}
		if (permissionsToAsk.size() > 0) {
			exibeMensagem();
		} else
			sincronizarDeclaracoes();
	}
}

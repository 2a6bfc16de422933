/*
 * Manages the list of saved declarations or drafts and hands each action off to the online form in
 * a browser. The "tela" intent extra ("declaracao" or "rascunho") decides the title, the buttons
 * shown, which URLs are used and how the help tour and the import dialog behave. Network work runs
 * in AsyncTask subclasses that all show the one progress dialog created in onCreate before they
 * start and hide it when they finish. Opening the online form goes through AcessoDecOnlineTask for
 * a token, then either a direct URI (GET) or a local HTML file (POST). Importing checks for an
 * existing draft, may ask for a keyword, then writes a filled HTML template to the cache directory
 * and opens it. Tour steps are ShowcaseViews chained through their hide callbacks.
 */
package br.gov.miterio.receita.irpf.ui.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.gov.miterio.receita.irpf.R;
import br.gov.miterio.receita.irpf.exception.ErroInternoGrandePorteException;
import br.gov.miterio.receita.irpf.model.DEC;
import br.gov.miterio.receita.irpf.model.REC;
import br.gov.miterio.receita.irpf.ui.IRPFApplication;
import br.gov.miterio.receita.irpf.ui.adapter.DeclaracoesAdapter;
import br.gov.miterio.receita.irpf.ui.task.AcessoDecOnlineTask;
import br.gov.miterio.receita.irpf.ui.task.ImportarDeclaracaoTask;
import br.gov.miterio.receita.irpf.ui.task.ImprimirDeclaracaoTask;
import br.gov.miterio.receita.irpf.ui.task.VerificarRascunhoTask;
import br.gov.miterio.receita.irpf.util.Analytics;
import br.gov.miterio.receita.irpf.util.DECUtil;
import br.gov.miterio.receita.irpf.util.RECUtil;
import br.gov.miterio.receita.irpf.util.seguranca.AutenticadorToken;
import br.gov.miterio.receita.rfb.exception.AmbienteIndisponivelException;
import br.gov.miterio.receita.rfb.exception.ErroGenericoServidorException;
import br.gov.miterio.receita.rfb.exception.NoNetworkException;
import br.gov.miterio.receita.rfb.exception.ParametrosInformadosNaoInformadosException;
import br.gov.miterio.receita.rfb.exception.TimeoutException;
import br.gov.miterio.receita.rfb.exception.UsuarioSemPermissaoDeAcessoException;
import br.gov.miterio.receita.rfb.model.CodigoRetorno;
import br.gov.miterio.receita.rfb.model.RetornoPadrao;
import br.gov.miterio.receita.rfb.ui.activity.RFBListActivity;
import br.gov.miterio.receita.rfb.util.KeyboardUtils;
import br.gov.miterio.receita.rfb.util.PermissionUtil;
import br.gov.miterio.receita.rfb.util.Utils;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * List screen for DEC items; the list data, adapter and progress dialog fields it uses are shared
 * with RFBListActivity and rebuilt here by updateData.
 */
@SuppressWarnings("deprecation")
public class GerenciarDeclaracaoActivity extends RFBListActivity<DEC> {
	
	/**
	 * Request code for RecuperarDeclaracaoActivity; onActivityResult reloads the list only when
	 * this code comes back with RESULT_OK.
	 */
	public static final int REQUEST_CODE = 404;
	
	private static final String TAG = GerenciarDeclaracaoActivity.class.getSimpleName();
	
	/**
	 * Selects the branch in the AcessoDecOnlineTask callback of abrirDecOnline: GET opens the URI
	 * from abreDeclaracao directly, while POST writes an HTML file through browserPOST.
	 */
	public static final int METHOD_GET = 0;
	
	public static final int METHOD_POST = 1;

	/**
	 * Each tour step view is built on its first show and kept, so replaying the tour from the info
	 * menu reuses the same instance instead of building a new one.
	 */
	private ShowcaseView svInfoDeclaracao;
	
	private ShowcaseView svPreencherDeclaracao;
	
	private ShowcaseView svSincronizarDeclaracoes;
	
	private ShowcaseView svListDeclaracoes;
	
	private ShowcaseView svPreencherRascunho;
	
	private ShowcaseView svImportarRascunho;	
	
	/**
	 * Screen mode read from the intent in onCreate, either "declaracao" or "rascunho"; every mode
	 * branch compares against these literals, and most of them treat any value other than
	 * "rascunho" as the declaration mode.
	 */
	private String tela;
	
	private TextView txtMensagem;
	
	private ListView lvDEC;
	
	/**
	 * Footer view inflated once and kept across updateData calls, so setFooterEnabled can
	 * re-attach the same view instead of inflating a new one.
	 */
	private View mListFooterView;
	
	/**
	 * These strings are loaded by loadScreenObjects, which onCreate calls before any of them is
	 * read.
	 */
	private String titleDeclaracao;
	
	private String titleRascunho;
	
	private String alertDialogTitle;
	
	private String alertDialogButtonPositive;
	
	private String erroSemConexao;
	
	/**
	 * Set in onCreate only the first time a mode is opened (tracked by a preference flag);
	 * onResume starts the tour once and then clears it.
	 */
	private boolean exibirAjuda = false;	

    private FloatingActionsMenu mFabMain;

    private FloatingActionButton mFabNew;

    private FloatingActionButton mFabEdit;

    private FloatingActionButton mFabRecovery;

	/**
	 * Visible only in draft mode, but it is also the target of the draft tour step and the source
	 * of the window token used to hide the keyboard.
	 */
	private Button btNovaDeclaracao;	

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// The layout must be set before initToolBar, initFab and loadScreenObjects look up their
		// views, or findViewById returns null.
		setContentView(R.layout.activity_gerenciar_declaracao);
        initToolBar();
        initFab();
		
		loadScreenObjects();
		
		// The intent must carry extras with a "tela" string; a missing value makes the equals
		// calls below fail.
		this.tela = this.getIntent().getExtras().getString("tela");
		
		// The progress dialog is created once and hidden right away, so the tasks can show and
		// hide the same instance; onDestroy dismisses it.
		dialog = ProgressDialog.show(this, "Informação", "Processando...", true);
		dialog.hide();
		
		// Declaration mode uses the floating action menu and hides the plain button; draft mode
		// does the reverse.
		if (this.tela.equals("declaracao")) {
			
			this.btNovaDeclaracao.setText(getString(R.string.button_nova_declaracao));
			this.btNovaDeclaracao.setVisibility(View.GONE);
            this.mFabMain.setVisibility(View.VISIBLE);
			setTitle(this.titleDeclaracao);

			// Records an analytics event naming the screen that was opened.
			Analytics.startGoogleAnalytics("Fazer Declaração");
			
			final SharedPreferences preferences = IRPFApplication.getPreferences();
			// The preference flag is written the first time the mode is opened, so on later visits
			// exibirAjuda stays false and the tour only appears through the info menu.
			if(!preferences.getBoolean("exibeMsgDeclaracao",false)){
				final SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("exibeMsgDeclaracao", true);
				editor.apply();
				this.exibirAjuda = true;
			}

		} else if (this.tela.equals("rascunho")) {
			
			// In draft mode the plain button is the only way into the online draft form; its click
			// listener calls abrirDecOnline, which picks the draft URL from tela.
			this.btNovaDeclaracao.setText(getString(R.string.button_novo_rascunho));
			this.btNovaDeclaracao.setVisibility(View.VISIBLE);
            this.mFabMain.setVisibility(View.GONE);
			setTitle(this.titleRascunho);

			Analytics.startGoogleAnalytics("Fazer Rascunho");
			
			final SharedPreferences preferences = IRPFApplication.getPreferences();
			if(!preferences.getBoolean("exibeMsgRascunho", false)){
				final SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("exibeMsgRascunho", true);
				editor.apply();
				this.exibirAjuda = true;
			}
			
		} 
		
		// Listener para ações referentes aos botões
		this.btNovaDeclaracao.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				abrirDecOnline();
				
			}
		});

	}

    @Override
    protected void initToolBar() {
        // The toolbar becomes the action bar so onCreateOptionsMenu can add the refresh and info
        // items, and its back arrow acts like the system back key.
        toolBar = (Toolbar) findViewById(R.id.myToolBar);
        setSupportActionBar(toolBar);

        toolBar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);

        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    protected void initFab() {
        // The New and Edit buttons both call abrirDecOnline with the same URL choice, so the
        // online service decides between creating and continuing a form.
        mFabMain = (FloatingActionsMenu) findViewById(R.id.fab_main);
        mFabNew = (FloatingActionButton) findViewById(R.id.fab_new);
        mFabEdit = (FloatingActionButton) findViewById(R.id.fab_edit);
        mFabRecovery = (FloatingActionButton) findViewById(R.id.fab_recovery);

        mFabNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                abrirDecOnline();
            }
        });

        mFabEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                abrirDecOnline();
            }
        });

        mFabRecovery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The menu is collapsed before leaving, so it is not still expanded when the user
                // returns.
                mFabMain.collapse();
                startActivityForResult(new Intent(GerenciarDeclaracaoActivity.this, RecuperarDeclaracaoActivity.class), REQUEST_CODE);
            }
        });
    }

	@Override
	protected void onDestroy() {
		// O diálogo criado no onCreate sai com a activity
		dialog.dismiss();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Other request codes and cancelled results leave the list as it is.
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK)	{
            updateData();
        }
	}
	
	//Carrega/atualiza os valores aos objetos da tela(views)
	private void loadScreenObjects() {
        // Looks up the views and caches string resources; it must run after setContentView and
        // before any field set here is used.
        this.txtMensagem = (TextView) findViewById(R.id.textview_mensagem);
        this.lvDEC = (ListView) findViewById(R.id.listview_declaracoes);
        this.btNovaDeclaracao = (Button) findViewById(R.id.bt_nova_declaracao);

        // Resources
        this.titleDeclaracao = getString(R.string.actionbar_title_declaracao);
        this.titleRascunho = getString(R.string.actionbar_title_rascunho);
        this.alertDialogTitle = getString(R.string.alertDialogTitle);
        this.alertDialogButtonPositive = getString(R.string.alertDialogButtonPositive);
        this.erroSemConexao = getString(R.string.erroSemConexao);
    }
	
	/**
	 * First step of the declaration tour, shown with no target view; when it has fully hidden, it
	 * opens exibirPreencherDeclaracao.
	 */
	public void exibirInfoDeclaracao()	{

        if (svInfoDeclaracao == null) {
            svInfoDeclaracao = new ShowcaseView.Builder(this)
                    .withMaterialShowcase()
                    .hideOnTouchOutside()
                    .setContentTitle(R.string.actionbar_title_declaracao)
                    .setContentText(R.string.mirpf_mensagem_linha1)
                    .setStyle(R.style.ShowcaseTheme_Next)
                    .setShowcaseEventListener(new OnShowcaseEventListener() {
                        @Override
                        public void onShowcaseViewHide(ShowcaseView showcaseView) {

                        }

                        @Override
                        public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
                            exibirPreencherDeclaracao();
                        }

                        @Override
                        public void onShowcaseViewShow(ShowcaseView showcaseView) {

                        }

                        @Override
                        public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {

                        }
                    })
                    .build();
        }

        svInfoDeclaracao.show();
    }

    /**
     * Second declaration step, pointing at the first child of the floating action menu; when it
     * has hidden, it moves on to exibirSincronizarDeclaracoes.
     */
    public void exibirPreencherDeclaracao()  {

        if(svPreencherDeclaracao == null) {
            svPreencherDeclaracao = new ShowcaseView.Builder(this)
                    .setTarget(new ViewTarget(mFabMain.getChildAt(0)))
                    .withMaterialShowcase()
                    .hideOnTouchOutside()
                    .setContentTitle(R.string.button_acoes_declaracao)
                    .setContentText(R.string.mirpf_mensagem_linha7)
                    .setStyle(R.style.ShowcaseTheme_Next)
                    .setShowcaseEventListener(new OnShowcaseEventListener() {
                        @Override
                        public void onShowcaseViewHide(ShowcaseView showcaseView) {

                        }

                        @Override
                        public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
                            exibirSincronizarDeclaracoes();
                        }

                        @Override
                        public void onShowcaseViewShow(ShowcaseView showcaseView) {

                        }

                        @Override
                        public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {

                        }
                    })
                    .build();

            // The tour's own button is moved to the bottom left so it does not cover the floating
            // menu on the bottom right.
            RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lps.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lps.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

            // Converts 12 dp to pixels with the display density; for example, a density of 2.0
            // gives 24 px on each side and 1.5 gives 18 px.
            int margin = Float.valueOf(getResources().getDisplayMetrics().density * 12).intValue();
            lps.setMargins(margin, margin, margin, margin);
            svPreencherDeclaracao.setButtonPosition(lps);
        }

        svPreencherDeclaracao.show();
    }

    /**
     * Step shared by both modes and the first step in draft mode; it points at the refresh menu
     * item. Its text and its next step depend on tela: the declaration tour goes to the list step,
     * the draft tour goes to the new-draft button step.
     */
    public void exibirSincronizarDeclaracoes()   {

        if(svSincronizarDeclaracoes == null) {
            svSincronizarDeclaracoes = new ShowcaseView.Builder(this)
                    .setTarget(new ViewTarget(R.id.menu_item_refresh_action_bar, this))
                    .withMaterialShowcase()
                    .hideOnTouchOutside()
                    .setContentTitle(R.string.title_sincronizar_rascunho)
                    .setContentText(this.tela.equals("declaracao") ? R.string.mirpf_mensagem_linha8 : R.string.rascunho_mensagem_linha4)
                    .setStyle(R.style.ShowcaseTheme_Next)
                    .setShowcaseEventListener(new OnShowcaseEventListener() {
                        @Override
                        public void onShowcaseViewHide(ShowcaseView showcaseView) {
                            // The next step is started from onShowcaseViewHide, when hiding
                            // begins, not from onShowcaseViewDidHide as in the earlier steps.
                            if(tela.equals("declaracao")) {
                                exibirListaDeclaracoes();
                            } else {
                                exibirPreencherRascunho();
                            }
                        }

                        @Override
                        public void onShowcaseViewDidHide(ShowcaseView showcaseView) {

                        }

                        @Override
                        public void onShowcaseViewShow(ShowcaseView showcaseView) {

                        }

                        @Override
                        public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {

                        }
                    })
                    .build();
        }

        svSincronizarDeclaracoes.show();
    }

    /**
     * Draft-only step that points at btNovaDeclaracao and then passes to exibirListaDeclaracoes.
     */
    public void exibirPreencherRascunho()   {

        if(svPreencherRascunho == null){
            svPreencherRascunho = new ShowcaseView.Builder(this)
                    .setTarget(new ViewTarget(this.btNovaDeclaracao))
                    .hideOnTouchOutside()
                    .withMaterialShowcase()
                    .setContentTitle(R.string.button_novo_rascunho)
                    .setContentText(R.string.rascunho_mensagem_linha1)
                    .setStyle(R.style.ShowcaseTheme_Next)
                    .setShowcaseEventListener(new OnShowcaseEventListener() {
                        @Override
                        public void onShowcaseViewHide(ShowcaseView showcaseView) {
                            exibirListaDeclaracoes();
                        }

                        @Override
                        public void onShowcaseViewDidHide(ShowcaseView showcaseView) {

                        }

                        @Override
                        public void onShowcaseViewShow(ShowcaseView showcaseView) {

                        }

                        @Override
                        public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {

                        }
                    })
                    .build();
        }

        svPreencherRascunho.show();
    }

    /**
     * List step. When the list has rows it points at the name view of the first visible row,
     * otherwise at the whole ListView. The style is Next when exibirImportarRascunho will have a
     * step to show and Close when the list is empty and the tour ends here.
     */
    public void exibirListaDeclaracoes()    {

        if(svListDeclaracoes == null){

            View target = this.lvDEC;

            if(listData != null && listData.size() > 0){
                target = this.lvDEC.getChildAt(0).findViewById(R.id.tv_gerenciar_dec_nome);
            }

            // Toolbar height plus status bar height is passed to the rectangular highlight, so the
            // highlight is offset below the bars; for example, 56 px plus 24 px gives 80.
            int size = Utils.getToolbarHeight(this) + Utils.getStatusBarHeight(this);
            svListDeclaracoes = new ShowcaseView.Builder(this)
                    .setTarget(new ViewTarget(target))
                    .withMaterialRectShowcase(target, size, 0)
                    .hideOnTouchOutside()
                    .setContentTitle(R.string.title_declaracoes)
                    .setContentText(this.tela.equals("declaracao") ? R.string.mirpf_mensagem_linha9 : R.string.rascunho_mensagem_linha2)
                    .setStyle(listData != null && listData.size() > 0 ? R.style.ShowcaseTheme_Next : R.style.ShowcaseTheme_Close)
                    .setShowcaseEventListener(new OnShowcaseEventListener() {
                        @Override
                        public void onShowcaseViewHide(ShowcaseView showcaseView) {
                            exibirImportarRascunho();
                        }

                        @Override
                        public void onShowcaseViewDidHide(ShowcaseView showcaseView) {

                        }

                        @Override
                        public void onShowcaseViewShow(ShowcaseView showcaseView) {

                        }

                        @Override
                        public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {

                        }
                    })
                    .build();
        }

        svListDeclaracoes.show();
    }

    /**
     * Last step, pointing at the actions button of the first row; it has no listener, so the chain
     * ends here. With an empty list nothing is built or shown.
     */
    public void exibirImportarRascunho()    {

        if(svImportarRascunho == null && listData != null && listData.size() > 0) {
            svImportarRascunho = new ShowcaseView.Builder(this)
                    .setTarget(new ViewTarget(this.lvDEC.getChildAt(0).findViewById(R.id.btn_acoes)))
                    .withMaterialShowcase()
                    .hideOnTouchOutside()
                    .setContentTitle(this.tela.equals("declaracao") ? R.string.actionmenu_importar_2017 : R.string.title_importar_rascunho)
                    .setContentText(this.tela.equals("declaracao") ? R.string.mirpf_mensagem_linha10 : R.string.rascunho_mensagem_linha3)
                    .setStyle(R.style.ShowcaseTheme_Close)
                    .build();
        }

        if(listData != null && listData.size() > 0) {
            svImportarRascunho.show();
        }
    }

    /**
     * Collects the required permissions that PermissionUtil.addPermission adds as missing. If any
     * are missing it asks for them with code 195, which onRequestPermissionsResult checks;
     * otherwise it goes straight to sincronizarDeclaracoes.
     */
    @TargetApi(Build.VERSION_CODES.M) @SuppressWarnings("unused")
    private void checkPermissions()   {

        final List<String> permissionsToRequest = new ArrayList<>();

        for(String permission : IRPFApplication.getRequiredPermissions())   {
            PermissionUtil.addPermission(this, permissionsToRequest, permission);
        }

        if (permissionsToRequest.size() > 0) {
            requestPermissions(permissionsToRequest.toArray(new String[permissionsToRequest.size()]), 195);
        } else {
            sincronizarDeclaracoes();
        }

    }

    /**
     * Reads the declarations from the file system off the main thread while the progress dialog is
     * showing, then refreshes the list on the main thread.
     */
    @SuppressLint("StaticFieldLeak")
    private void sincronizarDeclaracoes()   {

        new AsyncTask<Void, Void, List<DEC>>()    {

            @Override
            protected void onPreExecute() {
                dialog.show();
            }

            @Override
            protected List<DEC> doInBackground(Void... params) {

                List<DEC> lista = null;

                try {
                    // Any failure is printed and leaves the result null; onPostExecute does not
                    // read the result either way, because updateData reloads through
                    // DEC.obterDECs.
                    lista = DEC.obterDECDoSistemaDeArquivos();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return  lista;
            }

            @Override
            protected void onPostExecute(List<DEC> result) {
                dialog.hide();

                // The refresh is posted to a Handler so updateData runs on a later turn of the
                // main loop, after the dialog has been hidden.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        updateData();
                    }
                });
            }

        }.execute();

    }

    /**
     * All required permissions are checked again instead of reading grantResults, so the sync only
     * runs when every one of them is held. If any is still missing, the user gets a dialog whose
     * positive button opens the app settings.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String permissions[], @NonNull final int[] grantResults)   {

        if(requestCode == 195)  {
            if(PermissionUtil.hasPermissions(this, IRPFApplication.getRequiredPermissions())) {
                sincronizarDeclaracoes();
            } else {

                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.alertDialogTitle));
                builder.setPositiveButton(getString(R.string.alertDialogButtonPositive), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        PermissionUtil.goToSettings(GerenciarDeclaracaoActivity.this);
                    }
                });

                builder.setNegativeButton(getString(R.string.button_cancelar), null);
                builder.setMessage(getString(R.string.userPermissionDenied));
                builder.create().show();
            }
        }

    }

    /**
     * The tour starts 100 ms after resume so the layout, the menu item and the list rows it points
     * at exist. The flag is cleared inside the runnable, so later resumes do not start the tour
     * again.
     */
    @Override
	protected void onResume() {
		super.onResume();
		
		if(this.exibirAjuda){

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(tela.equals("declaracao")) {
                        exibirInfoDeclaracao();
                    } else if(tela.equals("rascunho")) {
                        exibirSincronizarDeclaracoes();
                    }

                    exibirAjuda = false;
                }
            }, 100);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {

		getMenuInflater().inflate(R.menu.action_menu_gerenciar, menu);

		return true;
	}

	/**
	 * Info replays the tour from its first step for the current mode. On Android M and later,
	 * refresh goes through checkPermissions; on older versions it syncs directly.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
	    super.onOptionsItemSelected(item);
		switch (item.getItemId()){
		
		case R.id.menu_item_info:
			if(this.tela.equals("declaracao")) {
				exibirInfoDeclaracao();
			} else if(this.tela.equals("rascunho")) {
				exibirSincronizarDeclaracoes();
			}
			break;
		case R.id.menu_item_refresh_action_bar:
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)  {
                checkPermissions();
            } else {
                sincronizarDeclaracoes();
            }
			break;
		}
		return true;
	}
	
	// Abre o DEC online para preenchimento da declaração ou do rascunho
	private void abrirDecOnline()	{
		
		// Draft mode opens the online draft URL; every other mode opens the declaration URL, and
		// each case records its own analytics event.
		String url;

		if(this.tela.equals("rascunho")) {
			url = getString(R.string.RASCUNHO_ONLINE_URL);
			Analytics.startGoogleAnalytics("Fazer Rascunho - Preencher Rascunho");
		} else {
			url = getString(R.string.DECLARACAO_2017_URL);
			Analytics.startGoogleAnalytics("Fazer Declaração - Cria ou continuar sua Declaração");
		}
		
		// A GET needs no payload, so the file argument is empty.
		abrirDecOnline(METHOD_GET, "", url);
		
	}
	
	// Abre o dec online na URL informada, via GET ou POST
	@SuppressLint("StaticFieldLeak")
	private void abrirDecOnline(final int method, final String file, final String fileUrl)	{
		
		// The connection is checked before starting the token task, so an offline device gets a
		// local alert instead of a failed request.
		final ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		
		if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
			
			// Fecha o menu expansivo do botão flutuante
			mFabMain.collapse();
			
			// Asks for an authentication token in the background, then opens the form in its
			// onPostExecute. A null token opens nothing and only raises an alert when the task
			// recorded an exception.
			final AcessoDecOnlineTask acessoDec = new AcessoDecOnlineTask(this)	{

				private boolean erro = false;
                private Context context = GerenciarDeclaracaoActivity.this;
				
				@Override
				protected void onPreExecute() {
					dialog.show();
				}

				@Override
				protected void onPostExecute(AutenticadorToken autenticadorToken) {
					
					if(autenticadorToken != null) {
						
						// GET hands the token data and the URL to abreDeclaracao and opens the
						// resulting URI. POST needs non-empty token data, builds the URL with
						// getUrl and sends the file payload through browserPOST; empty data or an
						// encoding failure sets erro.
						if (method == METHOD_GET) {
							startBrowser(autenticadorToken.abreDeclaracao(autenticadorToken.getData(), fileUrl));
						} else if (method == METHOD_POST) {
							
							if (autenticadorToken.getData() != null && !autenticadorToken.getData().equals("")) {
								try {
									browserPOST(autenticadorToken.getUrl(autenticadorToken.getData(), fileUrl), file);
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();

                                    erro = true;
								}
							} else {
                                erro = true;
                            }
						}
					}


                    // One alert covers both local errors and any exception the task stored.
                    if (this.erro || this.exception != null) {
                        Utils.mensagemDeAlerta(alertDialogTitle, alertDialogButtonPositive, this.context, context.getString(R.string.msg_servico_indisponivel));
                    }

					// The dialog is hidden on every path, including the failure paths.
					dialog.hide();
				}

			};

			// The URL must be set before execute, since the background work starts as soon as
			// execute is called.
			acessoDec.setFileUrl(fileUrl);
			acessoDec.execute();
			
		} else {
			
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle(this.alertDialogTitle).setPositiveButton(this.alertDialogButtonPositive, null);
	    	
			builder.setMessage(this.erroSemConexao);
			
			final AlertDialog alert = builder.create();
			
			// The window asks for background dimming, but dimAmount 0 makes the dim fully
			// transparent, so the screen behind the alert stays unchanged.
			alert.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			
			final WindowManager.LayoutParams params = alert.getWindow().getAttributes();
			params.dimAmount = 0;
			alert.getWindow().setAttributes(params);
			
			alert.show();
		}
	}

	// Abre o navegador para realizar o POST na url informada
	private void browserPOST(@NonNull final String url, @NonNull final String value) throws UnsupportedEncodingException {

		// Fills the dec_online raw template by plain text replacement of ${url} and ${value},
		// writes it to open.html in the cache directory and opens it in a browser. Each call
		// overwrites the same file.
		FileOutputStream fileOutputStream = null;
        String html = readTrimRawTextFile(this, R.raw.dec_online);

        html = html.replace("${url}", url);
        html = html.replace("${value}", value);

		final File file = new File(IRPFApplication.getContext().getCacheDir() + File.separator + "open.html");

		try {
			fileOutputStream = new FileOutputStream(file);
			// getBytes uses the platform default charset; a failed write is only printed, and the
			// browser still opens whatever the file holds.
			fileOutputStream.write(html.getBytes());
		} catch (final Exception e) {
            e.printStackTrace();
        } finally {
			try {
				if (fileOutputStream != null) {
					fileOutputStream.close();
				}
			} catch (final IOException e) { }
		}

        // The file is shared through a FileProvider with authority "<package>.fileProvider", so
        // the browser can read a file that sits in the app's private cache.
        startBrowser(FileProvider.getUriForFile(this, getPackageName() + ".fileProvider", file));
	}
	
	// Abre o browser para acessar a Declaração ou Rascunho online
	private void startBrowser(final Uri uri)	{
		
		// First tries the launch intent of one browser package, turned into ACTION_VIEW on the
		// URI. If that package is not installed, getLaunchIntentForPackage returns null and the
		// exception sends control to a plain ACTION_VIEW that any capable app may handle.
		try {
			// Força o DEC online a ser aberto no google chrome
			final Intent browserIntent = getPackageManager().getLaunchIntentForPackage("com.android.chrome");
			browserIntent.setAction(Intent.ACTION_VIEW);
			// Same flags on both paths: the browser activity is kept out of recents and history,
			// and FLAG_GRANT_READ_URI_PERMISSION lets it read the FileProvider URI.
			browserIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			browserIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			browserIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			browserIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			browserIntent.setDataAndType(uri, "text/html");
			
			startActivity(browserIntent);
			
		} catch (final Exception e) {

			final Intent browserIntent = new Intent(Intent.ACTION_VIEW);
			browserIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			browserIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			browserIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			browserIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			browserIntent.setDataAndType(uri, "text/html");
			
			startActivity(browserIntent);
		}
		
	}

	/**
	 * Reads a raw resource line by line, trims each line and joins them with no separator. For
	 * example, lines "  <p>" and " hi " become "<p>hi", so text split across lines loses its
	 * whitespace. Returns null if reading fails.
	 */
	private static String readTrimRawTextFile(final Context context, final int resId) {

		final InputStream inputStream = context.getResources().openRawResource(resId);

		final InputStreamReader inputreader = new InputStreamReader(inputStream);
		final BufferedReader bufferedreader = new BufferedReader(inputreader);

		String line;
		StringBuilder text = new StringBuilder();

		try {
			while ((line = bufferedreader.readLine()) != null) {
				text.append(line.trim());
			}
		} catch (final IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				bufferedreader.close();
			} catch (final IOException e) { }
		}

		return text.toString();
	}
	
	// Atualiza a lista de declarações/rascunhos
	@Override
	protected void updateData()	{
		// Reloads the items for the current mode and binds a new adapter each time, then updates
		// the message and the footer to match.
		this.listData = DEC.obterDECs(this.tela);
		this.listAdapter = new DeclaracoesAdapter(this, this.listData, this.tela);
		this.lvDEC.setAdapter(this.listAdapter);
		
		setMensagem();
		setFooterEnabled();
	}
	
	/**
	 * A view can have only one parent, so the footer is detached from any old parent before being
	 * added again; the check on the footer count keeps it from being added twice to the same list.
	 */
	private void setFooterEnabled()	{
		
		if (this.mListFooterView == null) {
			this.mListFooterView = getLayoutInflater().inflate(R.layout.layout_footer, null, false);
		}
		
		if (this.lvDEC.getFooterViewsCount() == 0) {

			if (this.mListFooterView.getParent() != null) {
				ViewGroup parent = (ViewGroup) this.mListFooterView.getParent();
				parent.removeView(this.mListFooterView);
			}
			
			// The footer is added as not selectable, with no data object.
			this.lvDEC.addFooterView(this.mListFooterView, null, false);
		}
		
		this.mListFooterView.invalidate();
	}
	
	// Seta a mensagem relacionada ao item em exibição
	private void setMensagem()	{

        // listData must be set before this runs; an empty list shows the no-declarations message.
        if (this.listData.size() > 0) {
            this.txtMensagem.setText(getString(R.string.gerenciar_possui_declaracoes_mensagem));
        } else {
            this.txtMensagem.setText(getString(R.string.gerenciar_sem_declaracoes_mensagem));
        }

	}
	
	// Criptografa o DEC e o envia ao DEC online via POST
	@SuppressLint("StaticFieldLeak")
	public void importarDeclaracao2014(final DEC dec) {
        
        // Encrypts the DEC in the background and, when that gives a non-null Base64 string, posts
        // it to the 2014 declaration URL through abrirDecOnline with METHOD_POST. A null result
        // ends the flow silently after the dialog is hidden.
        final ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        
        // Verifica se existe conexão com a internet para importar o dec
        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
        	
        	final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()	{
        		
                // Keeps a reference to the activity's shared progress dialog, so show and hide act
                // on the same instance the other tasks use.
                private ProgressDialog dialog = GerenciarDeclaracaoActivity.this.dialog;
                
                private String base64encrypted = null;
                
                @Override
                protected void onPreExecute() {
                    dialog.show();
                }

                @Override
                protected Void doInBackground(Void... params) {
                	base64encrypted = DEC.criptografarDEC(dec);
					return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    dialog.hide();
                    
                    if (base64encrypted != null) {
		                abrirDecOnline(METHOD_POST, base64encrypted, getString(R.string.DECLARACAO_2014_URL));
					}
                }
            };
            
            task.execute();

        } else {
            
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(this.alertDialogTitle);
            builder.setPositiveButton(this.alertDialogButtonPositive, null);
            builder.setMessage(this.erroSemConexao);
            builder.create().show();

        }
    	
    }
	
	// Verifica se existe rascunho antes de importar a declaração
	public void importarDeclaracao(final DEC dec) {
        
        // Only starts the draft check when online; the rest of the import flow continues in the
        // callbacks of verificarRascunhoTask.
        final ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

		if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {

            VerificarRascunhoTask verificarRascunhoTask = verificarRascunhoTask();
            verificarRascunhoTask.setDec(dec);
            verificarRascunhoTask.execute();

        } else {
            
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(this.alertDialogTitle);
            builder.setPositiveButton(this.alertDialogButtonPositive, null);
            builder.setMessage(this.erroSemConexao);
            builder.create().show();

        }
    	
    }
	
	public void imprimirDeclaracao(final DEC dec, final REC rec) {

        // A non-null rec prints the receipt, a null rec prints the declaration; the choice is made
        // in the callback of imprimirDeclaracaoTask.
        ImprimirDeclaracaoTask imprimirDeclaracaoTask = imprimirDeclaracaoTask();
        imprimirDeclaracaoTask.setDec(dec);
        imprimirDeclaracaoTask.setRec(rec);
        imprimirDeclaracaoTask.execute();

    }
	
	// Gerar arquivo para compartilhamento da declaração
	public void compartilharDeclaracao(final DEC dec)	{
		
        // Shares a generated temporary file as a file URI through a chooser; a failure while
        // generating or starting the chooser shows a generic alert.
        final Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
         
        try {

            final File tmp = DECUtil.gerarDECParaCompartilhamento(dec);
            share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(tmp));
            startActivity(Intent.createChooser(share, getText(R.string.actionmenu_share_with)));

        } catch (final Exception e) {
        	Utils.mensagemDeAlerta(alertDialogTitle, alertDialogButtonPositive, this, getString(R.string.erroNaoPrevisto));
            e.printStackTrace();
        }
        
    }
	
	// Gerar arquivo para compartilhamento do recibo
	public void compartilharRecibo(final REC rec, final int protocolo)	{
		
        // Same as compartilharDeclaracao, but the file comes from RECUtil with the given
        // protocolo.
        final Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
         
        try {

            final File tmp = RECUtil.gerarRECParaCompartilhamento(rec, protocolo);
            share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(tmp));
            startActivity(Intent.createChooser(share, getText(R.string.actionmenu_share_with)));

        } catch (final Exception e) {
        	Utils.mensagemDeAlerta(alertDialogTitle, alertDialogButtonPositive, this, getString(R.string.erroNaoPrevisto));
            e.printStackTrace();
        }
        
    }
	
	// Exclui a declaração, o recibo (se existir) e atualiza o objeto listData
	@SuppressLint("StaticFieldLeak")
	public void excluirDeclaracao(final int position)	{
		
		// Deletes files and records off the main thread, then rebuilds the list on the main
		// thread.
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()	{
			
			private ProgressDialog dialog = GerenciarDeclaracaoActivity.this.dialog;
			
			@Override
            protected void onPreExecute() {
                dialog.show();
            }

			@Override
			protected Void doInBackground(Void... params) {
				// The item is read from the adapter by position when the background work runs.
				DEC dec = listAdapter.getItem(position);
				
				try {
					
					// Order is the DEC file, then the receipt file and the receipt record, then
					// the DEC record; an exception at any step skips the rest and is only printed,
					// and the list is reloaded anyway.
					DECUtil.excluirDec(dec.filePath);
					
					if (dec.recibo != null)	{
						RECUtil.excluirRec(dec.recibo.filePath);
						dec.recibo.delete();
					}
					
					dec.delete();
					
				} catch (Exception e) {
					e.printStackTrace();
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// A lista ligada ao ListView só muda na thread principal
				listData.clear();
				// The adapter is cleared and then replaced with a new adapter on the freshly
				// loaded list, which is attached again to the ListView below.
				listAdapter.clear();
        		listData = DEC.obterDECs(tela);
        		
        		if (listData.size() >= 0) {
        			listAdapter = new DeclaracoesAdapter(GerenciarDeclaracaoActivity.this, listData, tela);
        			listAdapter.notifyDataSetChanged();
				}

				setMensagem();
				lvDEC.setAdapter(listAdapter);
                dialog.hide();
			}
		};
		
		task.execute();
		
	}

	/**
	 * Builds the task that asks whether a draft already exists. An exception shows tratarExcecao's
	 * alert. ERRO_15 imports at once with an empty keyword and no merge. OK asks the user through
	 * solicitarPalavraChave. Any other code only hides the keyboard and the dialog.
	 */
	@SuppressLint("StaticFieldLeak")
    private VerificarRascunhoTask verificarRascunhoTask()  {

	    return new VerificarRascunhoTask(GerenciarDeclaracaoActivity.this) {
            @Override
            protected void onPreExecute() {
                dialog.show();
            }

            @Override
            protected void onPostExecute(RetornoPadrao retorno) {

                // Se ocorrer alguma exceção o usuário é notificado
                if(this.exception != null)  {

                    tratarExcecao(this.exception);

                } else if ( CodigoRetorno.ERRO_15.getValue().equals(retorno.codigoRetorno) ) {
                        String url;

                        if (tela.equals("rascunho")) {
                            url = getString(R.string.RASCUNHO_ONLINE_URL);
                        } else {
                            // The declaration URL depends on the DEC's exercicio: "2015" and
                            // "2016" have their own URLs, and any other value, such as "2017" or
                            // "2018", uses the 2017 URL.
                            if (this.getDec().exercicio.equals("2015")) {
                                url = getString(R.string.DECLARACAO_2015_URL);
                            } else if (this.getDec().exercicio.equals("2016")) {
                                url = getString(R.string.DECLARACAO_2016_URL);
                            } else {
                                url = getString(R.string.DECLARACAO_2017_URL);
                            }
                        }

                        ImportarDeclaracaoTask importarDeclaracaoTask = importarDeclaracaoTask();
                        importarDeclaracaoTask.setFileUrl(url);
                        importarDeclaracaoTask.setDec(this.getDec());
                        importarDeclaracaoTask.setPalavraChave("");
                        importarDeclaracaoTask.setMergeRascunho("false");
                        importarDeclaracaoTask.execute();

                } else if ( CodigoRetorno.OK.getValue().equals(retorno.codigoRetorno) ) {

                    // retorno.conteudo is passed on as the draft answer; solicitarPalavraChave
                    // compares it with "S" to choose its texts.
                    solicitarPalavraChave(this.getDec(), retorno.conteudo);

                }

                // Esconde o teclado
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

                dialog.hide();
            }
        };
    }

    /**
     * Builds the import task. On success it fills the importar_dec template with the token URL,
     * the CPF, the hash and the timeout from the server reply, a fixed version string and the
     * merge flag. It then writes the result to importar.html in the cache and opens it through the
     * FileProvider.
     */
    @SuppressLint("StaticFieldLeak")
    private ImportarDeclaracaoTask importarDeclaracaoTask()    {
	    return new ImportarDeclaracaoTask(GerenciarDeclaracaoActivity.this) {
            @Override
            protected void onPreExecute() {
                dialog.show();
            }

            @Override
            protected void onPostExecute(RetornoPadrao retorno) {

                // Se ocorrer alguma exceção o usuário é notificado
                if(this.exception != null)  {
                    tratarExcecao(this.exception);
                } else {

                    // The token comes from the task after it has run.
                    final AutenticadorToken autenticador = getAutenticadorToken();

                    // Draft mode posts to the draft import URL and every other mode to the
                    // declaration import URL; the URL set with setFileUrl before execute is not
                    // the one used here.
                    final String url = GerenciarDeclaracaoActivity.this.tela.equals("rascunho") ? getString(R.string.IMPORTACAO_RASCUNHO_URL) : getString(R.string.IMPORTACAO_DECLARACAO_URL);

                    String html = readTrimRawTextFile(this.activity, R.raw.importar_dec);

                    html = html.replace("${url}"    , autenticador.getUrl(autenticador.getData(), url));
                    html = html.replace("${cpf}"    , this.getDec().cpf);
                    html = html.replace("${hash}"   , retorno.hash);
                    html = html.replace("${timeout}", retorno.timeout);
                    html = html.replace("${versao}" , "3.2");
                    // The merge value is the "true" or "false" string set by the caller before
                    // execute.
                    html = html.replace("${merge}"  , this.getMergeRascunho());

                    FileOutputStream fileOutputStream = null;

                    // A fixed file name, so each import overwrites the previous file before the
                    // browser reads it.
                    final File file = new File(IRPFApplication.getContext().getCacheDir() + File.separator + "importar.html");

                    try {
                        fileOutputStream = new FileOutputStream(file);
                        fileOutputStream.write(html.getBytes());
                    } catch (final Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (fileOutputStream != null) {
                                fileOutputStream.close();
                            }
                        } catch (final IOException e) { }
                    }

                    startBrowser(FileProvider.getUriForFile(this.activity, getPackageName() + ".fileProvider", file));
                }

                dialog.hide();
            }
        };
    }

    /**
     * Builds the print task. On success it turns the server content into a PDF: receipt layout
     * when a REC was set, declaration layout otherwise. A failed generation or a device with no
     * PDF viewer is only printed, with no alert.
     */
    @SuppressLint("StaticFieldLeak")
    private ImprimirDeclaracaoTask imprimirDeclaracaoTask()    {
	    return new ImprimirDeclaracaoTask(GerenciarDeclaracaoActivity.this) {

            private final Context context = GerenciarDeclaracaoActivity.this;

            @Override
            protected void onPreExecute() {
                dialog.show();
            }

            @Override
            protected void onPostExecute(RetornoPadrao retorno) {

                // Se ocorrer alguma exceção o usuário é notificado
                if(this.exception != null)  {

                    tratarExcecao(this.exception);

                } else {

                    File impressao = null;

                    try {
                        if( this.getRec() != null ) {
                            impressao = RECUtil.gerarPDFParaImpressao(this.getDEC(), retorno.conteudo);
                        } else {
                            impressao = DECUtil.gerarPDFParaImpressao(this.getDEC(), retorno.conteudo);
                        }
                    } catch (final Exception e) {
                        e.printStackTrace();
                    }

                    if (impressao != null) {
                        final Uri path;

                        // From Android M on, the PDF is shared through the FileProvider; earlier
                        // versions use a plain file URI.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            path = FileProvider.getUriForFile(this.context, this.context.getApplicationContext().getPackageName() + ".fileProvider", impressao);
                        } else {
                            path = Uri.fromFile(impressao);
                        }

                        final Intent mIntent = new Intent(Intent.ACTION_VIEW);
                        mIntent.setDataAndType(path, "application/pdf");
                        mIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        try {
                            startActivity(mIntent);
                        } catch( ActivityNotFoundException e )  {
                            e.printStackTrace();
                        }
                    }
                }

                dialog.hide();
            }
        };
    }

	/**
	 * Asks for the keyword and the merge choice before importing. In draft mode the message and
	 * the checkbox text depend on whether respostaRascunho is "S"; in declaration mode the message
	 * is hidden and the checkbox offers merging.
	 */
	private void solicitarPalavraChave(final DEC dec, final String respostaRascunho)	{

        final View mRootView = LayoutInflater.from(this).inflate(R.layout.dialog_palavra_chave_rascunho, null);
        final TextView tvMensagemImportacao = (TextView) mRootView.findViewById(R.id.textview_mensagem_importacao);
        final CheckBox mCheckBoxDescartaRascunho = (CheckBox) mRootView.findViewById(R.id.checkbox_fazer_merge_rascunho);

		// Na declaração, marcar a opção desabilita a palavra-chave; no rascunho ela fica sempre habilitada
		mCheckBoxDescartaRascunho.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				final EditText editPalavraChave = (EditText) mRootView.findViewById(R.id.edittext_dialog_palavra_chave);
				
				// In draft mode the keyword field stays enabled whatever the checkbox says; in
				// declaration mode a checked box disables it.
				if(GerenciarDeclaracaoActivity.this.tela.equals("rascunho"))  {
					editPalavraChave.setEnabled(true);
				} else {
					if(isChecked) editPalavraChave.setEnabled(false);
					else editPalavraChave.setEnabled(true);
				}
			}
		});

        if(this.tela.equals("rascunho"))  {
            if (!respostaRascunho.equals("S"))  {
                tvMensagemImportacao.setText(getString(R.string.textview_importar_rascunho_3));
                mCheckBoxDescartaRascunho.setText(getString(R.string.textview_importar_rascunho_4));
            } else {
                tvMensagemImportacao.setText(getString(R.string.textview_importar_rascunho_1));
                mCheckBoxDescartaRascunho.setText(getString(R.string.textview_importar_rascunho_2));
            }

            tvMensagemImportacao.setVisibility(View.VISIBLE);
        } else  {
            mCheckBoxDescartaRascunho.setText(getString(R.string.textview_fazer_merge_rascunho));
            tvMensagemImportacao.setVisibility(View.GONE);
        }

		final AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(getString(R.string.actionmenu_importar_declaracao));
        alert.setView(mRootView);

        alert.setPositiveButton(this.alertDialogButtonPositive, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton){
                // Esconde o teclado
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

                final EditText editPalavraChave = (EditText) mRootView.findViewById(R.id.edittext_dialog_palavra_chave);
                // The eight-character minimum applies only while the field is enabled. For
                // example, "abc1234" (7 characters) is rejected with an alert and nothing is
                // imported. A disabled field skips the check and sends an empty keyword.
                if (editPalavraChave.isEnabled() && editPalavraChave.length() < 8) {
                    Utils.mensagemDeAlerta(alertDialogTitle, alertDialogButtonPositive, GerenciarDeclaracaoActivity.this, "A palavra chave deve conter pelo menos 8 caracteres.");
                } else {
                    String url;

                    // The import always uses the draft URL or the 2017 declaration URL here,
                    // whatever the DEC's exercicio.
                    if (tela.equals("rascunho")) {
                        url = getString(R.string.RASCUNHO_ONLINE_URL);
                    } else {
                        url = getString(R.string.DECLARACAO_2017_URL);
                    }

                    ImportarDeclaracaoTask importarDeclaracaoTask = importarDeclaracaoTask();
                    importarDeclaracaoTask.setFileUrl(url);
                    importarDeclaracaoTask.setDec(dec);
                    importarDeclaracaoTask.setPalavraChave(editPalavraChave.isEnabled() ? editPalavraChave.getText().toString() : "");
                    // The merge flag is the inverse of the checkbox: checked sends "false" and
                    // unchecked sends "true".
                    importarDeclaracaoTask.setMergeRascunho(!mCheckBoxDescartaRascunho.isChecked() ? "true" : "false");
                    importarDeclaracaoTask.execute();
                }
            }

        });

        alert.setNegativeButton(getString(R.string.button_cancelar), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, final int whichButton) {
                // The window token of btNovaDeclaracao is used only to close the keyboard; any
                // view in this window would do.
                KeyboardUtils.esconderTeclado(GerenciarDeclaracaoActivity.this, btNovaDeclaracao.getApplicationWindowToken());
            }

        });

        alert.create().show();
    }

    /**
     * Maps a task exception to one alert message. The checks run in order, so an exception that
     * matches more than one type gets the first message. ErroGenericoServidorException shows the
     * exception's own message, and anything unmatched gets the generic unexpected-error text.
     */
    private void tratarExcecao(@NonNull final Exception e)    {
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert   .setTitle(this.alertDialogTitle)
                .setPositiveButton(this.alertDialogButtonPositive, null);

        if(e instanceof AmbienteIndisponivelException)  {
            alert.setMessage(this.getString(R.string.Erro99));
        } else if(e instanceof ErroInternoGrandePorteException)  {
            alert.setMessage(this.getString(R.string.Erro98));
        } else if(e instanceof ParametrosInformadosNaoInformadosException)  {
            alert.setMessage(this.getString(R.string.Erro01));
        } else if(e instanceof UsuarioSemPermissaoDeAcessoException)  {
            alert.setMessage(this.getString(R.string.Erro02));
        } else if(e instanceof NoNetworkException)  {
            alert.setMessage(this.getString(R.string.erroSemConexao));
        } else if(e instanceof TimeoutException) {
            alert.setMessage(this.getString(R.string.erroTimeout));
        } else if(e instanceof ErroGenericoServidorException)  {
            alert.setMessage(e.getMessage());
        } else {
            alert.setMessage(this.getString(R.string.erroNaoPrevisto));
        }

        alert.create().show();
    }
	
}

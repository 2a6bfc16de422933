/*
 * Shows the extract of one declaration passed in through intent extras: a header with name,
 * formatted CPF and exercicioDeclaracao, a tab pager, and a star toggle that follows or unfollows
 * the declaration. The calls in onCreate must run in order. Views are looked up first. Then the
 * extras fill them and compute temPendencias, which the pager adapter receives when initTabBar
 * builds it. A star click runs an AcompanharDeclaracaoTask that shows the shared progress dialog
 * and sends operation "I" or "R". On return the task either flips acompanhamento and the two star
 * buttons, or passes the error to tratarExcecao for an alert.
 */
package br.gov.miterio.receita.irpf.ui.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import br.gov.miterio.receita.irpf.R;
import br.gov.miterio.receita.irpf.exception.ErroInternoGrandePorteException;
import br.gov.miterio.receita.irpf.exception.TokenExcluidoException;
import br.gov.miterio.receita.irpf.exception.TokenNaoEncontradoException;
import br.gov.miterio.receita.irpf.model.ConsultaIRPFExtrato;
import br.gov.miterio.receita.irpf.model.ExtratoDeclaracao;
import br.gov.miterio.receita.irpf.model.SituacaoDeclaracao;
import br.gov.miterio.receita.irpf.ui.adapter.ExtratoTabsPagerAdapter;
import br.gov.miterio.receita.irpf.ui.task.AcompanharDeclaracaoTask;
import br.gov.miterio.receita.irpf.util.Constantes;
import br.gov.miterio.receita.rfb.exception.AmbienteIndisponivelException;
import br.gov.miterio.receita.rfb.exception.ErroGenericoServidorException;
import br.gov.miterio.receita.rfb.exception.NoNetworkException;
import br.gov.miterio.receita.rfb.exception.ParametrosInformadosNaoInformadosException;
import br.gov.miterio.receita.rfb.exception.TimeoutException;
import br.gov.miterio.receita.rfb.exception.UsuarioSemPermissaoDeAcessoException;
import br.gov.miterio.receita.rfb.util.CPF;
import br.gov.miterio.receita.rfb.util.Utils;

import java.lang.ref.WeakReference;
import java.util.Calendar;

public class ExtratoActivity extends AppCompatActivity {

    private ViewPager viewPager;
    private ExtratoTabsPagerAdapter tabsPagerAdapter;
    private TabLayout tabLayout;
    /**
     * initTabBar passes the current value to the adapter constructor as a primitive, so a change
     * after initTabBar does not reach the adapter built there.
     */
    public boolean temPendencias = false;
    private TextView tvCpf, tvNome, tvExercicio;
    protected Toolbar toolBar;
    /**
     * Filled from serializable intent extras in initLayout; situacaoDeclaracao.acompanhamento
     * decides which star shows and which operation setFavorito sends, becoming 1 after a
     * successful "I" and 0 after a successful "R".
     */
    public SituacaoDeclaracao situacaoDeclaracao;
    public ConsultaIRPFExtrato consultaExtrato;
    public ExtratoDeclaracao extrato;
    /**
     * Two buttons of which exactly one is visible at a time: imageviewStar when acompanhamento is
     * not 1, imageviewStarMark when it is.
     */
    private ImageButton imageviewStar;
    private ImageButton imageviewStarMark;

    public Calendar calendar;
    public int mDay;
    public int mMonth;
    public int mYear;

    /**
     * Compared against Constantes.MAX_HISTORICO_ACOMPANHAR_DECLARACAO in setFavorito; nothing in
     * this class changes it after initLayout, so a successful "I" or "R" here does not move the
     * count.
     */
    public int totalItensHistorico;
    /**
     * One progress dialog reused for every task run: created in onCreate, shown in onPreExecute,
     * hidden rather than dismissed in onPostExecute, and dismissed only in onDestroy.
     */
    public ProgressDialog dialog;

    /**
     * Alert texts read once from resources in loadScreenObjects; tratarExcecao picks one of them
     * per exception type.
     */
    private String tokenExcluido;
    private String tokenNaoEncontrado;
    private String erroNaoPrevisto;
    private String erroSemConexao;
    private String erroTimeout;
    private String alertDialogTitle;
    private String alertDialogButtonPositive;
    private String erro02;
    private String erro01;
    private String erro98;
    private String erro99;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_extrato);
        initToolBar();
        loadScreenObjects();
        // Must run after loadScreenObjects, which finds the header and star views it writes to,
        // and before initTabBar, which hands temPendencias to the adapter.
        initLayout();
        initTabBar();
        initListeners();
        // Created and hidden at once so the task can later call show() and hide() on this same
        // instance.
        dialog = ProgressDialog.show(this, "Informação", "Processando...", true);
        dialog.hide();
    }

    @Override
    protected void onDestroy() {
        // O diálogo criado no onCreate sai com a activity
        dialog.dismiss();
        super.onDestroy();
    }

    protected void initTabBar() {
        tabsPagerAdapter = new ExtratoTabsPagerAdapter(getSupportFragmentManager(), temPendencias);
        tabLayout = (TabLayout) findViewById(R.id.tabbar);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // Keeps the selected tab in step with swipes; setupWithViewPager below also builds the
        // tabs from the adapter's pages.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        viewPager.setBackgroundResource(R.color.background_white);
        viewPager.setAdapter(tabsPagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
    }

    protected void initToolBar() {
        toolBar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolBar);
        toolBar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar arrow behaves exactly like the system back button.
                onBackPressed();
            }
        });
    }

    private void loadScreenObjects() {
        tvCpf = (TextView) findViewById(R.id.tv_cabecalho_cpf);
        tvNome = (TextView) findViewById(R.id.tv_cabecalho_nome);
        tvExercicio = (TextView) findViewById(R.id.tv_cabecalho_exercicio);
        imageviewStar = (ImageButton) findViewById(R.id.image_star);
        imageviewStarMark = (ImageButton) findViewById(R.id.image_star_mark);

        alertDialogTitle = getString(R.string.alertDialogTitle);
        alertDialogButtonPositive = getString(R.string.alertDialogButtonPositive);
        erro99 = getString(R.string.Erro99);
        erro98 = getString(R.string.Erro98);
        erro01 = getString(R.string.Erro01);
        erro02 = getString(R.string.Erro02);
        erroNaoPrevisto = getString(R.string.erroNaoPrevisto);
        erroSemConexao = getString(R.string.erroSemConexao);
        erroTimeout = getString(R.string.erroTimeout);
        tokenNaoEncontrado = getString(R.string.tokenNaoEncontrado);
        tokenExcluido = getString(R.string.tokenExcluido);
    }

    private void initLayout() {
        situacaoDeclaracao = (SituacaoDeclaracao) getIntent().getSerializableExtra("situacaoDeclaracao");
        consultaExtrato = (ConsultaIRPFExtrato) getIntent().getSerializableExtra("consultaExtrato");
        extrato = (ExtratoDeclaracao) getIntent().getSerializableExtra("extratoDeclaracao");
        // Como na AcompanharDeclaracaoActivity: o total de acompanhados, para o limite de setFavorito
        totalItensHistorico = getIntent().getIntExtra("registros", 0);

        // The badge reload runs only for a declaration that is already followed.
        if (situacaoDeclaracao.acompanhamento == 1) {
            SituacaoDeclaracao.recarregarContadorBadge(this);
        }

        tvNome.setText(situacaoDeclaracao.nomeContribuinte);
        tvCpf.setText(CPF.formatar(situacaoDeclaracao.cpf));
        tvExercicio.setText(Integer.valueOf(consultaExtrato.exercicioDeclaracao).toString());
        tvExercicio.setVisibility(View.VISIBLE);
        // Needs situacaoDeclaracao set above, because it picks the visible star from
        // acompanhamento.
        marcarFavorito();

        // A null or "" quantidadeMalha gives false; any other text gives true, so "1" and even "0"
        // both count as pending.
        if (extrato.detalheIRPFExtrato.quantidadeMalha == null || extrato.detalheIRPFExtrato.quantidadeMalha.equals(""))
            temPendencias = false;
        else {
            temPendencias = true;
        }
    }

    private void initListeners() {
        // Both stars call the same method; the operation sent depends on acompanhamento at click
        // time, not on which star was tapped.
        imageviewStar.setClickable(true);
        imageviewStarMark.setClickable(true);
        imageviewStar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFavorito();
            }
        });
        imageviewStarMark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFavorito();
            }
        });
    }

    /**
     * A fresh task is built per click because an AsyncTask instance can be executed only once; the
     * anonymous subclass binds its callbacks to this activity's dialog and star buttons.
     */
    private AcompanharDeclaracaoTask acompanharDeclaracaoTask() {
        return new AcompanharDeclaracaoTask(this) {

            @Override
            protected void onPreExecute() {
                dialog.show();
            }

            @Override
            protected void onPostExecute(Boolean sucesso) {

                // An exception recorded by the task takes priority over the result; otherwise the
                // operation that was sent decides which state to apply, and a false result with no
                // exception changes nothing.
                if (exception != null) {
                    tratarExcecao(exception, extratoActivityWeakRef);
                } else if (sucesso && getOperacao().equals("I")) {
                    situacaoDeclaracao.acompanhamento = 1;
                    imageviewStar.setVisibility(View.GONE);
                    imageviewStarMark.setVisibility(View.VISIBLE);
                } else if (sucesso && getOperacao().equals("R")) {
                    situacaoDeclaracao.acompanhamento = 0;
                    imageviewStar.setVisibility(View.VISIBLE);
                    imageviewStarMark.setVisibility(View.GONE);
                }

                // Runs in every branch, including after an error alert has been raised.
                dialog.hide();
            }
        };
    }


    private void marcarFavorito() {

        // Clears the button backgrounds so only the icons show.
        imageviewStar.setBackgroundColor(Color.TRANSPARENT);
        imageviewStarMark.setBackgroundColor(Color.TRANSPARENT);

        if (situacaoDeclaracao.acompanhamento == 1) {
            imageviewStar.setVisibility(View.GONE);
            imageviewStarMark.setVisibility(View.VISIBLE);
        } else {
            imageviewStar.setVisibility(View.VISIBLE);
            imageviewStarMark.setVisibility(View.GONE);
        }
    }

    public void setFavorito() {
        AcompanharDeclaracaoTask acompanharDeclaracaoTask = acompanharDeclaracaoTask();
        // tratarExcecao later receives this weak reference and builds its alert from it.
        acompanharDeclaracaoTask.extratoActivityWeakRef = new WeakReference<>(this);
        acompanharDeclaracaoTask.activity = this;
        acompanharDeclaracaoTask.setDeclaracao(situacaoDeclaracao);
        // acompanhamento 0 sends "I" unless the limit is reached; any other value sends "R".
        // Example: when totalItensHistorico equals the maximum, an unfollowed declaration only
        // gets the limit alert, while a followed one can still be removed.
        if (situacaoDeclaracao.acompanhamento == 0) {
            if(totalItensHistorico == Constantes.MAX_HISTORICO_ACOMPANHAR_DECLARACAO){
                // The limit value is inserted into the favoritoLimiteExcedido text via
                // String.format; no task is executed on this path.
                Utils.mensagemDeAlerta(alertDialogTitle, alertDialogButtonPositive, this, String.format(this.getResources().getString(R.string.favoritoLimiteExcedido),Constantes.MAX_HISTORICO_ACOMPANHAR_DECLARACAO));
                return;
            }

                acompanharDeclaracaoTask.setOperacao("I");
                acompanharDeclaracaoTask.execute();

        } else {
                acompanharDeclaracaoTask.setOperacao("R");
                acompanharDeclaracaoTask.execute();
        }
    }


    /**
     * The instanceof checks run top to bottom and the first match sets the message.
     * ErroGenericoServidorException is the only case that shows the exception's own message, and
     * any unlisted type gets erroNaoPrevisto.
     */
    public void tratarExcecao(Exception e, WeakReference<ExtratoActivity> extratoActivityWeakRef) {

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(extratoActivityWeakRef.get());
        alertBuilder.setTitle(alertDialogTitle);

        alertBuilder.setPositiveButton(alertDialogButtonPositive,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The button only closes the alert; it retries nothing and changes no
                        // state.
                        dialog.dismiss();
                    }
                });

        if (e instanceof AmbienteIndisponivelException) {
            alertBuilder.setMessage(erro99);
        } else if (e instanceof ErroInternoGrandePorteException) {
            alertBuilder.setMessage(erro98);
        } else if (e instanceof ParametrosInformadosNaoInformadosException) {
            alertBuilder.setMessage(erro01);
        } else if (e instanceof UsuarioSemPermissaoDeAcessoException) {
            alertBuilder.setMessage(erro02);
        } else if (e instanceof NoNetworkException) {
            alertBuilder.setMessage(erroSemConexao);
        } else if (e instanceof TimeoutException) {
            alertBuilder.setMessage(erroTimeout);
        } else if (e instanceof TokenNaoEncontradoException) {
            alertBuilder.setMessage(tokenNaoEncontrado);
        } else if (e instanceof ErroGenericoServidorException) {
            alertBuilder.setMessage(e.getMessage());
        } else if (e instanceof TokenExcluidoException) {
            alertBuilder.setMessage(tokenExcluido);
        } else {
            alertBuilder.setMessage(erroNaoPrevisto);
        }

        alertBuilder.create().show();
    }
}

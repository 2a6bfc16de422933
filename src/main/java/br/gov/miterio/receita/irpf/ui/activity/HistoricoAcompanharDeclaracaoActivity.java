/*
 * Screen where the user enters a CPF, or picks one from a swipeable list of followed declarations,
 * to query that declaration's status; the result opens AcompanharDeclaracaoActivity. A search
 * first looks for a stored token for the digits-only CPF. With no token, the user goes through
 * device activation (mensagemAtivacao, ativarDispositivo, ObterTokenTask), and a token that
 * arrives chains straight into ConsultaSituacaoDeclaracaoTask. Query failures go back to
 * activation, to a keyword prompt, or to tratarExcecao, which maps exception types to messages and
 * may clear stored credentials. All tasks share one progress dialog, which is created hidden in
 * initLayout and dismissed in onDestroy.
 */
package br.gov.miterio.receita.irpf.ui.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.gov.miterio.receita.irpf.R;
import br.gov.miterio.receita.irpf.exception.ErroInternoGrandePorteException;
import br.gov.miterio.receita.irpf.exception.PalavraChaveNaoInformadaException;
import br.gov.miterio.receita.irpf.exception.SenhaInvalidaException;
import br.gov.miterio.receita.irpf.exception.TokenExcluidoException;
import br.gov.miterio.receita.irpf.exception.TokenNaoEncontradoException;
import br.gov.miterio.receita.irpf.model.SituacaoDeclaracao;
import br.gov.miterio.receita.irpf.model.Token;
import br.gov.miterio.receita.irpf.ui.IRPFApplication;
import br.gov.miterio.receita.irpf.ui.adapter.HistoricoAcompanharDeclaracaoAdapter;
import br.gov.miterio.receita.irpf.ui.task.AcompanharDeclaracaoTask;
import br.gov.miterio.receita.irpf.ui.task.ConsultaSituacaoDeclaracaoTask;
import br.gov.miterio.receita.irpf.ui.task.ObterTokenTask;
import br.gov.miterio.receita.irpf.util.Analytics;
import br.gov.miterio.receita.rfb.exception.AmbienteIndisponivelException;
import br.gov.miterio.receita.rfb.exception.CPFInvalidoException;
import br.gov.miterio.receita.rfb.exception.CPFNaoInformadoException;
import br.gov.miterio.receita.rfb.exception.ErroGenericoServidorException;
import br.gov.miterio.receita.rfb.exception.NoNetworkException;
import br.gov.miterio.receita.rfb.exception.ParametrosInformadosNaoInformadosException;
import br.gov.miterio.receita.rfb.exception.TimeoutException;
import br.gov.miterio.receita.rfb.exception.UsuarioSemPermissaoDeAcessoException;
import br.gov.miterio.receita.rfb.ui.activity.RFBListActivity;
import br.gov.miterio.receita.rfb.ui.widget.CPFEditText;
import br.gov.miterio.receita.rfb.util.Utils;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.google.android.gms.analytics.GoogleAnalytics;

import nl.afas.cordova.plugin.secureLocalStorage.SecureLocalStorage;

public class HistoricoAcompanharDeclaracaoActivity extends RFBListActivity<SituacaoDeclaracao> {

    /**
     * Visible only while updateData loads the followed list in the background.
     */
    protected ProgressBar progressBar;
    private SwipeMenuListView lvHistoricoCpf;
    private CPFEditText edittextCpf;
    private ImageButton buttonPesquisar;

    // Messages alertDialog
    private String alertDialogTitle;
    private String alertDialogHistoricoMessage;
    private String alertDialogButtonPositive;
    private String alertDialogSimButton;
    private String alertDialogNaoButton;

    private String alertDialogInfoTitle;
    private String alertDialogInfoMessage;

    // Errors
    private String erro99;
    private String erro98;
    private String erro01;
    private String erro02;
    private String erroNaoPrevisto;
    private String erroSemConexao;
    private String erroTimeout;
    private String cpfInvalido;
    private String cpfNaoInformado;
    private String tokenNaoEncontrado;
    private String hintCpf;

    /**
     * Each help step is built on its first display and kept, so replaying help from the menu
     * reuses the same views.
     */
    private ShowcaseView svInfo01;
    private ShowcaseView svInfo02;
    private ShowcaseView svInfo03;
    private ShowcaseView svInfo04;
    /**
     * Set in onCreate only on the first visit to this screen, and consumed once by onResume.
     */
    private boolean exibirAjuda = false;

    @Override
    protected void onStart() {

        super.onStart();
        // Paired with reportActivityStop in onStop, so the analytics library sees both ends of the
        // visible period.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);

    }

    @Override
    protected void onStop() {

        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);

    }

    /**
     * Everywhere else the shared progress dialog is only hidden, so this is where it is finally
     * released, before the base class tears the activity down.
     */
    @Override
    protected void onDestroy() {
        // O diálogo criado em initLayout sai com a activity
        dialog.dismiss();
        super.onDestroy();
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Posting with a 100 ms delay runs the first help step after this resume pass, not inside
        // it. The flag is cleared inside the runnable, so a later resume does not start the help
        // again.
        if (exibirAjuda) {

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exibirInfo01();
                    exibirAjuda = false;
                }
            }, 100);

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_historico_acompanhar_dec);

        // Google Analytics
        Analytics.startGoogleAnalytics("Acompanhar Declaração");

        // Order matters: loadScreenObjects fills the view and string fields that the following
        // init methods read, so calling any of them first would hit null fields.
        initToolBar();
        loadScreenObjects();
        initLayout();
        initListView();
        initListeners();
        initSwipeActions();

        // A missing key reads as false, meaning this is the first visit. The key is written as
        // true at once, so help starts only on that first visit. Example: first launch reads
        // false, writes true and sets exibirAjuda; every later launch reads true and skips the
        // help.
        SharedPreferences sharedPreferences = IRPFApplication.getPreferences();

        if (!sharedPreferences.getBoolean("exibeMsgAcompanharDeclaracao", false)) {

            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            sharedPreferencesEditor.putBoolean("exibeMsgAcompanharDeclaracao", true);
            sharedPreferencesEditor.apply();

            exibirAjuda = true;

        }

    }

    @Override
    protected void initToolBar() {

        // The navigation arrow calls onBackPressed, so it behaves exactly like the system back
        // key.
        toolBar = (Toolbar) findViewById(R.id.myToolBar);
        setSupportActionBar(toolBar);
        toolBar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

    }

    private void loadScreenObjects(){

        // These lookups work only after setContentView in onCreate, because findViewById searches
        // the inflated layout.
        progressBar = (ProgressBar)findViewById(R.id.progress);
        lvHistoricoCpf = (SwipeMenuListView) findViewById(R.id.listview_historico_acompanhar_dec);
        edittextCpf = (CPFEditText) findViewById(R.id.edittext_cpf);
        buttonPesquisar = (ImageButton) findViewById(R.id.button_pesquisar);

        // Strings are read once here, and every later dialog and error message uses these fields.
        alertDialogTitle = getString(R.string.alertDialogTitle);
        alertDialogHistoricoMessage = getString(R.string.alertDialogHistoricoMessage);
        alertDialogButtonPositive = getString(R.string.alertDialogButtonPositive);
        alertDialogNaoButton = getString(R.string.alertDialogNaoButton);
        alertDialogSimButton = getString(R.string.alertDialogSimButton);

        alertDialogInfoTitle = getString(R.string.ajuda_consulta_acompanhar_dec_titulo);
        alertDialogInfoMessage = getString(R.string.ajuda_consulta_acompanhar_dec_texto);

        erro99 = getString(R.string.Erro99);
        erro98 = getString(R.string.Erro98);
        erro01 = getString(R.string.Erro01);
        erro02 = getString(R.string.Erro02);
        erroNaoPrevisto = getString(R.string.erroNaoPrevisto);
        erroSemConexao = getString(R.string.erroSemConexao);
        erroTimeout = getString(R.string.erroTimeout);
        cpfInvalido = getString(R.string.cpfInvalido);
        cpfNaoInformado = getString(R.string.cpfNaoInformado);
        tokenNaoEncontrado = getString(R.string.tokenNaoEncontrado);
        hintCpf = getString(R.string.edittext_hint_cpf);

    }

    private void initLayout() {

        // ProgressDialog.show creates and displays the indeterminate dialog, and hide takes it off
        // screen right away. From here on, tasks only toggle show and hide on this one instance.
        dialog = ProgressDialog.show(this, "Informação", "Processando...", true);
        dialog.hide();

        // The DONE action makes the keyboard's action key report IME_ACTION_DONE, which the editor
        // listener in initListeners treats as a search.
        edittextCpf.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
        edittextCpf.getEditText().setHint(hintCpf);
        edittextCpf.getEditText().setTextColor(Color.BLACK);

    }

    /**
     * Builds a fresh task on every call, because an AsyncTask instance can run only once. The
     * overrides add the UI side: show the dialog, lock the button, then route the result or error.
     */
    @SuppressLint("StaticFieldLeak")
    private ConsultaSituacaoDeclaracaoTask consultaSituacaoDeclaracaoTask() {

        return new ConsultaSituacaoDeclaracaoTask(this) {

            @Override
            protected void onPreExecute() {

                dialog.show();
                // Blocks a second query from the button while this one runs. onPostExecute
                // re-enables the button on every outcome.
                buttonPesquisar.setClickable(false);

            }

            @Override
            protected void onPostExecute(SituacaoDeclaracao result) {

                // A TokenNaoEncontradoException restarts activation, a
                // PalavraChaveNaoInformadaException asks for the keyword, and any other exception
                // becomes a message through tratarExcecao.
                if (exception != null) { // Trata as exceções oriundas da execução da AsyncTask e exibe essas informações.

                    if (exception instanceof TokenNaoEncontradoException) {

                        mensagemAtivacao();

                    } else if(exception instanceof PalavraChaveNaoInformadaException){

                        solicitarPalavraChave();

                    } else {

                        tratarExcecao(exception);

                    }

                } else {

                    // Passes the status result and the number of rows now in the followed list to
                    // the detail screen.
                    Intent intent = new Intent(activity, AcompanharDeclaracaoActivity.class);

                    intent.putExtra("situacaoDeclaracao", result);
                    intent.putExtra("registros", listAdapter.getCount());

                    startActivity(intent);

                }

                // Runs after every branch, so the dialog is cleared and the button unlocked
                // whether the query succeeded or failed.
                dialog.hide();
                buttonPesquisar.setClickable(true);

            }

        };

    }

    /**
     * Token request used by the activation dialog. On success it goes straight to a status query
     * for the same CPF, with no further input from the user.
     */
    @SuppressLint("StaticFieldLeak")
    private ObterTokenTask obterTokenTask() {

        return new ObterTokenTask(this) {

            @Override
            protected void onPreExecute() {

                dialog.show();

            }

            @Override
            protected void onPostExecute(Token result) {

                // Escondido antes da consulta, que mostra o mesmo diálogo enquanto roda
                dialog.hide();

                if (exception != null) { // Trata as exceções oriundas da execução da AsyncTask e exibe essas informações.

                    tratarExcecao(exception);

                } else {

                    // The CPF is read again from the field when the token arrives. The keyword
                    // comes from the returned token, so the user is not asked for it a second
                    // time.
                    ConsultaSituacaoDeclaracaoTask task = consultaSituacaoDeclaracaoTask();
                    task.setCpf(edittextCpf.getEditText().getText().toString());
                    task.setPalavraChave(result.palavraChave);
                    task.execute();

                }

            }

        };

    }

    /**
     * Joins two HTML strings and renders them with Html.fromHtml. The only button is OK, and it
     * leads to the activation form.
     */
    private void mensagemAtivacao() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(alertDialogTitle);
        builder.setMessage(Html.fromHtml(getString(R.string.textview_darf_mensagem_nao_habilitado) + getString(R.string.darf_instrucao_ativacao)));
        builder.setPositiveButton(alertDialogButtonPositive, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {

                dialog.cancel();
                ativarDispositivo();

            }

        });
        builder.show();

    }

    /**
     * Inflated with a null parent because the AlertDialog supplies the container through setView.
     */
    private void ativarDispositivo() {

        final View viewAtivarDispositivo = LayoutInflater.from(this).inflate(R.layout.dialog_ativar_dispositivo, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.title_darf_dados_ativacao));
        builder.setView(viewAtivarDispositivo);

        builder.setPositiveButton(getString(R.string.button_ativacao), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The fields are looked up at click time from the captured view, so they hold
                // whatever the user typed in this dialog.
                EditText nomeAparelho = (EditText) viewAtivarDispositivo.findViewById(R.id.edittext_nome_aparelho);
                EditText palavraChave = (EditText) viewAtivarDispositivo.findViewById(R.id.edittext_palavra_chave);
                CheckBox salvarChave = (CheckBox) viewAtivarDispositivo.findViewById(R.id.checkbox_salvar_chave);

                // Both the device name and the keyword need at least 8 characters, and the name is
                // checked first. Example: a 7-character name shows the name alert and starts no
                // task, even if the keyword is valid.
                if (nomeAparelho.getText().length() < 8) {

                    Utils.mensagemDeAlerta(alertDialogTitle, alertDialogButtonPositive, HistoricoAcompanharDeclaracaoActivity.this,"O nome do aparelho deve conter pelo menos 8 caracteres.");

                } else if (palavraChave.getText().length() < 8){

                    Utils.mensagemDeAlerta(alertDialogTitle, alertDialogButtonPositive, HistoricoAcompanharDeclaracaoActivity.this,"A palavra chave deve conter pelo menos 8 caracteres.");

                } else {

                    // Hides the keyboard before the network request and the progress dialog start.
                    inputMethodManager.hideSoftInputFromWindow(edittextCpf.getWindowToken(), 0);

                    // Carries the CPF, device name, keyword and save choice into the token
                    // request. Its onPostExecute then continues to the status query.
                    ObterTokenTask task = obterTokenTask();
                    task.setCpf(edittextCpf.getEditText().getText().toString());
                    task.setApelido(nomeAparelho.getText().toString());
                    task.setSenha(palavraChave.getText().toString());
                    task.setSalvarChave(salvarChave.isChecked());
                    task.execute();

                }

            }

        });

        builder.setNegativeButton(getString(R.string.button_cancelar), null);

        builder.show();

    }

    /**
     * Asks for the keyword alone. It is reached when a query reports a missing keyword, or after
     * an invalid keyword has been cleared in tratarExcecao.
     */
    private void solicitarPalavraChave() {

        final View viewPalavraChave = LayoutInflater.from(this).inflate(R.layout.dialog_palavra_chave, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(alertDialogTitle);
        builder.setView(viewPalavraChave);
        builder.setPositiveButton(alertDialogButtonPositive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                EditText palavraChave = (EditText) viewPalavraChave.findViewById(R.id.edittext_dialog_palavra_chave);
                CheckBox salvarChave = (CheckBox) viewPalavraChave.findViewById(R.id.checkbox_salvar_chave);

                // length() on the EditText is the length of its text, checked against the same
                // 8-character minimum as activation.
                if (palavraChave.length() < 8){

                    Utils.mensagemDeAlerta(alertDialogTitle, alertDialogButtonPositive, HistoricoAcompanharDeclaracaoActivity.this, "A palavra chave deve conter pelo menos 8 caracteres.");

                } else {

                    // A direct query that uses the typed keyword and passes the checkbox choice
                    // on, so the task decides whether to keep the keyword.
                    ConsultaSituacaoDeclaracaoTask task = consultaSituacaoDeclaracaoTask();
                    task.setCpf(edittextCpf.getEditText().getText().toString());
                    task.setPalavraChave(palavraChave.getText().toString());
                    task.setSalvarChave(salvarChave.isChecked());
                    task.execute();

                }

                // Resets the window's keyboard state to hidden, undoing the VISIBLE mode requested
                // when the dialog was created.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

            }
        });

        builder.setNegativeButton(getString(R.string.button_cancelar), null);

        AlertDialog dialog = builder.create();
        // create() is needed to reach the dialog's window before it is shown. Requesting a visible
        // keyboard lets the user type the keyword at once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();

    }

    private void initListeners(){

        edittextCpf.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // The keyboard's DONE action and a hardware Enter on key-down both start a search.
                // Key-up is not matched, so one Enter press gives only one search. Returning true
                // consumes the event.
                if ((actionId == EditorInfo.IME_ACTION_DONE)
                        || ((event.getAction() == KeyEvent.ACTION_DOWN)
                        && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {

                    startAcompanharDeclaracaoActivity();

                    return true;

                }

                return false;

            }

        });

        buttonPesquisar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                startAcompanharDeclaracaoActivity();

            }
        });

    }

    /**
     * Decides between activation and a direct query, based on whether a token is stored for this
     * CPF.
     */
    private void startAcompanharDeclaracaoActivity() {

        String cpf = edittextCpf.getEditText().getText().toString();
        Token token = null;
        try {
            // The token is keyed by the CPF's digits only, so "123.456.789-09" becomes
            // "12345678909". The dot is escaped because replaceAll takes a regex, where a bare dot
            // matches any character. The task below still receives the text as typed.
            token = Token.obterToken(cpf.replaceAll("\\.", "").replace("-", ""));
        } catch (SecureLocalStorage.SecureLocalStorageException e) {
            Log.e("SecureLocalStorage", e.getMessage());
        }

        if (token == null) {

            mensagemAtivacao();

        } else {

            // No keyword is set here. If the task reports PalavraChaveNaoInformadaException,
            // onPostExecute opens the keyword prompt.
            ConsultaSituacaoDeclaracaoTask task = consultaSituacaoDeclaracaoTask();
            task.setCpf(cpf);
            task.execute();

        }

    }

    private void initListView() {

        // Tapping a history row only fills the CPF field and shows its clear button. The search
        // still has to be started by the user.
        lvHistoricoCpf.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                SituacaoDeclaracao historicoCPF = (SituacaoDeclaracao) lvHistoricoCpf.getAdapter().getItem(position);

                edittextCpf.getEditText().setText(historicoCPF.cpf);
                edittextCpf.getClearButton().setVisibility(View.VISIBLE);

            }

        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.rfb_info, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The base class handles the item first. This method returns true for every item, whether
        // or not it matched.
        super.onOptionsItemSelected(item);

        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_info) {

            // The info menu item replays the help sequence from its first step.
            exibirInfo01();

        }

        return true;

    }

    /**
     * Checks run top to bottom and the first instanceof match picks the message. The
     * invalid-keyword and deleted-token branches also clear stored data and make OK continue into
     * another step.
     */
    private void tratarExcecao(Exception exception){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // By default OK only closes the alert. The two branches below replace this button with one
        // that carries a listener.
        builder.setTitle(alertDialogTitle).setPositiveButton(alertDialogButtonPositive, null);

        if (exception instanceof AmbienteIndisponivelException) {

            builder.setMessage(erro99);

        } else if (exception instanceof ErroInternoGrandePorteException) {

            builder.setMessage(erro98);

        } else if (exception instanceof ParametrosInformadosNaoInformadosException) {

            builder.setMessage(erro01);

        } else if (exception instanceof UsuarioSemPermissaoDeAcessoException) {

            builder.setMessage(erro02);

        } else if (exception instanceof NoNetworkException) {

            builder.setMessage(erroSemConexao);

        } else if (exception instanceof TimeoutException) {

            builder.setMessage(erroTimeout);

        } else if (exception instanceof CPFInvalidoException) {

            builder.setMessage(cpfInvalido);

        }  else if (exception instanceof CPFNaoInformadoException) {

            builder.setMessage(cpfNaoInformado);

        } else if (exception instanceof TokenNaoEncontradoException) {

            builder.setMessage(tokenNaoEncontrado);

        } else if (exception instanceof ErroGenericoServidorException) {

            // Server errors of this type carry their own text, which is shown as is.
            builder.setMessage(exception.getMessage());

        } else if (exception instanceof SenhaInvalidaException) {

            // With a non-empty CPF, the stored keyword for the digits-only CPF is cleared, so the
            // next query cannot reuse it. Storage errors here are ignored and the alert is still
            // shown.
            if (!edittextCpf.getEditText().getText().toString().equals("")) {
                try {
                    Token.clearPalavraChave(edittextCpf.getEditText().getText().toString().replaceAll("\\.", "").replace("-", ""));
                } catch (SecureLocalStorage.SecureLocalStorageException e) {
                }
            }

            // Replaces the plain OK button set above, so OK reopens the keyword prompt.
            builder.setMessage(exception.getMessage()).setPositiveButton(alertDialogButtonPositive, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    solicitarPalavraChave();
                }

            });

        } else if (exception instanceof TokenExcluidoException) {

            // Clears the whole stored token for the digits-only CPF. OK then restarts activation,
            // because no token remains.
            if (!edittextCpf.getEditText().getText().toString().equals("")) {
                try {
                    Token.clearToken(edittextCpf.getEditText().getText().toString().replaceAll("\\.", "").replace("-", ""));
                } catch (SecureLocalStorage.SecureLocalStorageException e) {
                }
            }

            builder.setMessage(exception.getMessage()).setPositiveButton(alertDialogButtonPositive, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mensagemAtivacao();
                }

            });

        } else {

            // Fallback for any exception not matched above, including null-free unknown types.
            builder.setMessage(erroNaoPrevisto);

        }

        // create() then show(), built fresh on every call, so each error gets its own alert.
        builder.create().show();

    }

    /**
     * Reloads the followed declarations off the UI thread and builds the adapter there. The
     * adapter is attached to the list only in onPostExecute, which runs on the UI thread.
     */
    @SuppressLint("StaticFieldLeak")
    @Override
    protected  void updateData(){

        new AsyncTask<Void, Void, Void>(){

            @Override
            protected void onPreExecute() {

                progressBar.setVisibility(View.VISIBLE);

            }

            @Override
            protected Void doInBackground(Void... params) {

                // Replaces the shared list data, and listAdapter is rebuilt from it.
                listData = SituacaoDeclaracao.consultarAcompanhados();

                if(listData.size() >= 0){

                    listAdapter = new HistoricoAcompanharDeclaracaoAdapter(HistoricoAcompanharDeclaracaoActivity.this, listData);
                    listAdapter.notifyDataSetChanged();

                }

                return null;

            }

            @Override
            protected void onPostExecute(Void result) {

                // Attaching here, not in doInBackground, keeps every view change on the UI thread.
                // The progress bar goes away in the same step.
                lvHistoricoCpf.setAdapter(listAdapter);
                progressBar.setVisibility(View.GONE);

            }

        }.execute();

    }

    /**
     * Adds a swipe menu with a single delete item to every row, wired to a confirmation before
     * removal.
     */
    private void initSwipeActions() {

        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {

                SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
                // Fixed background color and width for the delete button, with the width passed
                // through dp2px.
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
                deleteItem.setWidth(dp2px(60));
                deleteItem.setIcon(R.drawable.ic_action_discard);
                menu.addMenuItem(deleteItem);

            }

        };

        lvHistoricoCpf.setMenuCreator(creator);

        lvHistoricoCpf.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {

                // Only one item is added in the creator, so index 0 is always the delete button.
                if (index == 0) {

                    delete(position);

                }

                return false;

            }

        });

    }

    /**
     * Asks for confirmation, then runs AcompanharDeclaracaoTask with operation "R" on the swiped
     * declaration. On success the list is reloaded from storage.
     */
    private void delete(final int position) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(alertDialogHistoricoMessage);
        builder.setTitle(alertDialogTitle);
        builder.setPositiveButton(alertDialogSimButton, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int which) {

                AcompanharDeclaracaoTask task = new AcompanharDeclaracaoTask(HistoricoAcompanharDeclaracaoActivity.this) {

                    @Override
                    protected void onPreExecute() {

                        // Qualified to reach the activity's shared progress dialog from inside the
                        // nested anonymous classes.
                        HistoricoAcompanharDeclaracaoActivity.this.dialog.show();

                    }
                    @Override
                    protected void onPostExecute(Boolean result) {

                        if (exception != null) { // Trata as exceções oriundas da execução da AsyncTask e exibe essas informações.

                            tratarExcecao(exception);

                        } else if(result) {

                            // The reload runs here in onPostExecute, on the UI thread, unlike
                            // updateData, which loads in the background.
                            listData = SituacaoDeclaracao.consultarAcompanhados();

                            if(listData.size() >= 0){

                                listAdapter = new HistoricoAcompanharDeclaracaoAdapter(HistoricoAcompanharDeclaracaoActivity.this, listData);
                                listAdapter.notifyDataSetChanged();

                            }

                        }

                        // Reattached on every outcome. After an error or a false result, the
                        // existing adapter is set again.
                        lvHistoricoCpf.setAdapter(listAdapter);

                        HistoricoAcompanharDeclaracaoActivity.this.dialog.hide();

                    }

                };

                task.activity = HistoricoAcompanharDeclaracaoActivity.this;
                // The row is read from the adapter when the user confirms, using the position the
                // swipe reported.
                task.setDeclaracao(listAdapter.getItem(position));
                task.setOperacao("R");
                task.execute();

            }

        });

        builder.setNegativeButton(alertDialogNaoButton, null);
        builder.create().show();

    }

    /**
     * First of four chained help steps: a click on steps one to three hides that step and shows
     * the next. hideOnTouchOutside lets a tap outside dismiss the current step, which ends the
     * chain.
     */
    public void exibirInfo01(){

        if(svInfo01 == null) {

            svInfo01 = new ShowcaseView.Builder(this)
                    .withMaterialShowcase()
                    .setContentText(Html.fromHtml(getString(R.string.info01_acompanhar_declaracao)).toString())
                    .setStyle(R.style.ShowcaseTheme_Next)
                    .hideOnTouchOutside()
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                                svInfo01.hide();

                                exibirInfo02();

                        }
                    })
                    .build();

        }

        svInfo01.show();

    }

    /**
     * Second help step, reached from the first step's click. Its own click shows the third step.
     */
    public void exibirInfo02(){

        if(svInfo02 == null) {

            svInfo02 = new ShowcaseView.Builder(this)
                    .withMaterialShowcase()
                    .setContentText(Html.fromHtml(getString(R.string.info02_acompanhar_declaracao)).toString())
                    .setStyle(R.style.ShowcaseTheme_Next)
                    .hideOnTouchOutside()
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            svInfo02.hide();

                            exibirInfo03();

                        }
                    })
                    .build();

        }

        svInfo02.show();

    }

    /**
     * Third help step. Its click hides it and opens the final step.
     */
    public void exibirInfo03(){

        if(svInfo03 == null) {

            svInfo03 = new ShowcaseView.Builder(this)
                    .withMaterialShowcase()
                    .setContentText(Html.fromHtml(getString(R.string.info03_acompanhar_declaracao)).toString())
                    .setStyle(R.style.ShowcaseTheme_Next)
                    .hideOnTouchOutside()
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            svInfo03.hide();

                            exibirInfo04();

                        }
                    })
                    .build();

        }

        svInfo03.show();

    }

    /**
     * Final help step: it uses the Close style and an empty event listener, so it sets no click
     * listener and starts no further step.
     */
    public void exibirInfo04(){

        if(svInfo04 == null) {

            svInfo04 = new ShowcaseView.Builder(this)
                    .withMaterialShowcase()
                    .setContentText(Html.fromHtml(getString(R.string.info04_acompanhar_declaracao)).toString())
                    .setStyle(R.style.ShowcaseTheme_Close)
                    .hideOnTouchOutside()
                    .setShowcaseEventListener(OnShowcaseEventListener.NONE)
                    .build();

        }

        svInfo04.show();

    }

}

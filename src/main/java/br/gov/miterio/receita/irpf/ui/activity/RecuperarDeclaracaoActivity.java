/*
 * Collects a CPF, a keyword and a tax year, validates them and fetches a declaration through
 * RecuperarDeclaracaoTask. The returned content is saved with DECUtil, and the screen finishes
 * with RESULT_OK. The task is an anonymous subclass built here, so its callbacks share the
 * activity's progress dialog, showing it before the work and hiding it afterwards. Failures from
 * the task or from saving go through tratarExcecao, which maps the exception type to an alert
 * message and leaves the screen open. Cancel finishes with RESULT_CANCELED.
 */
package br.gov.miterio.receita.irpf.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatSpinner;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;

import br.gov.miterio.receita.irpf.R;
import br.gov.miterio.receita.irpf.exception.ErroInternoGrandePorteException;
import br.gov.miterio.receita.irpf.ui.task.RecuperarDeclaracaoTask;
import br.gov.miterio.receita.irpf.util.DECUtil;
import br.gov.miterio.receita.rfb.exception.AmbienteIndisponivelException;
import br.gov.miterio.receita.rfb.exception.ErroGenericoServidorException;
import br.gov.miterio.receita.rfb.exception.NoNetworkException;
import br.gov.miterio.receita.rfb.exception.ParametrosInformadosNaoInformadosException;
import br.gov.miterio.receita.rfb.exception.TimeoutException;
import br.gov.miterio.receita.rfb.exception.UsuarioSemPermissaoDeAcessoException;
import br.gov.miterio.receita.rfb.model.RetornoPadrao;
import br.gov.miterio.receita.rfb.util.Utils;
import br.gov.miterio.receita.rfb.util.Validador;

import java.lang.ref.WeakReference;

public class RecuperarDeclaracaoActivity extends AppCompatActivity {

    private EditText editTextCpf;
    private EditText editTextPalavraChave;
    private Button buttonEnviar;
    private Button buttonCancelar;
    private AppCompatSpinner spinnerExercicio;
    public ProgressDialog dialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recuperar_declaracao);
        loadScreenObjects();
        setAdapter();

        // Created and hidden at once so the task callbacks only have to show and hide this one
        // instance. onDestroy dismisses it.
        dialog = ProgressDialog.show(this, "Informação", "Processando...", true);
        dialog.hide();

        buttonEnviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // enviar runs only after all three checks pass, so no task starts with an empty
                // field or a CPF that fails validation.
                if (validarForm()) {
                    enviar();
                }
            }
        });

        buttonCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel returns RESULT_CANCELED without reading the fields or starting a task.
                setRetorno( Activity.RESULT_CANCELED);
            }
        });

    }

    @Override
    protected void onDestroy() {
        // O diálogo criado no onCreate sai com a activity
        dialog.dismiss();
        super.onDestroy();
    }

    private void loadScreenObjects() {
        editTextCpf = this.findViewById(R.id.edittext_cpf);
        buttonEnviar = this.findViewById(R.id.bt_enviar);
        buttonCancelar = this.findViewById(R.id.bt_cancelar);
        spinnerExercicio = this.findViewById(R.id.spinner_exercicio);
        editTextPalavraChave = this.findViewById(R.id.edittext_palavra_chave);
    }

    private void setAdapter(){
        String[] exercicios = getResources().getStringArray(R.array.exercicios_recuperar);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, exercicios) ;

        adapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);

        spinnerExercicio.setAdapter(adapter);
    }

    /**
     * Checks stop at the first failure and show one alert each: empty CPF, then a CPF failing
     * Validador.isCPFValido, then an empty keyword. An empty CPF therefore gets the not-informed
     * message, never the invalid one.
     */
    private boolean validarForm() {

        if(editTextCpf.getText().toString().equals("")){
            Utils.mensagemDeAlerta(getString(R.string.alertDialogTitle),getString(R.string.alertDialogButtonPositive),this,getString(R.string.cpfNaoInformado));
            return false;
        }

        if(!Validador.isCPFValido(editTextCpf.getText().toString())){
            Utils.mensagemDeAlerta(getString(R.string.alertDialogTitle),getString(R.string.alertDialogButtonPositive),this,getString(R.string.cpfInvalido));
            return false;
        }

        if(editTextPalavraChave.getText().toString().equals("")){
            Utils.mensagemDeAlerta(getString(R.string.alertDialogTitle),getString(R.string.alertDialogButtonPositive),this,getString(R.string.palavraChaveNaoInformado));
            return false;
        }

        return true;
    }

    private void enviar() {

        RecuperarDeclaracaoTask task = recuperarDeclaracaoTask();

        // The task holds the activity through a WeakReference, which it later hands to
        // tratarExcecao as the dialog context.
        task.weakReference = new WeakReference<>(this);
        task.setCpf(editTextCpf.getText().toString());
        // The year is the selected spinner text, one of the exercicios_recuperar strings, sent
        // unchanged.
        task.setExercicio(spinnerExercicio.getSelectedItem().toString());
        task.setPalavraChave(editTextPalavraChave.getText().toString());

        // Each tap on send builds and executes a new task instance.
        task.execute();
    }

    private RecuperarDeclaracaoTask recuperarDeclaracaoTask() {
        return new RecuperarDeclaracaoTask(this) {
            @Override
            protected void onPreExecute() {
                dialog.show();
            }

            @Override
            protected void onPostExecute(RetornoPadrao retorno) {
                // An exception recorded by the task takes precedence, and retorno is read only
                // when none was set.
                if(this.exception != null)
                    tratarExcecao(this.exception, weakReference);
                else {
                    try {
                        // Saving runs in onPostExecute. If it throws, the error is shown like a
                        // task failure, and the activity stays open instead of returning
                        // RESULT_OK.
                        DECUtil.salvarDECRecuperado(this.getCpf(),this.getExercicio(),retorno.conteudo);
                        setRetorno( Activity.RESULT_OK);
                    } catch (Exception e) {
                        tratarExcecao(e,weakReference);
                    }

                }

                // Runs on both paths, including after setRetorno has already called finish.
                dialog.hide();
            }
        };
    }



    /**
     * setResult comes before finish so the caller receives the code. The empty Intent carries no
     * extras.
     */
    private void setRetorno(int result){
        setResult(result, new Intent());
        finish();
    }

    public void tratarExcecao(Exception e ,WeakReference<RecuperarDeclaracaoActivity> activityWeakReference) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activityWeakReference.get());

        builder.setTitle(getString(R.string.alertDialogTitle))
                .setPositiveButton(getString(R.string.alertDialogButtonPositive), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.dismiss();
                    }
                });

        // The first matching type wins, so the order of these checks decides the message when an
        // exception matches more than one of them.
        if (e instanceof AmbienteIndisponivelException) {
            //[Erro99]
            builder.setMessage(getString(R.string.Erro99));
        }
        else if (e instanceof ErroInternoGrandePorteException) {
            //[Erro98]
            builder.setMessage(getString(R.string.Erro98));
        }
        else if (e instanceof ParametrosInformadosNaoInformadosException) {
            //[Erro01]
            builder.setMessage(getString(R.string.Erro01));
        }
        else if (e instanceof UsuarioSemPermissaoDeAcessoException) {
            //[Erro02]
            builder.setMessage(getString(R.string.Erro02));
        }
        else if (e instanceof NoNetworkException) {
            builder.setMessage(getString(R.string.erroSemConexao));
        }
        else if (e instanceof TimeoutException) {
            builder.setMessage(getString(R.string.erroTimeout));
        }
        else if (e instanceof ErroGenericoServidorException) {
            // Only the generic server error shows the exception's own message text; any other
            // unmatched type gets erroNaoPrevisto.
            builder.setMessage(e.getMessage());
        }
        else {
            builder.setMessage(getString(R.string.erroNaoPrevisto));
        }

        builder.create().show();
    }

}

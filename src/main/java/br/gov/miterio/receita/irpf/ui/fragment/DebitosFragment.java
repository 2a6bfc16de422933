/*
 * Shows the debt data held in the host ExtratoActivity's extrato and lets the user generate a DARF
 * for one installment (Cota). Tapping an installment checks whether it can be generated, may first
 * warn about the reduced-fine deadline, and then opens a date picker bounded to the rest of the
 * month. The chosen date, after a runtime permission check on Android 6 and later, goes to
 * consultarDarf, which runs a ConsultaDarfTask and opens ImageViewActivity with the resulting
 * file. The fragment shares the calendar and day fields with the activity, and cotaAtual and
 * darfAtual carry the selection from the dialogs to the task.
 */
package br.gov.miterio.receita.irpf.ui.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import br.gov.miterio.receita.irpf.R;
import br.gov.miterio.receita.irpf.exception.ErroInternoGrandePorteException;
import br.gov.miterio.receita.irpf.exception.TokenNaoEncontradoException;
import br.gov.miterio.receita.irpf.model.Cota;
import br.gov.miterio.receita.irpf.model.Darf;
import br.gov.miterio.receita.irpf.model.Debito;
import br.gov.miterio.receita.irpf.ui.IRPFApplication;
import br.gov.miterio.receita.irpf.ui.activity.ExtratoActivity;
import br.gov.miterio.receita.irpf.ui.activity.ImageViewActivity;
import br.gov.miterio.receita.irpf.ui.adapter.CotasAdapter;
import br.gov.miterio.receita.irpf.ui.task.ConsultaDarfTask;
import br.gov.miterio.receita.irpf.util.Analytics;
import br.gov.miterio.receita.rfb.exception.AmbienteIndisponivelException;
import br.gov.miterio.receita.rfb.exception.CPFInvalidoException;
import br.gov.miterio.receita.rfb.exception.CPFNaoInformadoException;
import br.gov.miterio.receita.rfb.exception.ErroGenericoServidorException;
import br.gov.miterio.receita.rfb.exception.NoNetworkException;
import br.gov.miterio.receita.rfb.exception.ParametrosInformadosNaoInformadosException;
import br.gov.miterio.receita.rfb.exception.TimeoutException;
import br.gov.miterio.receita.rfb.exception.UsuarioSemPermissaoDeAcessoException;
import br.gov.miterio.receita.rfb.util.DataUtil;
import br.gov.miterio.receita.rfb.util.PermissionUtil;
import br.gov.miterio.receita.rfb.util.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class DebitosFragment extends Fragment {

    private static final String TAG = "DebitosFragment";

    /**
     * Set in onAttach and read throughout for extrato, calendar, mDay, dialog and
     * situacaoDeclaracao, so every use assumes the fragment is attached to an ExtratoActivity.
     */
    private ExtratoActivity activity = null;
    private Locale locale;
    private ListView listDebitos;
    private CotasAdapter cotasAdapter;
    private TextView textLabelTotalImposto;
    private TextView textTotalImposto;
    private TextView textQtdCotas;
    private TextView textNotificacao;
    private TextView textSemDebitos;
    private Debito debito;
    /**
     * Installment picked in the list; consultarDarf only starts a task while this is non-null, and
     * onPostExecute clears it, so each generation needs a new tap.
     */
    private Cota cotaAtual;
    /**
     * consultarDarf requires this to be null; onPostExecute resets it to null together with
     * cotaAtual.
     */
    private Darf darfAtual;
    /**
     * Chosen payment date formatted by DataUtil.formatDate in mDateSetListener and handed to the
     * task.
     */
    private String dataPagamento;
    private String alertDialogTitle;
    private String alertDialogButtonPositive;
    /**
     * Error texts read once in loadScreenObjects and picked by tratarExcecao according to the
     * exception type.
     */
    private String erro99;
    private String erro98;
    private String erro01;
    private String erro02;
    private String erroSemConexao;
    private String erroTimeout;
    private String erroNaoPrevisto;
    private String cpfInvalido;
    private String cpfNaoInformado;
    private String tokenNaoEncontrado;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host is any other activity type.
        this.activity = (ExtratoActivity) activity;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Analytics is logged only when the page becomes visible, not when it is hidden.
        if (isVisibleToUser) {
            Analytics.startGoogleAnalytics("Acompanhar Declaração - Visualização de tela de débitos");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the container adds the returned view itself.
        return inflater.inflate(R.layout.fragment_debitos, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must be set before setDefaultCalendar, which builds the shared calendar with this pt-BR
        // locale; the picker's calendars use it too.
        locale = new Locale("pt", "BR");
        setDefaultCalendar();
        loadScreenObjects();

        // Se houver débito, exibe os dados do débito e suas cotas
        if (activity.extrato.debito != null && activity.extrato.debito.codRetorno.equals("00")) {
            debito = activity.extrato.debito;

            String label = "<b>Total Imposto a Pagar:</b>";
            textLabelTotalImposto.setText(Html.fromHtml(label));
            // The amount is shown as received, with only the "R$ " prefix added.
            textTotalImposto.setText("R$ " + debito.valorOriginarioDebito);

            label = "<b>Cotas:</b> " + debito.quantidadeCotas;
            textQtdCotas.setText(Html.fromHtml(label));

            label = "<b>Descrição:</b> " + debito.notificacao;
            textNotificacao.setText(Html.fromHtml(label));

            cotasAdapter = new CotasAdapter(getActivity(), debito.cotas);
            // The adapter receives the notification text as well as the installments.
            cotasAdapter.notificacao = debito.notificacao;
            cotasAdapter.notifyDataSetChanged();
            listDebitos.setAdapter(cotasAdapter);

            listDebitos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // Kept in a field because the choice must survive the warning dialog, the date
                    // picker and the permission request before the task reads it.
                    cotaAtual = cotasAdapter.getItem(position);
                    if (cotaAtual.validarGerarDarf()) {
                        // An empty deadline means there is no reduced-fine date, so the picker
                        // opens directly; otherwise the warning's Continue button opens it and
                        // Cancel leaves the selection unused.
                        if (!cotaAtual.dataVencimentoMultaOficio.equals("")) {
                            showDialogAvisoMultaOficio(cotaAtual);
                        } else {
                            showDatePicker();
                        }
                    }
                    else {
                        Utils.mensagemDeAlerta(alertDialogTitle, alertDialogButtonPositive, activity, getString(R.string.mensagem_situacao_sem_darf));
                    }
                }
            });
        }
        else {
            textSemDebitos.setVisibility(View.VISIBLE);
            listDebitos.setVisibility(View.GONE);
            // With a null debito the layout's own text stays; otherwise the server's return
            // message replaces it.
            if (activity.extrato.debito != null) {
                textSemDebitos.setText(activity.extrato.debito.mensagemRetorno);
            }
        }
    }

    /**
     * São carregados os objetos presentes na tela
     */
    private void loadScreenObjects() {
        // getView() already returns the inflated layout here because this runs from onViewCreated.
        listDebitos = (ListView) getView().findViewById(R.id.listview_cotas);
        textLabelTotalImposto = (TextView) getView().findViewById(R.id.textview_label_total_imposto);
        textTotalImposto = (TextView) getView().findViewById(R.id.textview_total_imposto);
        textQtdCotas = (TextView) getView().findViewById(R.id.textview_qtd_cotas);
        textNotificacao = (TextView) getView().findViewById(R.id.textview_notificacao);
        textSemDebitos = (TextView) getView().findViewById(R.id.textview_mensagem_sem_debitos);

        alertDialogTitle = getString(R.string.alertDialogTitle);
        alertDialogButtonPositive = getString(R.string.alertDialogButtonPositive);

        erro99 = getString(R.string.Erro99);
        erro01 = getString(R.string.Erro01);
        erro02 = getString(R.string.Erro02);
        erro98 = getString(R.string.Erro98);
        erroNaoPrevisto = getString(R.string.erroNaoPrevisto);
        erroSemConexao = getString(R.string.erroSemConexao);
        erroTimeout = getString(R.string.erroTimeout);
        cpfInvalido = getString(R.string.cpfInvalido);
        cpfNaoInformado = getString(R.string.cpfNaoInformado);
        tokenNaoEncontrado = getString(R.string.tokenNaoEncontrado);
    }

    /**
     * Cria a tarefa de consulta do DARF, que exibe a imagem gerada ao terminar
     */
    private ConsultaDarfTask consultaDarfTask() {
        // The anonymous subclass adds the UI steps: show the activity's progress dialog before the
        // request, then report errors and open the image afterwards.
        return new ConsultaDarfTask(activity) {

            @Override
            protected void onPreExecute() {
                ((ExtratoActivity) activity).dialog.show();
            }

            @Override
            protected void onPostExecute(Darf darf) {
                // exception and arquivoDarf are fields of ConsultaDarfTask filled during the
                // background work; an error dialog is shown but the method still goes on to clear
                // the selection and check for a file.
                if (exception != null) {
                    tratarExcecao(exception);
                }
                ((ExtratoActivity) activity).dialog.hide();
                // Resetting both fields reopens the guard in consultarDarf for the next
                // installment tap.
                darfAtual = null;
                cotaAtual = null;
                if (arquivoDarf != null) {
                    // The toast is shown only on API 10 or on API 14 and later; on any other
                    // version the viewer still opens without it.
                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.GINGERBREAD_MR1 || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
                        Toast.makeText(activity, "Imagem gerada com sucesso!", Toast.LENGTH_SHORT).show();
                    }
                    Intent intent = new Intent(activity, ImageViewActivity.class);
                    // The viewer receives the file location under the "filePath" extra.
                    intent.putExtra("filePath", arquivoDarf.getPath());
                    activity.startActivity(intent);
                }
            }
        };
    }

    /**
     * Inicializa o calendário da activity com a data atual
     */
    private void setDefaultCalendar() {
        // Fills the activity's shared calendar and day fields with today's date; mDay later
        // becomes the earliest day the picker allows.
        activity.calendar = Calendar.getInstance(locale);
        activity.mYear = activity.calendar.get(Calendar.YEAR);
        activity.mMonth = activity.calendar.get(Calendar.MONTH);
        activity.mDay = activity.calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Listener do DatePickerDialog
     */
    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // The date is used only when the picker view is on screen, so a callback from a picker
            // that is not shown is ignored.
            if (view.isShown()) {
                // Storing the date in the shared calendar makes the next picker open on the last
                // chosen day.
                activity.calendar.set(year, monthOfYear, dayOfMonth);
                dataPagamento = DataUtil.formatDate(activity.calendar.getTime());
                // From Android 6 the required permissions are checked first, and the task starts
                // only after they are granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    checkPermissions();
                } else {
                    consultarDarf();
                }
            }
        }
    };

    /**
     * Avisa a data máxima de pagamento com redução da multa de ofício
     */
    private void showDialogAvisoMultaOficio(final Cota cota) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(alertDialogTitle);
        builder.setPositiveButton(getString(R.string.button_continuar), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                showDatePicker();
            }
        });
        builder.setNegativeButton(getString(R.string.button_cancelar), null);
        // The deadline string is shown exactly as stored in the installment.
        builder.setMessage("Data máxima para o pagamento com a redução da multa de ofício: " + cota.dataVencimentoMultaOficio);
        builder.create().show();
    }

    /**
     * Exibe um DatePickerDialog para o usuário digitar uma data para pagamento
     */
    private void showDatePicker() {
        DatePickerDialog datePickerDialog;
        // Android 5.0 and 5.1 get an explicit Holo Light theme; other versions use the default
        // theme. Both start at the shared calendar's date.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            datePickerDialog = new DebitosDatePickerDialog(activity, AlertDialog.THEME_HOLO_LIGHT, mDateSetListener, activity.calendar.get(Calendar.YEAR), activity.calendar.get(Calendar.MONTH), activity.calendar.get(Calendar.DAY_OF_MONTH));
        }
        else {
            datePickerDialog = new DebitosDatePickerDialog(activity, mDateSetListener, activity.calendar.get(Calendar.YEAR), activity.calendar.get(Calendar.MONTH), activity.calendar.get(Calendar.DAY_OF_MONTH));
        }
        datePickerDialog.show();
    }

    /**
     * Solicita um Darf
     */
    private void consultarDarf() {
        // Starts a request only with an installment chosen and no DARF pending, so a repeated
        // callback after the task has cleared the selection does nothing.
        if (cotaAtual != null && darfAtual == null) {
            Analytics.startGoogleAnalytics("Acompanhar Declaração - Emissão de DARF");
            ConsultaDarfTask consultaDarfTask = consultaDarfTask();
            consultaDarfTask.setCota(cotaAtual);
            consultaDarfTask.setDebito(debito);
            consultaDarfTask.setDataPagamento(dataPagamento);
            // The token comes from the activity's declaration status, not from the debt.
            consultaDarfTask.setToken(activity.situacaoDeclaracao.token);
            consultaDarfTask.execute();
        }
    }

    /**
     * Um tratamento é efetuado de acordo com a exceção ocorrida
     *
     * @param e
     */
    private void tratarExcecao(Exception e) {
        // The first matching type wins; a generic server error shows the server's own message, and
        // any type not listed falls back to erroNaoPrevisto.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(alertDialogTitle)
                .setPositiveButton(alertDialogButtonPositive, null);
        if (e instanceof AmbienteIndisponivelException) {
            builder.setMessage(erro99);
        } else if (e instanceof ErroInternoGrandePorteException) {
            builder.setMessage(erro98);
        } else if (e instanceof ParametrosInformadosNaoInformadosException) {
            builder.setMessage(erro01);
        } else if (e instanceof UsuarioSemPermissaoDeAcessoException) {
            builder.setMessage(erro02);
        } else if (e instanceof NoNetworkException) {
            builder.setMessage(erroSemConexao);
        } else if (e instanceof TimeoutException) {
            builder.setMessage(erroTimeout);
        } else if (e instanceof CPFInvalidoException) {
            builder.setMessage(cpfInvalido);
        } else if (e instanceof CPFNaoInformadoException) {
            builder.setMessage(cpfNaoInformado);
        } else if (e instanceof TokenNaoEncontradoException) {
            builder.setMessage(tokenNaoEncontrado);
        } else if (e instanceof ErroGenericoServidorException) {
            builder.setMessage(e.getMessage());
        } else {
            builder.setMessage(erroNaoPrevisto);
        }
        builder.create().show();
    }

    /**
     * DatePickerDialog que limita a data de pagamento entre o dia atual e o fim do mês
     */
    private class DebitosDatePickerDialog extends DatePickerDialog {

        /**
         * data is the date the dialog opened on, minData the earliest allowed day and maxData the
         * last day of that month, all at midnight with zero milliseconds so Date comparisons match
         * whole days.
         */
        private Calendar data;
        private Calendar minData;
        private Calendar maxData;

        public DebitosDatePickerDialog(Context context, int theme, DatePickerDialog.OnDateSetListener callBack,
                                       int year, int monthOfYear, int dayOfMonth) {
            super(context, theme, callBack, year, monthOfYear, dayOfMonth);
            // Both constructors call initialConfig after super, so the buttons, limits and title
            // are the same whichever theme is used.
            initialConfig(year, monthOfYear, dayOfMonth);
        }

        public DebitosDatePickerDialog(Context context, OnDateSetListener callBack,
                                       int year, int monthOfYear, int dayOfMonth) {
            super(context, callBack, year, monthOfYear, dayOfMonth);
            initialConfig(year, monthOfYear, dayOfMonth);
        }

        private void initialConfig(int year, int month, int day) {
            // Configura o nome dos botões
            setButton(DatePickerDialog.BUTTON_POSITIVE, getString(R.string.button_gerar), this);
            setButton(DatePickerDialog.BUTTON_NEGATIVE, getString(R.string.button_cancelar),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Não faremos nada
                        }
                    });
            // Inicializa a data
            data = Calendar.getInstance(locale);
            // Ajusta a data atual
            data.set(year, month, day, 0, 0, 0);
            data.set(Calendar.MILLISECOND, 0);
            // Ajusta a data inicial permitida
            minData = Calendar.getInstance(locale);
            // The earliest day uses the picker's year and month with the activity's mDay; opened
            // on day 10, any day before the 10th is refused.
            minData.set(year, month, activity.mDay, 0, 0, 0);
            minData.set(Calendar.MILLISECOND, 0);
            // Ajusta a data final permitida: último dia do mês
            maxData = Calendar.getInstance(locale);
            maxData.set(year, month, 1, 0, 0, 0);
            maxData.set(Calendar.MILLISECOND, 0);
            // Starting from day 1 and then setting the month's actual maximum gives the last day,
            // for example 30 for a 30-day month or 29 for February in a leap year.
            maxData.set(Calendar.DAY_OF_MONTH, maxData.getActualMaximum(Calendar.DAY_OF_MONTH));
            // Configura o título
            setTitle(R.string.alertDialogDataPagamentoTitle);
        }

        @Override
        public void onDateChanged(DatePicker view, int year, int month, int dayOfMonth) {
            // The base class handles the change first, then the date is clamped to the allowed
            // range.
            super.onDateChanged(view, year, month, dayOfMonth);
            // Armazena a data alterada
            Calendar newDate = Calendar.getInstance(locale);
            newDate.set(year, month, dayOfMonth, 0, 0, 0);
            newDate.set(Calendar.MILLISECOND, 0);
            // Não permite selecionar uma data posterior a data máxima
            if (newDate.getTime().after(maxData.getTime())) {
                data = maxData;
                view.updateDate(data.get(Calendar.YEAR), data.get(Calendar.MONTH), data.get(Calendar.DAY_OF_MONTH));
            }
            // Não permite selecionar uma data anterior a data inicial
            if (newDate.getTime().before(minData.getTime())) {
                data = minData;
                view.updateDate(data.get(Calendar.YEAR), data.get(Calendar.MONTH), data.get(Calendar.DAY_OF_MONTH));
            }
            // Restaura o título do DatePickerDialog
            setTitle(R.string.alertDialogDataPagamentoTitle);
        }
    }

    /**
     * Solicita permissões em tempo de execução: Android 6 (API 23) ou maior.
     * We are building a list of required permissions, not requested permissions.
     * If list is empty, all permissions are granted
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void checkPermissions() {
        List<String> permissionsNeeded = new ArrayList<String>();
        for (final String p : IRPFApplication.getRequiredPermissions()) {
            PermissionUtil.addPermission(activity, permissionsNeeded, p);
        }
        if (permissionsNeeded.size() > 0) {
            // We need to ask for permissions again. If the user rejects the permissions again, we must show an alertDialog asking him
            // to accept permissions manually in system settings
            requestPermissions(permissionsNeeded.toArray(new String[permissionsNeeded.size()]), 195);
        } else {
            consultarDarf();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 195) {
            // The required permissions are checked again instead of reading grantResults; if any
            // is still missing, a dialog offers to open the app's system settings.
            if (PermissionUtil.hasPermissions(activity, IRPFApplication.getRequiredPermissions())) {
                consultarDarf();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(getString(R.string.alertDialogTitle));
                builder.setPositiveButton(getString(R.string.alertDialogButtonPositive),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PermissionUtil.goToSettings(activity);
                            }
                        }
                );
                builder.setNegativeButton(getString(R.string.button_cancelar), null);
                builder.setMessage(getString(R.string.userPermissionDenied));
                builder.create().show();
            }
            // Results for any other request code are ignored.
            return;
        }
    }
}

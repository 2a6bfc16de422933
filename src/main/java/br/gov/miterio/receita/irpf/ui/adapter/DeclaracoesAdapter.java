/*
 * Binds a list of DEC records to rows that show the taxpayer name, the exercise year, the
 * formatted CPF, original or rectifying status and a receipt icon, and gives each row an actions
 * popup. getView inflates or reuses a row and fills a ViewHolder. It reads the transmitted receipt
 * number for 2016 and 2017 records and installs a click listener. On each tap, that listener
 * decides from the record's year and the tela field which menu entries are visible, then shows the
 * popup. Menu choices open confirmation or choice dialogs whose positive actions call back into
 * GerenciarDeclaracaoActivity, so the adapter's context must be that activity.
 */
package br.gov.miterio.receita.irpf.ui.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.PopupMenu;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import br.gov.miterio.receita.irpf.R;
import br.gov.miterio.receita.irpf.model.DEC;
import br.gov.miterio.receita.irpf.ui.activity.GerenciarDeclaracaoActivity;
import br.gov.miterio.receita.irpf.util.Analytics;
import br.gov.miterio.receita.irpf.util.DECUtil;
import br.gov.miterio.receita.irpf.util.RECUtil;
import br.gov.miterio.receita.rfb.ui.adapter.RFBBaseAdapter;
import br.gov.miterio.receita.rfb.util.CPF;
import br.gov.miterio.receita.rfb.util.Utils;

import java.util.List;

/**
 * context, inflater, getItem, multiMode and checkedItems are not declared here and come from
 * RFBBaseAdapter.
 */
public class DeclaracoesAdapter extends RFBBaseAdapter<DEC> {

    /**
     * Tela em que a lista e exibida ("declaracao" ou "rascunho")
     */
    private String tela;

    /**
     * Holds the print or share choice dialog that was created last. The choice listeners call hide
     * on this field, so it must be assigned from builder.create() before the user can pick an
     * entry. The import, delete and receipt-number cases use locals of the same name, which shadow
     * it and leave it untouched.
     */
    private android.app.AlertDialog alert;


    /**
     * Labels of the two-entry choice list used by the print and share dialogs; the listeners tell
     * entries apart by comparing the picked label with these same strings. Field initializers run
     * after the superclass constructor returns and before tela is assigned, so context must
     * already be set by super.
     */
    private String[] items = {
            context.getString(R.string.actionmenu_declaracao),
            context.getString(R.string.actionmenu_recibo),
    };


    /**
     * Construtor
     */
    public DeclaracoesAdapter(Context context, List<DEC> list, String tela) {
        super(context, list);
        this.tela = tela;
    }

    /**
     * Verifica se a declaracao pode ser importada; para espolio (E) exibe um alerta
     *
     * @param tipoDeclaracao tipo da declaracao
     * @return true para os tipos A e S, false nos demais casos
     */
    private boolean podeImportarDeclaracao(String tipoDeclaracao) {
        // Starts false, so any type other than A, E or S, including null, is refused without any
        // message.
        boolean podeImportar = false;
        // Calling equals on the literal keeps a null type from throwing.
        if ("A".equals(tipoDeclaracao)) {
            podeImportar = true;
        } else if ("E".equals(tipoDeclaracao)) {
            // E = espolio
            Utils.mensagemDeAlerta(context.getString(R.string.alertDialogTitle),
                    context.getString(R.string.alertDialogButtonPositive), context,
                    context.getString(R.string.alertDialogImportarMessageEspolio));
        } else if ("S".equals(tipoDeclaracao)) {
            podeImportar = true;
        }
        return podeImportar;
    }

    /**
     * ViewHolder
     */
    public static class ViewHolder {

        TextView textViewCpf;

        TextView textViewExercicio;

        TextView textViewNome;

        TextView textViewOriginal;

        ImageButton imageButtonAcoes;

        ImageView imageRecibo;

        /**
         * One popup per row view, built once when the view is inflated and reused with it, so any
         * entry a branch in the click listener does not set keeps its last visibility.
         */
        PopupMenu popupMenu;

        int position;

    }

    /**
     * Builds or reuses a row for position and binds the DEC at that position. It attaches a fresh
     * click listener on every call, so the listeners capture the current record, holder and
     * receipt number rather than those of a record the view showed before.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            // Passing null as parent means the inflater does not attach the row; the caller adds
            // the returned view.
            convertView = inflater.inflate(R.layout.listview_gerenciar_dec_item, null);

            ViewHolder novoHolder = new ViewHolder();
            novoHolder.textViewCpf = convertView.findViewById(R.id.tv_gerenciar_dec_cpf);
            novoHolder.textViewExercicio = convertView.findViewById(R.id.tv_gerenciar_dec_exercicio);
            novoHolder.textViewNome = convertView.findViewById(R.id.tv_gerenciar_dec_nome);
            novoHolder.textViewOriginal = convertView.findViewById(R.id.tv_gerenciar_dec_original);
            novoHolder.imageButtonAcoes = convertView.findViewById(R.id.btn_acoes);
            novoHolder.imageRecibo = convertView.findViewById(R.id.icone_rec);
            // Anchoring the popup to the actions button makes it open next to that button.
            novoHolder.popupMenu = new PopupMenu(convertView.getContext(),
                    novoHolder.imageButtonAcoes);

            novoHolder.popupMenu.getMenuInflater().inflate(R.menu.context_menu_gerenciar,
                    novoHolder.popupMenu.getMenu());

            novoHolder.position = position;

            // Keeping the holder as the tag lets recycled views skip the findViewById lookups.
            convertView.setTag(novoHolder);
        }
        // Reached for both new and recycled views, so the holder always comes from the tag.
        final ViewHolder holder = (ViewHolder) convertView.getTag();
        // Kept final so the anonymous listeners below can capture the record of this position.
        final DEC dec = getItem(position);

        // Nome
        holder.textViewNome.setText(dec.nomeContribuite);
        // Exercicio
        holder.textViewExercicio.setText(dec.exercicio);
        // CPF
        holder.textViewCpf.setText(CPF.formatar(dec.cpf));
        // Original
        holder.textViewOriginal
                .setText(dec.indicadorRetificadora == 1 ? "Retificadora" : "Original");

        // Recibo
        if (dec.recibo != null) {
            // The icon shows only when dec.recibo is non-null. The else branch must reset it
            // because a recycled view may still show the icon of another record.
            holder.imageRecibo.setVisibility(View.VISIBLE);
        } else {
            holder.imageRecibo.setVisibility(View.GONE);
        }

        String numRecibo;
        // The receipt number is parsed from the record's base64 content only for exercises 2016
        // and 2017, the only years whose menus can offer exibir_numrecibo; every other year gets
        // null. The parse runs on every bind, not only when the menu opens.
        if (dec.exercicio.equalsIgnoreCase("2016") || dec.exercicio.equalsIgnoreCase("2017")) {
            // Any exception from the parse is printed and yields null, which keeps the
            // receipt-number entry hidden instead of failing the row.
            try {
                numRecibo = DECUtil.obterNumReciboTransmitido(dec.base64);
            } catch (Exception e) {
                e.printStackTrace();
                numRecibo = null;
            }
        } else {
            numRecibo = null;
        }
        // Copied to a final local so the anonymous listeners can capture it.
        final String numReciboTransmitido = numRecibo;

        // Botões de ações
        holder.imageButtonAcoes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Visibility is recomputed on every tap because the popup belongs to the row view
                // and may have been set up for another record. Each year offers import into the
                // next one. For example, a 2013 record shows only the 2014 import and hides
                // printing, while a 2014 record shows the 2015 import plus printing.
                if (dec.exercicio.equalsIgnoreCase("2013")) {
                    holder.popupMenu.getMenu().findItem(R.id.importar_declaracao_2014)
                            .setVisible(true);
                    holder.popupMenu.getMenu().findItem(R.id.importar_declaracao_2015).setVisible(
                            false);
                    holder.popupMenu.getMenu().findItem(R.id.importar_declaracao_2016)
                            .setVisible(false);
                    holder.popupMenu.getMenu().findItem(R.id.importar_declaracao_2017)
                            .setVisible(false);
                    holder.popupMenu.getMenu().findItem(R.id.importar_rascunho).setVisible(false);
                    holder.popupMenu.getMenu().findItem(R.id.exibir_numrecibo).setVisible(false);
                    holder.popupMenu.getMenu().findItem(R.id.imprimir).setVisible(false);
                } else if (dec.exercicio.equalsIgnoreCase("2014")) {
                    holder.popupMenu.getMenu().findItem(R.id.importar_declaracao_2014).setVisible(
                            false);
                    holder.popupMenu.getMenu().findItem(R.id.importar_declaracao_2015)
                            .setVisible(true);
                    holder.popupMenu.getMenu().findItem(R.id.importar_declaracao_2016).setVisible(
                            false);
                    holder.popupMenu.getMenu().findItem(R.id.importar_declaracao_2017).setVisible(
                            false);
                    holder.popupMenu.getMenu().findItem(R.id.importar_rascunho).setVisible(false);
                    holder.popupMenu.getMenu().findItem(R.id.exibir_numrecibo).setVisible(false);
                    holder.popupMenu.getMenu().findItem(R.id.imprimir).setVisible(true);
                } else if (dec.exercicio.equalsIgnoreCase("2015")) {
                    holder.popupMenu.getMenu().findItem(R.id.importar_declaracao_2014).setVisible(
                            false);
                    holder.popupMenu.getMenu().findItem(R.id.importar_declaracao_2015).setVisible(
                            false);
                    holder.popupMenu.getMenu().findItem(R.id.importar_declaracao_2016)
                            .setVisible(true);
                    holder.popupMenu.getMenu().findItem(R.id.importar_declaracao_2017).setVisible(
                            false);
                    holder.popupMenu.getMenu().findItem(R.id.importar_rascunho).setVisible(false);
                    holder.popupMenu.getMenu().findItem(R.id.exibir_numrecibo).setVisible(false);
                    holder.popupMenu.getMenu().findItem(R.id.imprimir).setVisible(true);
                } else if (dec.exercicio.equalsIgnoreCase("2016")) {
                    holder.popupMenu.getMenu().findItem(R.id.importar_declaracao_2014).setVisible(
                            false);
                    holder.popupMenu.getMenu().findItem(R.id.importar_declaracao_2015).setVisible(
                            false);
                    holder.popupMenu.getMenu().findItem(R.id.importar_declaracao_2016).setVisible(
                            false);
                    holder.popupMenu.getMenu().findItem(R.id.importar_declaracao_2017)
                            .setVisible(true);
                    holder.popupMenu.getMenu().findItem(R.id.importar_rascunho).setVisible(false);
                    holder.popupMenu.getMenu().findItem(R.id.exibir_numrecibo).setVisible(numReciboTransmitido != null && !numReciboTransmitido.equals(""));
                    holder.popupMenu.getMenu().findItem(R.id.imprimir).setVisible(true);
                } else if (dec.exercicio.equalsIgnoreCase("2017")) {
                    holder.popupMenu.getMenu().findItem(R.id.importar_declaracao_2014).setVisible(
                            false);
                    holder.popupMenu.getMenu().findItem(R.id.importar_declaracao_2015).setVisible(
                            false);
                    holder.popupMenu.getMenu().findItem(R.id.importar_declaracao_2016).setVisible(
                            false);
                    holder.popupMenu.getMenu().findItem(R.id.importar_declaracao_2017).setVisible(
                            false);

                    // tela.equals is called on the field, so tela must be non-null whenever a 2017
                    // row is tapped.
                    if (tela.equals("declaracao")) {
                        holder.popupMenu.getMenu().findItem(R.id.importar_rascunho).setVisible(false);
                        holder.popupMenu.getMenu().findItem(R.id.imprimir).setVisible(true);
                        holder.popupMenu.getMenu().findItem(R.id.compartilhar).setVisible(true);
                        holder.popupMenu.getMenu().findItem(R.id.excluir_declaracao).setVisible(true);
                        holder.popupMenu.getMenu().findItem(R.id.exibir_numrecibo).setVisible(numReciboTransmitido != null && !numReciboTransmitido.equals(""));
                    } else if (tela.equals("rascunho")) {
                        holder.popupMenu.getMenu().findItem(R.id.importar_rascunho).setVisible(true);
                        holder.popupMenu.getMenu().findItem(R.id.imprimir).setVisible(false);
                        holder.popupMenu.getMenu().findItem(R.id.compartilhar).setVisible(false);
                        holder.popupMenu.getMenu().findItem(R.id.excluir_declaracao).setVisible(false);
                        holder.popupMenu.getMenu().findItem(R.id.exibir_numrecibo).setVisible(false);
                    }

                } else {
                    // Any other year hides every import, print and receipt-number entry. Neither
                    // this branch nor the 2013 to 2016 branches touch compartilhar or
                    // excluir_declaracao, so those keep their visibility from the menu resource or
                    // from an earlier 2017 row shown in this view.
                    holder.popupMenu.getMenu().findItem(R.id.importar_declaracao_2014).setVisible(
                            false);
                    holder.popupMenu.getMenu().findItem(R.id.importar_declaracao_2015).setVisible(
                            false);
                    holder.popupMenu.getMenu().findItem(R.id.importar_declaracao_2016).setVisible(
                            false);
                    holder.popupMenu.getMenu().findItem(R.id.importar_declaracao_2017).setVisible(
                            false);
                    holder.popupMenu.getMenu().findItem(R.id.importar_rascunho).setVisible(false);
                    holder.popupMenu.getMenu().findItem(R.id.exibir_numrecibo).setVisible(false);
                    holder.popupMenu.getMenu().findItem(R.id.imprimir).setVisible(false);
                }
                // Listener cliques
                holder.popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    // Replaced on every tap, so the switch acts on the dec, position and
                    // numReciboTransmitido of the row that was tapped.
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Each import case runs podeImportarDeclaracao first. An estate return (E)
                        // gets its warning from there, and no confirmation dialog opens.
                        switch (item.getItemId()) {
                            case R.id.importar_declaracao_2014: {
                                if (podeImportarDeclaracao(dec.tipoDeclaracao)) {
                                    // Confirmation dialog: the Sim button hands the record to the
                                    // activity, and the Não button has no listener, so it only
                                    // closes the dialog.
                                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
                                            context);
                                    builder.setMessage(context
                                            .getString(R.string.alertDialogImportarMessage2014));
                                    builder.setTitle(context
                                            .getString(R.string.alertDialogConfirmacaoTitle));
                                    builder.setPositiveButton(
                                            context.getString(R.string.alertDialogSimButton),
                                            new DialogInterface.OnClickListener() {
                                                // Only the 2014 import uses importarDeclaracao2014;
                                                // the 2015, 2016, 2017 and draft imports all call
                                                // importarDeclaracao.
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    ((GerenciarDeclaracaoActivity) context).importarDeclaracao2014(dec);
                                                }
                                            });
                                    builder.setNegativeButton(
                                            context.getString(R.string.alertDialogNaoButton), null);
                                    android.app.AlertDialog alert = builder.create();
                                    alert.show();
                                }
                                break;
                            }
                            // Same flow as the 2014 case with its own message, ending in
                            // importarDeclaracao.
                            case R.id.importar_declaracao_2015: {
                                if (podeImportarDeclaracao(dec.tipoDeclaracao)) {
                                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
                                            context);
                                    builder.setMessage(context
                                            .getString(R.string.alertDialogImportarMessage2015));
                                    builder.setTitle(context
                                            .getString(R.string.alertDialogConfirmacaoTitle));
                                    builder.setPositiveButton(
                                            context.getString(R.string.alertDialogSimButton),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    ((GerenciarDeclaracaoActivity) context).importarDeclaracao(dec);
                                                }
                                            });
                                    builder.setNegativeButton(
                                            context.getString(R.string.alertDialogNaoButton), null);
                                    android.app.AlertDialog alert = builder.create();
                                    alert.show();
                                }
                                break;
                            }
                            // Same confirm-then-import flow, with the 2016 message.
                            case R.id.importar_declaracao_2016: {
                                if (podeImportarDeclaracao(dec.tipoDeclaracao)) {
                                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
                                            context);
                                    builder.setMessage(context
                                            .getString(R.string.alertDialogImportarMessage2016));
                                    builder.setTitle(context
                                            .getString(R.string.alertDialogConfirmacaoTitle));
                                    builder.setPositiveButton(
                                            context.getString(R.string.alertDialogSimButton),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    ((GerenciarDeclaracaoActivity) context).importarDeclaracao(dec);
                                                }
                                            });
                                    builder.setNegativeButton(
                                            context.getString(R.string.alertDialogNaoButton), null);
                                    android.app.AlertDialog alert = builder.create();
                                    alert.show();
                                }
                                break;
                            }
                            // Same confirm-then-import flow, with the 2017 message.
                            case R.id.importar_declaracao_2017: {
                                if (podeImportarDeclaracao(dec.tipoDeclaracao)) {
                                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
                                            context);
                                    builder.setMessage(context
                                            .getString(R.string.alertDialogImportarMessage2017));
                                    builder.setTitle(context
                                            .getString(R.string.alertDialogConfirmacaoTitle));
                                    builder.setPositiveButton(
                                            context.getString(R.string.alertDialogSimButton),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    ((GerenciarDeclaracaoActivity) context).importarDeclaracao(dec);
                                                }
                                            });
                                    builder.setNegativeButton(
                                            context.getString(R.string.alertDialogNaoButton), null);
                                    android.app.AlertDialog alert = builder.create();
                                    alert.show();
                                }
                                break;
                            }

                            // The draft import also records an analytics event just before handing
                            // the record to the activity.
                            case R.id.importar_rascunho: {
                                if (podeImportarDeclaracao(dec.tipoDeclaracao)) {
                                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
                                            context);
                                    builder.setMessage(context
                                            .getString(R.string.alertDialogImportarMessageRascunho));
                                    builder.setTitle(context
                                            .getString(R.string.alertDialogConfirmacaoTitle));
                                    builder.setPositiveButton(
                                            context.getString(R.string.alertDialogSimButton),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Analytics.startGoogleAnalytics("Fazer Rascunho - Importar para Rascunho");
                                                    ((GerenciarDeclaracaoActivity) context).importarDeclaracao(dec);
                                                }
                                            });
                                    builder.setNegativeButton(
                                            context.getString(R.string.alertDialogNaoButton), null);
                                    android.app.AlertDialog alert = builder.create();
                                    alert.show();
                                }
                                break;
                            }
                            // With a receipt, a single-choice list lets the user print either the
                            // declaration or the receipt, and -1 leaves no entry preselected.
                            // Without a receipt, the declaration is printed at once with a null
                            // receipt.
                            case R.id.imprimir: {
                                if (dec.recibo != null) {
                                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
                                    builder.setTitle(context.getString(R.string.actionmenu_imprimir));
                                    builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Analytics.startGoogleAnalytics("Fazer Declaração - Visualizar declaração");

                                            // Entries are matched by label text, so these strings
                                            // must stay equal to the ones used to build items. For
                                            // example, picking the second entry passes dec.recibo
                                            // to imprimirDeclaracao.
                                            if (items[which].equals(context.getString(R.string.actionmenu_declaracao))) {
                                                ((GerenciarDeclaracaoActivity) context).imprimirDeclaracao(dec, null);
                                            } else if (items[which].equals(context.getString(R.string.actionmenu_recibo))) {
                                                ((GerenciarDeclaracaoActivity) context).imprimirDeclaracao(dec, dec.recibo);
                                            }
                                            // Closes the choice dialog through the field, which
                                            // holds it because it was assigned before the dialog
                                            // was shown.
                                            alert.hide();
                                        }
                                    });
                                    // Assigned to the field, not to a local, so the choice
                                    // listener can reach this dialog.
                                    alert = builder.create();
                                    alert.show();
                                } else {
                                    ((GerenciarDeclaracaoActivity) context).imprimirDeclaracao(dec, null);
                                }
                                break;
                            }

                            // Mirrors printing: with a receipt, the user picks the declaration or
                            // the receipt. The receipt choice passes the receipt and
                            // indicadorRetificadora to compartilharRecibo; without a receipt, the
                            // declaration is shared directly.
                            case R.id.compartilhar: {
                                if (dec.recibo != null) {
                                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
                                    builder.setTitle(context.getString(R.string.actionmenu_compartilhar));
                                    builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Analytics.startGoogleAnalytics("Fazer Declaração - Compartilhar declaração");

                                            if (items[which].equals(context.getString(R.string.actionmenu_declaracao))) {
                                                ((GerenciarDeclaracaoActivity) context).compartilharDeclaracao(dec);
                                            } else if (items[which].equals(context.getString(R.string.actionmenu_recibo))) {
                                                ((GerenciarDeclaracaoActivity) context).compartilharRecibo(dec.recibo, dec.indicadorRetificadora);
                                            }
                                            // Same hide through the shared field as in printing.
                                            alert.hide();
                                        }
                                    });
                                    alert = builder.create();
                                    alert.show();
                                } else {
                                    ((GerenciarDeclaracaoActivity) context).compartilharDeclaracao(dec);
                                }
                                break;
                            }
                            // Deletion skips the import check; only the warning text changes when
                            // the record has a receipt.
                            case R.id.excluir_declaracao: {
                                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
                                        context);

                                if (dec.recibo != null) {
                                    builder.setMessage(context
                                            .getString(R.string.alertDialogDeclaracaoReciboMessage));
                                } else {
                                    builder.setMessage(context
                                            .getString(R.string.alertDialogDeclaracaoMessage));
                                }

                                builder.setTitle(context
                                        .getString(R.string.alertDialogConfirmacaoTitle));
                                builder.setPositiveButton(
                                        context.getString(R.string.alertDialogSimButton),
                                        new DialogInterface.OnClickListener() {
                                            // Deletion goes by the position captured when this row
                                            // was bound, not by the record itself, and is logged
                                            // to analytics first.
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Analytics.startGoogleAnalytics("Fazer Declaração - Excluir arquivo da declaração");
                                                ((GerenciarDeclaracaoActivity) context).excluirDeclaracao(position);
                                            }
                                        });
                                builder.setNegativeButton(
                                        context.getString(R.string.alertDialogNaoButton), null);
                                android.app.AlertDialog alert = builder.create();
                                alert.show();

                                break;
                            }
                            // Only reachable when numReciboTransmitido is non-empty, as the
                            // visibility rules require. The year fills the message template, and
                            // the formatted number is appended in bold after two line breaks
                            // through Html.fromHtml.
                            case R.id.exibir_numrecibo: {
                                String message = String.format(context.getString(R.string.mensagemExibeNumRecibo), dec.exercicio);
                                String reciboFinal = RECUtil.formatarNumRecibo(numReciboTransmitido);

                                android.app.AlertDialog.Builder alerta = new android.app.AlertDialog.Builder(context);
                                alerta.setMessage(Html.fromHtml(message + "<br/><br/><b>" + reciboFinal + "</b>"));
                                alerta.setPositiveButton(context.getString(R.string.button_fechar), null);
                                alerta.create().show();
                                break;
                            }
                        }
                        // Returning true marks every click as handled, including ids that have no
                        // case.
                        return true;
                    }
                });

                // Shown only after visibility and the item listener are set, so the first tap
                // already reflects this record.
                holder.popupMenu.show();
            }
        });

        // The background selector follows the base adapter's multiMode flag and is reapplied on
        // every bind, because recycled views keep whatever background they had.
        convertView.setBackgroundResource(this.multiMode ? R.drawable.selector_list_multimode
                : R.drawable.selector_list);

        // Rows whose position is in checkedItems get the checked state. The others get a state
        // array holding the negated attribute, so the checked state a recycled view carried from
        // an earlier row is replaced.
        if (checkedItems.contains(position)) {
            convertView.getBackground()
                    .setState(new int[]{
                            android.R.attr.state_checked
                    });
        } else {
            convertView.getBackground()
                    .setState(new int[]{
                            -android.R.attr.state_checked
                    });
        }
        return convertView;
    }
}

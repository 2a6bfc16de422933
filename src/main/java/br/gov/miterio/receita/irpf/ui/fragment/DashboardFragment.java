/*
 * Builds the home menu, in which each of seven buttons forwards its resource id to the host
 * activity, which must implement OnDashboardOptionClickedListener. A badge on the follow-up button
 * shows the stored "totalPushs" count. The badge is refreshed on each resume and whenever that key
 * changes in SecureLocalStorage while the fragment is resumed. On the first run, tracked through a
 * shared preference, a chain of five ShowcaseView steps walks the user across the buttons, and
 * each step's click hides it and opens the next.
 */
package br.gov.miterio.receita.irpf.ui.fragment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import br.gov.miterio.receita.irpf.R;
import br.gov.miterio.receita.irpf.ui.IRPFApplication;
import br.gov.miterio.receita.rfb.ui.layout.DashboardLayout;
import br.gov.miterio.receita.rfb.util.Utils;

import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.readystatesoftware.viewbadger.BadgeView;

import nl.afas.cordova.plugin.secureLocalStorage.SecureLocalStorage;
import nl.afas.cordova.plugin.secureLocalStorage.SecureLocalStorageListener;

/**
 * Classe que representa o menu inicial.
 */

public class DashboardFragment extends Fragment {

    public interface OnDashboardOptionClickedListener {
        void onDashboardOptionClicked(int id);
    }

    /**
     * Static, so the toolbar-plus-status-bar height computed in onViewCreated is shared by every
     * instance. The tour adds it to view coordinates so the showcase rectangles land at their
     * on-screen position.
     */
    private static int paddingTop;

    private OnDashboardOptionClickedListener mOnDashboardOptionClickedListener;

    private Button buttonDeclaracao;
    private Button buttonAvaliacao;
    private Button buttonOrientacoes;
    private Button buttonPerguntas;
    private Button buttonAcompanhar;
    private Button buttonDeclaracoes;
    private Button buttonRascunho;

    private DashboardLayout layoutImpostoRenda;

    private BadgeView badgeAcompanhar;

    /**
     * Set in onViewCreated only on the first run and cleared once the tour actually starts, so
     * later resumes of the same instance do not show the tour again.
     */
    private boolean exibirAjuda = false;
    private SecureLocalStorageListener listenerBadge;
    private ShowcaseView svRascunho;
    private ShowcaseView svAcompanharDeclaracao;
    private ShowcaseView svPerguntao;
    private ShowcaseView svOrientacoes;
    private ShowcaseView svFazerDeclaracao;
    private ShowcaseView svAvaliacao;

    // Construtor
    public DashboardFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dashboard, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // For example, a 56 px toolbar and a 24 px status bar give 80 px.
        paddingTop = Utils.getToolbarHeight(getActivity()) + Utils.getStatusBarHeight(getActivity());

        buttonDeclaracao   = (Button) getView().findViewById(R.id.dashboard_impostorenda);
        buttonOrientacoes  = (Button) getView().findViewById(R.id.dashboard_orientacoes);
        buttonAvaliacao    = (Button) getView().findViewById(R.id.dashboard_avaliacao);
        buttonPerguntas    = (Button) getView().findViewById(R.id.dashboard_perguntas);
        buttonAcompanhar   = (Button) getView().findViewById(R.id.dashboard_acompanhar);
        buttonDeclaracoes  = (Button) getView().findViewById(R.id.dashboard_declaracoes);
        buttonRascunho     = (Button) getView().findViewById(R.id.dashboard_rascunho);
        layoutImpostoRenda = (DashboardLayout) getView().findViewById(R.id.layout_impostorenda);

        // Clique dos botoes do dashboard
        setButtonListener(buttonDeclaracao,   R.id.dashboard_impostorenda);
        setButtonListener(buttonOrientacoes,  R.id.dashboard_orientacoes);
        setButtonListener(buttonAvaliacao,    R.id.dashboard_avaliacao);
        setButtonListener(buttonPerguntas,    R.id.dashboard_perguntas);
        setButtonListener(buttonAcompanhar,   R.id.dashboard_acompanhar);
        setButtonListener(buttonDeclaracoes,  R.id.dashboard_declaracoes);
        setButtonListener(buttonRascunho,     R.id.dashboard_rascunho);

        // The badge has to exist before onResume calls setBadgesCount and before any click reaches
        // the follow-up button's listener, since both use badgeAcompanhar.
        setBadges();

        exibeMensagemAjuda();
    }

    @Override
    public void onResume() {
        super.onResume();

        //Remove background padrao
        buttonDeclaracao.setBackgroundResource(android.R.color.transparent);
        buttonOrientacoes.setBackgroundResource(android.R.color.transparent);
        buttonAvaliacao.setBackgroundResource(android.R.color.transparent);
        buttonPerguntas.setBackgroundResource(android.R.color.transparent);
        buttonAcompanhar.setBackgroundResource(android.R.color.transparent);
        buttonDeclaracoes.setBackgroundResource(android.R.color.transparent);
        buttonRascunho.setBackgroundResource(android.R.color.transparent);

        //Exibe tela com mensagem de ajuda
        if (exibirAjuda) {
            // The Runnable is posted to a Handler on the main thread, so the tour starts about 100
            // ms after onResume returns, not inside it.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Um painel que saiu nesse intervalo (Voltar, recriação) não mostra o tour
                    if (isAdded()) {
                        exibirFazerDeclaracao();
                        exibirAjuda = false;
                    }
                }
            }, 100);
        }

        //Badges
        setBadgesCount();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Fora da tela o painel deixa de ouvir o armazenamento; o onResume registra de novo
        SecureLocalStorage.getInstance(getActivity()).unregisterListener(listenerBadge);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // If the host activity does not implement the listener interface, attaching fails with
            // a ClassCastException that includes the activity's toString.
            mOnDashboardOptionClickedListener = (OnDashboardOptionClickedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " deve implementar a interface DashboardFragment.OnRestituicaoClickedListener");
        }
    }

    // Coloca o botao como "lido" ao tocar nele
    private void setButtonListener(final Button button, final int option) {

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //Remover badge button
                if (button.equals(buttonAcompanhar) && badgeAcompanhar.isShown()) {
                    badgeAcompanhar.toggle();
                }

                if (mOnDashboardOptionClickedListener != null) {
                        mOnDashboardOptionClickedListener.onDashboardOptionClicked(option);
                }
            }
        });
    }

    // Exibe mensagem de ajuda na primeira execucao
    private void exibeMensagemAjuda() {

        SharedPreferences preferences = IRPFApplication.getPreferences();
        // The flag defaults to false. On the first run it is written as true with apply and the
        // tour is scheduled; every later creation finds true and skips the tour.
        boolean exibeMsgDashboard = preferences.getBoolean("exibeMsgDashboard", false);

        if (!exibeMsgDashboard ) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("exibeMsgDashboard", true);
            editor.apply();
            exibirAjuda = true;
        }
    }

    private void setBadges() {

        badgeAcompanhar = new BadgeView(getActivity(), buttonAcompanhar);
        badgeAcompanhar.setBadgePosition(4);
        badgeAcompanhar.setBadgeMargin(50, 150);
    }

    /**
     * A null qtd means the count is read from storage; a non-null qtd is used directly. A storage
     * failure is logged and treated as no count. The badge is updated and shown only for a count
     * above zero (e.g. 3 shows "3"); zero or null leaves it as it was.
     */
    private void setBadgeAcompanhar(Integer qtd) {

        SecureLocalStorage localStorage = SecureLocalStorage.getInstance(getActivity());

        try {
            if (qtd == null) {
                // The stored value is cast to Integer, so the key is expected to hold an Integer
                // or nothing.
                qtd = (Integer) localStorage.getItem("totalPushs");
            }
        } catch (SecureLocalStorage.SecureLocalStorageException ex) {
            Log.e("SecureStorageException", ex.getMessage());
            ex.printStackTrace();
            qtd = null;
        }

        if (qtd != null && qtd > 0) {
            badgeAcompanhar.setText(Integer.toString(qtd));
            badgeAcompanhar.show();
        }
    }

    private void setBadgesCount() {

        // When "totalPushs" changes, the new value arrives in the parameter value and
        // becomes the count. The stored value is then applied right away below.
        listenerBadge = new SecureLocalStorageListener() {

            @Override
            public void onChange(SecureLocalStorage secureLocalStorage, String databaseName, String key, Object value) {

                // Um painel que já saiu (Voltar, recriação) deixa o badge ao painel em tela
                if ("totalPushs".equals(key) && isAdded()) {
                    // The changed value is passed on as the count itself, so storage is not read
                    // again for this update.
                    setBadgeAcompanhar((Integer) value);
                }
            }
        };
        // Each resume creates and registers a new listener, and onPause unregisters the one held
        // in listenerBadge, so registrations and removals alternate with the fragment's lifecycle.
        SecureLocalStorage.getInstance(getActivity()).registerListener(listenerBadge);

        setBadgeAcompanhar(null);
    }

    public void exibirFazerDeclaracao() {

        // Each step is built once and kept, so later calls show the same ShowcaseView. Its click
        // hides it and calls exibirAcompanharDeclaracao, continuing the chain that ends in
        // exibirAvaliacao.
        if (svFazerDeclaracao == null) {
            svFazerDeclaracao = new ShowcaseView.Builder(getActivity())
                    .setTarget(new ViewTarget(buttonDeclaracao))
                    .withMaterialRectShowcase(buttonDeclaracao, paddingTop, 0)
                    .setContentTitle(R.string.help_title_meu_imposto_renda)
                    .setContentText(Html.fromHtml(getString(R.string.help_msg_meu_imposto_renda)).toString())
                    .setStyle(R.style.ShowcaseTheme_Next)
                    .hideOnTouchOutside()
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            svFazerDeclaracao.hide();
                            exibirAcompanharDeclaracao();
                        }
                    })
                    .build();
        }

        svFazerDeclaracao.show();
    }

    public void exibirAcompanharDeclaracao() {

        if (svAcompanharDeclaracao == null) {

            // Button bounds are relative to their parent, so paddingTop and the measured height of
            // the header layout are added. With paddingTop 80, a header 300 px high and
            // buttonPerguntas spanning 0 to 250, the rectangle runs from 380 to 630 px vertically,
            // between buttonOrientacoes' left and right edges.
            final int offset = paddingTop + layoutImpostoRenda.getMeasuredHeight();

            svAcompanharDeclaracao = new ShowcaseView.Builder(getActivity())
                    .setTarget(new ViewTarget(buttonAcompanhar))
                    .withMaterialRectShowcase(
                            buttonPerguntas.getTop() + offset,
                            buttonOrientacoes.getLeft(),
                            buttonPerguntas.getBottom() + offset,
                            buttonOrientacoes.getRight()
                            )
                    .setContentTitle(R.string.help_title_acompanhar_declaracao)
                    .setContentText(Html.fromHtml(getString(R.string.help_msg_acompanhar_declaracao)).toString())
                    .setStyle(R.style.ShowcaseTheme_Next)
                    .hideOnTouchOutside()
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            svAcompanharDeclaracao.hide();
                            exibirPerguntao();
                        }
                    })
                    .build();
        }

        svAcompanharDeclaracao.show();
    }

    public void exibirPerguntao() {

        if (svPerguntao == null) {

            // Uses the same offset as the previous step, computed again from current measurements
            // because this step may run on its own.
            final int offset = paddingTop + layoutImpostoRenda.getMeasuredHeight();

            svPerguntao = new ShowcaseView.Builder(getActivity())
                    .setTarget(new ViewTarget(buttonPerguntas))
                    .withMaterialRectShowcase(buttonPerguntas, offset, 0)
                    .setContentTitle(R.string.help_title_perguntao)
                    .setContentText(Html.fromHtml(getString(R.string.help_msg_perguntao)).toString())
                    .setStyle(R.style.ShowcaseTheme_Next)
                    .hideOnTouchOutside()
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            svPerguntao.hide();
                            exibirOrientacoes();
                        }
                    })
                    .build();
        }

        svPerguntao.show();
    }

    public void exibirOrientacoes() {

        if (svOrientacoes == null) {

            final int offset = paddingTop + layoutImpostoRenda.getMeasuredHeight();

            svOrientacoes = new ShowcaseView.Builder(getActivity())
                    .setTarget(new ViewTarget(buttonOrientacoes))
                    .withMaterialRectShowcase(buttonOrientacoes, offset, 0)
                    .setContentTitle(R.string.help_title_orientacoes)
                    .setContentText(Html.fromHtml(getString(R.string.help_msg_orientacoes)).toString())
                    .setStyle(R.style.ShowcaseTheme_Next)
                    .hideOnTouchOutside()
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            svOrientacoes.hide();
                            exibirAvaliacao();
                        }
                    })
                    .build();
        }

        svOrientacoes.show();
    }

    public void exibirAvaliacao() {

        // The last step uses the closing style and has no click listener, so a tap ends the chain.
        // Its button is moved to the bottom-left corner with a margin on all sides.
        if (svAvaliacao == null) {

            final int offset = paddingTop + layoutImpostoRenda.getMeasuredHeight();

            svAvaliacao = new ShowcaseView.Builder(getActivity())
                    .setTarget(new ViewTarget(buttonAvaliacao))
                    .withMaterialRectShowcase(buttonAvaliacao, offset, 0)
                    .setContentTitle(R.string.help_title_avaliacao)
                    .setContentText(Html.fromHtml(getString(R.string.help_msg_avaliacao)).toString())
                    .setStyle(R.style.ShowcaseTheme_Close)
                    .hideOnTouchOutside()
                    .setShowcaseEventListener(OnShowcaseEventListener.NONE)
                    .build();

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

            // 12dp convertidos para pixels
            Float pixel = 12.0f * getResources().getDisplayMetrics().density;
            // intValue truncates, so density 1.5 gives 18 px and density 2.625 gives 31.5, stored
            // as 31 px.
            int margem = pixel.intValue();
            params.setMargins(margem, margem, margem, margem);

            // The custom layout params replace the button's default placement within the
            // ShowcaseView before it is first shown.
            svAvaliacao.setButtonPosition(params);
        }

        svAvaliacao.show();
    }
}

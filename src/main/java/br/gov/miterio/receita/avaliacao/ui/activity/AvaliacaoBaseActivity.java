/*
 * Drives the evaluation screen. onCreate loads the latest saved evaluation, prefills the e-mail
 * and adds the fragment that later calls updateRecyclerView to build the cards. updateRecyclerView
 * asks the subclass whether the current version may still be evaluated and enables or disables the
 * inputs and the send button to match. Sending copies the card ratings into the shared servicos
 * list and posts them with a subclass-filled Avaliacao on a background task. Only on an OK reply
 * does it save the evaluation and the ratings and refresh the screen.
 */
package br.gov.miterio.receita.avaliacao.ui.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import br.gov.miterio.receita.avaliacao.R;
import br.gov.miterio.receita.avaliacao.model.Avaliacao;
import br.gov.miterio.receita.avaliacao.model.AvaliacaoServico;
import br.gov.miterio.receita.avaliacao.ui.adapter.ServicoAdapter;
import br.gov.miterio.receita.avaliacao.ui.fragment.ServicosFragment;
import br.gov.miterio.receita.rfb.model.CodigoRetorno;
import br.gov.miterio.receita.rfb.model.HeaderPadrao;
import br.gov.miterio.receita.rfb.model.ParametroPadrao;
import br.gov.miterio.receita.rfb.model.RetornoPadrao;
import br.gov.miterio.receita.rfb.util.URLConnectionUtil;

import java.util.List;

/**
 * Tela de avaliação do aplicativo: um cartão por serviço com as notas de clareza das
 * informações e de facilidade de navegação, o e-mail e o comentário do usuário.
 *
 * O envio vai ao serviço de avaliação; só depois de aceito a avaliação é gravada com a data e
 * as notas dos serviços. A subclasse preenche a avaliação e decide se a versão pode ser avaliada.
 */
public abstract class AvaliacaoBaseActivity extends AppCompatActivity {

    private static final String TAG = AvaliacaoBaseActivity.class.getSimpleName();

    /**
     * Caminho do serviço de avaliação, depois do endereço e da porta da avaliação.
     */
    private static final String SERVICO_AVALIACAO = "/servicos-rfb/v2/Avaliacao/avaliar";

    /**
     * Chave das preferências com o último e-mail informado.
     */
    private static final String PREFERENCIA_EMAIL = "emailAvaliacao";

    /**
     * Set by the subclass in setContext and used for the layout manager and the toasts, so it must
     * be filled before either is used.
     */
    public Context context;
    public EditText editTextEmail;
    public EditText editTextComentarios;
    public RecyclerView cardList;

    protected Toolbar toolBar;
    private FloatingActionButton fabEnviar;
    private ServicoAdapter adapter;
    /**
     * These are the same objects the adapter shows and the request body carries; fill writes
     * ratings into them.
     */
    private List<AvaliacaoServico> servicos;

    /**
     * Última avaliação gravada ou, sem nenhuma, uma avaliação vazia (versão 0).
     */
    private Avaliacao avaliacao;

    /**
     * Popula o atributo context.
     */
    public abstract void setContext();

    /**
     * Preenche a avaliação a ser enviada.
     */
    protected abstract void preencheAvaliacao(Avaliacao avaliacao);

    /**
     * Diz se a versão atual pode ser avaliada, dada a última avaliação gravada.
     */
    public abstract boolean podeAvaliar(Avaliacao avaliacao);

    public abstract SharedPreferences getPreferences();

    /**
     * 1: abertura da tela, 2: pedido de envio, 3: resultado do envio.
     */
    public abstract void registrarAvalytics(int idAction);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_avaliacao);
        // setContext runs before the toolbar and views are set up, and loadScreenObjects must run
        // before the e-mail field and the send button are touched below.
        setContext();
        initToolBar();
        loadScreenObjects();

        avaliacao = Avaliacao.obterUltimaAvaliacao();
        // With nothing saved yet, a fresh unsaved Avaliacao is used so podeAvaliar and the adapter
        // never receive null.
        if (avaliacao == null) {
            avaliacao = new Avaliacao();
        }

        // The field is empty when no evaluation was ever accepted, because the key is only written
        // after a successful send.
        editTextEmail.setText(getPreferences().getString(PREFERENCIA_EMAIL, ""));
        fabEnviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enviar();
            }
        });

        // O fragmento preenche cardList e chama updateRecyclerView quando sua view é criada.
        if (savedInstanceState == null) {
            // On recreation the fragment manager restores the existing fragment, so a new one is
            // added only on first creation.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.avaliacao_servicos_fragment, new ServicosFragment())
                    .commit();
        }
        registrarAvalytics(1);
    }

    protected void initToolBar() {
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

    private void loadScreenObjects() {
        editTextEmail = (EditText) findViewById(R.id.edittext_email);
        editTextComentarios = (EditText) findViewById(R.id.edittext_comentarios);
        fabEnviar = (FloatingActionButton) findViewById(R.id.fab_enviar_avaliacao);
    }

    /**
     * Carrega os serviços do banco nos cartões. Quando a versão não pode ser avaliada, os
     * cartões e os campos ficam desabilitados e o botão de envio some.
     */
    public void updateRecyclerView() {
        servicos = AvaliacaoServico.obterServicos();
        // This is judged against the stored avaliacao, which enviar replaces after a successful
        // send.
        boolean podeAvaliar = podeAvaliar(avaliacao);

        // A new adapter is created on every call, replacing the one fill reads holders from.
        adapter = new ServicoAdapter(servicos, avaliacao);
        adapter.setPodeAvaliar(podeAvaliar);
        cardList.setLayoutManager(new LinearLayoutManager(context));
        // Cartões que saem da tela ficam guardados com o seu serviço: nenhum é reaproveitado para
        // outro serviço, e fill lê as notas de todos os que o usuário viu.
        cardList.setItemViewCacheSize(adapter.getItemCount());
        cardList.setAdapter(adapter);

        editTextEmail.setEnabled(podeAvaliar);
        editTextComentarios.setEnabled(podeAvaliar);
        // GONE, not INVISIBLE, is passed when evaluation is closed, and animateFab turns any
        // non-VISIBLE value into hide.
        animateFab(podeAvaliar ? View.VISIBLE : View.GONE);
    }

    /**
     * Mostra (View.VISIBLE) ou esconde (outro valor) o botão de envio, com animação.
     */
    public void animateFab(int visibilidade) {
        if (visibilidade == View.VISIBLE) {
            fabEnviar.show();
        } else {
            fabEnviar.hide();
        }
    }

    /**
     * Passa as notas marcadas nos cartões para os serviços; com gravar, grava os serviços.
     */
    public void fill(boolean gravar) {
        // The adapter is null until the fragment has triggered updateRecyclerView; then there are
        // no cards to read and, with gravar, nothing is saved either.
        if (adapter == null) {
            return;
        }
        // Only holders the adapter has created are visited; services whose card was never bound
        // keep the ratings they already had.
        for (ServicoAdapter.ItemViewHolder holder : adapter.getListItensView()) {
            // Um cartão fora da lista não tem posição e fica de fora.
            int posicao = holder.getAdapterPosition();
            if (posicao == RecyclerView.NO_POSITION) {
                continue;
            }
            AvaliacaoServico servico = adapter.getItem(posicao);
            // getRating returns a float that is boxed into the Float fields, so a visited service
            // never keeps a null rating.
            servico.ratingClarezaInformacoes = holder.getRatingBarClarezaInformacoes().getRating();
            servico.ratingFacilidadeNavegacao = holder.getRatingBarFacilidadeNavegacao().getRating();
        }
        if (gravar) {
            // Every service in the list is saved, including ones whose card was never read.
            for (AvaliacaoServico servico : servicos) {
                servico.save();
            }
        }
    }

    /**
     * Envia a avaliação preenchida com as notas dos serviços. Aceita, grava a avaliação com a
     * data do envio e as notas dos serviços; recusada ou sem resposta, não grava nada.
     */
    private void enviar() {
        // Guards against a tap while evaluation is closed, judged on the stored evaluation rather
        // than the new one.
        if (!podeAvaliar(avaliacao)) {
            return;
        }
        registrarAvalytics(2);
        // Ratings go into the services in memory only; they are saved by fill(true) after the
        // server accepts.
        fill(false);

        final Avaliacao novaAvaliacao = new Avaliacao();
        // The subclass must also set the transient URL and port here, because doInBackground
        // builds the address from this object.
        preencheAvaliacao(novaAvaliacao);
        // The body keeps a reference to servicos, so it carries the ratings just filled.
        final AvaliacaoParam param = new AvaliacaoParam(novaAvaliacao, servicos);

        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                // The button stays disabled for the whole request so a second tap cannot start
                // another send; onPostExecute re-enables it on every outcome.
                fabEnviar.setEnabled(false);
            }

            @Override
            protected Boolean doInBackground(Void... voids) {
                // For a base u and port 8080, the result is u:8080 followed by SERVICO_AVALIACAO.
                String url = novaAvaliacao.SERVICO_AVALIACAO_URL + ":" + novaAvaliacao.SERVICO_AVALIACAO_PORTA + SERVICO_AVALIACAO;
                HeaderPadrao header = new HeaderPadrao(novaAvaliacao.aplicativo, novaAvaliacao.versao,
                        novaAvaliacao.modeloDispositivo, novaAvaliacao.versao_app);
                try {
                    RetornoPadrao retorno = URLConnectionUtil.doPost(url, header, param, RetornoPadrao.class);
                    // A null reply or any code other than OK counts as a failure, the same as an
                    // exception.
                    return retorno != null && CodigoRetorno.OK.getValue().equals(retorno.codigoRetorno);
                } catch (Exception e) {
                    Log.e(TAG, "Falha ao enviar a avaliação", e);
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean enviada) {
                fabEnviar.setEnabled(true);
                registrarAvalytics(3);
                if (!enviada) {
                    Toast.makeText(context, R.string.AV002, Toast.LENGTH_LONG).show();
                    return;
                }
                // The date is the moment the reply is handled, not when the request left.
                novaAvaliacao.dataAvaliacao = System.currentTimeMillis();
                novaAvaliacao.save();
                // The cards are read again before saving, which picks up any rating changed while
                // the request was running.
                fill(true);
                // Replacing the stored evaluation makes the following updateRecyclerView judge
                // podeAvaliar on the new one.
                avaliacao = novaAvaliacao;
                // The e-mail is remembered only after an accepted send, for the next prefill.
                getPreferences().edit().putString(PREFERENCIA_EMAIL, novaAvaliacao.email).apply();
                Toast.makeText(context, R.string.AV001, Toast.LENGTH_LONG).show();
                // Recarrega os cartões com a data da avaliação e, se for o caso, desabilitados.
                updateRecyclerView();
            }
        }.execute();
    }

    /**
     * Corpo do envio: os dados da avaliação e as notas de cada serviço.
     */
    private static class AvaliacaoParam extends ParametroPadrao {
        public String aplicativo;
        public String versao;
        public String versao_app;
        public int versao_code;
        public String modeloDispositivo;
        public String email;
        public String comentario;
        public List<AvaliacaoServico> servicos;

        /**
         * Only the fields sent to the service are copied; the endpoint fields and dataAvaliacao
         * stay out of the body.
         */
        AvaliacaoParam(Avaliacao avaliacao, List<AvaliacaoServico> servicos) {
            this.aplicativo = avaliacao.aplicativo;
            this.versao = avaliacao.versao;
            this.versao_app = avaliacao.versao_app;
            this.versao_code = avaliacao.versao_code;
            this.modeloDispositivo = avaliacao.modeloDispositivo;
            this.email = avaliacao.email;
            this.comentario = avaliacao.comentario;
            this.servicos = servicos;
        }
    }
}

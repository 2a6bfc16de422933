/*
 * Application class that sets the app locale, keeps a static handle to itself and to the most
 * recent activity, and creates analytics trackers lazily. It also reacts to database creation and
 * upgrade events by altering tables and rebuilding the question and service-rating tables.
 * updateAcompanhado merges a notification bundle into the stored followed declaration, and
 * scheduleNotification queues a background job. The static accessors rely on onCreate having run,
 * since that is where the static context is set and the activity tracker registered.
 */
package br.gov.miterio.receita.irpf.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;

import br.gov.miterio.receita.avaliacao.model.AvaliacaoServico;
import br.gov.miterio.receita.irpf.R;
import br.gov.miterio.receita.irpf.job.NotificationJobService;
import br.gov.miterio.receita.irpf.model.REC;
import br.gov.miterio.receita.irpf.model.SituacaoDeclaracao;
import br.gov.miterio.receita.perguntas.model.Perguntas;
import br.gov.miterio.receita.rfb.util.LocaleManager;

import com.alienlabz.AlienDroid;
import com.alienlabz.activerecord.Model;
import com.alienlabz.activerecord.event.DatabaseCreated;
import com.alienlabz.activerecord.event.DatabaseUpgrade;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.StringTokenizer;

import roboguice.event.Observes;

/**
 * Mantém o lifecycle da aplicacao
 */
public class IRPFApplication extends Application {

    /**
     * Selects which analytics configuration getTracker loads; each constant maps to one cached
     * Tracker.
     */
    public enum TrackerName {
        APP_TRACKER,
        ECOMMERCE_TRACKER
    }

    /**
     * Set in onCreate; the static helpers that use it, getApplication and getPreferences, depend
     * on it and fail before onCreate runs.
     */
    private static Context context;

    private static final String TAG = IRPFApplication.class.getSimpleName();
    /**
     * Static so getActivity can reach it without an instance; it receives activity events once
     * onCreate registers it.
     */
    protected static IRPFLifecycleCallbacks lifecycleCallbacks = new IRPFLifecycleCallbacks();
    /**
     * Cache filled by getTracker, at most one tracker per TrackerName.
     */
    HashMap<TrackerName, Tracker> mTrackers = new HashMap<>();
    public static int GENERAL_TRACKER = 0;

    /**
     * Intercepta o base context e modifica o lang do app
     */
    @Override
    protected void attachBaseContext(Context base) {
        // Wrapping the base context here makes resources load in the app's chosen locale from the
        // start.
        super.attachBaseContext(LocaleManager.changeLocale(base));
    }

    /**
     * Do lifecycle da Android Application
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Change locale settings in the app.
        LocaleManager.changeLocale(this);
        Log.d(TAG, "onConfigurationChanged: " + newConfig.locale.getLanguage());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered first, so getActivity tracks every activity opened after start-up.
        registerActivityLifecycleCallbacks(lifecycleCallbacks);
        AlienDroid.init(this);
        // Set before the trackers and before any activity is created, so the static getters work
        // from then on.
        IRPFApplication.context = this;
        // Obtain the shared Tracker instance.
        getTracker(TrackerName.APP_TRACKER);
        getTracker(TrackerName.ECOMMERCE_TRACKER);
    }

    /**
     * Queues NotificationJobService with job id 1 and the count in the extras; scheduling again
     * with the same id replaces a job still pending, and the job runs no sooner than 3000 ms
     * later.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void scheduleNotification(int acompNotificacoes) {
        //atualização em background
        PersistableBundle bundle = new PersistableBundle();
        bundle.putString("data", "");
        bundle.putString("hora", "");
        bundle.putString("cpf", "000.000.003-53");
        bundle.putString("dataNascimento", "03/08/1942");
        bundle.putString("exercicio", "2019");
        bundle.putInt("totalNotificacoes", acompNotificacoes);
        JobScheduler jobScheduler = (JobScheduler) this.getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        ComponentName serviceComponent = new ComponentName(this, NotificationJobService.class);
        JobInfo.Builder builder = new JobInfo.Builder(1, serviceComponent);
        builder.setMinimumLatency(3000);  //valor minimo em millis
        builder.setExtras(bundle);
        jobScheduler.schedule(builder.build());
    }

    public static Context getContext() {
        return context;
    }

    public static IRPFApplication getApplication() {
        return (IRPFApplication) context;
    }

    /**
     * Preferencias
     */
    public static SharedPreferences getPreferences() {
        return context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
    }

    /**
     * Retorna as permissoes que o App necessita
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static String[] getRequiredPermissions() {
        return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

    /**
     * The event may span several versions, such as 8 to 10. Each branch with a step between the
     * old and the new version runs, in order.
     */
    public void databaseUpgrade(@Observes DatabaseUpgrade databaseUpgrade) {
        if (databaseUpgrade.getOldVersion() < 2 && databaseUpgrade.getNewVersion() >= 2) {
            databaseUpgrade.getDatabase().execSQL("ALTER TABLE DEC ADD COLUMN tipoDeclaracao TEXT");
            databaseUpgrade.getDatabase().execSQL("UPDATE DEC SET tipoDeclaracao = 'A'");
            // Creates the REC table from its model class, as part of the step to version 2.
            databaseUpgrade.getDatabase().execSQL(Model.getSQLCreateTable(REC.class));
            // Atualiza as perguntas...
            atualizarPerguntas(databaseUpgrade.getDatabase());
            // Remove os dados do sincronizador quando atualizar
            SharedPreferences.Editor editor = getPreferences().edit();
            // Clears the stored sincDeclaracoes data so it is rebuilt against the new schema.
            editor.remove("sincDeclaracoes");
            editor.apply();
        }
        if (databaseUpgrade.getOldVersion() < 3 && databaseUpgrade.getNewVersion() >= 3) {
            databaseUpgrade.getDatabase().execSQL("ALTER TABLE SituacaoDeclaracao ADD COLUMN acompanhamento INTEGER NOT NULL DEFAULT (0)");
            databaseUpgrade.getDatabase().execSQL("ALTER TABLE SituacaoDeclaracao ADD COLUMN naoLido INTEGER NOT NULL DEFAULT (0)");
            databaseUpgrade.getDatabase().execSQL("ALTER TABLE SituacaoDeclaracao ADD COLUMN exerciciosNotificacao TEXT");
        }
        // Rebuilds the questions and adds the three SituacaoDeclaracao columns again; where step 3
        // already added them, the first ALTER fails, the catch swallows it and the rest of the
        // block is skipped.
        if (databaseUpgrade.getOldVersion() < 5 && databaseUpgrade.getNewVersion() >= 4) {
            atualizarPerguntas(databaseUpgrade.getDatabase());
            try {
                databaseUpgrade.getDatabase().execSQL("ALTER TABLE SituacaoDeclaracao ADD COLUMN exerciciosNotificacao TEXT");
                databaseUpgrade.getDatabase().execSQL("ALTER TABLE SituacaoDeclaracao ADD COLUMN acompanhamento INTEGER NOT NULL DEFAULT (0)");
                databaseUpgrade.getDatabase().execSQL("ALTER TABLE SituacaoDeclaracao ADD COLUMN naoLido INTEGER NOT NULL DEFAULT (0)");
            } catch (Exception e) {
                //ignore
            }
        }
        if (databaseUpgrade.getOldVersion() < 6 && databaseUpgrade.getNewVersion() >= 6) {
            databaseUpgrade.getDatabase().execSQL("ALTER TABLE Avaliacao ADD COLUMN versao_app TEXT");
            databaseUpgrade.getDatabase().execSQL("ALTER TABLE Avaliacao ADD COLUMN versao_code INTEGER NOT NULL DEFAULT (0)");
            // Creates the AvaliacaoServico table from its model, then fills it with the four
            // default rows.
            databaseUpgrade.getDatabase().execSQL(Model.getSQLCreateTable(AvaliacaoServico.class));
            insertAvaliacaoServico(databaseUpgrade.getDatabase());
            atualizarPerguntas(databaseUpgrade.getDatabase());
        }
        if (databaseUpgrade.getOldVersion() < 7 && databaseUpgrade.getNewVersion() >= 7) {
            atualizarPerguntas(databaseUpgrade.getDatabase());
        }
        if (databaseUpgrade.getOldVersion() < 8 && databaseUpgrade.getNewVersion() >= 8) {
            //atualizar avaliacao
            databaseUpgrade.getDatabase().execSQL("DROP TABLE IF EXISTS AvaliacaoServico");
            // The table is dropped and recreated with a fixed layout, so reinserting the defaults
            // does not duplicate rows; an upgrade from 5 to 8 fills it in step 6 and again here,
            // ending with four rows.
            databaseUpgrade.getDatabase().execSQL(
                    "CREATE TABLE AvaliacaoServico(_id INTEGER PRIMARY KEY,servico TEXT collate nocase,ratingClarezaInformacoes REAL collate nocase,ratingFacilidadeNavegacao REAL collate nocase,ordem INTEGER)"
            );
            insertAvaliacaoServico(databaseUpgrade.getDatabase());
        }
        // Runs for any upgrade that starts below 10 and ends at 9 or above, reloading the
        // questions.
        if (databaseUpgrade.getOldVersion() < 10 && databaseUpgrade.getNewVersion() >= 9) {
            // Atualiza as perguntas...
            atualizarPerguntas(databaseUpgrade.getDatabase());
        }

    }

    /**
     * A fresh database gets the questions table and the four service-rating rows, the same data
     * the upgrade steps produce.
     */
    public void databaseCreated(@Observes DatabaseCreated databaseCreated) {
        // Atualiza as perguntas...
        atualizarPerguntas(databaseCreated.getDatabase());
        insertAvaliacaoServico(databaseCreated.getDatabase());
    }

    /**
     * Inserts the four rated services with null ratings and ordem 1 to 4; it does not check for
     * existing rows, so each call adds four more.
     */
    public void insertAvaliacaoServico(SQLiteDatabase db) {
        db.execSQL("INSERT INTO AvaliacaoServico (servico, ratingClarezaInformacoes, ratingFacilidadeNavegacao, ordem) VALUES ('Meu Imposto de Renda', NULL, NULL, 1)");
        db.execSQL("INSERT INTO AvaliacaoServico (servico, ratingClarezaInformacoes, ratingFacilidadeNavegacao, ordem) VALUES ('Acompanhar Declara\u00e7\u00e3o', NULL, NULL, 2)");
        db.execSQL("INSERT INTO AvaliacaoServico (servico, ratingClarezaInformacoes, ratingFacilidadeNavegacao, ordem) VALUES ('Perguntas e Respostas', NULL, NULL, 3)");
        db.execSQL("INSERT INTO AvaliacaoServico (servico, ratingClarezaInformacoes, ratingFacilidadeNavegacao, ordem) VALUES ('Orienta\u00e7\u00f5es', NULL, NULL, 4)");
    }

    public void atualizarPerguntas(SQLiteDatabase db) {

        // Dropping first lets the FTS3 table be rebuilt with the current columns; any rows already
        // there, favorito values included, are discarded.
        db.execSQL("DROP TABLE IF EXISTS Perguntas");
        db.execSQL("CREATE VIRTUAL TABLE Perguntas USING FTS3 (" +
                "ordemTopico, ordemSubtopico, topico, subTopico, pergunta, resposta, relacoes, enquadramento, idioma, favorito" +
                ");");
        // Perguntas.insert gets the current activity when there is one, otherwise the application
        // as its context.
        Perguntas.insert(db, getActivity() != null ? getActivity() : this);

    }

    /**
     * Synchronized so two threads cannot both miss the cache and create two trackers for the same
     * name; any name other than APP_TRACKER loads the e-commerce configuration.
     */
    synchronized public Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker t;
            if (trackerId == TrackerName.APP_TRACKER) {
                t = analytics.newTracker(R.xml.app_tracker);
            } else {
                t = analytics.newTracker(R.xml.ecommerce_tracker);
            }
            mTrackers.put(trackerId, t);
        }
        return mTrackers.get(trackerId);
    }

    /**
     * Merges a notification bundle into the saved followed declaration for the bundle's cpf;
     * nothing changes unless cpf, exercicio, data and hora are all present and a followed
     * declaration exists.
     */
    public static void updateAcompanhado(Bundle bundle) {

        if (bundle != null) {
            String data = bundle.getString("data");
            String hora = bundle.getString("hora");
            String cpf = bundle.getString("cpf");
            String exercicio = bundle.getString("exercicio");
            if (cpf != null && exercicio != null && data != null && hora != null) {
                try {
                    SituacaoDeclaracao situacaoDec = SituacaoDeclaracao.obterAcompanhado(cpf);
                    if (situacaoDec != null) {
                        // With unread data, the exercicio is appended to the pipe-separated list
                        // unless already there, case ignored: "A|B" plus "C" gives "A|B|C", while
                        // "b" leaves it unchanged.
                        if (situacaoDec.naoLido == 1) {
                            StringTokenizer toks = new StringTokenizer(situacaoDec.exerciciosNotificacao, "|");
                            boolean existe = false;
                            while (toks.hasMoreElements()) {
                                String ex = toks.nextElement().toString();
                                if (ex.equalsIgnoreCase(exercicio))
                                    existe = true;
                            }
                            if (!existe) {
                                situacaoDec.exerciciosNotificacao += "|";
                                situacaoDec.exerciciosNotificacao += exercicio;
                            }
                        } else {
                            // Without unread data the list restarts with this exercicio alone.
                            situacaoDec.exerciciosNotificacao = exercicio;
                        }
                        // The record is always marked unread and stamped with the bundle's data
                        // and hora before it is saved.
                        situacaoDec.naoLido = 1;
                        situacaoDec.dataConsulta = data;
                        situacaoDec.horaConsulta = hora;
                        situacaoDec.save();
                    }
                } catch (Exception e) {
                    //ignore
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the activity of the latest lifecycle event, which may be paused, stopped or
     * destroyed, or null before any activity exists.
     */
    public static Activity getActivity() {
        return lifecycleCallbacks.getCurrentActivity();
    }
}

/*
 * Copies declaration and receipt files found on the device into one folder on external storage. It
 * does this only until a "copiedFiles" flag in secure local storage reads true. Only files that
 * pass DEC or REC validation are copied. After the work, onPostExecute schedules the host
 * activity, if it is a Runnable, so that the whole run takes at least about one second. It also
 * resolves the optional deferred with the timing data.
 */
package br.gov.miterio.receita.irpf.ui.task;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import br.gov.miterio.receita.irpf.ui.IRPFApplication;
import br.gov.miterio.receita.irpf.ui.activity.IrpfCordovaActivity;
import br.gov.miterio.receita.irpf.util.DECUtil;
import br.gov.miterio.receita.irpf.util.RECUtil;
import br.gov.miterio.receita.rfb.util.FileUtilsExtra;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.KeyStoreException;
import java.util.Calendar;
import java.util.List;

import nl.afas.cordova.plugin.secureLocalStorage.SecureLocalStorage;

import org.apache.commons.io.FileUtils;
import org.jdeferred2.Deferred;

/**
 * Task assincrona que efetua a copia dos arquivos .rec e .dec para o diretorio
 * próprio da aplicação.
 */
public class CopyFilesTask extends AsyncTask<SyncTaskTime, Void, SyncTaskTime>{
    protected WeakReference<Activity> activityRef;
    protected Deferred deferred;

    /**
     * Fixed destination folder under the external storage root, shared by every run.
     */
    private static final String DEFAULT_STORAGE_LOCATION = (Environment.getExternalStorageDirectory() + "/MeuImpostoDeRenda");

    public CopyFilesTask(Activity activity) {
        if(activity != null) {
            this.activityRef = new WeakReference<>(activity);
        }
    }

    public CopyFilesTask(Activity activity, Deferred deferred) {
        this(activity);
        this.deferred = deferred;
    }

    @Override
    protected SyncTaskTime doInBackground(SyncTaskTime... args) {
        SyncTaskTime timeInfo = args.length >= 1 ? args[0] : null;
        Activity activity = getActivity();

        File localStorageDir = new File(DEFAULT_STORAGE_LOCATION);
        // A Cordova host supplies its web view to the storage; otherwise the activity, or the
        // application context once the weak reference is cleared, is used.
        SecureLocalStorage storage = activity instanceof IrpfCordovaActivity
                ? SecureLocalStorage.getInstance(((IrpfCordovaActivity) activity).getAppView())
                : SecureLocalStorage.getInstance(activity != null ? activity : IRPFApplication.getContext());
        try {
            Object copiedFiles = storage.getItem("copiedFiles");
            // Copies unless the stored flag reads "true": both a missing flag and a value such as
            // "false" lead to a copy, after which the flag is set.
            if (copiedFiles != null && !Boolean.valueOf(copiedFiles.toString()) || copiedFiles == null) {
                doCopy(localStorageDir);
                storage.setItem("copiedFiles", true);
            }
        } catch (SecureLocalStorage.SecureLocalStorageException e) {
            // When the keystore implementation is missing, the copy still runs but no flag is
            // written, so it is attempted again on every run. Other storage errors are only
            // logged, and nothing is copied.
            if(e.getCause() instanceof KeyStoreException) {
                if(e.getCause().getMessage().contains("implementation not found")) {
                    doCopy (localStorageDir);
                }
            } else {
                e.printStackTrace();
                Log.e(getClass().getName(), e.getMessage(), e);
            }
        }

        return timeInfo;
    }

    /**
     * Método que após a finalização da task, verifica se a mesma
     * deve ser notificada via promise ou tem um método callback implementado
     * caso os parâmetros de informação do tempo de execução sejam preenchidos.
     */
    @Override
    protected void onPostExecute(SyncTaskTime timeInfo) {
        Activity activity = this.getActivity();
        long delay = 1000;

        // Pads short runs. For example, with start 1000 and end 1300, diff is 300 and the delay
        // becomes 700; with a diff of 2500 the delay is 0. A null timeInfo, or an end that was
        // already set, keeps the default 1000.
        if(timeInfo != null && timeInfo.end == 0) {
            timeInfo.end = Calendar.getInstance().getTimeInMillis();
            long diff = timeInfo.end - timeInfo.start;
            if(diff < 1000) {
                delay = 1000 - diff;
            } else {
                delay = 0;
            }
        }

        if(activity instanceof Runnable) {
            new Handler().postDelayed((Runnable) activity, delay);
        }

        if(this.deferred != null) {
            this.deferred.resolve(timeInfo);
        }
    }

    private void doCopy(File localStorageDir) {
        // Nothing is searched or copied if the destination folder cannot be created.
        if (FileUtilsExtra.createDir(localStorageDir)) {
            List<File> filesToReceive = FileUtilsExtra.getSystemFiles(new String[]{".dec", ".rec", ".DEC", ".REC"},
                    true);
            if (filesToReceive.size() > 0) {
                for (File file : filesToReceive) {
                    try {
                        Boolean validarFile = false;

                        // The extension test is case-insensitive and matches anywhere in the name,
                        // and ".dec" is checked first. Files matching neither test keep false and
                        // are skipped.
                        if (file.getName().toLowerCase().contains(".dec"))
                            validarFile = DECUtil.validarDEC(file, Boolean.class);
                        else if (file.getName().toLowerCase().contains(".rec"))
                            validarFile = RECUtil.validarREC(file, Boolean.class);

                        try {
                            // Files already in the destination are not copied again; the copy
                            // keeps the original file date.
                            if (validarFile && !file.getParentFile().equals(localStorageDir)) {
                                FileUtils.copyFileToDirectory(file, localStorageDir, true);
                            }
                        } catch (IOException e) {
                            // An IOException whose message says the source and target "are the
                            // same" is ignored rather than logged.
                            if (!e.getMessage().contains("are the same")) {
                                e.printStackTrace();
                                Log.e(e.getClass().getName(), e.getMessage(), e);
                            }
                        }

                    } catch (Exception e) {
                        // Catching per file lets one failing file leave the rest of the loop
                        // running.
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private Activity getActivity() {
        return (activityRef != null ? activityRef.get() : null);
    }
}

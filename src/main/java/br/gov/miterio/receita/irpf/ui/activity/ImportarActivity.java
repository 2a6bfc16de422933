/*
 * Receives files shared to the app by a send or send-multiple intent. It validates each one as
 * .dec or .rec, copies the valid ones into a MeuImpostoDeRenda folder on external storage, then
 * shows a toast and opens IrpfCordovaActivity. Import starts only once havePermission is true: at
 * once below Android M, otherwise after checkPermissions, onRequestPermissionsResult or a later
 * onResume finds the required permissions granted. The copy runs in an AsyncTask. Its
 * onPostExecute picks the toast text and posts this activity as a Runnable, so run() fires no
 * sooner than one second after the background work began and then finishes the activity.
 */
package br.gov.miterio.receita.irpf.ui.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.os.Process;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import br.gov.miterio.receita.irpf.R;
import br.gov.miterio.receita.irpf.ui.IRPFApplication;
import br.gov.miterio.receita.irpf.util.Analytics;
import br.gov.miterio.receita.irpf.util.DECUtil;
import br.gov.miterio.receita.irpf.util.RECUtil;
import br.gov.miterio.receita.rfb.util.FileUtilsExtra;
import br.gov.miterio.receita.rfb.util.PermissionUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class ImportarActivity extends AppCompatActivity implements Runnable {

    private static final String TAG = "ImportarActivity";
    /**
     * Evaluated once when the class loads; each imported file keeps its cache file name inside
     * this folder, so a later import with the same name replaces the earlier copy.
     */
    private static final String DEFAULT_STORAGE_LOCATION = Environment.getExternalStorageDirectory() + "/MeuImpostoDeRenda";
    /**
     * Request code for the permission prompt, matched in onRequestPermissionsResult.
     */
    private static final int CODIGO_IMPORT_DEC = 195;

    /**
     * Uris to import, taken from the intent by prepareStreamsToImport and kept across recreation
     * under the "STREAM" bundle key, with mAction under "ACTION".
     */
    private ArrayList<Parcelable> mStreamsToImport;
    private String mAction;
    /**
     * Gates the background work: when false, importarDeclaracao copies nothing and returns false.
     */
    private boolean havePermission;
    /**
     * Null means no text chosen yet; the background task sets it for an unsupported file or a
     * permission-denied error, and otherwise onPostExecute fills in a default.
     */
    private String mensagem = null;
    /**
     * Millisecond timestamps used to hold the final toast until at least one second after the
     * background work started.
     */
    private long inicio, fim;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_importar_dec);

        Analytics.startGoogleAnalytics("Importar");

        // Runtime permission prompts exist only from Android M; older versions grant permissions
        // at install, so import starts straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            checkPermissions();
        } else {

            havePermission = true;
            importarDeclaracao();
        }


        if (savedInstanceState != null) {
            mAction = savedInstanceState.getString("ACTION");
            mStreamsToImport = savedInstanceState.getParcelableArrayList("STREAM");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-checks on every resume while permission is missing, for example on return from the
        // settings screen opened after a denial; import starts on the first resume that finds the
        // required permissions granted.
        if (!havePermission) {
            if (PermissionUtil.hasPermissions(this, IRPFApplication.getRequiredPermissions())) {
                havePermission = true;
                importarDeclaracao();
            } else {
                havePermission = false;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        outState.putString("ACTION", mAction);
        outState.putParcelableArrayList("STREAM", mStreamsToImport);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mAction = savedInstanceState.getString("ACTION");
        mStreamsToImport = savedInstanceState.getParcelableArrayList("STREAM");
    }

    private void importarDeclaracao() {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                inicio = Calendar.getInstance().getTimeInMillis();
                // Reset so onPostExecute always measures the run time from inicio.
                fim = 0;
                Boolean sucesso = false;

                if (havePermission) {
                    // When no stream can be prepared, nothing is copied and the task returns
                    // false.
                    if (prepareStreamsToImport()) {
                        try {
                            File inputFile;
                            File outputFile;
                            Boolean isValid = false;
                            // The loop has no early exit. sucesso becomes true once any file is
                            // copied, but an unsupported file later in the list sets it back to
                            // false. Example: a valid .dec followed by a .txt ends with sucesso
                            // false and mensagem "Arquivo não suportado".
                            for (Parcelable stream : mStreamsToImport) {
                                Uri uriArquivo = (Uri) stream;
                                if (uriArquivo != null) {
                                    // The Uri content is first copied to a cache file, whose name
                                    // serves both for the type check and as the destination name.
                                    inputFile = FileUtilsExtra.createCacheFileFromUri(ImportarActivity.this, uriArquivo);
                                    outputFile = new File(DEFAULT_STORAGE_LOCATION, inputFile.getName());

                                    // When createDir returns false, this file is skipped without
                                    // touching sucesso or mensagem.
                                    if (FileUtilsExtra.createDir(outputFile.getParentFile())) {
                                        // The type test is a case-insensitive substring match, so
                                        // "A.DEC" and "x.dec.bak" both take the .dec path.
                                        if (inputFile.getName().toLowerCase().contains(".dec")) {
                                            isValid = DECUtil.validarDEC(inputFile, Boolean.class);
                                            // A file the validator rejects is not copied and
                                            // leaves sucesso as it was.
                                            if(isValid){
                                                FileUtils.copyFile(inputFile, outputFile);
                                                sucesso = true;
                                            }
                                        } else if (inputFile.getName().toLowerCase().contains(".rec")) {
                                            isValid = RECUtil.validarREC(inputFile, Boolean.class);
                                            if(isValid){
                                                FileUtils.copyFile(inputFile, outputFile);
                                                sucesso = true;
                                            }
                                        } else {
                                            mensagem = "Arquivo não suportado";
                                            sucesso = false;
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (e.getMessage() != null && e.getMessage().contains("Permission denied")) {
                                mensagem = getString(R.string.userPermissionDenied);
                            }
                            return false;
                        }
                    }
                }
                return sucesso;
            }

            @Override
            protected void onPostExecute(Boolean sucesso) {
                long delay = 1000;

                // Tops the visible time up to one second: a 300 ms run gives a 700 ms delay, and a
                // 1500 ms run gives 0.
                if (fim == 0) {
                    fim = Calendar.getInstance().getTimeInMillis();
                    long runTime = fim - inicio;
                    if (runTime < 1000) {
                        delay = 1000 - runTime;
                    } else {
                        delay = 0;
                    }
                }

                // The default text depends on sucesso and the stream count: one stream gives the
                // singular form, more than one the plural, and a failure with no stream list also
                // gets the plural invalid text.
                if (mensagem == null) {
                    if (sucesso && mStreamsToImport != null && mStreamsToImport.size() == 1) {
                        mensagem = "Arquivo transferido com sucesso!";
                    } else if (sucesso && mStreamsToImport != null && mStreamsToImport.size() > 1) {
                        mensagem = "Arquivos transferidos com sucesso!";
                    } else if (!sucesso && mStreamsToImport != null && mStreamsToImport.size() == 1) {
                        mensagem = "Arquivo inválido ou corrompido!";
                    } else {
                        mensagem = "Arquivos inválidos ou corrompidos!";
                    }
                }
                // The Handler is created in onPostExecute, so it binds to the main thread, and
                // run() executes there after the delay.
                new Handler().postDelayed(ImportarActivity.this, delay);

            }
        }.execute();

    }

    @TargetApi(Build.VERSION_CODES.M)
    private void checkPermissions() {
        List<String> permissionsNeeded = new ArrayList<>();

        final String[] permissions = IRPFApplication.getRequiredPermissions();

        for (String permission : permissions) {
            // PermissionUtil.addPermission decides which permissions go into the list; an empty
            // list means import can start now.
            PermissionUtil.addPermission(this, permissionsNeeded, permission);
        }

        if (permissionsNeeded.size() > 0) {
            // Reads the intent into mAction and mStreamsToImport before the prompt, so
            // onSaveInstanceState has them to store if the activity is recreated while the prompt
            // is open.
            prepareStreamsToImport();

            havePermission = false;
            requestPermissions(permissionsNeeded.toArray(new String[permissionsNeeded.size()]), CODIGO_IMPORT_DEC);
        } else {
            havePermission = true;
            importarDeclaracao();
        }
    }

    @SuppressWarnings("unchecked")
    private boolean prepareStreamsToImport() {

        // The intent is read only while mAction is null. Once mAction is set, here or from a
        // restored bundle, the saved list is reused. SEND wraps the single EXTRA_STREAM in a new
        // list, SEND_MULTIPLE takes the list as sent, and any other action leaves the list null.
        if (mAction == null) {
            mAction = getIntent().getAction();
            if (mAction.equals(Intent.ACTION_SEND)) {
                if (mStreamsToImport == null) {
                    mStreamsToImport = new ArrayList<>();
                    mStreamsToImport.add(getIntent().getParcelableExtra(Intent.EXTRA_STREAM));
                }
            } else if (mAction.equals(Intent.ACTION_SEND_MULTIPLE)) {
                if (mStreamsToImport == null) {
                    mStreamsToImport = getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                }
            }
        }
        // True only when the list exists and its first entry is non-null; later null entries are
        // skipped by the loop in importarDeclaracao.
        return mStreamsToImport != null && mStreamsToImport.get(0) != null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        switch (requestCode) {
            case CODIGO_IMPORT_DEC: {
                // Checks the full required permission set again instead of reading grantResults.
                if (PermissionUtil.hasPermissions(this, IRPFApplication.getRequiredPermissions())) {
                    havePermission = true;
                    importarDeclaracao();
                } else {
                    havePermission = false;
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                    alertBuilder.setTitle(getString(R.string.alertDialogTitle));
                    alertBuilder.setPositiveButton(getString(R.string.alertDialogButtonPositive), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens the settings screen; onResume re-checks the permissions when
                            // the user comes back.
                            PermissionUtil.goToSettings(ImportarActivity.this);
                        }
                    });

                    alertBuilder.setNegativeButton(getString(R.string.button_cancelar), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel ends the whole app process, not only this activity.
                            Process.killProcess(Process.myPid());
                        }
                    });

                    alertBuilder.setMessage(getString(R.string.userPermissionDenied));
                    alertBuilder.create().show();
                }
                break;
            }
        }
    }

    @Override
    public void run() {
        // Reached through the Handler posted in onPostExecute; finish() takes the import screen
        // off the back stack after IrpfCordovaActivity is started.
        Toast.makeText(getApplicationContext(), mensagem, Toast.LENGTH_LONG).show();
        startActivity(new Intent(this, IrpfCordovaActivity.class));

        this.finish();
    }
}

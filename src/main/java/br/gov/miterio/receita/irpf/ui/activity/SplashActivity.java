/*
 * Splash screen that settles runtime permissions before starting the app through StartAppBridge.
 * On API 23 and later, it requests the permissions that PermissionUtil.addPermission collects from
 * IRPFApplication's required list. In that case it starts only after the request is answered, or
 * at once if the list comes back empty. Older versions start immediately. run, the Runnable entry
 * point, opens DashboardActivity and closes the splash.
 */
package br.gov.miterio.receita.irpf.ui.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;

import br.gov.miterio.receita.irpf.R;
import br.gov.miterio.receita.irpf.ui.IRPFApplication;
import br.gov.miterio.receita.irpf.util.Analytics;
import br.gov.miterio.receita.irpf.webview.bridge.StartAppBridge;
import br.gov.miterio.receita.rfb.util.PermissionUtil;

import java.util.ArrayList;
import java.util.List;

public class SplashActivity extends AppCompatActivity implements Runnable {

    private static final String TAG = "SplashActivity";

    /**
     * This request code's only role is to match the case in onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSIONS_ALL = 195;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        Analytics.startGoogleAnalytics("Splash");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermissions();
        } else {
            init();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void checkPermissions() {
        List<String> permissionsList = new ArrayList<>();
        String[] permissions = IRPFApplication.getRequiredPermissions();
        for (String permission : permissions) {
            PermissionUtil.addPermission(this, permissionsList, permission);
        }

        // With an empty list nothing is requested and no result callback will arrive, so init has
        // to run here directly.
        if (permissionsList.size() > 0) {
            // The list is copied into an array of exactly its size for requestPermissions.
            requestPermissions(permissionsList.toArray(new String[permissionsList.size()]), REQUEST_PERMISSIONS_ALL);
        } else {
            init();
        }
    }

    private void init() {

        // The bridge is given this activity; nothing in this class calls run itself.
        StartAppBridge.getInstance(this).execute();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Results for any other request code are ignored, and init is not called for them.
        switch (requestCode) {
            case REQUEST_PERMISSIONS_ALL: {
                // segue com a inicialização mesmo que alguma permissão tenha sido negada
                PermissionUtil.hasPermissions(this, IRPFApplication.getRequiredPermissions());
                init();
                break;
            }
        }
    }

    @Override
    public void run() {
        SplashActivity.this.startActivity(new Intent(this, DashboardActivity.class));
        // finish removes the splash so going back from the dashboard does not return to it.
        finish();
    }
}

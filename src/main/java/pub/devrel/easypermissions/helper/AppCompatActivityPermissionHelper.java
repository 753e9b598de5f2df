/*
 * PermissionHelper.newInstance chooses this helper ahead of ActivityPermissionHelper whenever the
 * Activity is an AppCompatActivity. The activity is its own Context, requests and rationale checks
 * go through ActivityCompat, and BaseSupportPermissionsHelper shows the rationale on the manager
 * that c() returns.
 */
package pub.devrel.easypermissions.helper;

import android.content.Context;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

/**
 * Host is an AppCompatActivity, so the rationale dialog goes on the support fragment manager.
 */
class AppCompatActivityPermissionHelper extends BaseSupportPermissionsHelper<AppCompatActivity> {

    public AppCompatActivityPermissionHelper(AppCompatActivity host) {
        super(host);
    }

    @Override
    public Context a() {
        return b();
    }

    @Override
    public void a(int requestCode, String... perms) {
        ActivityCompat.requestPermissions(b(), perms, requestCode);
    }

    @Override
    public boolean a(String perm) {
        return ActivityCompat.shouldShowRequestPermissionRationale(b(), perm);
    }

    @Override
    public FragmentManager c() {
        return b().getSupportFragmentManager();
    }
}

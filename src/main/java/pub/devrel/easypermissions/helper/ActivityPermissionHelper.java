/*
 * Runtime-permission helper for a plain framework Activity, created only from API 23 up. The
 * Activity itself serves as the Context, requests and rationale checks go through ActivityCompat,
 * and c() supplies the Activity's framework fragment manager.
 */
package pub.devrel.easypermissions.helper;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.support.v4.app.ActivityCompat;

/**
 * Host is a framework Activity. Rationale dialogs go on its framework fragment manager.
 */
class ActivityPermissionHelper extends BaseFrameworkPermissionsHelper<Activity> {
    public ActivityPermissionHelper(Activity host) {
        super(host);
    }

    @Override
    public Context a() {
        return b();
    }

    @Override
    public void a(int requestCode, String ... perms) {
        ActivityCompat.requestPermissions(b(), perms, requestCode);
    }

    @Override
    public boolean a(String perm) {
        return ActivityCompat.shouldShowRequestPermissionRationale(b(), perm);
    }

    @Override
    public FragmentManager c() {
        return b().getFragmentManager();
    }
}

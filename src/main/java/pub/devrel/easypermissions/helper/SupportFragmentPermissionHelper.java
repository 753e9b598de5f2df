/*
 * Permission helper for a support-library Fragment. Requests and rationale checks go to the
 * fragment itself, its Context comes from getContext, and BaseSupportPermissionsHelper puts the
 * rationale dialog on the fragment's child manager.
 */
package pub.devrel.easypermissions.helper;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * Support-library Fragment host. Created only on API 23 and above.
 */
class SupportFragmentPermissionHelper extends BaseSupportPermissionsHelper<Fragment> {
    public SupportFragmentPermissionHelper(Fragment host) {
        super(host);
    }

    @Override
    public Context a() {
        return b().getContext();
    }

    @Override
    public void a(int requestCode, String... perms) {
        b().requestPermissions(perms, requestCode);
    }

    @Override
    public boolean a(String perm) {
        return b().shouldShowRequestPermissionRationale(perm);
    }

    @Override
    public FragmentManager c() {
        return b().getChildFragmentManager();
    }
}

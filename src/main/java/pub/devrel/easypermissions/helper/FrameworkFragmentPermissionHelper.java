/*
 * Permission helper for a framework Fragment, created by PermissionHelper.newInstance from API 23
 * up. Requests and rationale checks go straight to the fragment, and its Context is the Activity
 * it is attached to.
 */
package pub.devrel.easypermissions.helper;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;

/**
 * Only created on API 23 and above, which is why the NewApi lint checks are suppressed.
 */
class FrameworkFragmentPermissionHelper extends BaseFrameworkPermissionsHelper<Fragment> {
    public FrameworkFragmentPermissionHelper(Fragment host) {
        super(host);
    }

    @Override
    public Context a() {
        // getActivity returns null while the fragment is not attached, so callers receive a null
        // Context then.
        return b().getActivity();
    }

    @Override
    @SuppressLint("NewApi")
    public void a(int requestCode, String... perms) {
        b().requestPermissions(perms, requestCode);
    }

    @Override
    @SuppressLint("NewApi")
    public boolean a(String perm) {
        return b().shouldShowRequestPermissionRationale(perm);
    }

    @Override
    public FragmentManager c() {
        // Child fragment manager, so the rationale dialog belongs to this fragment.
        return b().getChildFragmentManager();
    }
}

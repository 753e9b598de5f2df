/*
 * PermissionHelper.newInstance returns this helper below API 23 for every host type. It can report
 * a Context for an Activity or for either kind of Fragment, and it always says no rationale is
 * needed. It throws IllegalStateException on any request or rationale dialog, so a request routed
 * to it fails at once.
 */
package pub.devrel.easypermissions.helper;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;

/**
 * Used below API 23, where permissions are granted at install.
 */
class LowApiPermissionsHelper<T> extends PermissionHelper<T> {
    public LowApiPermissionsHelper(T host) {
        super(host);
    }

    @Override
    public Context a() {
        // Checks the host types in turn. Any other type throws.
        if (b() instanceof Activity) {
            return (Activity) b();
        }

        // An AppCompatActivity host is an Activity and was caught by the first check. The two
        // Fragment kinds are unrelated classes, so their order does not matter, and each yields
        // its Activity, which is null while the fragment is detached.
        if (b() instanceof android.support.v4.app.Fragment) {
            return ((android.support.v4.app.Fragment) b()).getActivity();
        }

        if (b() instanceof Fragment) {
            return ((Fragment) b()).getActivity();
        }

        throw new IllegalStateException("Unknown host: " + b());
    }

    @Override
    public void a(int requestCode, String... perms) {
        throw new IllegalStateException("Should never be requesting permissions on API < 23!");
    }

    @Override
    public boolean a(String perm) {
        // Always false, so PermissionHelper never takes the rationale path that would throw.
        return false;
    }

    @Override
    public void b(
            String rationale,
            String positiveButton,
            String negativeButton,
            int theme,
            int requestCode,
            String... perms) {
        throw new IllegalStateException("Should never be requesting permissions on API < 23!");
    }
}

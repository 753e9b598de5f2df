/*
 * Shared rationale step for helpers whose host uses support-library fragments. PermissionHelper
 * calls b(...) when a rationale is needed, and b shows one RationaleDialogFragmentCompat on the
 * manager that the subclass's c() returns, unless one is already attached there.
 * AppCompatActivityPermissionHelper supplies the activity's support manager, and
 * SupportFragmentPermissionHelper supplies the fragment's child manager.
 */
package pub.devrel.easypermissions.helper;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import pub.devrel.easypermissions.RationaleDialogFragmentCompat;

/**
 * Shows the rationale as a support-library dialog fragment on the manager that c() supplies.
 */
public abstract class BaseSupportPermissionsHelper<T> extends PermissionHelper<T> {

    public BaseSupportPermissionsHelper(T host) {
        super(host);
    }

    @Override
    public void b(String rationale, String positiveButton, String negativeButton, int theme, int requestCode, String... perms) {
        // c() is fetched once, so the lookup and the show below use the same manager.
        FragmentManager fragmentManager = c();

        // The same tag is used for lookup and for showing, so both strings must stay identical.
        Fragment fragmentByTag = fragmentManager.findFragmentByTag("RationaleDialogFragmentCompat");

        // Returning here stops repeated calls from stacking a second rationale dialog.
        if (fragmentByTag instanceof RationaleDialogFragmentCompat) {
            Log.d("BSPermissionsHelper", "Found existing fragment, not showing rationale.");
            return;
        }

        RationaleDialogFragmentCompat
                .newInstance(rationale, positiveButton, negativeButton, theme, requestCode, perms)
                .showAllowingStateLoss(fragmentManager, "RationaleDialogFragmentCompat");
    }

    public abstract FragmentManager c();
}

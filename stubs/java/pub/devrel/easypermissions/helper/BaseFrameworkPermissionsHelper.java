// Stand-in for the outside EasyPermissions library's helper base for framework hosts (Activity,
// android.app.Fragment): only the members the app calls.
package pub.devrel.easypermissions.helper;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.DialogInterface;

/**
 * Shows the rationale as a framework AlertDialog. The positive button requests the permissions.
 */
public abstract class BaseFrameworkPermissionsHelper<T> extends PermissionHelper<T> {

    public BaseFrameworkPermissionsHelper(T host) {
        super(host);
    }

    @Override
    public void b(String rationale, String positiveButton, String negativeButton, int theme,
                  final int requestCode, final String... perms) {
        AlertDialog.Builder builder = theme != 0
                ? new AlertDialog.Builder(a(), theme)
                : new AlertDialog.Builder(a());
        // A bare AlertDialog is shown here, while the library shows the rationale in a
        // RationaleDialogFragment through the fragment manager and reports a refusal to the host.
        builder.setCancelable(false)
                .setMessage(rationale)
                .setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        BaseFrameworkPermissionsHelper.this.a(requestCode, perms);
                    }
                })
                .setNegativeButton(negativeButton, null)
                .show();
    }

    public abstract FragmentManager c();
}

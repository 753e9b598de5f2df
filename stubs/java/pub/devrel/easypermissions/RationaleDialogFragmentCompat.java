// Stand-in for the outside EasyPermissions library's support rationale dialog: only the members
// the app calls.
package pub.devrel.easypermissions;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;

/**
 * Explains why permissions are needed. The positive button requests them; the negative button
 * only closes the dialog.
 */
public class RationaleDialogFragmentCompat extends AppCompatDialogFragment {
    private static final String ARG_RATIONALE = "rationale";
    private static final String ARG_POSITIVE = "positiveButton";
    private static final String ARG_NEGATIVE = "negativeButton";
    private static final String ARG_THEME = "theme";
    private static final String ARG_REQUEST_CODE = "requestCode";
    private static final String ARG_PERMISSIONS = "permissions";

    public static RationaleDialogFragmentCompat newInstance(String rationale, String positiveButton,
                                                           String negativeButton, int theme, int requestCode, String... perms) {
        RationaleDialogFragmentCompat fragment = new RationaleDialogFragmentCompat();
        Bundle args = new Bundle();
        args.putString(ARG_RATIONALE, rationale);
        args.putString(ARG_POSITIVE, positiveButton);
        args.putString(ARG_NEGATIVE, negativeButton);
        args.putInt(ARG_THEME, theme);
        args.putInt(ARG_REQUEST_CODE, requestCode);
        args.putStringArray(ARG_PERMISSIONS, perms);
        fragment.setArguments(args);
        fragment.setCancelable(false);
        return fragment;
    }

    /**
     * Shows the dialog, unless the manager has already saved its state.
     */
    public void showAllowingStateLoss(FragmentManager manager, String tag) {
        if (manager.isStateSaved()) {
            return;
        }
        show(manager, tag);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        final int requestCode = args.getInt(ARG_REQUEST_CODE);
        final String[] perms = args.getStringArray(ARG_PERMISSIONS);
        int theme = args.getInt(ARG_THEME);

        AlertDialog.Builder builder = theme != 0
                ? new AlertDialog.Builder(getActivity(), theme)
                : new AlertDialog.Builder(getActivity());
        // The negative button has no listener and neither button calls the host's
        // RationaleCallbacks, so a refusal only closes the dialog, whereas the library's dialog
        // also reports the refusal to the host through onRationaleDenied and onPermissionsDenied.
        return builder
                .setCancelable(false)
                .setMessage(args.getString(ARG_RATIONALE))
                .setPositiveButton(args.getString(ARG_POSITIVE), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Fragment parent = getParentFragment();
                        if (parent != null) {
                            parent.requestPermissions(perms, requestCode);
                        } else {
                            ActivityCompat.requestPermissions(getActivity(), perms, requestCode);
                        }
                    }
                })
                .setNegativeButton(args.getString(ARG_NEGATIVE), null)
                .create();
    }
}

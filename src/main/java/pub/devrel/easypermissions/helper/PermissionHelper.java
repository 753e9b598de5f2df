/*
 * Base of the permission helpers. A newInstance overload picks a subclass by API level and host
 * type, and the subclass supplies the host-specific Context, request, rationale check and
 * rationale dialog. The shared a(rationale, ...) method then decides between showing the dialog
 * and making a direct system request. The host is stored once and read through b().
 */
package pub.devrel.easypermissions.helper;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;

/**
 * Permissions helper for {@link EasyPermissions}. All {@link EasyPermissions} calls
 * should be delegated entirely to an instance of this helper.
 * 權限EasyPermissions的協助程序。所有的EasyPermissions調用都應該完全委託給這個協助程序的實例。
 * <p>
 * Different implementations may be used to support any possible entry point
 * like Activities and Fragments (including both framework and support library).
 * </p>
 */
public abstract class PermissionHelper<T> {
    /**
     * Host given at construction. Nothing in this class reassigns it, and subclasses reach it only
     * through b().
     */
    private T a;

    public PermissionHelper(T host) {
        a = host;
    }

    /**
     * The AppCompatActivity test must come before the plain Activity fallback. Every
     * AppCompatActivity is an Activity, so it would otherwise get ActivityPermissionHelper and its
     * framework fragment manager.
     */
    public static PermissionHelper<? extends Activity> newInstance(Activity activity) {
        // Runtime permissions start at API 23 (M). Below that, LowApiPermissionsHelper reports no
        // rationale and throws on any request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { //Android 6.0 (M)
            return new LowApiPermissionsHelper<Activity>(activity);
        } else if (activity instanceof AppCompatActivity) {
            return new AppCompatActivityPermissionHelper((AppCompatActivity) activity);
        } else {
            return new ActivityPermissionHelper(activity);
        }
    }

    /**
     * From API 23 up, a framework Fragment always gets FrameworkFragmentPermissionHelper; there is
     * no split like the one for Activities.
     */
    public static PermissionHelper<Fragment> newInstance(Fragment fragment) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return new LowApiPermissionsHelper<Fragment>(fragment);
        } else {
            return new FrameworkFragmentPermissionHelper(fragment);
        }
    }

    /**
     * Only API 23 and above get SupportFragmentPermissionHelper. Older versions fall back to
     * LowApiPermissionsHelper.
     */
    public static PermissionHelper<android.support.v4.app.Fragment> newInstance(android.support.v4.app.Fragment fragment) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return new LowApiPermissionsHelper<android.support.v4.app.Fragment>(fragment);
        } else {
            return new SupportFragmentPermissionHelper(fragment);
        }
    }

    public T b() {
        return a;
    }

    public abstract boolean a(String perm);

    public abstract void a(int requestCode, String... perms);

    public void a(
            String rationale,
            String positiveButton,
            String negativeButton,
            int theme,
            int requestCode,
            String... perms) {


        // If any permission needs a rationale, the rationale UI is shown instead of the system
        // prompt.
        boolean showRationale = a(perms);
        // Example: for perms {A, B} where only B needs a rationale, the check sees A as false and
        // then B as true. The dialog is shown and no system request is made; DiscoveryScreenTest's
        // denial test relies on this, finding the dialog and no recorded request.
        if (showRationale) {
            // Show our own UI to explain to the user why the permissions are needed
            // before actually requesting them and showing the default UI

            b(rationale, positiveButton, negativeButton, theme, requestCode, perms);
        } else {
            // Ask for the permission
            a(requestCode, perms);
        }
    }

    public abstract void b(
            String rationale,
            String positiveButton,
            String negativeButton,
            int theme,
            int requestCode,
            String... perms);

    public abstract Context a();

    // Whether a rationale should be shown for any of the permissions
    private boolean a(String ... perms) {
        boolean showRationale = false;
        // Stops at the first permission needing a rationale. An empty perms array yields false, so
        // a request is made directly.
        for (String perm : perms) {
            // The earlier call a(perms) passes a String[], so it binds to this varargs method.
            // Here perm is a single String, so the call binds to the abstract a(String) instead of
            // recursing.
            showRationale = a(perm);
            if (showRationale) {
                break;
            }
        }

        return showRationale;
    }
}

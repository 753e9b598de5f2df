// Stand-in for the outside EasyPermissions library's entry point: only the members the app calls.
package pub.devrel.easypermissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import pub.devrel.easypermissions.helper.PermissionHelper;

/**
 * Checks and requests runtime permissions, and runs {@link AfterPermissionGranted} methods once a
 * request is fully granted.
 */
public final class EasyPermissions {

    private EasyPermissions() {
    }

    /**
     * True below API 23, where permissions are granted at install. Otherwise true only if every
     * permission is granted.
     */
    public static boolean hasPermissions(Context context, String... perms) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Requests the permissions, showing the rationale first when the system says it should be
     * shown.
     */
    public static void requestPermissions(Activity host, String rationale, int requestCode, String... perms) {
        PermissionHelper.newInstance(host).a(rationale,
                host.getString(android.R.string.ok),
                host.getString(android.R.string.cancel),
                0,
                requestCode,
                perms);
    }

    /**
     * If every result is granted, runs each receiver's no-argument methods (including private
     * ones in superclasses) annotated with {@link AfterPermissionGranted} of this request code.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, Object... receivers) {
        // No receiver is told which permissions were granted or denied, while the library also
        // calls onPermissionsGranted and onPermissionsDenied on receivers that implement
        // PermissionCallbacks.
        if (grantResults.length == 0) {
            return;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        for (Object receiver : receivers) {
            runAnnotatedMethods(receiver, requestCode);
        }
    }

    private static void runAnnotatedMethods(Object receiver, int requestCode) {
        for (Class<?> clazz = receiver.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
            for (Method method : clazz.getDeclaredMethods()) {
                AfterPermissionGranted annotation = method.getAnnotation(AfterPermissionGranted.class);
                // A matching method that takes parameters is skipped silently here, whereas the
                // library throws a RuntimeException for it.
                if (annotation == null || annotation.value() != requestCode
                        || method.getParameterTypes().length != 0) {
                    continue;
                }
                try {
                    method.setAccessible(true);
                    method.invoke(receiver);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException("Cannot run " + method, e);
                } catch (InvocationTargetException e) {
                    throw new RuntimeException("Failed running " + method, e);
                }
            }
        }
    }
}

// Stand-in for androidx.core's context permission check (ContextCompat.checkSelfPermission),
// under the shrunk name PermissionHelper keeps; androidx.core is not served here.
package b.d.e;

import android.content.Context;
import android.os.Process;

public final class a_2 {
    /** 0 when the permission is granted. */
    public static int a(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}

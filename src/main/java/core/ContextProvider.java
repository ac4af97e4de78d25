package core;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Process;

/**
 * Holds the application context for the data tracker's loaders and tells whether the app has
 * usage access. The application sets the context at start.
 */
public final class ContextProvider {
    private static Context context;

    private ContextProvider() {
    }

    public static void setContext(Context context) {
        ContextProvider.context = context.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Usage access is the GET_USAGE_STATS app op, granted from the usage access settings screen.
     */
    public static boolean hasUsageAccess() {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                context.getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }
}

package com.qcloud.player;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class PlayerUtils {

    /**
     * Finds the resource of the given type and name in the package of the context that
     * PlayerConfig holds; 0 when there is none.
     */
    public static int getResourceIdByName(String type, String name) {
        // Relies on PlayerConfig.init having run; a name that is not found gives 0 rather than an
        // error.
        Context context = PlayerConfig.getInstance().getContext();
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) PlayerConfig.getInstance().getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network this is null, which counts as unavailable.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}

/*
 * Keeps the application context in a static field and opens the private preferences that Helpers
 * reads, both during onCreate.
 */
package gng.gonogomo.gonogo.mobileordering.com.tarme;

import android.app.Application;
import android.content.Context;

public class AppApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();

        context = getApplicationContext();
        Helpers.settings = getSharedPreferences("UserInfo", MODE_PRIVATE);
    }

    public static Context getContext() {
        return context;
    }
}

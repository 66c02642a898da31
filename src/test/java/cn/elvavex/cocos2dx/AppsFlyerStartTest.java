package cn.elvavex.cocos2dx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.appsflyer.AppsFlyerLib;

import org.cocos2dx.lua.StartedApp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AppsFlyer binds to the first Application of the process: this class keeps a JVM to itself. */
@RunWith(RobolectricTestRunner.class)
public class AppsFlyerStartTest {
    @Test
    public void startInitsAppsFlyerWithTheDevKeyAndListener() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // AppsFlyer sends the launch, once an activity shows, only for an app that a store installed.
        shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), "com.android.vending", "com.android.vending");
        AppsFlyerLib.getInstance().setDebugLog(true);
        StartedApp.launch();
        StartedApp.await(AFApplicationTest.SDK, "\"appsflyerKey\":\"Y********************Y\"");
        StartedApp.await("appsflyer", "error getting conversion data");
    }
}

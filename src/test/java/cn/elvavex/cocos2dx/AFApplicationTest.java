/*
 * Robolectric tests of AFApplication.trackEvent. An accepted event must reach the AppsFlyer SDK,
 * seen through its debug log, and then notify native code with the caller's id, a positive number,
 * the event name and the raw JSON. Events whose parameters lack the fields their name requires, or
 * that are not JSON, must reach neither.
 */
package cn.elvavex.cocos2dx;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.appsflyer.AppsFlyerLib;

import org.cocos2dx.lua.StartedApp;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AFApplicationTest {
    /**
     * Log tag of the SDK's debug output, which the tests wait on and search.
     */
    static final String SDK = "AppsFlyer_6.12.2";
    private static final String PURCHASE =
            "{\"af_revenue\":5,\"af_quantity\":1,\"af_order_id\":\"o1\",\"af_content_id\":\"gold\"}";

    @Before
    public void showAppsFlyerLog() {
        // With debug logging the SDK writes each event it sends, which is what the assertions look
        // for.
        AppsFlyerLib.getInstance().setDebugLog(true);
    }

    @Test
    public void trackEventLogsToAppsFlyerAndNotifiesNativeCode() throws Exception {
        StartedApp.launch();
        AFApplication.trackEvent("af_purchase", PURCHASE, "7");
        // The SDK sends from its own threads, so the test waits on the log rather than checking at
        // once.
        StartedApp.await(SDK, "sendTrackingWithEvent: af_purchase");
        String notify = StartedApp.await(StartedApp.NATIVE, "OnAppFlyerNotify(\"7\"");
        // \Q and \E quote the JSON so its braces and quotes match literally; the second argument
        // must be a number with no leading zero.
        assertTrue(notify, notify.matches("OnAppFlyerNotify\\(\"7\", \"[1-9][0-9]*\", \"af_purchase\", \"\\Q" + PURCHASE + "\\E\"\\)"));
    }

    @Test
    public void eventsMissingTheFieldsOfTheirNameAreNotLogged() throws Exception {
        StartedApp.launch();
        AFApplication.trackEvent("af_purchase_gold", "{\"af_revenue\":5,\"af_quantity\":1,\"af_order_id\":\"o1\"}", "1");
        AFApplication.trackEvent("af_login_google_fail", "{}", "2");
        AFApplication.trackEvent("af_pay_fail_card", "{\"af_price\":5,\"af_quantity\":1,\"af_order_id\":\"o1\",\"af_content_id\":\"gold\"}", "3");
        AFApplication.trackEvent("af_withdrawal", "{\"af_quantity\":1}", "4");
        AFApplication.trackEvent("af_login", "not json", "5");
        // af_pay_creat* needs no payment info, other names no field, and an empty param no JSON.
        AFApplication.trackEvent("af_pay_creat_card", "{\"af_price\":5,\"af_quantity\":1,\"af_order_id\":\"o1\",\"af_content_id\":\"gold\"}", "6");
        AFApplication.trackEvent("af_level_up", "{}", "7");
        AFApplication.trackEvent("af_purchase_ruby", "", "8");

        // Waiting for the notifications of the accepted calls 6 to 8 gives the earlier, rejected
        // calls time to be handled before their absence is checked.
        for (String sent : new String[] {"6\", \"", "7\", \"", "8\", \""}) {
            StartedApp.await(StartedApp.NATIVE, "OnAppFlyerNotify(\"" + sent);
        }
        for (String name : new String[] {"af_purchase_gold", "af_login_google_fail", "af_pay_fail_card", "af_withdrawal", "af_login"}) {
            assertFalse(name, StartedApp.logs(SDK).contains("******* sendTrackingWithEvent: " + name));
            // Native calls are searched for the bare name, so a rejected event must leave no trace
            // in any argument.
            assertFalse(name, StartedApp.logs(StartedApp.NATIVE).toString().contains(name));
        }
    }
}

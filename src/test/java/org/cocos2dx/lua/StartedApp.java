package org.cocos2dx.lua;

import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Starts the app as the launcher does, and reads what it and native code logged. */
public final class StartedApp {
    /** The tag under which the native stand-in shows each call it receives. */
    public static final String NATIVE = "cocos2dlua";

    public static ActivityController<AppActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(AppActivity.class, launcher).setup();
    }

    public static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** Waits for a message under the tag that contains the text, as SDK threads log late. */
    public static String await(String tag, String text) throws InterruptedException {
        for (int i = 0; i < 1500; i++) {
            for (String message : logs(tag)) {
                if (message.contains(text)) {
                    return message;
                }
            }
            Thread.sleep(10);
        }
        fail("no " + tag + " log with " + text + " in " + logs(tag));
        return null;
    }
}

/*
 * Prints the bridge's answer to each listed action in order, then whatever arrived later.
 */
package com.lifepartners.lifemanager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric and calls the plugin's actions, named in the system property
 * "actions", through the Cordova bridge, printing what comes back for each (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        CordovaPage page = new CordovaPage();
        // A missing or blank property gives one empty string, which is skipped below, so only the
        // later results print.
        for (String action : System.getProperty("actions", "").trim().split("\\s+")) {
            if (!action.isEmpty()) {
                System.out.println(action + " -> " + page.exec(action));
            }
        }
        // retrieve idles the main looper first, so replies that the actions posted show here.
        System.out.println("later -> " + page.retrieve());
    }
}

package com.galrenex.ewelinkcamera;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

import standin.cloud.CloudStandIn;

/**
 * Not a test: the README's start command. Starts the app from its launcher under Robolectric, as a
 * person opens it (the permissions it asks for are granted), with the cloud stand-in started first
 * unless one already runs, then carries out -Dapp.script, steps split by ';':
 * type ID TEXT, tap ID, wait SECONDS, tree. The screen is printed at the start and the end.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        CloudStandIn cloud = portFree(CloudStandIn.HTTPS_PORT) ? CloudStandIn.start() : null;
        // accounts for the stand-in started here, as exec:java@cloud takes them: --account a:p:us:+1
        String[] cloudArgs = System.getProperty("cloud.args", "").trim().split("\\s+");
        for (int i = 0; cloud != null && i + 1 < cloudArgs.length; i += 2) {
            if (cloudArgs[i].equals("--account")) {
                String[] f = cloudArgs[i + 1].split(":");
                cloud.addAccount(f[0], f[1], f[2], f.length > 3 ? f[3] : null);
            }
        }
        shadowOf(AppDriver.app()).grantPermissions(AppDriver.app().getPackageManager()
                .getPackageInfo(AppDriver.app().getPackageName(), android.content.pm.PackageManager.GET_PERMISSIONS)
                .requestedPermissions);
        AppDriver.validatedNetwork();
        AppDriver driver = new AppDriver().launch();
        driver.idleUntil(3000, () -> false);
        System.out.println(driver.tree());
        for (String step : System.getProperty("app.script", "").split(";")) {
            String[] words = step.trim().split(" ", 3);
            switch (words[0]) {
                case "type":
                    driver.type(words[1], words.length > 2 ? words[2] : "");
                    break;
                case "tap":
                    driver.tap(words[1]);
                    break;
                case "wait":
                    driver.idleUntil((long) (Double.parseDouble(words[1]) * 1000), () -> false);
                    break;
                case "tree":
                    System.out.println(driver.tree());
                    break;
                default:
                    continue;
            }
            System.out.println("> " + step.trim());
        }
        driver.idleUntil(1000, () -> false);
        System.out.println(driver.tree());
        if (cloud != null) {
            cloud.stop();
        }
    }

    private static boolean portFree(int port) {
        try (ServerSocket socket = new ServerSocket(port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}

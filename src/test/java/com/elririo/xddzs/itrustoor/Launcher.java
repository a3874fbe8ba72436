package com.elririo.xddzs.itrustoor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app: MainActivity in Robolectric, its host, for -Dseconds (default 60), printing
 * each Snackbar, Toast and dialog that it shows. mvn test -Dtest=Launcher -Dseconds=120
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void run() throws InterruptedException {
        Shown shown = new Shown(Robolectric.buildActivity(MainActivity.class).setup().get());
        System.out.println("MainActivity started, listening on UDP 60016");
        for (long end = System.currentTimeMillis() + 1000 * Long.getLong("seconds", 60);
             System.currentTimeMillis() < end; Thread.sleep(50)) {
            shown.next().forEach(System.out::println);
        }
    }
}

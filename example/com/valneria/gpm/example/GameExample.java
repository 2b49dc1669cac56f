package com.valneria.gpm.example;

import android.app.Activity;
import android.os.Bundle;

import com.valneria.gpm.portal.GPMAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The start: a game plays one level with the SDK, under Robolectric as the host, then prints what
 * the SDK sent to the native stand-in. See the README for the command.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    /** The game's part: init the SDK and play one level. */
    public static class GameActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            GPMAgent agent = GPMAgent.getInstance();
            System.out.println("initContext: " + agent.initContext(this, "1001", "unity", false, 0));
            agent.markLevelLoad("Level1");
            agent.markLevelLoadCompleted();
            agent.beginTag("boss");
            agent.endTag();
            agent.saveFps(58.5f, 60, 41, 120, 1, 2, 0, 0, 0, 3, "60,58,41");
            agent.postEvent("shop_open", "{\"item\":\"sword\"}");
            agent.postStepEvent("login", 1, 0, 0, "ok", "", true, true);
            agent.markLevelFin();
        }
    }

    @Test
    public void playOneLevel() throws Exception {
        Path record = Paths.get(System.getenv("GPM_NATIVE_LOG"));
        Files.deleteIfExists(record);
        Robolectric.buildActivity(GameActivity.class).setup();
        // GEM reports the level from its own thread
        for (int i = 0; i < 100 && !sent(record, "report\tgsdk_report_1\t"); i++) {
            Thread.sleep(100);
        }
        System.out.println("--- sent to the native core (" + record + ") ---");
        for (String line : Files.readAllLines(record, StandardCharsets.UTF_8)) {
            System.out.println(line);
        }
    }

    private static boolean sent(Path record, String prefix) throws Exception {
        if (!Files.exists(record)) {
            return false;
        }
        for (String line : Files.readAllLines(record, StandardCharsets.UTF_8)) {
            if (line.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}

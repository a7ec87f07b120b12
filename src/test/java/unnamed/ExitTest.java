package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Exit (10, confirmed, then 55) saves, stops and ends the MIDlet through destroyApp. */
public class ExitTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void exitSavesAndEndsTheMidlet() throws Exception {
        File dir = home.getRoot();
        String out = MidletRun.run(dir, new String[]{"F", "R", "c10", "F"});
        assertTrue(out, out.endsWith("exit=0"));
        // the first start's flag, cleared in that run, was saved at exit
        assertEquals("slot 217=0\nexit=3", MidletRun.run(dir, new String[]{"?217"}));
    }
}

/*
 * Boots the headless emulator on the Ghost MIDlet with an in-memory record store and the system
 * class loader. It then waits on a MenuCanvas through logo phases 0 to 2, checks that no tune
 * plays yet, and waits for phase 3 and the menu tune.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertTrue;

/** Job 1: the three logos, then the main menu and its tune. Its own class, so that its run starts the logos. */
public class StartTest
{
    @Test
    public void logosThenMenu() throws Exception
    {
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Ghost"});
        final Ghost ghost = (Ghost)MIDletBridge.getCurrentMIDlet();
        for(int phase = 0; phase < 3; phase++)
        {
            // The lambda can capture only an effectively final local, so the loop counter is
            // copied.
            final int logo = phase;
            Phone.waitFor("logo " + logo, () -> Phone.screen() instanceof MenuCanvas && Phone.introPhase() == logo);
        }
        assertTrue(Phone.tuneStopped(ghost));
        Phone.waitFor("the menu", () -> Phone.introPhase() == 3);
        Phone.waitFor("the menu tune", () -> Phone.tunePlays(ghost, 3));
    }
}

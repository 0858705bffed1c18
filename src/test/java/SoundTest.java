/*
 * Checks that the menu tune stops and restarts from the sound screen, and across a pause and
 * resume, by driving the emulated phone through Phone's helpers. Both tests share the one Ghost
 * that start() launches. Each test first waits for the menu tune, so it does not depend on which
 * test runs first.
 */
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Jobs 5 and 21: the sound screen, pause and resume. The menu tune starts after the logos, which
 * play once a run, so these share the first Ghost of their own run.
 */
public class SoundTest
{
    private static Ghost ghost;

    /**
     * BeforeClass runs once for the class, so the logos play only once before either test.
     */
    @BeforeClass
    public static void start() throws Exception
    {
        ghost = Phone.start();
    }

    @Test
    public void theSoundScreenTurnsTheTuneOffAndOn() throws Exception
    {
        final Object menu = Phone.screen();
        Phone.waitFor("the menu tune", () -> Phone.tunePlays(ghost, 3));
        // Two RIGHT presses and a SELECT open the on/off screen, which the menu canvas reports as
        // menuIndex 6.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.SELECT);
        Phone.waitFor("the on/off screen", () -> Phone.getInt(menu, "menuIndex") == 6);
        Phone.press(Phone.SELECT);
        // Both the game's music flag and the player state must show the stop.
        Phone.waitFor("the tune to stop", () -> !ghost.isMusicOn() && Phone.tuneStopped(ghost));
        Phone.press(Phone.SELECT);
        Phone.waitFor("the tune again", () -> ghost.isMusicOn() && Phone.tunePlays(ghost, 3));
        // SOFT_RIGHT backs out to the sound item, menuIndex 2.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the sound item", () -> Phone.getInt(menu, "menuIndex") == 2);
    }

    @Test
    public void pauseStopsTheTuneAndResumeReplaysIt() throws Exception
    {
        final Object menu = Phone.screen();
        Phone.waitFor("the menu tune", () -> Phone.tunePlays(ghost, 3));
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        // The lifecycle calls go straight to the MIDlet. The stop is asserted without waiting, so
        // pauseApp must stop the tune before it returns.
        access.pauseApp();
        assertTrue(Phone.tuneStopped(ghost));
        access.startApp();
        // Resuming must keep the same screen object rather than build a new menu.
        assertSame(menu, Phone.screen());
        Phone.waitFor("the tune again", () -> Phone.tunePlays(ghost, 3));
    }
}

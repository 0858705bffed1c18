import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Starts Ghost in MicroEmulator as the phone does, presses the keys the phone sends, and polls
 * the program's own fields until they show what a test waits for.
 */
public class Phone
{
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    public interface Check
    {
        boolean ok() throws Exception;
    }

    /** A new Ghost, waited for until its main menu shows. */
    public static Ghost start() throws Exception
    {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Ghost"});
        waitFor("the main menu", () -> screen() instanceof MenuCanvas && introPhase() == 3);
        return (Ghost)MIDletBridge.getCurrentMIDlet();
    }

    public static int introPhase() throws Exception
    {
        return ((Integer)get(MenuCanvas.class, null, "introPhase")).intValue();
    }

    public static Displayable screen()
    {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        return display == null ? null : display.getCurrent();
    }

    public static void press(int key)
    {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        display.keyReleased(key);
    }

    public static void waitFor(String what, Check check) throws Exception
    {
        long end = System.currentTimeMillis() + 30000;
        while(!check.ok())
        {
            if(System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            Thread.sleep(10);
        }
    }

    /** The field of an object of the program, or a static one when owner is null. */
    public static Object get(Class type, Object owner, String name) throws Exception
    {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    public static int getInt(Object owner, String name) throws Exception
    {
        return ((Integer)get(owner.getClass(), owner, name)).intValue();
    }

    public static void set(Object owner, String name, Object value) throws Exception
    {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }
}

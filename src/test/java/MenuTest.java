/*
 * Drives the main menu from the keys: a row of six items that wraps both ways, a help page number
 * clamped at 2, two about pages, and exit. Each wait polls a MenuCanvas field, menuIndex, subIndex
 * or aboutPage, until it reaches the value, while the static helpPage is read directly.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;

/** Jobs 2, 3, 4 and 6: the main menu and its pages. */
public class MenuTest
{
    private static void waitForInt(final Object owner, final String name, final int value) throws Exception
    {
        // The label, such as "menuIndex 3", is reported if 30 s pass.
        Phone.waitFor(name + " " + value, () -> Phone.getInt(owner, name) == value);
    }

    @Test
    public void leftAndRightVisitEveryItemAndWrap() throws Exception
    {
        Phone.start();
        Object menu = Phone.screen();
        for(int item = 1; item <= 6; item++)
        {
            Phone.press(Phone.RIGHT);
            // Six RIGHTs: item % 6 makes the sixth land back on 0.
            waitForInt(menu, "menuIndex", item % 6);
        }
        for(int item = 5; item >= 0; item--)
        {
            // From 0 the first LEFT wraps to 5, then the rest count down to 0.
            Phone.press(Phone.LEFT);
            waitForInt(menu, "menuIndex", item);
        }
    }

    @Test
    public void helpPagesUpDownAndBack() throws Exception
    {
        Phone.start();
        Object menu = Phone.screen();
        for(int i = 0; i < 3; i++)
            Phone.press(Phone.RIGHT);
        Phone.press(Phone.SELECT);
        // subIndex -1 means a page is open; 0 after SOFT_RIGHT means back on the row.
        waitForInt(menu, "subIndex", -1);
        for(int page = 1; page <= 3; page++)
        {
            Phone.press(Phone.DOWN);
            // The third DOWN stays on page 2, the last.
            final int expected = Math.min(page, 2);
            Phone.waitFor("help page " + expected, () -> MenuCanvas.helpPage == expected);
        }
        Phone.press(Phone.UP);
        Phone.waitFor("help page 1", () -> MenuCanvas.helpPage == 1);
        Phone.press(Phone.SOFT_RIGHT);
        waitForInt(menu, "subIndex", 0);
        assertEquals(3, Phone.getInt(menu, "menuIndex"));
    }

    @Test
    public void aboutHasTwoPages() throws Exception
    {
        Phone.start();
        Object menu = Phone.screen();
        Phone.press(Phone.LEFT);
        // Two LEFTs from 0 wrap to 5 and then 4, the about item.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.SELECT);
        waitForInt(menu, "subIndex", -1);
        assertEquals(4, Phone.getInt(menu, "menuIndex"));
        Phone.press(Phone.DOWN);
        waitForInt(menu, "aboutPage", 1);
        Phone.press(Phone.DOWN);
        // A DOWN on the last page stays there; had it moved on, UP would leave page 1 and the wait
        // for 0 would time out.
        Phone.press(Phone.UP);
        waitForInt(menu, "aboutPage", 0);
        Phone.press(Phone.SOFT_RIGHT);
        waitForInt(menu, "subIndex", 0);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception
    {
        final Ghost ghost = Phone.start();
        Phone.press(Phone.LEFT);
        // One LEFT from 0 wraps to item 5, which ends the MIDlet.
        Phone.press(Phone.SELECT);
        Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != ghost);
    }
}

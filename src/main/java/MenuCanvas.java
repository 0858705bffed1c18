/*
 * Full-screen front end: a background thread repaints about ten times a second, first stepping
 * through three logo images, then starting the looping title tune through Ghost, then showing the
 * menu. keyPressed changes menuIndex and subIndex, and drawMenu reads those same fields to decide
 * what to draw, so the pair holds the whole menu state. Indices 0 to 5 are the main rows, 6 is the
 * music on/off screen, and a subIndex of -1 means a help or about page is open. Choosing a game
 * row hands the display to a GameScreen and stops the thread by clearing running.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class MenuCanvas extends FullCanvas
    implements Runnable
{

    /**
     * Typed as MIDlet but cast to Ghost wherever music is involved, so the owner passed in must be
     * a Ghost.
     */
    private MIDlet midlet;
    /**
     * These images are static so that the static drawHelp can draw the scroll arrows. Each new
     * MenuCanvas loads them again.
     */
    public static Image backgroundImage;
    public static Image cursorImage;
    public static Image scrollDownImage;
    public static Image scrollUpImage;
    private Image logoImages[];
    /**
     * 0 to 5 select a menu row and 6 is the music screen.
     */
    private int menuIndex;
    /**
     * On the load row this picks one of three save slots, 0 to 2. -1 marks an open help or about
     * page. For other rows only whether it equals -1 matters.
     */
    private int subIndex;
    /**
     * Static, and only ever incremented in run, so once it reaches 3 a later MenuCanvas in the
     * same run goes straight to the menu without the logos.
     */
    private static int introPhase = 0;
    private int menuCount;
    public static final int SCREEN_WIDTH = 176;
    public static final int SCREEN_HEIGHT = 208;
    /**
     * HCENTER | VCENTER, the anchor that centres the intro logos.
     */
    public static final int ANCHOR_CENTER = Graphics.HCENTER | Graphics.VCENTER;
    public static int helpPage = 0;
    public static String helpText[][] = {
        {
            "         == \u6e38 \u620f \u7b80 \u4ecb ==   ", "\u6545\u4e8b\u53d1\u751f\u7684\u80cc\u666f\u8bbe\u5b9a\u4e3a\u671d\u7eb2\u6df7\u4e71", " \u6b21\u5e8f\u5d29\u6e83,\u76d7\u8d3c\u8702\u8d77,\u4eba\u547d\u88ab\u5f03\u5982", " \u8349\u82a5\u7684\u65f6\u4ee3.\u5e74\u9752\u7684\u5c0f\u548c\u5c1a\u5341\u6212", "\u968f\u4ed6\u7684\u5e08\u5085\u6d41\u4e91\u62a4\u9001\u91d1\u4f5b\u5728\u8def\u7ecf", " \u5170\u82e5\u5bfa\u65f6\u78b0\u5230\u4e86\u5973\u9b3c\u5c0f\u5353.\u5341\u6212", " \u548c\u5c0f\u5353\u4e4b\u95f4\u53d1\u751f\u4e86\u4e00\u6bb5\u4eba\u9b3c\u604b,", "\u6700\u7ec8\u5341\u6212\u5728\u4ed6\u7684\u5e08\u5085\u6d41\u4e91\u6cd5\u5e08\u548c", "\u5251\u4fa0\u71d5\u8d64\u7684\u5e2e\u52a9\u4e4b\u4e0b\u6d88\u706d\u4e86\u5343\u5e74", "\u8001\u5996,\u6551\u51fa\u4e86\u5c0f\u5353."
        }, {
            "         == \u6e38 \u620f \u64cd \u4f5c ==   ", " \u5728\u6e38\u620f\u8fc7\u7a0b\u4e2d\u4e0a\u6216\u6570\u5b57\u952e2\u4e3a\u4eba", "\u7269\u5411\u53f3\u4e0a\u79fb\u52a8\u6309\u5de6\u6216\u6570\u5b57\u952e4\u4e3a", "\u5411\u5de6\u4e0a\u65b9\u79fb\u52a8;\u53f3\u6216\u6570\u5b57\u952e6\u4e3a\u5411", "\u53f3\u4e0b\u79fb\u52a8;\u4e0b\u6216\u6570\u5b57\u952e8\u4e3a\u5411\u5de6\u4e0b", "\u79fb\u52a8;\u786e\u5b9a\u952e\u6216\u6570\u5b57\u952e5\u4e3a\u5bf9\u8bdd\u6216", "\u641c\u7d22\u5b9d\u7bb1\u7684\u529f\u80fd.\u5728\u6e38\u620f\u4e2d\u6309\u5de6", "\u8f6f\u952e\u53ef\u4ee5\u8fdb\u5165\u83dc\u5355,\u73a9\u5bb6\u53ef\u4ee5\u9009", "\u62e9\u4f7f\u7528\u9053\u5177\u6062\u590d\u751f\u547d\u503c\u6cd5\u529b\u503c\u548c", "\u5b58\u50a8\u6e38\u620f.\u5728\u6218\u6597\u524d\u6709\u4e2a\u529b\u91cf\u69fd"
        }, {
            "         == \u6e38 \u620f \u64cd \u4f5c ==   ", "\u4f1a\u4e0a\u4e0b\u6d6e\u52a8,\u6309\u786e\u5b9a\u6216\u6570\u5b575\u8ba9\u5b83", "\u505c\u7559\u5728\u4e0a\u534a\u90e8\u5206\u73a9\u5bb6\u5c31\u5148\u52a8."
        }
    };
    
    /**
     * The row that opens the music screen; the back key returns there from that screen.
     */
    private final int initialIndex = 2;
    
    /**
     * Either 0 or 1, one page per aboutText entry; the up and down keys keep it in that range.
     */
    private int aboutPage;
    private String aboutText[][] = {
        {
            "             === \u5173 \u4e8e ===", " \u793a\u4f8b\u6e38\u620f\u4e2d\u56fd\u5730\u533a\u72ec\u5bb6\u53d1\u884c,\u793a", " \u4f8b\u6e38\u620f\u662f\u793a\u4f8b\u7f51\u65d7\u4e0b\u77e5\u540d\u624b\u673a\u6e38", " \u620f\u54c1\u724c.\u793a\u4f8b\u7f51(Nasdaq: EXMP)\u662f", " \u4e2d\u56fd\u624b\u673a\u5a31\u4e50\u5148\u950b\u95e8\u6237\u548c\u4e2d\u56fd\u9886", " \u5148\u76842.5G \u65e0\u7ebf\u589e\u503c\u670d\u52a1\u63d0\u4f9b\u5546.", " \u7f51\u5740: www.publisher.example", " \u5ba2\u670d\u7535\u8bdd: 010-55501234", " \u90ae\u7bb1: ", " service@publisher.example"
        }, {
            "             === \u5173 \u4e8e ===", " \u6e38\u620f\u5f00\u53d1: \u6837\u677f\u5de5\u4f5c\u5ba4", " \u7f51\u5740: ", " www.developer.example", " \u5ba2\u670d\u7535\u8bdd: 021-55505678", " \u90ae\u7bb1: ", " service@developer.example"
        }
    };

    /**
     * While true, run animates the loading sprite, keyPressed ignores input and drawMenu shows the
     * loading screen instead of the menu.
     */
    private boolean loading;
    /**
     * Cleared once a GameScreen is shown, which ends run's loop after its current tick.
     */
    private boolean running;
    TileSprite loadingSprite;
    /**
     * Number of dots drawn after the loading label, cycling from 1 to 6.
     */
    private int loadingDots;
    char dots[];
    private final Font font;

    public MenuCanvas(MIDlet owner)
    {
        logoImages = new Image[3];
        menuCount = 6;
        loading = false;
        running = true;
        loadingDots = 0;
        dots = "......".toCharArray();
        // Used to measure the loading label; paint also sets it on the Graphics before drawMenu
        // runs.
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        midlet = owner;
        helpPage = 0;

        try
        {
            backgroundImage = Image.createImage("/res/l.png");
            cursorImage = Image.createImage("/res/f.png");
            logoImages = (new Image[] {
                Image.createImage("/res/1.png"), Image.createImage("/res/2.png"), Image.createImage("/res/3.png")
            });
            Image image = Image.createImage("/res/10.png");
            scrollDownImage = Image.createImage("/res/jiant.png");
            scrollUpImage = Image.createImage("/res/jiant1.png");
            // 10.png is cut into eight equal columns over its full height; an 80-pixel-wide strip
            // gives tiles 10 pixels wide.
            loadingSprite = new TileSprite(image, image.getWidth() / 8, image.getHeight());
            loadingSprite.setFrameOrder(new int[] {
                6, 7
            });
            // Places the sprite so its horizontal centre is at x 88 and its bottom edge at y 104,
            // the middle of the screen. The loading label is drawn top-left anchored at y 104, so
            // it sits just below the sprite.
            loadingSprite.setOffset(88 - loadingSprite.getTileWidth() / 2, 104 - loadingSprite.getTileHeight());
        }
        catch(IOException ioexception)
        {
            // On failure the trace is printed, and the constructor still starts the thread with
            // whatever images were loaded before the error.
            ioexception.printStackTrace();
        }
        (new Thread(this)).start();
    }

    public void run()
    {
        // ticks counts only during the intro and is reset to 0 when the intro ends.
        for(int ticks = 0; running;)
        {
            long startTime = System.currentTimeMillis();
            if(loading)
            {
                loadingSprite.nextFrame();
                // Cycles 1 to 6: from 6, 6 % 6 + 1 gives 1.
                loadingDots = loadingDots % 6 + 1;
            } else
            if(introPhase < 3)
            {
                // advance the intro logos after 10, 40 and 50 ticks
                if(++ticks == 10)
                    introPhase++;
                // The first logo therefore shows for ten ticks, the second for thirty and the
                // third for ten, which is about one, three and one seconds.
                if(ticks == 40)
                    introPhase++;
                if(ticks == 50)
                {
                    introPhase++;
                    ticks = 0;
                    // After the third logo, tune 3 plays for ever.
                    if(introPhase == 3)
                        ((Ghost)midlet).playTune(3, -1);
                }
            }
            try
            {
                repaint();
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
            // Pads each tick to 100 ms. If the work took 30 ms the thread sleeps 70 ms; if it took
            // 120 ms the delay is negative and the thread sleeps 1 ms.
            long delay = 100L - (System.currentTimeMillis() - startTime);
            try
            {
                Thread.sleep(delay <= 0L ? 1L : delay);
            }
            catch(InterruptedException interruptedexception)
            {
                interruptedexception.printStackTrace();
            }
        }

    }

    protected synchronized void keyPressed(int keyCode)
    {
        Ghost ghost = (Ghost)midlet;
        // All input is dropped during the intro and on the loading screen.
        if(loading || introPhase < 3)
            return;
        // Key code -7 acts as back. From the music screen it returns to row initialIndex. On the
        // help or about rows, setting subIndex to 0 closes the open page.
        if(keyCode == -7)
        {
            if(menuIndex == 6)
                menuIndex = initialIndex;
            else
            if(menuIndex == 3 || menuIndex == 4)
                subIndex = 0;
            return;
        }
        switch(keyCode)
        {
        default:
            break;

        case -6:
        case -5:
        // Codes -6, -5 and 53 all act as select; 53 is the character code of the 5 key.
        case 53:
            switch(menuIndex)
            {
            case 0:
                loading = true;
                // The new GameScreen takes over the display, and running is cleared so that this
                // canvas's thread stops.
                Display.getDisplay(ghost).setCurrent(new GameScreen(ghost));
                running = false;
                break;

            case 1:
                loading = true;
                // Only a slot whose saved time is positive is loaded. An empty slot leaves the
                // menu where it is, with loading back to false.
                if(GameScreen.saveTimes[subIndex] > 0L)
                {
                    Display.getDisplay(midlet).setCurrent(new GameScreen(midlet, subIndex));
                    running = false;
                }
                loading = false;
                break;

            case 2:
                // Row 2 only opens the music screen; pressing select on that screen toggles music
                // through Ghost.
                menuIndex = 6;
                break;

            case 4:
            case 3:
                // Marks a text page as open, so drawMenu draws help or about instead of the menu.
                subIndex = -1;
                break;

            case 6:
                ghost.setMusicOn(!ghost.isMusicOn());
                break;

            case 5:
                midlet.notifyDestroyed();
                break;
            }
            break;

        case -3:
            // Left and right do nothing on an open text page or on the music screen, where
            // menuIndex is 6 and fails the range check.
            if(subIndex != -1)
                if(0 <= menuIndex && menuIndex < 6)
                {
                    // Adding menuCount - 1 keeps the value non-negative, so 0 wraps to 5.
                    menuIndex = (menuIndex + menuCount - 1) % menuCount;
                    // Entering the load row starts at the first save slot.
                    if(menuIndex == 1)
                        subIndex = 0;
                }
            break;

        case -4:
            if(subIndex != -1)
                if(0 <= menuIndex && menuIndex < 6)
                {
                    // Stepping right from row 5 wraps to row 0.
                    menuIndex = (menuIndex + 1) % menuCount;
                    if(menuIndex == 1)
                        subIndex = 0;
                }
            break;

        case -1:
            if(subIndex != -1)
            {
                // On the load row, up cycles the save slot backwards, so slot 0 wraps to 2. On an
                // open page, up turns back one page instead.
                if(menuIndex == 1)
                    subIndex = (subIndex + 3 - 1) % 3;
            } else
            if(menuIndex == 4 && aboutPage > 0)
                aboutPage--;
            else
            if(menuIndex == 3 && helpPage > 0)
                helpPage--;
            break;

        case -2:
            if(subIndex != -1)
            {
                if(menuIndex == 1)
                    subIndex = (subIndex + 1) % 3;
            } else
            if(menuIndex == 4 && aboutPage < 1)
                aboutPage++;
            else
            if(menuIndex == 3 && helpPage < 2)
            {
                // Down stops at about page 1 and help page 2, the last index of each text array.
                helpPage++;
                System.out.println((new StringBuffer()).append("help=").append(helpPage).toString());
            }
            break;
        }
    }

    /**
     * Chooses one of three screens by state: a white screen with the current logo during the
     * intro, the menu or a text page once the intro is over, or the loading animation while
     * loading is set and menuIndex is not 6.
     */
    public void drawMenu(Graphics g)
    {
        Font font = g.getFont();
        // Keeps the current font's face and style but forces the small size.
        g.setFont(Font.getFont(font.getFace(), font.getStyle(), Font.SIZE_SMALL));
        if(introPhase < 3)
        {
            g.setColor(0xffffff);
            g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            // Drawing at 88,104 with ANCHOR_CENTER centres each logo on the 176 by 208 screen.
            g.drawImage(logoImages[introPhase], 88, 104, ANCHOR_CENTER);
        } else
        if(!loading)
        {
            if(subIndex == -1)
            {
                g.setColor(0);
                g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                g.setColor(0xffffff);
                if(menuIndex == 4)
                {
                    String lines[] = aboutText[aboutPage];
                    for(int i = 0; i < lines.length; i++)
                        g.drawString(lines[i], 2, 10 + 18 * i, 20);

                    // The first page shows scrollUpImage and the second shows scrollDownImage.
                    if(aboutPage < 1)
                        g.drawImage(scrollUpImage, 88, 196, 20);
                    else
                    if(aboutPage > 0)
                        g.drawImage(scrollDownImage, 88, 196, 20);
                } else
                if(menuIndex == 3)
                    MenuCanvas.drawHelp(g);
                g.setColor(0xff0000);
                // Anchor 40 is RIGHT | BOTTOM, so this label ends at the point 166,198 near the
                // bottom-right corner.
                g.drawString("\u8FD4\u56DE", 166, 198, 40);
            } else
            {
                g.drawImage(backgroundImage, 0, 0, 20);
                if(menuIndex != 6)
                {
                    // The 55 by 13 clip window shows one 13-pixel row of cursorImage. Drawing the
                    // image menuIndex * 13 pixels higher puts row menuIndex in the window; for
                    // menuIndex 2 the image top is at y 149.
                    g.setClip(60, 175, 55, 13);
                    g.drawImage(cursorImage, 60, 175 - menuIndex * 13, 20);
                }
                // The clip is reset to the full screen before the save slots are drawn.
                g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                if(menuIndex == 1)
                    GameScreen.drawSaveSlots(g, subIndex, 16, 77);
                else
                if(menuIndex == 6)
                {
                    g.setClip(60, 175, 55, 13);
                    // The on/off screen uses row 6 or row 7 of the same image, depending on
                    // whether the midlet's music is on.
                    g.drawImage(cursorImage, 60, 175 - (((Ghost)midlet).isMusicOn() ? 6 : 7) * 13, 20);
                }
            }
        } else
        if(menuIndex != 6)
        {
            g.setColor(0);
            g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            loadingSprite.paint(g);
            g.setColor(0xffffff);
            // Centres the label: for a label 36 pixels wide, x is (176 - 36) / 2 = 70.
            g.drawString("\u52A0\u8F7D\u4E2D", (SCREEN_WIDTH - font.stringWidth("\u52A0\u8F7D\u4E2D")) / 2, 104, 20);
            // The dots start at the right edge of the centred label, which is (SCREEN_WIDTH +
            // width) / 2.
            int dotsX = (SCREEN_WIDTH + font.stringWidth("\u52A0\u8F7D\u4E2D")) / 2;
            // Draws the first loadingDots characters of the six-dot array, so the trail grows from
            // one to six dots and then restarts.
            g.drawChars(dots, 0, loadingDots, dotsX, 104, 20);
        }
    }

    /**
     * Static, so it reads only the static helpPage, helpText and arrow images; the canvas calls it
     * for menu row 3.
     */
    public static void drawHelp(Graphics g)
    {
        String lines[] = helpText[helpPage];
        for(int i = 0; i < lines.length; i++)
            g.drawString(lines[i], 5, 10 + 18 * i, 20);

        // Pages 0 and 1 show scrollUpImage, and page 2 shows scrollDownImage.
        if(helpPage < 2)
            g.drawImage(scrollUpImage, 88, 196, 20);
        else
        if(helpPage > 0)
            g.drawImage(scrollDownImage, 88, 196, 20);
    }

    protected void paint(Graphics g)
    {
        // drawMenu keeps this font's face and style and applies Font.SIZE_SMALL again.
        g.setFont(font);
        drawMenu(g);
    }

}

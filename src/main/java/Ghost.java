import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet that owns the menu and a player. It keeps the last requested level and stage so that
 * resuming or re-enabling can replay that same request.
 */
public class Ghost extends MIDlet
{
    Displayable displayable;
    private Player player;
    private boolean running = true;
    private byte[][] frames = new byte[10][];
    private int level = -1;
    private int stage;

    public Ghost()
    {
    }

    public void destroyApp(boolean d)
    {
        closePlayer();
    }

    protected void pauseApp()
    {
        closePlayer();
    }

    protected void startApp()
    {
        // If a screen already exists, this is a resume. The screen is shown again and the level
        // restarted. Only the first start builds a new MenuCanvas.
        Displayable current = Display.getDisplay(this).getCurrent();
        if(current != null)
        {
            Display.getDisplay(this).setCurrent(current);
            if(running)
                startLevel(level, stage);
        } else
        {
            Display.getDisplay(this).setCurrent(new MenuCanvas(this));
        }
    }

    public void startLevel(int levelIndex, int stageIndex)
    {
        level = levelIndex;
        stage = stageIndex;
        closePlayer();
        // The initial level of -1 only records state and closes the player.
        if(running && levelIndex >= 0)
        {
        }
    }

    public void closePlayer()
    {
        if(player != null)
            player.close();
    }

    /**
     * Turning the flag on replays the last recorded level and stage. Turning it off only closes
     * the player.
     */
    public void setRunning(boolean flag)
    {
        running = flag;
        if(running)
            startLevel(level, stage);
        else
            closePlayer();
    }

    public boolean getRunning()
    {
        return running;
    }

}

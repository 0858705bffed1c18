import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Manager;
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
        // The initial level of -1 only records state and closes the player. Tune n is read once
        // from /music/n.mid and kept in frames[n]; stageIndex is the loop count, -1 for ever.
        if(running && levelIndex >= 0)
        {
            try
            {
                if(frames[levelIndex] == null)
                {
                    InputStream in = getClass().getResourceAsStream(
                        (new StringBuffer()).append("/music/").append(levelIndex).append(".mid").toString());
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    for(int b = in.read(); b != -1; b = in.read())
                        out.write(b);
                    in.close();
                    frames[levelIndex] = out.toByteArray();
                }
                player = Manager.createPlayer(new ByteArrayInputStream(frames[levelIndex]), "audio/midi");
                player.setLoopCount(stageIndex);
                player.start();
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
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

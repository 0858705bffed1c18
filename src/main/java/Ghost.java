import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet that owns the menu and a player. It keeps the last requested tune and loop count so
 * that resuming or turning the music on can replay that same request.
 */
public class Ghost extends MIDlet
{
    Displayable displayable;
    private Player player;
    private boolean musicOn = true;
    private byte[][] tunes = new byte[10][];
    private int tune = -1;
    private int loopCount;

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
        // If a screen already exists, this is a resume. The screen is shown again and the tune
        // restarted. Only the first start builds a new MenuCanvas.
        Displayable current = Display.getDisplay(this).getCurrent();
        if(current != null)
        {
            Display.getDisplay(this).setCurrent(current);
            if(musicOn)
                playTune(tune, loopCount);
        } else
        {
            Display.getDisplay(this).setCurrent(new MenuCanvas(this));
        }
    }

    public void playTune(int tuneIndex, int loops)
    {
        tune = tuneIndex;
        loopCount = loops;
        closePlayer();
        // The initial tune of -1 only records state and closes the player. Tune n is read once
        // from /music/n.mid and kept in tunes[n]; a loop count of -1 plays it for ever.
        if(musicOn && tuneIndex >= 0)
        {
            try
            {
                if(tunes[tuneIndex] == null)
                {
                    InputStream in = getClass().getResourceAsStream(
                        (new StringBuffer()).append("/music/").append(tuneIndex).append(".mid").toString());
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    for(int b = in.read(); b != -1; b = in.read())
                        out.write(b);
                    in.close();
                    tunes[tuneIndex] = out.toByteArray();
                }
                player = Manager.createPlayer(new ByteArrayInputStream(tunes[tuneIndex]), "audio/midi");
                player.setLoopCount(loops);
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
     * Turning the music on replays the last recorded tune and loop count. Turning it off only
     * closes the player.
     */
    public void setMusicOn(boolean flag)
    {
        musicOn = flag;
        if(musicOn)
            playTune(tune, loopCount);
        else
            closePlayer();
    }

    public boolean isMusicOn()
    {
        return musicOn;
    }

}

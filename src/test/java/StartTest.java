import org.junit.Test;

/** Job 1: the three logos, then the main menu. Its own class, so that its run starts the logos. */
public class StartTest
{
    @Test
    public void logosThenMenu() throws Exception
    {
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Ghost"});
        for(int phase = 0; phase < 3; phase++)
        {
            final int logo = phase;
            Phone.waitFor("logo " + logo, () -> Phone.screen() instanceof MenuCanvas && Phone.introPhase() == logo);
        }
        Phone.waitFor("the menu", () -> Phone.introPhase() == 3);
    }
}

/*
 * Acts as the MIDlet entry point. The first startApp opens a start screen; later starts and
 * restoreGame go through showGame. showGame builds the game canvas once, shows it and runs it on
 * its own thread, and later calls only resume it. pauseApp forwards hideNotify to that canvas.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class STA extends MIDlet {
    public static STA instance;
    com.dralatec.pub.GameCanvas gameScreen;

    public static int startCount = 0;

    public void startApp()
    {
        // startCount is static and only ever incremented, so only the first startApp shows the
        // start screen.
        if(startCount == 0)
        {
            GameCanvas startScreen = new GameCanvas(this, 0);
            startScreen.start2();
            startCount++;
        }else
        {
            showGame();
        }
        
    }
    
    public void pauseApp()
    {
        if(gameScreen != null)
            gameScreen.hideNotify();
    }
    
    public void destroyApp(boolean flag)
    {
    }

    public void releaseResources()
    {
    }

    public void showGame()
    {
        // Reusing the existing canvas keeps a second canvas and thread from being started.
        if(gameScreen != null)
            gameScreen.showNotify();
        else
        {
            // instance is set before the canvas is constructed.
            instance = this;
            gameScreen = new com.dralatec.pub.GameCanvas();
            Display.getDisplay(this).setCurrent(gameScreen);
            Thread thread = new Thread(gameScreen);
            thread.start();
        }
    }

    public void shutdownGame()
    {
        releaseResources();
    }

    public void restoreGame()
    {
        showGame();
    }
    
}

/*
 * Runs the screens around loading: a shrinking-tile transition, a sound on/off prompt, a pause
 * screen and a loading bar. drawState dispatches on MainScreen.screenId, while startLoad and
 * unload set up and free per-screen resources. Each screen leaves through loader.requestScreen(0).
 * Loading work is paced by the bar: updateLoadProgress starts a SceneResetTask thread at each even
 * progress value, and progress moves on only after stopLoadThread marks loading idle again. The
 * methods that touch the thread bookkeeping are static and synchronized.
 */
package game;

import com.dralatec.bin.BinData;
import com.dralatec.pub.GameCanvas;
import com.dralatec.pub.SceneResetTask;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen
{

    private static MainScreen loader;
    private static BinData loaderArchive = null;
    private Image soundImage;
    private int frameCounter;
    public static int loadPhase = 0;
    private static int loadIndex = 0;
    private static boolean loadIdle = true;
    private static SceneResetTask loadThread;
    private static int loadProgress = 0;

    public GameScreen(MainScreen loader)
    {
        frameCounter = 0;
        GameScreen.loader = loader;
        GameScreen.loader.loadImages();
    }

    public final void startLoad()
    {
        switch(MainScreen.screenId)
        {
        case 5:
            GameCanvas.setForeground(false);
            frameCounter = 0;
            try
            {
                loaderArchive = new BinData("load", 6, 5);
                loaderArchive.load();
            }
            catch(Exception exception) { }
            // Starting at -1 means the first even-tick check sees an odd value while loadIdle is
            // still true. So the first call only raises progress to 4.
            loadProgress = -1;
            break;

        default:
            break;
        }
    }

    public final void drawState()
    {
        switch(MainScreen.screenId)
        {
        case 1:
            drawTransition();
            return;

        case 4:
            drawSoundPrompt(GameCanvas.graphics);
            break;

        case 5:
            drawLoading(GameCanvas.graphics);
            return;

        default:
            return;
        }
    }

    public final void unload()
    {
        switch(MainScreen.previousScreen)
        {
        case 4:
            soundImage = null;
            break;

        // Frees the archive opened by startLoad and turns foreground mode back on after startLoad
        // switched it off.
        case 5:
            loaderArchive.release();
            loaderArchive = null;
            System.gc();
            GameCanvas.setForeground(true);
            break;

        default:
            break;
        }
    }

    public static void drawPaused()
    {
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.fillRect(0, 0, 128, 160);
        GameCanvas.graphics.setColor(0xffffff);
        GameCanvas.graphics.drawString("\u6E38\u620F\u6682\u505C\u4E2D...", 64, 74, 17);
        MainScreen.drawLeftText("\u7EE7\u7EED\u6E38\u620F", 0xffffff);
    }

    private void drawTransition()
    {
        GameCanvas.fillBackground(0xffffff);
        GameCanvas.graphics.setColor(0);
        boolean done = true;
        for(int i = 0; i < 9; i++)
        {
            for(int j = 0; j < 11; j++)
            {
                // Tile (i, j) gets size i + j + 19 - frameCounter, capped at 16 and centered in
                // its 16-pixel cell by (16 - width) >> 1. Tile (0, 0) starts shrinking at frame 4
                // and is skipped from frame 20. Tile (8, 10) is skipped last, at frame 38; done
                // then stays true and screen 0 is requested.
                int width = (i + j + 16) - frameCounter + 3;
                int height = (i + j + 16) - frameCounter + 3;
                if(width < 0 || height < 0)
                    continue;
                if(width > 16)
                    width = 16;
                if(height > 16)
                    height = 16;
                GameCanvas.graphics.fillRect(i * 16 + (16 - width >> 1), j * 16 + (16 - height >> 1), width, height);
                done = false;
            }

        }

        frameCounter++;
        if(done)
            loader.requestScreen(0);
    }

    private void drawSoundPrompt(Graphics g)
    {
        GameCanvas.fillBackground(0);
        switch(GameCanvas.lastKey)
        {
        case -7:
            GameCanvas.musicVolume = 0;
            MainScreen.volumeLevel = 0;
            loader.requestScreen(0);
            break;

        case -6:
        case -5:
        case 53:
        case 103:
            MainScreen.volumeLevel = MainScreen.savedVolumeLevel;
            // Converts the saved level to a percentage; for example, level 3 of 5 gives 60.
            GameCanvas.musicVolume = (100 * MainScreen.volumeLevel) / MainScreen.maxVolumeLevel;
            loader.requestScreen(0);
            break;

        default:
            break;
        }
        // The prompt image is loaded on the first draw and kept until unload clears it when
        // leaving screen 4.
        if(soundImage == null)
        {
            try
            {
                BinData binData = new BinData("load", 6, 0);
                binData.load();
                soundImage = binData.getImage(5);
                binData.release();
                System.gc();
            }
            catch(Exception exception)
            {
                (new StringBuffer()).append("err @ create sound pic : ").append(exception.getMessage()).toString();
            }
        }
        g.drawImage(soundImage, 64, 80, 33);
        g.setColor(0xffffff);
        g.drawString("\u5F00\u542F\u58F0\u97F3\uFF1F", 64, 85, 17);
        MainScreen.drawLeftText("\u662F", 0xffffff);
        MainScreen.drawRightText("\u5426", 0xffffff);
    }

    private void drawLoading(Graphics g)
    {
        GameCanvas.fillBackground(0);
        GameCanvas.graphics.setColor(0xffffff);
        GameCanvas.graphics.drawString("\u88C5\u8F7D\u4E2D...", 64, 107, 33);
        GameCanvas.graphics.setColor(0x92329);
        GameCanvas.graphics.fillRect(14, 120, 100, 4);
        GameCanvas.graphics.setColor(0x44b74);
        GameCanvas.graphics.drawRect(13, 119, 102, 6);
        GameCanvas.graphics.setColor(0x2ec9c2);
        // Clamped to 1..100, so the bar shows at least one pixel while progress is negative and
        // stays full while progress runs past 100 towards 120.
        int i = loadProgress;
        if(i <= 0)
            i = 1;
        if(i > 100)
            i = 100;
        GameCanvas.graphics.fillRect(14, 120, (100 * i) / 100, 5);
        GameCanvas.graphics.setColor(0x13808d);
        GameCanvas.graphics.fillRect(14, 123, (100 * i) / 100, 2);
        updateLoadProgress();
    }

    private static synchronized void startLoadThread(int index)
    {
        // loadIdle stays false until stopLoadThread sets it, and that holds progress at its next
        // odd value.
        loadIndex = index;
        loadIdle = false;
        loadThread = new SceneResetTask();
        (new Thread(loadThread)).start();
    }

    public static synchronized void stopLoadThread()
    {
        loadIdle = true;
        loader.finishStageOption(loadIndex);
        loadIndex = -1;
        loadThread = null;
    }

    public static final synchronized void loadNext()
    {
        // While loadPhase is -1 or more, each call runs runLoadStep for the current index. Once
        // updateLoadProgress has set loadPhase to -100, the call goes to startStageOption instead.
        if(loadPhase >= -1)
        {
            try
            {
                loader.runLoadStep(loadIndex);
            }
            catch(Exception exception)
            {
                (new StringBuffer()).append("loading err in loadByThread!!!").append(exception.getMessage()).toString();
            }
        } else
        {
            loader.startStageOption(loadIndex);
        }
    }

    private static void updateLoadProgress()
    {
        // Trace, with sceneTimer even on every call: at 4, step 4 starts and progress moves to 9.
        // At 9, the call returns early while the step is busy; once idle, progress goes to 14 and
        // starts step 14 on the next call. Steps thus run at 4, 14, 24 and so on. At 120 or more,
        // screen 0 is requested and loadPhase is set to -100.
        if(MainScreen.sceneTimer % 2 == 0)
            try
            {
                if(loadProgress % 2 == 0)
                    startLoadThread(loadProgress);
                else
                if(!loadIdle)
                    return;
            }
            catch(Exception exception)
            {
                exception.getMessage();
            }
        if(loadProgress >= 120)
        {
            loader.requestScreen(0);
            loadPhase = -100;
        }
        if(MainScreen.sceneTimer % 2 == 0)
            loadProgress += 5;
    }

    /**
     * Any exception from loader.drawFrame is caught and dropped, so the caller continues.
     */
    public static void drawSplashFrame()
    {
        try
        {
            loader.drawFrame(GameCanvas.graphics);
            return;
        }
        catch(Exception exception)
        {
            (new StringBuffer()).append("Loading Err @ ").append(loadPhase).toString();
        }
        return;
    }
}

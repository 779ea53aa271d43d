import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public final class Sprite
{
    public Image image;                   // sprite image
    public int width;                     // sprite width
    public int height;                    // sprite height
    public int srcX;                      // offset to clip image
    public int srcY;                      // offset to clip image
    public int flags;                     // image slots that have been loaded (set by loadImage); high bit marks a sub-region sprite
    public int anchor;                    // transform used by draw(g, x, y)
    private Image scaledImages[];         // scaled sprites
    private int scaleIndex;               // index of the pre-scaled image in use; negative when too small to draw
    public int scaledWidth;               // width used to draw when scale is applied
    public int scaledHeight;              // height used to draw when scale is applied
    public static int srcPixels[];               // source pixels for scaling
    public static int dstPixels[];               // destination pixels for scaling
    private int pixelCache[];             // cached full size source pixels

    private static GameCanvas gameCanvas;
    public static Game_SPDR midlet;
    private static int idleThreshold = 0;
    public static Thread threads[] = new Thread[4];
    static int threadCount;                 // loading threads running
    private static boolean needDraw = true;
    private static boolean stopped = true;
    private static boolean pendingBlit = false;
    public static Display display;
    public static int screenHeight;
    private static int screenWidth;
    private static int clipHeight;
    private static int clipWidth;
    private static boolean doubleBuffer;
    private static Image bufferImage = null;
    private static String pendingUrl = null;
    private static long frameStart;
    private static long frameTime;
    private static long totalTime;
    private static int frameCounter;
    public static int noFrameCap = 0;
    private static Thread gameThread;
    private static Thread loopThread;
    private static String demoUrl;
    private static String demoText;
    private static String upgradeUrl;
    private static String upgradePrompt;
    private static String demoMenu;
    private static String demoInfo;
    private static String playExpiredText;
    private static String timeExpiredPrompt;
    private static int demoPlayLimit;
    private static int demoPlaysLeft;
    private static int demoTimeLimit;
    private static int demoElapsed;
    private static boolean demoEnabled;
    private static int uSup;
    private static int dSup;
    private static int upSell;
    public static int demoMode;
    private static String upSellUrl;
    private static String msDemoUrl;
    private static String defaultName;
    private static String upsell;
    private static String upsellUrl;
    private static boolean noSettings = false;
    public static boolean ignoreNotify = true;
    private static int canvasVariance;
    private static String version;
    private static boolean fullRedraw = true;
    public static String paintStage;
    public static boolean musicOn = false;
    private static boolean sfxOn = true;
    private static Player player = null;
    private static boolean musicLoop;
    static boolean musicPlaying;
    static int musicId;

    // --- Font renderer data ---
    private static Sprite glyphSheet;
    private static int lineHeight;
    private static int letterSpacing;
    private static int glyphCount;
    private static int charCodes[];
    private static int charIndex[];
    private static short glyphX[];
    private static short glyphY[];
    private static byte glyphW[];
    private static byte glyphH[];
    private static byte glyphOffX[];
    private static byte glyphOffY[];
    private static byte glyphAdvance[];
    private static byte specialCodes[];
    private static byte specialWidths[];
    private static byte sineTable[];

    private static Random random = new Random(System.currentTimeMillis());

    private static int scores[] = new int[5];
    private static String names[] = new String[5];
    private static int scoreCount = 0;
    private static boolean timerActive[] = new boolean[5];
    private static int timerDuration[] = new int[5];
    private static int timerRepeat[] = new int[5];

    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH;

    private static int keysNow;
    private static int keysPending;
    public static int heldKeys;
    private static int keyDigit;
    private static int leftKey;
    private static int rightKey;
    private static int backKey;
    private static boolean mirrored;
    private static Command plusCmd;
    private static Command minusCmd;
    private static char[] leftLabel;
    private static char[] rightLabel;
    private static char[] altLeftLabel;
    private static char[] altRightLabel;
    private static char[] okLabel;
    private static Sprite softSprite;
    private static int leftSoftIdx;
    private static int rightSoftIdx;
    private static int plusPriority;
    private static int minusPriority;
    private static final char emptyChars[] = "".toCharArray();
    private static int softBarHeight = 0;
    private static boolean restartPending;

    static TrackRaceView raceView = new TrackRaceView();
    public static int menuMode;
    public static int chosenSlot;
    private static long pausedAt;
    private static int readLen;
    private static boolean testLocalisation;
    private static int loadIndex;
    private static boolean loadBusy;
    private static int curPack;
    private static int dataPos;
    private static int packIds[];
    private static int packOffsets[];
    private static DataInputStream dataStream;
    private static byte copyBuffer[] = new byte[128];
    private static Hashtable stringCache = new Hashtable();
    private static String localeKeys[];
    private static String localeNames[];
    private static int localePacks[];
    private static int resourceIds[];
    private static int selectedLocale;
    private static String localStrings[] = new String[74];
    public static int screenState = 2;
    private static boolean confirmFlag;
    private static int nextState;
    private static int defaultNext = 1;
    private static String pendingMsg;
    private static int afterState;
    private static String overlayText;
    private static String targetUrl;
    private static Vector menuVector;
    private static int stateStack[] = new int[10];
    private static int stackDepth = 0;
    private static String mainMenu[];
    private static String modeItems[];
    private static String slotItems[];
    private static String afterRaceItems[];
    private static String confirmItems[];
    private static String pauseItems[];
    private static String optionItems[];
    private static int menuWidth;
    private static int popupX;
    private static int popupY;
    private static int popupBaseX;
    private static int popupBaseY;
    private static int animTime;
    private static int contentX;
    private static int contentY;
    private static Sprite bgSprite;
    private static Sprite currentFrame;
    private static Sprite frames[];
    private static Sprite barLeft;
    private static Sprite barFill;
    private static Sprite barEnd;
    private static Sprite barHead;
    private static int frameTotal;
    private static int frameMax;
    private static int frameIndex;
    static byte trackMedals[] = { -1, -1, -1, -1, -1, -1, -1 };
    static byte trackCompleted[] = new byte[7];
    static byte trackUnlocked[] = new byte[7];
    static byte vehicleUnlocked[] = new byte[6];
    static int careerTrack = 0;
    private static int savedSlot = -1;
    private static int loadTick;

    // --- Menu/UI state ---
    private static Sprite backdrop = null;
    private static Sprite topBar = null;
    private static Sprite tileSprite = null;
    private static Sprite rowSprite = null;
    private static Sprite rowIcons[] = null;
    private static Sprite cardIcons[] = null;
    private static Sprite medalIcons[] = null;
    private static Sprite arrowSprite = null;
    private static Sprite panelSprite = null;
    private static Sprite barFillSprite = null;
    private static Sprite barBase = null;
    private static Sprite lockedIcon = null;
    private static Sprite lockedBadge = null;
    private static Sprite lockOverlay = null;
    private static Sprite headerSprite = null;
    private static Sprite arrowIcon = null;
    private static int selIdx = 0;              // selection index (per context)

    private static FontRenderer textFont;
    private static FontRenderer titleFont;
    private static FontRenderer menuFont;
    private static FontRenderer labelFont;

    private static int codeAcc = 0;

    private static boolean confirmingReset;
    private static boolean resetDone;

    private static boolean titleKeyPressed = false;
    private static boolean allUnlocked;
    private static int vehicleIdx = 0;
    private static int trackIdx = 0;

    private static int statKeys[] = { 570360144, 570360145, 570360146, 570360147, 570360148 };

    private static String rankNames[] = { "C", "B", "A", "S" };

    private static int textW;
    private static int textH;
    private static char textLines[][];
    private static int visibleLines;
    private static int totalLines;
    private static int scrollPos;
    private static Sprite pendingSprite;
    private static String menuItems[];
    private static int menuValues[];
    private static int timerValue;
    private static int popupMode;
    private static int pct;
    private static char headerText[];
    private static char footerText[];
    private static int boxX;
    private static int boxY;
    private static int boxW;
    private static int boxH;
    private static int boxFlags;
    private static boolean popupActive;
    private static int layoutOut[] = new int[2];
    private static int selItem;
    private static int scrollOff;
    private static char wrapped[][];
    private static int visibleRows;
    private static int pageCount;
    private static int scrollTop;

    private static boolean needsRedraw = true;

    protected Sprite()
    {
    }

    protected Sprite(byte abyte0[])
    {
        loadImage(abyte0, 0);
    }

    protected Sprite(Sprite sprite, int i, int j, int k, int l)
    {
        width = k;
        height = l;
        image = sprite.image;
        srcX = i;
        srcY = j;
        flags = 0x80000001;
    }

    // --- Sprite image loading ---
    public final void loadImage(byte bytes[], int flagBit)
    {
        if (image == null)
        {
            image = Image.createImage(bytes, 0, bytes.length);
            width = image.getWidth();
            height = image.getHeight();
        }
        flags |= 1 << flagBit;
    }

    // Draw sprite at top-left with the default transform
    public final void draw(Graphics g, int destX, int destY)
    {
        draw(g, destX, destY, 20, anchor);
    }

    // Draw sprite with custom anchor
    public final void draw(Graphics g, int destX, int destY, int anchorFlags)
    {
        draw(g, destX, destY, anchorFlags, 0);
    }

    // Draw sprite with anchor and transform
    public final void draw(Graphics g, int destX, int destY, int anchorFlags, int transform)
    {
        if ((flags & 0x80000000) == 0 && transform == 0)
        {
            g.drawImage(image, destX, destY, anchorFlags);
            return;
        }
        drawRegion(g, image, srcX, srcY, width, height, transform, destX, destY, anchorFlags);
    }

    // Draw a horizontal strip of the sprite image
    public final void draw(Graphics g, int srcFrameX, int frameWidth,
                           int frameHeight, int transform, int destX, int destY,
                           int anchorFlags)
    {
        drawRegion(g, image, srcFrameX, 0, frameWidth, frameHeight, transform, destX,
                   destY, anchorFlags);
    }

    // Scale sprite with optional pre-scaled images
    public final void scale(int targetScale, boolean horizontal)
    {
        scale(targetScale, horizontal, 0);
    }

    public final void scale(int targetScale, boolean horizontal,
                            int numLevels)
    {
        if (targetScale > 1536)
        {
            targetScale = 1536;
        }
        if (numLevels > 0)
        {
            scaleIndex = (numLevels * targetScale + 768) / 1536 - 1;
            if (scaleIndex < 0)
            {
                scaledWidth = 0;
                scaledHeight = 0;
                return;
            }
            if (scaleIndex >= numLevels)
            {
                scaleIndex = numLevels - 1;
            }
            scaledWidth = scaledImages[scaleIndex].getWidth();
            scaledHeight = scaledImages[scaleIndex].getHeight();
            return;
        }
        if (numLevels < 0)
        {
            // scale at runtime using the pixel cache
            if (pixelCache == null)
            {
                pixelCache = new int[width * height];
                image.getRGB(pixelCache, 0, width, srcX, srcY, width, height);
            }
            if (horizontal)
            {
                int cx = (width >> 1) - 1;
                for (int row = 0; row < height; row++)
                {
                    int left = row * width;
                    int right = left + width - 1;
                    int mid = left + cx;
                    int l = left;
                    int r = right;
                    while (l < mid)
                    {
                        int tmp = pixelCache[l];
                        pixelCache[l] = pixelCache[r];
                        pixelCache[r] = tmp;
                        l++;
                        r--;
                    }
                }
            }
            scaledWidth = (width * targetScale) >> 10;
            scaledHeight = (height * targetScale) >> 10;
            resample(pixelCache, width, height, dstPixels, scaledWidth,
                     scaledHeight, scaledWidth, 0, 0);
            return;
        }
        // scale at runtime from the image
        image.getRGB(srcPixels, 0, width, srcX, srcY, width, height);
        if (horizontal)
        {
            int cx = (width >> 1) - 1;
            for (int row = 0; row < height; row++)
            {
                int left = row * width;
                int right = left + width - 1;
                int mid = left + cx;
                int l = left;
                int r = right;
                while (l < mid)
                {
                    int tmp = srcPixels[l];
                    srcPixels[l] = srcPixels[r];
                    srcPixels[r] = tmp;
                    l++;
                    r--;
                }
            }
        }
        scaledWidth = (width * targetScale) >> 10;
        scaledHeight = (height * targetScale) >> 10;
        resample(srcPixels, width, height, dstPixels, scaledWidth,
                 scaledHeight, scaledWidth, 0, 0);
    }

    // Nearest-neighbour resampling in 16.16 fixed point.
    // The sign of the destination size selects the row step; the last two arguments are not used.
    private static void resample(int srcPix[], int srcW, int srcH,
                                 int dstPix[], int dstScaledW, int dstScaledH,
                                 int dstStride, int padX, int padY)
    {
        int srcRemY = 0;
        int idxAdj = 0;
        if (dstScaledW != 0 && dstScaledH != 0)
        {
            int absDstW = Math.abs(dstScaledW);
            int absDstH = Math.abs(dstScaledH);
            int srcStepX = (srcW << 16) / absDstW;
            int srcStepY = (srcH << 16) / absDstH;
            if (dstScaledW > 0 && dstScaledH > 0)
            {
                idxAdj = dstStride - absDstW;
            }
            else if (dstScaledW > 0 && dstScaledH < 0)
            {
                idxAdj = -dstStride - absDstW;
            }
            else if (dstScaledW < 0 && dstScaledH > 0)
            {
                idxAdj = dstStride + absDstW;
            }
            else if (dstScaledW < 0 && dstScaledH < 0)
            {
                idxAdj = -dstStride + absDstW;
            }
            int srcRow = 0;
            int dstIdx = 0;
            for (int row = 0; row < absDstH; row++)
            {
                int srcPos = srcRow << 16;
                for (int col = 0; col < absDstW; col++)
                {
                    dstPix[dstIdx] = srcPix[srcPos >> 16];
                    dstIdx++;
                    srcPos += srcStepX;
                }
                dstIdx += idxAdj;
                int stepY = srcRemY + srcStepY;
                srcRow += (stepY >> 16) * srcW;
                srcRemY = stepY & 0xFFFF;
            }
        }
    }

    // Draw sprite at pre-computed scale
    public final void drawScaled(Graphics g, int destX, int destY)
    {
        if (scaledWidth == width && scaledHeight == height)
        {
            draw(g, destX, destY);
            return;
        }
        g.drawRGB(dstPixels, 0, scaledWidth, destX, destY,
                  scaledWidth, scaledHeight, true);
    }

    // Draw sprite at pre-computed scale, centered horizontally
    public final void drawScaledCentered(Graphics g, int centerX, int bottomY)
    {
        drawScaledCentered(g, centerX, bottomY, 0);
    }

    public final void drawScaledCentered(Graphics g, int centerX, int bottomY,
                                         int numLevels)
    {
        int drawX = centerX - (scaledWidth >> 1);
        int drawY = bottomY - scaledHeight;
        if (numLevels > 0)
        {
            if (scaleIndex >= 0)
            {
                g.drawImage(scaledImages[scaleIndex], drawX, drawY, 0);
            }
        }
        else
        {
            if (scaledWidth == width && scaledHeight == height)
            {
                draw(g, drawX, drawY);
                return;
            }
            g.drawRGB(dstPixels, 0, scaledWidth, drawX, drawY,
                      scaledWidth, scaledHeight, true);
        }
    }

    // Reset scale to original size
    public final void reset()
    {
        loadScaled(0, 0);
    }

    // Create scaled-down copies of the sprite image
    public final void loadScaled(int targetScale, int numLevels)
    {
        if (numLevels > 0)
        {
            srcPixels = new int[width * height];
            dstPixels = new int[((width * 1536) >> 10) * ((height * 1536) >> 10)];
            image.getRGB(srcPixels, 0, width, 0, 0, width, height);
            scaledImages = new Image[numLevels];
            for (int i = 1; i <= numLevels; i++)
            {
                int scaleFraction = ((i * 1536) / numLevels);
                int newW = Math.max(1, width * scaleFraction >> 10);
                int newH = Math.max(1, height * scaleFraction >> 10);
                scaledWidth = newW;
                scaledHeight = newH;
                image.getRGB(srcPixels, 0, width, 0, 0, width, height);
                resample(srcPixels, width, height, dstPixels, scaledWidth,
                         scaledHeight, scaledWidth, 0, 0);
                scaledImages[i - 1] = Image.createRGBImage(dstPixels,
                                      scaledWidth, scaledHeight, true);
            }
            dstPixels = null;
            srcPixels = null;
            image = null;
            return;
        }
        if (numLevels < 0)
        {
            // build pixel cache for runtime scaling
            pixelCache = new int[width * height];
            image.getRGB(pixelCache, 0, width, 0, 0, width, height);
        }
    }

    // Returns the sprite width
    public final int getWidth()
    {
        return width;
    }

    // Returns the sprite height
    public final int getHeight()
    {
        return height;
    }

    private static void drawRegion(Graphics g, Image img, int x, int y, int w, int h,
                                   int transform, int destX, int destY, int anchor)
    {
        g.drawRegion(img, x, y, w, h, transform, destX, destY, anchor);
    }

    // Creates the game canvas and applies its size
    public static GameCanvas createCanvas()
    {
        gameCanvas = new GameCanvas();
        display = Display.getDisplay(midlet);
        canvasVariance = Integer.parseInt(midlet.getTrimmedProperty("Glu-Canvas-Variance", "0"));
        setScreenSize(gameCanvas.getWidth(), gameCanvas.getHeight());
        return gameCanvas;
    }

    private static void saveSettings()
    {
        try
        {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream(512);
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            dataoutputstream.writeBoolean(sfxOn);
            if (!demoEnabled)
            {
                writeSettings(dataoutputstream);
            }
            for (int i = 512 - bytearrayoutputstream.size(); i-- > 0;)
            {
                bytearrayoutputstream.write(0);
            }
            bytearrayoutputstream.close();
            writeSaveRecord(0, 1, bytearrayoutputstream.toByteArray());
        }
        catch (IOException _ex) { }
    }

    public static void setScreenSize(int newW, int newH)
    {
        int adjH = newH + canvasVariance;
        if (doubleBuffer && (adjH > screenHeight || newW > screenWidth))
        {
            bufferImage = null;
            bufferImage = Image.createImage(newW, adjH);
        }
        clipWidth = 352;
        clipHeight = 416;
        screenWidth = 176;
        screenHeight = 204;
    }

    // Static game loop: manages the main loop thread, input, and rendering
    public static void gameLoop()
    {
        Thread thisThread = Thread.currentThread();
        synchronized (gameCanvas)
        {
            while (loopThread != null)
            {
                if (gameThread != thisThread)
                {
                    return;
                }
                try
                {
                    Thread.sleep(100L);
                }
                catch (InterruptedException _ex) { }
            }
            loopThread = thisThread;
        }
        while (gameThread == loopThread)
        {
            pendingBlit = false;
            try
            {
                long now;
                long elapsed;
                while ((elapsed = (now = System.currentTimeMillis()) - frameStart) < 10L)
                {
                }
                frameStart = now;
                if (idleThreshold > 0 && elapsed > idleThreshold)
                {
                    pauseGame(false);
                }
                if (elapsed > 1000L)
                {
                    elapsed = frameTime;
                }
                frameTime = elapsed;
                if (stopped)
                {
                    try
                    {
                        Thread.sleep(100L);
                    }
                    catch (InterruptedException _ex) { }
                }
                else
                {
                    synchronized (midlet)
                    {
                        keysNow = keysPending;
                        keysPending = 0;
                        int delta = (int) elapsed;
                        boolean anyKey = keysNow != 0;
                        int prevPopupMode = popupMode;
                        boolean backPressed = isKeyDown(8388608);
                        boolean selectPressed = isKeyDown(16777216) || isKeyDown(32768);
                        int newState = 0;
                        popupX = contentX;
                        popupY = contentY;
                        if (screenState >= 100)
                        {
                            if (demoEnabled)
                            {
                                demoElapsed += delta;
                                if (demoTimeLimit > 0 && demoElapsed > demoTimeLimit)
                                {
                                    overlayText = timeExpiredPrompt;
                                }
                            }
                            boolean softRight = isKeyDown(2097152);
                            switch (screenState)
                            {
                                case 100:
                                    newState = 101;
                                    break;
                                case 101:
                                    if (!softRight && !restartPending)
                                    {
                                        raceView.update();
                                        break;
                                    }
                                    pushScreenState();
                                    newState = 32;
                                    pausedAt = System.currentTimeMillis();
                                    break;
                                default:
                                    break;
                            }
                        }
                        else
                        {
                            if (backPressed && stackDepth > 0)
                            {
                                newState = 1;
                            }
                            if (selectPressed)
                            {
                                switch (screenState)
                                {
                                    case 44:
                                        loadMenuSprites();
                                        if (menuMode == 0)
                                        {
                                            if (demoMode != 1 && demoMode != 2)
                                            {
                                                if (raceView.unlockPending)
                                                {
                                                    raceView.unlockPending = false;
                                                    if (raceView.trackIndex == 6)
                                                    {
                                                        newState = 48;
                                                    }
                                                    else if (raceView.trackIndex == 5)
                                                    {
                                                        newState = 43;
                                                    }
                                                    else
                                                    {
                                                        newState = 46;
                                                    }
                                                }
                                                else
                                                {
                                                    newState = 43;
                                                }
                                            }
                                            else
                                            {
                                                newState = 56;
                                            }
                                        }
                                        else
                                        {
                                            newState = 51;
                                        }
                                        break;
                                    case 45:
                                        newState = 43;
                                        break;
                                    case 46:
                                        newState = 45;
                                        break;
                                    case 48:
                                        newState = 22;
                                        break;
                                    default:
                                        break;
                                }
                                if (newState != 0)
                                {
                                    pushScreenState();
                                }
                                switch (screenState)
                                {
                                    case 24:
                                        newState = 22;
                                        break;
                                    case 33:
                                    {
                                        String yes = getLocalizedString(570360262);
                                        String chosen = null;
                                        if (popupMode == 1)
                                        {
                                            chosen = menuItems[selItem];
                                        }
                                        newState = (confirmFlag = yes.equals(chosen)) ? nextState : defaultNext;
                                        break;
                                    }
                                    case 34:
                                        newState = 30;
                                        break;
                                    case 35:
                                        newState = 39;
                                        break;
                                    case 36:
                                        afterState = 39;
                                        newState = 35;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // Finite state machine: process current screenState
                            switch (screenState)
                            {
                                case 2:
                                    screenState = 3;
                                    break;
                                case 3:
                                {
                                    try
                                    {
                                        DataInputStream in;
                                        resourceIds = new int[(in = openResource(538182060)).readInt()];
                                        for (int i = 0; i < resourceIds.length; i++)
                                        {
                                            resourceIds[i] = in.readInt();
                                        }
                                        int localeCount;
                                        localeKeys = new String[localeCount = in.readUnsignedByte()];
                                        localeNames = new String[localeCount];
                                        localePacks = new int[localeCount];
                                        for (int i = 0; i < localeCount; i++)
                                        {
                                            localeKeys[i] = in.readUTF();
                                            localeNames[i] = in.readUTF();
                                            localePacks[i] = in.readInt();
                                        }
                                    }
                                    catch (IOException _ex) { }
                                    version = midlet.getTrimmedProperty("MIDlet-Version", "0.0.0");
                                    leftKey = Integer.parseInt(midlet.getTrimmedProperty("Glu-Left-Key-Code", String.valueOf(21)));
                                    rightKey = Integer.parseInt(midlet.getTrimmedProperty("Glu-Right-Key-Code", String.valueOf(22)));
                                    backKey = Integer.parseInt(midlet.getTrimmedProperty("Glu-Back-Key-Code", String.valueOf(-8)));
                                    setupSoftKeys(parseBoolean(midlet.getTrimmedProperty("Glu-Softkey-Reverse", null)));
                                    setupSoftKeys(mirrored || Integer.parseInt(midlet.getTrimmedProperty("ms-skPos", "0")) == 1);
                                    if (demoEnabled = parseBoolean(midlet.getTrimmedProperty("Glu-Demo-Enabled", null)))
                                    {
                                        demoUrl = midlet.getTrimmedProperty("Glu-Demo-URL", null);
                                        demoText = midlet.getTrimmedProperty("Glu-Demo-Text", null);
                                        demoMenu = midlet.getTrimmedProperty("Glu-Demo-Menu", null);
                                        demoPlayLimit = Integer.parseInt(midlet.getTrimmedProperty("Glu-Demo-Play-Limit", "0"));
                                        demoTimeLimit = Integer.parseInt(midlet.getTrimmedProperty("Glu-Demo-Time-Limit", "0"));
                                        Integer.parseInt(midlet.getTrimmedProperty("Glu-Demo-Game-Limit", "0"));
                                        // the info text has three '~'-separated parts; the middle one depends on the play limit
                                        String info;
                                        int firstSep = (info = midlet.getTrimmedProperty("Glu-Demo-Info-Text", "")).indexOf('~') + 1;
                                        int secondSep = info.indexOf('~', firstSep);
                                        int lastSep = info.lastIndexOf('~');
                                        demoInfo = info.substring(0, firstSep - 1);
                                        if (demoPlayLimit != 0)
                                        {
                                            demoInfo = demoInfo + info.substring(firstSep, secondSep);
                                        }
                                        else
                                        {
                                            demoInfo = demoInfo + info.substring(secondSep + 1, lastSep);
                                        }
                                        demoInfo = demoInfo + info.substring(lastSep + 1);
                                        playExpiredText = midlet.getTrimmedProperty("Glu-Demo-Play-Expired-Text", null);
                                        timeExpiredPrompt = midlet.getTrimmedProperty("Glu-Demo-Time-Expired-Prompt-Text", null);
                                        midlet.getTrimmedProperty("Glu-Demo-Time-Expired-URL-Text", null);
                                        upgradePrompt = midlet.getTrimmedProperty("Glu-Demo-Upgrade-Prompt-Text", null);
                                        upgradeUrl = midlet.getTrimmedProperty("Glu-Demo-Upgrade-URL-Text", null);
                                        midlet.getTrimmedProperty("Glu-Demo-Unavailable-Text", null);
                                    }
                                    if ((upSellUrl = midlet.getTrimmedProperty("ms-upSellUrl", null)) == null)
                                    {
                                        upSell = 0;
                                    }
                                    else
                                    {
                                        upSell = Integer.parseInt(midlet.getTrimmedProperty("ms-upSell", "0"));
                                    }
                                    if ((msDemoUrl = midlet.getTrimmedProperty("ms-demoUrl", null)) == null)
                                    {
                                        demoMode = 0;
                                    }
                                    else
                                    {
                                        demoMode = Integer.parseInt(midlet.getTrimmedProperty("ms-demoMode", "0"));
                                    }
                                    uSup = Integer.parseInt(midlet.getTrimmedProperty("ms-uSup", "0"));
                                    dSup = Integer.parseInt(midlet.getTrimmedProperty("ms-dSup", "0"));
                                    ignoreNotify = parseBoolean(midlet.getTrimmedProperty("Glu-Ignore-Notify", null));
                                    upsell = midlet.getTrimmedProperty("Glu-Upsell", "0");
                                    upsellUrl = midlet.getTrimmedProperty("Glu-Upsell-URL", null);
                                    parseBoolean(midlet.getTrimmedProperty("Glu-No-Vibration", null));
                                    noSettings = parseBoolean(midlet.getTrimmedProperty("Glu-No-Settings", null));
                                    doubleBuffer = parseBoolean(midlet.getTrimmedProperty("Glu-Use-Double-Buffer", null));
                                    parseBoolean(midlet.getTrimmedProperty("Glu-Cheats-Enable", null));
                                    testLocalisation = parseBoolean(midlet.getTrimmedProperty("Glu-Test-Localisation", null));
                                    idleThreshold = Integer.parseInt(midlet.getTrimmedProperty("Glu-Idle-Threshold", "0"));
                                    setLocale(midlet.getTrimmedProperty("Glu-Locale", null));
                                    setScreenSize(gameCanvas.getWidth(), gameCanvas.getHeight());
                                    boolean settingsLoaded = false;
                                    if (hasRecord(0))
                                    {
                                        try
                                        {
                                            byte[] data = readSaveRecord(0, 1);
                                            DataInputStream in;
                                            sfxOn = (in = new DataInputStream(new ByteArrayInputStream(data))).readBoolean();
                                            readSettings(in);
                                            settingsLoaded = true;
                                        }
                                        catch (IOException _ex)
                                        {
                                            deleteRecordStore(0);
                                            throw new RuntimeException("Control:  Could not load settings");
                                        }
                                    }
                                    if (!settingsLoaded)
                                    {
                                        sfxOn = true;
                                        resetScores(defaultName);
                                    }
                                    if (demoEnabled)
                                    {
                                        if (hasRecord(2))
                                        {
                                            byte[] data = readSaveRecord(2, 1);
                                            demoPlaysLeft = data[0];
                                        }
                                        else
                                        {
                                            demoPlaysLeft = demoPlayLimit;
                                        }
                                    }
                                    boolean progressLoaded = false;
                                    if (hasRecord(1))
                                    {
                                        try
                                        {
                                            byte[] data = readSaveRecord(1, 1);
                                            DataInputStream in;
                                            (in = new DataInputStream(new ByteArrayInputStream(data))).readFully(trackMedals);
                                            in.readFully(trackCompleted);
                                            in.readFully(trackUnlocked);
                                            in.readFully(vehicleUnlocked);
                                            careerTrack = in.readByte();
                                            savedSlot = in.readByte();
                                            progressLoaded = true;
                                        }
                                        catch (IOException _ex)
                                        {
                                            deleteRecordStore(1);
                                            throw new RuntimeException("Control:  Could not load settings");
                                        }
                                    }
                                    if (!progressLoaded)
                                    {
                                        trackMedals = new byte[] { -1, -1, -1, -1, -1, -1, -1 };
                                        trackCompleted = new byte[7];
                                        trackUnlocked = new byte[7];
                                        vehicleUnlocked = new byte[6];
                                        careerTrack = 0;
                                        savedSlot = -1;
                                    }
                                    initPopup(0);
                                    loadFont(33554905, 50332153);
                                    textFont = new FontRenderer(33554865, 50332105);
                                    menuFont = titleFont = new FontRenderer(33554880, 50332079);
                                    labelFont = new FontRenderer(33554884, 50332084);
                                    newState = selectedLocale == -1 ? 4 : 5;
                                    break;
                                }
                                case 4:
                                {
                                    int next = 0;
                                    if (!anyKey)
                                    {
                                        newState = 0;
                                        break;
                                    }
                                    boolean okKey = isKeyDown(4194304);
                                    int keys = keysNow;
                                    int count = localeNames.length;
                                    if ((keys & 0x100) != 0)
                                    {
                                        selIdx = (selIdx + count - 1) % count;
                                    }
                                    else if ((keys & 0x80) != 0)
                                    {
                                        selIdx = (selIdx + count + 1) % count;
                                    }
                                    else if (okKey || selectPressed)
                                    {
                                        setLocale(localeKeys[selIdx]);
                                        next = 5;
                                    }
                                    newState = next;
                                    break;
                                }
                                case 5:
                                    loadResources(loadIdList(622068136));
                                    confirmItems = new String[] { getLocalizedString(570360253), getLocalizedString(570360262) };
                                    bgSprite = new Sprite(loadImageData(33554912));
                                    okLabel = getLocalizedString(570360242).toCharArray();
                                    altRightLabel = getLocalizedString(570360309).toCharArray();
                                    altLeftLabel = getLocalizedString(570360252).toCharArray();
                                    barLeft = new Sprite(loadImageData(570884545));
                                    barFill = new Sprite(loadImageData(570884528));
                                    barEnd = new Sprite(loadImageData(570884604));
                                    barHead = new Sprite(loadImageData(570884525));
                                    newState = 6;
                                    break;
                                case 6:
                                {
                                    int next = 0;
                                    if (anyKey)
                                    {
                                        // digits typed here form hidden codes that switch demo/upsell modes
                                        codeAcc = codeAcc * 10 % 100000 + keyDigit;
                                        if (codeAcc == 13791)
                                        {
                                            demoMode = 1;
                                            msDemoUrl = "http://www.publisher.example";
                                        }
                                        else if (codeAcc == 13792)
                                        {
                                            demoMode = 2;
                                            msDemoUrl = "http://www.publisher.example";
                                        }
                                        else if (codeAcc == 13793)
                                        {
                                            upSell = 1;
                                            upSellUrl = "http://www.publisher.example";
                                        }
                                        else if (codeAcc == 13794)
                                        {
                                            upSell = 2;
                                            upSellUrl = "http://www.publisher.example";
                                        }
                                        else if (codeAcc == 13796)
                                        {
                                            demoMode = dSup;
                                            upSell = uSup;
                                            msDemoUrl = "http://www.publisher.example";
                                            upSellUrl = "http://www.publisher.example";
                                        }
                                        boolean okKey = isKeyDown(4194304);
                                        int keys = keysNow;
                                        if ((keys & 0x100) == 0 && (keys & 0x80) == 0)
                                        {
                                            if (okKey || selectPressed)
                                            {
                                                next = 7;
                                            }
                                        }
                                        else
                                        {
                                            confirmFlag = !confirmFlag;
                                        }
                                    }
                                    newState = next;
                                    break;
                                }
                                case 7:
                                case 8:
                                    if (confirmFlag)
                                    {
                                        musicOn = true;
                                    }
                                    newState = 9;
                                    break;
                                case 9:
                                {
                                    animTime += Math.min(delta, 200);
                                    if (anyKey)
                                    {
                                        newState = 12;
                                        break;
                                    }
                                    if (animTime > 1500)
                                    {
                                        newState = 10;
                                        break;
                                    }
                                    int phase = animTime % 500 - 250;
                                    popupY = popupBaseY * (phase * phase) / 62500;
                                    popupX = screenWidth - popupBaseX + popupBaseX * (1500 - animTime) / 1500;
                                    currentFrame = frames[0];
                                    break;
                                }
                                case 10:
                                    if (anyKey)
                                    {
                                        newState = 12;
                                        break;
                                    }
                                    if (updateTimer(1, delta))
                                    {
                                        animTime++;
                                    }
                                    if (animTime < frames.length)
                                    {
                                        currentFrame = frames[animTime];
                                        break;
                                    }
                                    newState = 11;
                                    break;
                                case 11:
                                    if (!anyKey && !updateTimer(1, delta))
                                    {
                                        break;
                                    }
                                    newState = 12;
                                    break;
                                case 12:
                                    if (threads[0] == null)
                                    {
                                        newState = 13;
                                        break;
                                    }
                                    pct = (frameTotal + loadIndex) * 100 / (frameMax + 1);
                                    break;
                                case 13:
                                    if (!anyKey && !updateTimer(1, delta))
                                    {
                                        animTime += delta;
                                        break;
                                    }
                                    bgSprite = null;
                                    newState = 14;
                                    break;
                                case 14:
                                    if (prevPopupMode == 6)
                                    {
                                        newState = 14;
                                    }
                                    break;
                                case 21:
                                    newState = 47;
                                    break;
                                case 22:
                                {
                                    int next = 0;
                                    if (anyKey)
                                    {
                                        codeAcc = codeAcc * 10 % 10000 + keyDigit;
                                        if (codeAcc == 1379)
                                        {
                                            allUnlocked = true;
                                        }
                                        boolean okKey = isKeyDown(4194304);
                                        int keys = keysNow;
                                        int count = mainMenu.length > 10 ? 10 : mainMenu.length;
                                        if ((keys & 0x100) != 0)
                                        {
                                            selIdx = (selIdx + count - 1) % count;
                                        }
                                        else if ((keys & 0x80) != 0)
                                        {
                                            selIdx = (selIdx + 1) % count;
                                        }
                                        else if (okKey || selectPressed)
                                        {
                                            String item;
                                            if ((item = mainMenu[selIdx]).equals(getLocalizedString(570360179)))
                                            {
                                                menuMode = 0;
                                                if (savedSlot < 0)
                                                {
                                                    next = 41;
                                                }
                                                else
                                                {
                                                    chosenSlot = savedSlot;
                                                    raceView.vehicleIndex = 0;
                                                    next = 43;
                                                }
                                            }
                                            else if (item.equals(getLocalizedString(570360180)))
                                            {
                                                if (demoMode != 1 && demoMode != 2)
                                                {
                                                    menuMode = 1;
                                                    next = 41;
                                                }
                                            }
                                            else if (item.equals(getLocalizedString(570360181)))
                                            {
                                                menuMode = 2;
                                                next = 40;
                                            }
                                            else if (item.equals(getLocalizedString(570360175)))
                                            {
                                                next = 28;
                                            }
                                            else if (item.equals(getLocalizedString(570360159)))
                                            {
                                                next = 24;
                                            }
                                            else if (item.equals(getLocalizedString(570360171)))
                                            {
                                                next = 27;
                                            }
                                            else if (item.equals(getLocalizedString(570360173)))
                                            {
                                                next = 28;
                                            }
                                            else if (item.equals(getLocalizedString(570360174)))
                                            {
                                                next = 29;
                                            }
                                            else if (item.equals(getLocalizedString(0)))
                                            {
                                                next = 37;
                                            }
                                            else if (item.equals(getLocalizedString(570360184)))
                                            {
                                                next = 50;
                                            }
                                            else if (demoEnabled && item.equals(demoMenu))
                                            {
                                                afterState = 1;
                                                next = 35;
                                            }
                                            else if (item.equals(getLocalizedString(570360185)))
                                            {
                                                if (upSell == 2)
                                                {
                                                    stopMusic();
                                                    targetUrl = upSellUrl;
                                                    next = 38;
                                                }
                                                else if (upSell == 1)
                                                {
                                                    next = 52;
                                                }
                                            }
                                            else if (item.startsWith(getLocalizedString(570360188)))
                                            {
                                                if (demoMode == 2)
                                                {
                                                    stopMusic();
                                                    targetUrl = msDemoUrl;
                                                    next = 38;
                                                }
                                                else if (demoMode == 1)
                                                {
                                                    next = 58;
                                                }
                                            }
                                            else if (item.startsWith(getLocalizedString(570360189)))
                                            {
                                                next = 55;
                                            }
                                            else
                                            {
                                                pendingMsg = getLocalizedString(570360168);
                                                nextState = 39;
                                                next = 33;
                                            }
                                        }
                                    }
                                    newState = next;
                                    break;
                                }
                                case 27:
                                {
                                    int next = 0;
                                    if (anyKey)
                                    {
                                        boolean okKey = isKeyDown(4194304);
                                        boolean softRight = isKeyDown(2097152);
                                        int keys = keysNow;
                                        if (!confirmingReset && !resetDone)
                                        {
                                            if ((keys & 0x100) != 0)
                                            {
                                                selIdx = (selIdx + optionItems.length - 1) % optionItems.length;
                                            }
                                            else if ((keys & 0x80) != 0)
                                            {
                                                selIdx = (selIdx + 1) % optionItems.length;
                                            }
                                            else if ((keys & 0x40) == 0 && (keys & 0x20) == 0)
                                            {
                                                if (okKey || selectPressed)
                                                {
                                                    String item;
                                                    if ((item = optionItems[selIdx]).startsWith(getLocalizedString(570360160)))
                                                    {
                                                        toggleSetting(0);
                                                    }
                                                    else if (item.startsWith(getLocalizedString(570360165)))
                                                    {
                                                        toggleSetting(1);
                                                    }
                                                    else if (item.startsWith(getLocalizedString(570360172)))
                                                    {
                                                        confirmingReset = true;
                                                    }
                                                }
                                            }
                                            else
                                            {
                                                String item;
                                                if ((item = optionItems[selIdx]).startsWith(getLocalizedString(570360160)))
                                                {
                                                    toggleSetting(0);
                                                }
                                                else if (item.startsWith(getLocalizedString(570360165)))
                                                {
                                                    toggleSetting(1);
                                                }
                                            }
                                        }
                                        else if (confirmingReset)
                                        {
                                            if ((keys & 0x40) == 0 && (keys & 0x20) == 0)
                                            {
                                                if (okKey || selectPressed)
                                                {
                                                    if (confirmFlag)
                                                    {
                                                        // reset all progress
                                                        trackMedals = new byte[] { -1, -1, -1, -1, -1, -1, -1 };
                                                        trackCompleted = new byte[7];
                                                        trackUnlocked = new byte[7];
                                                        vehicleUnlocked = new byte[6];
                                                        trackUnlocked[0] = 1;
                                                        vehicleUnlocked[0] = 1;
                                                        careerTrack = 0;
                                                        savedSlot = -1;
                                                        saveProgress();
                                                        resetDone = true;
                                                    }
                                                    confirmingReset = false;
                                                    confirmFlag = false;
                                                }
                                            }
                                            else
                                            {
                                                confirmFlag = !confirmFlag;
                                            }
                                        }
                                        else if (resetDone)
                                        {
                                            resetDone = false;
                                            newState = 0;
                                            break;
                                        }
                                        if (softRight)
                                        {
                                            if (confirmingReset)
                                            {
                                                confirmingReset = false;
                                                confirmFlag = false;
                                            }
                                            else
                                            {
                                                next = 22;
                                            }
                                        }
                                    }
                                    newState = next;
                                    break;
                                }
                                case 28:
                                case 52:
                                case 58:
                                {
                                    int next = 0;
                                    if (anyKey)
                                    {
                                        boolean softRight = isKeyDown(2097152);
                                        int keys = keysNow;
                                        if ((keys & 0x100) != 0)
                                        {
                                            if (scrollPos > 0)
                                            {
                                                scrollPos--;
                                            }
                                        }
                                        else if ((keys & 0x80) != 0 && scrollPos < totalLines - visibleLines)
                                        {
                                            scrollPos++;
                                        }
                                        if (softRight)
                                        {
                                            next = 1;
                                        }
                                    }
                                    newState = next;
                                    break;
                                }
                                case 29:
                                {
                                    int next = 0;
                                    if (anyKey)
                                    {
                                        boolean softRight = isKeyDown(2097152);
                                        int keys = keysNow;
                                        if ((keys & 0x100) != 0)
                                        {
                                            if (scrollPos > 0)
                                            {
                                                scrollPos--;
                                            }
                                        }
                                        else if ((keys & 0x80) != 0 && scrollPos < totalLines - visibleLines)
                                        {
                                            scrollPos++;
                                        }
                                        if (softRight)
                                        {
                                            next = 22;
                                        }
                                    }
                                    newState = next;
                                    break;
                                }
                                case 30:
                                    newState = 41;
                                    break;
                                case 31:
                                    insertScore(0, null);
                                    saveSettings();
                                    newState = 24;
                                    break;
                                case 32:
                                {
                                    int next = 0;
                                    if (anyKey)
                                    {
                                        boolean softRight = isKeyDown(2097152);
                                        boolean okKey = isKeyDown(4194304);
                                        int keys = keysNow;
                                        String item = pauseItems[selItem];
                                        if (pendingMsg == null)
                                        {
                                            if ((keys & 0x40) != 0 || (keys & 0x20) != 0)
                                            {
                                                if (item.startsWith(getLocalizedString(570360160)))
                                                {
                                                    toggleSetting(0);
                                                }
                                                else if (item.startsWith(getLocalizedString(570360165)))
                                                {
                                                    toggleSetting(1);
                                                }
                                            }
                                            if (okKey || selectPressed)
                                            {
                                                if (item.equals(getLocalizedString(570360178)))
                                                {
                                                    next = 100;
                                                }
                                                else if (item.equals(getLocalizedString(570360175)))
                                                {
                                                    next = 28;
                                                }
                                                else if (item.equals(getLocalizedString(570360171)))
                                                {
                                                    next = 27;
                                                }
                                                else if (item.equals(getLocalizedString(570360163)))
                                                {
                                                    pendingMsg = "";
                                                    confirmFlag = false;
                                                }
                                                else if (item.startsWith(getLocalizedString(570360160)))
                                                {
                                                    toggleSetting(0);
                                                }
                                                else if (item.startsWith(getLocalizedString(570360165)))
                                                {
                                                    toggleSetting(1);
                                                }
                                                else
                                                {
                                                    next = 101;
                                                }
                                                heldKeys = 0;
                                            }
                                        }
                                        else if ((keys & 0x40) == 0 && (keys & 0x20) == 0)
                                        {
                                            if (okKey || selectPressed)
                                            {
                                                pendingMsg = null;
                                                if (confirmFlag)
                                                {
                                                    if (demoMode != 1 && demoMode != 2)
                                                    {
                                                        next = 22;
                                                    }
                                                    else
                                                    {
                                                        next = 56;
                                                    }
                                                    raceView.releaseResources();
                                                }
                                            }
                                        }
                                        else
                                        {
                                            confirmFlag = !confirmFlag;
                                        }
                                        if (softRight)
                                        {
                                            next = 101;
                                        }
                                    }
                                    newState = next;
                                    break;
                                }
                                case 38:
                                    pendingUrl = targetUrl;
                                    newState = 39;
                                    break;
                                case 40:
                                {
                                    int next = 0;
                                    if (anyKey)
                                    {
                                        boolean okKey = isKeyDown(4194304);
                                        boolean softRight = isKeyDown(2097152);
                                        int keys = keysNow;
                                        int count = modeItems.length;
                                        if ((keys & 0x100) != 0)
                                        {
                                            selIdx = (selIdx + count - 1) % count;
                                        }
                                        else if ((keys & 0x80) != 0)
                                        {
                                            selIdx = (selIdx + count + 1) % count;
                                        }
                                        else if (!okKey && !selectPressed)
                                        {
                                            if (softRight)
                                            {
                                                next = 22;
                                            }
                                        }
                                        else if (demoMode != 1 && demoMode != 2)
                                        {
                                            String item;
                                            if ((item = modeItems[selIdx]).equals(getLocalizedString(570360182)))
                                            {
                                                menuMode = 3;
                                                next = 41;
                                            }
                                            else if (item.equals(getLocalizedString(570360183)))
                                            {
                                                menuMode = 4;
                                                next = 41;
                                            }
                                        }
                                    }
                                    newState = next;
                                    break;
                                }
                                case 41:
                                {
                                    int next = 0;
                                    if (anyKey)
                                    {
                                        boolean okKey = isKeyDown(4194304);
                                        boolean softRight = isKeyDown(2097152);
                                        int keys = keysNow;
                                        if ((keys & 0x40) == 0 && (keys & 0x20) == 0)
                                        {
                                            if (!okKey && !selectPressed)
                                            {
                                                if (softRight)
                                                {
                                                    next = 22;
                                                }
                                            }
                                            else
                                            {
                                                String item;
                                                if ((item = slotItems[selIdx]).equals(getLocalizedString(570360154)))
                                                {
                                                    chosenSlot = 0;
                                                }
                                                else if (item.equals(getLocalizedString(570360155)))
                                                {
                                                    chosenSlot = 1;
                                                }
                                                if (menuMode == 0)
                                                {
                                                    if (demoMode == 1 || demoMode == 2)
                                                    {
                                                        careerTrack = 0;
                                                    }
                                                    savedSlot = chosenSlot;
                                                    raceView.vehicleIndex = 0;
                                                    next = 43;
                                                }
                                                else
                                                {
                                                    next = 42;
                                                }
                                            }
                                        }
                                        else
                                        {
                                            selIdx = 1 - selIdx;
                                        }
                                    }
                                    newState = next;
                                    break;
                                }
                                case 42:
                                {
                                    int next = 0;
                                    if (anyKey)
                                    {
                                        boolean okKey = isKeyDown(4194304);
                                        boolean softRight = isKeyDown(2097152);
                                        int keys = keysNow;
                                        int count = GameData.vehicleNames.length;
                                        if ((keys & 0x40) != 0)
                                        {
                                            vehicleIdx = (vehicleIdx + count - 1) % count;
                                        }
                                        else if ((keys & 0x20) != 0)
                                        {
                                            vehicleIdx = (vehicleIdx + 1) % count;
                                        }
                                        else if (!okKey && !selectPressed || vehicleUnlocked[vehicleIdx] != 1 && !allUnlocked)
                                        {
                                            if (softRight)
                                            {
                                                next = 22;
                                            }
                                        }
                                        else
                                        {
                                            raceView.vehicleIndex = vehicleIdx;
                                            next = 43;
                                        }
                                    }
                                    newState = next;
                                    break;
                                }
                                case 43:
                                {
                                    int next = 0;
                                    if (anyKey)
                                    {
                                        boolean okKey = isKeyDown(4194304);
                                        boolean softRight = isKeyDown(2097152);
                                        int keys = keysNow;
                                        int count = GameData.trackNames.length;
                                        if (menuMode != 0 && (keys & 0x40) != 0)
                                        {
                                            trackIdx = (trackIdx + count - 1) % count;
                                        }
                                        else if (menuMode != 0 && (keys & 0x20) != 0)
                                        {
                                            trackIdx = (trackIdx + 1) % count;
                                        }
                                        else if (!okKey && !selectPressed || trackUnlocked[trackIdx] != 1 && !allUnlocked)
                                        {
                                            if (softRight)
                                            {
                                                if (menuMode == 0)
                                                {
                                                    next = 22;
                                                }
                                                else
                                                {
                                                    next = 42;
                                                }
                                            }
                                        }
                                        else
                                        {
                                            stopMusic();
                                            player = null;
                                            raceView.trackIndex = trackIdx;
                                            raceView.weather = GameData.trackWeather[trackIdx];
                                            raceView.colorIndex = GameData.trackWeather[trackIdx];
                                            next = 49;
                                        }
                                    }
                                    newState = next;
                                    break;
                                }
                                case 47:
                                {
                                    int next = 0;
                                    if (anyKey || titleKeyPressed)
                                    {
                                        next = 22;
                                        if (titleKeyPressed)
                                        {
                                            titleKeyPressed = false;
                                        }
                                    }
                                    newState = next;
                                    break;
                                }
                                case 49:
                                {
                                    int next = 0;
                                    TrackRaceView.loadStep = loadTick++;
                                    try
                                    {
                                        raceView.loadStage();
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                    if (loadTick == 10)
                                    {
                                        next = 101;
                                        loadTick = 0;
                                        TrackRaceView.loadStep = 0;
                                    }
                                    newState = next;
                                    break;
                                }
                                case 50:
                                {
                                    int next = 0;
                                    if (anyKey)
                                    {
                                        boolean softRight = isKeyDown(2097152);
                                        boolean okKey = isKeyDown(4194304);
                                        int keys = keysNow;
                                        if ((keys & 0x40) == 0 && (keys & 0x20) == 0)
                                        {
                                            if (!okKey && !selectPressed)
                                            {
                                                if (softRight)
                                                {
                                                    next = 22;
                                                }
                                            }
                                            else if (confirmFlag)
                                            {
                                                next = 39;
                                            }
                                            else
                                            {
                                                next = 22;
                                            }
                                        }
                                        else
                                        {
                                            confirmFlag = !confirmFlag;
                                        }
                                    }
                                    newState = next;
                                    break;
                                }
                                case 51:
                                {
                                    int next = 0;
                                    if (anyKey)
                                    {
                                        boolean okKey = isKeyDown(4194304);
                                        int keys = keysNow;
                                        int count = afterRaceItems.length;
                                        if ((keys & 0x100) != 0)
                                        {
                                            selIdx = (selIdx + count - 1) % count;
                                        }
                                        else if ((keys & 0x80) != 0)
                                        {
                                            selIdx = (selIdx + count + 1) % count;
                                        }
                                        else if (okKey || selectPressed)
                                        {
                                            String item;
                                            if ((item = afterRaceItems[selIdx]).equals(getLocalizedString(570360149)))
                                            {
                                                next = 42;
                                            }
                                            else if (item.equals(getLocalizedString(570360150)))
                                            {
                                                next = 49;
                                            }
                                            else if (item.equals(getLocalizedString(570360163)))
                                            {
                                                next = 22;
                                            }
                                        }
                                    }
                                    newState = next;
                                    break;
                                }
                                case 53:
                                    if (anyKey)
                                    {
                                        int keys;
                                        if (((keys = keysNow) & 0x100) != 0)
                                        {
                                            selIdx = (selIdx + ((Object[]) null).length - 1) % ((Object[]) null).length;
                                        }
                                        else if ((keys & 0x80) != 0)
                                        {
                                            selIdx = (selIdx + 1) % ((Object[]) null).length;
                                        }
                                    }
                                    newState = 0;
                                    break;
                                case 55:
                                {
                                    int next = 0;
                                    if (anyKey)
                                    {
                                        boolean okKey = isKeyDown(4194304);
                                        boolean softRight = isKeyDown(2097152);
                                        if (!okKey && !selectPressed)
                                        {
                                            if (softRight)
                                            {
                                                next = 22;
                                            }
                                        }
                                        else
                                        {
                                            menuMode = 0;
                                            next = 41;
                                        }
                                    }
                                    newState = next;
                                    break;
                                }
                                case 56:
                                case 57:
                                {
                                    int next = 0;
                                    if (anyKey)
                                    {
                                        boolean okKey = isKeyDown(4194304);
                                        boolean softRight = isKeyDown(2097152);
                                        int keys = keysNow;
                                        if ((keys & 0x100) != 0)
                                        {
                                            if (scrollPos > 0)
                                            {
                                                scrollPos--;
                                            }
                                        }
                                        else if ((keys & 0x80) != 0 && scrollPos < totalLines - visibleLines)
                                        {
                                            scrollPos++;
                                        }
                                        if (demoMode == 1)
                                        {
                                            if (softRight)
                                            {
                                                if (screenState == 57)
                                                {
                                                    next = 39;
                                                }
                                                else
                                                {
                                                    next = 22;
                                                }
                                            }
                                        }
                                        else if (demoMode == 2)
                                        {
                                            if (!okKey && !selectPressed)
                                            {
                                                if (softRight)
                                                {
                                                    if (screenState == 57)
                                                    {
                                                        next = 39;
                                                    }
                                                    else
                                                    {
                                                        next = 22;
                                                    }
                                                }
                                            }
                                            else
                                            {
                                                stopMusic();
                                                targetUrl = msDemoUrl;
                                                next = 38;
                                            }
                                        }
                                    }
                                    newState = next;
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                        if (newState != 0)
                        {
                            setScreenState(newState);
                        }
                        // popup input handling
                        popup:
                        {
                            if (popupActive)
                            {
                                boolean popupKey = keysNow != 0;
                                boolean up = isKeyDown(256);
                                boolean down = isKeyDown(128);
                                switch (popupMode)
                                {
                                    case 1:
                                        if (up)
                                        {
                                            selectItem(selItem - 1);
                                        }
                                        else
                                        {
                                            if (!down)
                                            {
                                                break popup;
                                            }
                                            selectItem(selItem + 1);
                                        }
                                        if (selItem - scrollTop < visibleRows && selItem > scrollTop)
                                        {
                                            break popup;
                                        }
                                        break;
                                    case 2:
                                    case 5:
                                        break;
                                    case 4:
                                        if (!timerActive[0])
                                        {
                                            startTimer(0, timerValue);
                                            break popup;
                                        }
                                        if (!updateTimer(0, delta) && !popupKey)
                                        {
                                            break popup;
                                        }
                                        popupMode = 6;
                                        break popup;
                                    default:
                                        break popup;
                                }
                                if (up)
                                {
                                    scrollTop = Math.max(0, scrollTop - 1);
                                }
                                else if (down)
                                {
                                    scrollTop = Math.min(scrollTop + 1, pageCount - 1);
                                }
                            }
                        }
                    }
                    if (screenState == 39)
                    {
                        gameThread = null;
                        if (pendingUrl != null)
                        {
                            try
                            {
                                midlet.platformRequest(pendingUrl);
                                midlet.notifyDestroyed();
                            }
                            catch (Exception _ex) { }
                            midlet.notifyDestroyed();
                        }
                        else
                        {
                            midlet.notifyDestroyed();
                        }
                    }
                }
                if (!stopped)
                {
                    needDraw = true;
                    gameCanvas.repaint();
                    gameCanvas.serviceRepaints();
                }
                long sleepTime = 200L;
                if (noFrameCap == 0)
                {
                    sleepTime = Math.max(90L - elapsed, 0L);
                }
                totalTime += elapsed;
                if (sleepTime > 0L)
                {
                    try
                    {
                        Thread.sleep(sleepTime);
                    }
                    catch (InterruptedException _ex) { }
                }
                if (++frameCounter > 2)
                {
                    frameCounter = 0;
                    System.gc();
                }
            }
            catch (Exception _ex)
            {
                gameThread = null;
            }
        }
        loopThread = null;
    }

    public static void paint(Graphics g)
    {
        if (!needDraw)
        {
            return;
        }
        try
        {
            Graphics gfx;
            if (doubleBuffer && bufferImage != null)
            {
                gfx = bufferImage.getGraphics();
            }
            else
            {
                gfx = g;
            }
            if (fullRedraw)
            {
                resetClip(gfx);
                clearScreen(gfx);
                fullRedraw = false;
            }
            synchronized (midlet)
            {
                paintStage = "1";
                if (screenState < 100 && screenState != 32)
                {
                    paintStage = "3:" + screenState;
                    switch (screenState)
                    {
                        case 2:
                        case 3:
                        case 5:
                            resetClip(gfx);
                            clearScreen(gfx);
                            break;
                        case 4:
                            drawLocaleMenu(gfx);
                            fullRedraw = true;
                            break;
                        case 6:
                        {
                            gfx.setColor(0);
                            gfx.fillRect(0, 0, 176, 204);
                            int panelH = 4 + (lineHeight << 1) + (textFont.getHeight() << 2) + 20 + 2;
                            int y = 204 - panelH >> 1;
                            gfx.setColor(20110);
                            gfx.fillRect(17, y, 142, panelH);
                            gfx.setColor(37119);
                            y += 2;
                            gfx.fillRect(19, y, 138, lineHeight << 1);
                            int titleY = y + lineHeight;
                            drawString(gfx, getLocalizedString(570360274), 88, titleY, 3);
                            int boxTop = titleY + (2 + lineHeight);
                            gfx.setColor(11131647);
                            gfx.fillRect(19, boxTop, 138, (textFont.getHeight() << 2) + 20);
                            gfx.setColor(37119);
                            boxTop += 4;
                            gfx.drawRect(23, boxTop, 130, (textFont.getHeight() << 2) + 12);
                            int firstY = boxTop + 4;
                            int secondY = boxTop + (textFont.getHeight() << 1) + 8;
                            gfx.setColor(15646464);
                            gfx.fillRect(32, confirmFlag ? secondY : firstY, 112, textFont.getHeight() << 1);
                            gfx.setColor(20110);
                            gfx.drawRect(32, firstY, 112, textFont.getHeight() << 1);
                            gfx.setColor(20110);
                            gfx.drawRect(32, secondY, 112, textFont.getHeight() << 1);
                            textFont.drawString(gfx, getLocalizedString(570360253), 88, firstY + textFont.getHeight(), 0, 0, 176, 204, 3);
                            textFont.drawString(gfx, getLocalizedString(570360262), 88, secondY + textFont.getHeight(), 0, 0, 176, 204, 3);
                            fullRedraw = true;
                            break;
                        }
                        case 9:
                        case 10:
                        case 11:
                            fullRedraw = true;
                            if (currentFrame != null)
                            {
                                currentFrame.draw(gfx, popupX, popupY);
                            }
                            break;
                        case 12:
                            fullRedraw = true;
                            bgSprite.draw(gfx, contentX, contentY);
                            break;
                        case 13:
                        {
                            fullRedraw = true;
                            gfx.setColor(0);
                            bgSprite.draw(gfx, contentX, contentY);
                            // black bands that grow over time to wipe the splash image
                            int bandLines = (bgSprite.height * animTime << 2) / 1000 / 10 / 3 + 1;
                            for (int band = 0; band < 10; band++)
                            {
                                int w = bgSprite.width;
                                int bandY = popupY + bgSprite.height * band / 10;
                                for (int n = 0; n < bandLines; n++)
                                {
                                    gfx.drawLine(popupX, bandY + n, popupX + w, bandY + n);
                                }
                            }
                            break;
                        }
                        case 22:
                            drawMainMenu(gfx);
                            fullRedraw = true;
                            break;
                        case 27:
                            drawOptions(gfx);
                            fullRedraw = true;
                            break;
                        case 28:
                        {
                            int headerH = headerSprite.height;
                            gfx.setColor(0);
                            gfx.fillRect(0, 0, 176, 204);
                            drawPanel(gfx, getLocalizedString(570360175), 10, 17, 156, 170, 20);
                            drawTextBox(gfx, 16, 17 + (headerH + 10), 144, 170 - headerH - 20, true);
                            fullRedraw = true;
                            break;
                        }
                        case 29:
                        {
                            int headerH = headerSprite.height;
                            gfx.setColor(0);
                            gfx.fillRect(0, 0, 176, 204);
                            drawPanel(gfx, getLocalizedString(570360174), 15, 17, 146, 170, 20);
                            drawTextBox(gfx, 21, 17 + (headerH + 10), 134, 170 - headerH - 20, true);
                            fullRedraw = true;
                            break;
                        }
                        case 40:
                            drawModeMenu(gfx);
                            fullRedraw = true;
                            break;
                        case 41:
                        {
                            drawBackground(gfx);
                            int panelH = headerSprite.height + (textFont.getHeight() << 1) + (lineHeight << 1) + 15;
                            drawPanel(gfx, getLocalizedString(GameData.modeTitleIds[menuMode]), 10, 10, 156, panelH, 20);
                            int y = 10 + (headerSprite.height + 5);
                            gfx.setColor(11131647);
                            gfx.fillRect(15, y, 146, textFont.getHeight() << 1);
                            gfx.setColor(37119);
                            gfx.drawRect(15, y, 146, textFont.getHeight() << 1);
                            int labelY = y + textFont.getHeight();
                            textFont.drawString(gfx, getLocalizedString(570360129), 88, labelY, 0, 0, 176, 204, 3);
                            int rowY = labelY + (textFont.getHeight() + 5);
                            gfx.setColor(37119);
                            gfx.fillRect(15, rowY, 146, lineHeight << 1);
                            int textY = rowY + lineHeight;
                            drawString(gfx, slotItems[selIdx], 88, textY, 3);
                            arrowSprite.draw(gfx, 20, textY, 6);
                            arrowSprite.draw(gfx, 156 - arrowSprite.width, textY, 6, 2);
                            fullRedraw = true;
                            break;
                        }
                        case 42:
                        {
                            drawBackground(gfx);
                            drawPanel(gfx, getLocalizedString(GameData.modeTitleIds[menuMode]), 10, 10, 156, 180, 20);
                            int y = 10 + (headerSprite.height + 3);
                            gfx.setColor(11131647);
                            gfx.fillRect(15, y, 146, textFont.getHeight() << 1);
                            gfx.setColor(37119);
                            gfx.drawRect(15, y, 146, textFont.getHeight() << 1);
                            int rowY = y + textFont.getHeight();
                            arrowSprite.draw(gfx, 20, rowY, 6, 0);
                            arrowSprite.draw(gfx, 156, rowY, 10, 2);
                            textFont.drawString(gfx, getLocalizedString(570360134), 88, rowY, 0, 0, 176, 204, 3);
                            int iconY = rowY + (textFont.getHeight() + 3);
                            gfx.setColor(11131647);
                            gfx.fillRect(15, iconY, 146, panelSprite.height + 10);
                            gfx.setColor(37119);
                            gfx.drawRect(15, iconY, 146, panelSprite.height + 10);
                            iconY += 3;
                            panelSprite.draw(gfx, 88, iconY, 17);
                            rowIcons[vehicleIdx].draw(gfx, 88, iconY, 17);
                            if (vehicleUnlocked[vehicleIdx] != 1)
                            {
                                lockedIcon.draw(gfx, 88, iconY, 17);
                                lockOverlay.draw(gfx, 88, iconY + lockedIcon.height / 2, 3);
                            }
                            int statsY = iconY + (panelSprite.height + 10);
                            saveClip(gfx);
                            int labelH = menuFont.getHeight();
                            int rowH = labelH + barBase.height + 2;
                            gfx.setColor(11131647);
                            gfx.fillRect(15, statsY, 146, rowH * 3 + labelH + 2 + barFillSprite.height + 10);
                            gfx.setColor(37119);
                            gfx.drawRect(15, statsY, 146, rowH * 3 + labelH + 2 + barFillSprite.height + 10);
                            statsY += 3;
                            menuFont.drawString(gfx, "SPEED:", 29, statsY, 0, 0, 176, 204, 20);
                            barBase.draw(gfx, 29, statsY + labelH + 1);
                            menuFont.drawString(gfx, "JUMP JACKS:", 29, statsY + rowH, 0, 0, 176, 204, 20);
                            barBase.draw(gfx, 29, statsY + rowH + labelH + 1);
                            menuFont.drawString(gfx, "HANDLING:", 29, statsY + (rowH << 1), 0, 0, 176, 204, 20);
                            barBase.draw(gfx, 29, statsY + (rowH << 1) + labelH + 1);
                            menuFont.drawString(gfx, "ACCELERATION:", 29, statsY + rowH * 3, 0, 0, 176, 204, 20);
                            barBase.draw(gfx, 29, statsY + rowH * 3 + labelH + 1);
                            int barW = barBase.width;
                            int barH = barBase.height;
                            gfx.setClip(30, statsY + labelH + 2, GameData.vehicleStats[vehicleIdx * 4] * barW / 100, barH);
                            barFillSprite.draw(gfx, 30, statsY + labelH + 2);
                            gfx.setClip(30, statsY + rowH + labelH + 2, GameData.vehicleStats[vehicleIdx * 4 + 1] * barW / 100, barH);
                            barFillSprite.draw(gfx, 30, statsY + rowH + labelH + 2);
                            gfx.setClip(30, statsY + (rowH << 1) + labelH + 2, GameData.vehicleStats[vehicleIdx * 4 + 2] * barW / 100, barH);
                            barFillSprite.draw(gfx, 30, statsY + (rowH << 1) + labelH + 2);
                            gfx.setClip(30, statsY + rowH * 3 + labelH + 2, GameData.vehicleStats[vehicleIdx * 4 + 3] * barW / 100, barH);
                            barFillSprite.draw(gfx, 30, statsY + rowH * 3 + labelH + 2);
                            int nameY = statsY + (rowH * 3 + labelH + 2 + barFillSprite.height + 10);
                            restoreClip(gfx);
                            gfx.setColor(37119);
                            gfx.fillRect(15, nameY, 146, lineHeight << 1);
                            gfx.setColor(37119);
                            gfx.drawRect(15, nameY, 146, lineHeight << 1);
                            drawString(gfx, GameData.vehicleNames[vehicleIdx], 88, nameY + lineHeight, 3);
                            fullRedraw = true;
                            break;
                        }
                        case 43:
                        {
                            drawBackground(gfx);
                            int panelH = menuMode == 0 ? 135 : 120;
                            drawPanel(gfx, getLocalizedString(GameData.modeTitleIds[menuMode]), 10, 20, 156, panelH, 20);
                            int y = 20 + (headerSprite.height + 5);
                            int nextY;
                            if (menuMode == 0)
                            {
                                gfx.setColor(11131647);
                                gfx.fillRect(15, y, 146, lineHeight << 1);
                                gfx.setColor(37119);
                                gfx.drawRect(15, y, 146, lineHeight << 1);
                                int textY = y + lineHeight;
                                drawString(gfx, GameData.trackNames[trackIdx], 88, textY, 3);
                                nextY = textY + lineHeight;
                            }
                            else
                            {
                                gfx.setColor(11131647);
                                gfx.fillRect(15, y, 146, textFont.getHeight() << 1);
                                gfx.setColor(37119);
                                gfx.drawRect(15, y, 146, textFont.getHeight() << 1);
                                int rowY = y + textFont.getHeight();
                                arrowSprite.draw(gfx, 25, rowY, 6);
                                arrowSprite.draw(gfx, 151, rowY, 10, 2);
                                textFont.drawString(gfx, getLocalizedString(570360133), 88, rowY, 0, 0, 176, 204, 3);
                                nextY = rowY + textFont.getHeight();
                            }
                            nextY += 5;
                            gfx.setColor(11131647);
                            gfx.fillRect(15, nextY, 146, cardIcons[trackIdx].height + 10);
                            gfx.setColor(37119);
                            gfx.drawRect(15, nextY, 146, cardIcons[trackIdx].height + 10);
                            nextY += 5;
                            cardIcons[trackIdx].draw(gfx, 88, nextY, 17);
                            if (menuMode == 1 && trackCompleted[trackIdx] == 1)
                            {
                                medalIcons[trackMedals[trackIdx]]
                                        .draw(gfx, (176 + cardIcons[trackIdx].width >> 1) - 10, nextY + cardIcons[trackIdx].height - 10, 40);
                            }
                            else if (trackUnlocked[trackIdx] != 1)
                            {
                                lockedBadge.draw(gfx, 88, nextY, 17);
                                lockOverlay.draw(gfx, 88, nextY + lockedBadge.height / 2, 3);
                            }
                            int infoY = nextY + (cardIcons[trackIdx].height + 10);
                            if (menuMode == 0)
                            {
                                gfx.setColor(11131647);
                                gfx.fillRect(15, infoY, 146, (textFont.getHeight() << 1) + 15);
                                gfx.setColor(37119);
                                gfx.drawRect(15, infoY, 146, (textFont.getHeight() << 1) + 15);
                                if (trackIdx != 6)
                                {
                                    infoY += 5;
                                    textFont.drawString(gfx, getLocalizedString(570360130), 88, infoY, 0, 0, 176, 204, 17);
                                    int goalY = infoY + (textFont.getHeight() + 5);
                                    labelFont.drawString(gfx, GameData.goalTexts[GameData.trackGoals[trackIdx]], 88, goalY, 0, 0, 176, 204, 17);
                                }
                                else
                                {
                                    infoY += 5;
                                    textFont.drawString(gfx, getLocalizedString(570360131), 88, infoY, 0, 0, 176, 204, 17);
                                    int goalY = infoY + (textFont.getHeight() + 5);
                                    textFont.drawString(gfx, getLocalizedString(570360132), 88, goalY, 0, 0, 176, 204, 17);
                                }
                            }
                            else
                            {
                                gfx.setColor(37119);
                                gfx.fillRect(15, infoY, 146, lineHeight << 1);
                                gfx.setColor(37119);
                                gfx.drawRect(15, infoY, 146, lineHeight << 1);
                                drawString(gfx, GameData.trackNames[trackIdx], 88, infoY + lineHeight, 3);
                            }
                            fullRedraw = true;
                            break;
                        }
                        case 44:
                            drawResults(gfx);
                            fullRedraw = true;
                            break;
                        case 45:
                        {
                            drawBackground(gfx);
                            int panelH = headerSprite.height + (labelFont.getHeight() << 1) + panelSprite.height + 25;
                            drawPanel(gfx, getLocalizedString(570360153), 8, 10, 160, panelH, 20);
                            int y = 10 + (headerSprite.height + 10);
                            gfx.setColor(11131647);
                            gfx.fillRect(13, y, 150, panelSprite.height + (lineHeight << 1) + 5);
                            gfx.setColor(37119);
                            gfx.drawRect(13, y, 150, panelSprite.height + (lineHeight << 1) + 5);
                            int textY = y + lineHeight;
                            int vehicle = GameData.rewardVehicles[raceView.trackIndex];
                            drawString(gfx, GameData.vehicleNames[vehicle], 88, textY, 3);
                            int iconY = textY + lineHeight;
                            panelSprite.draw(gfx, 88, iconY, 17);
                            rowIcons[vehicle].draw(gfx, 88, iconY, 17);
                            fullRedraw = true;
                            break;
                        }
                        case 46:
                        {
                            drawBackground(gfx);
                            int panelH = headerSprite.height + cardIcons[trackIdx].height + (labelFont.getHeight() << 1) + 25;
                            drawPanel(gfx, getLocalizedString(570360152), 13, 10, 150, panelH, 20);
                            int y = 10 + (headerSprite.height + 10);
                            gfx.setColor(11131647);
                            gfx.fillRect(18, y, 140, cardIcons[trackIdx].height + (labelFont.getHeight() << 1) + 5);
                            gfx.setColor(37119);
                            gfx.drawRect(18, y, 140, cardIcons[trackIdx].height + (labelFont.getHeight() << 1) + 5);
                            int track = raceView.trackIndex + 1;
                            int textY = y + labelFont.getHeight();
                            drawString(gfx, GameData.trackNames[track], 88, textY, 3);
                            int iconY = textY + labelFont.getHeight();
                            cardIcons[track].draw(gfx, 88, iconY, 17);
                            fullRedraw = true;
                            break;
                        }
                        case 47:
                            drawBackground(gfx);
                            if (raceView.blinkCounter++ % 16 < 8)
                            {
                                drawString(gfx, getLocalizedString(570360151), 88, 153, 17);
                            }
                            if (demoMode == 1 || demoMode == 2)
                            {
                                labelFont.drawString(gfx, getLocalizedString(570360187), 88, 102, 0, 0, 176, 204, 17);
                            }
                            fullRedraw = true;
                            break;
                        case 48:
                        {
                            drawBackground(gfx);
                            int panelH = headerSprite.height + (textFont.getHeight() + 5 << 2) + 15;
                            int y = (204 - panelH) / 2;
                            drawPanel(gfx, getLocalizedString(570360137), 6, y, 164, panelH, 20);
                            int lineY = y + (headerSprite.height + 10);
                            textFont.drawString(gfx, getLocalizedString(570360138), 88, lineY, 0, 0, 176, 204, 17);
                            lineY += textFont.getHeight() + 5;
                            textFont.drawString(gfx, getLocalizedString(570360139), 88, lineY, 0, 0, 176, 204, 17);
                            lineY += textFont.getHeight() + 5;
                            textFont.drawString(gfx, getLocalizedString(570360140), 88, lineY, 0, 0, 176, 204, 17);
                            lineY += textFont.getHeight() + 5;
                            textFont.drawString(gfx, getLocalizedString(570360141), 88, lineY, 0, 0, 176, 204, 17);
                            fullRedraw = true;
                            break;
                        }
                        case 49:
                        {
                            gfx.setColor(0);
                            gfx.fillRect(0, 0, 176, 204);
                            drawString(gfx, getLocalizedString(570360164), 88, 102, 17);
                            int barW = barFill.width;
                            int barX = (176 - barW >> 1) + 1;
                            int filled = loadTick * barW / 9;
                            barLeft.draw(gfx, 88, 153, 17);
                            saveClip(gfx);
                            gfx.setClip(barX, 153, filled, barLeft.height);
                            barFill.draw(gfx, 88, 153 + barLeft.height / 2, 3);
                            restoreClip(gfx);
                            if (filled != 0)
                            {
                                barEnd.draw(gfx, barX + filled + 4, 153 + barLeft.height / 2, 3);
                            }
                            int travel = barFill.width - barHead.width;
                            int headX = loadTick * travel / 9;
                            barHead.draw(gfx, barX + headX, 153 - barHead.height - 6);
                            fullRedraw = true;
                            break;
                        }
                        case 50:
                            drawBackground(gfx);
                            drawConfirmDialog(gfx);
                            fullRedraw = true;
                            break;
                        case 51:
                            drawAfterRaceMenu(gfx);
                            fullRedraw = true;
                            break;
                        case 52:
                        {
                            int headerH = headerSprite.height;
                            gfx.setColor(0);
                            gfx.fillRect(0, 0, 176, 204);
                            drawPanel(gfx, getLocalizedString(570360185), 15, 25, 146, 153, 20);
                            drawTextBox(gfx, 25, 25 + (headerH + 10), 126, 153 - headerH - 20, true);
                            fullRedraw = true;
                            break;
                        }
                        case 53:
                            drawEmptyList(gfx);
                            fullRedraw = true;
                            break;
                        case 55:
                        {
                            drawBackground(gfx);
                            int panelH = headerSprite.height + 12 + (textFont.getHeight() << 1);
                            int y = (204 - panelH) / 2;
                            drawPanel(gfx, getLocalizedString(570360187), 88, y, 158, panelH, 17);
                            int textY = y + headerSprite.height;
                            textFont.drawWrapped(gfx, getLocalizedString(570360196).toUpperCase(), 88, textY, 158, panelH, 17);
                            fullRedraw = true;
                            break;
                        }
                        case 56:
                        case 57:
                        {
                            drawBackground(gfx);
                            int headerH = headerSprite.height;
                            int softLabel = screenState == 57 ? 570360176 : 570360197;
                            if (demoMode == 1)
                            {
                                drawPanel(gfx, getLocalizedString(570360191), 15, 25, 146, 153, 20);
                                drawTextBox(gfx, 20, 25 + (headerH + 5), 136, 153 - headerH - 10, true);
                                drawString(gfx, getLocalizedString(softLabel), 176, 204, 40);
                            }
                            else if (demoMode == 2)
                            {
                                drawPanel(gfx, getLocalizedString(570360191), 15, 25, 146, 153, 20);
                                drawTextBox(gfx, 20, 25 + (headerH + 5), 136, 153 - headerH - 10, true);
                                drawString(gfx, getLocalizedString(570360193), 0, 204, 36);
                                drawString(gfx, getLocalizedString(softLabel), 176, 204, 40);
                            }
                            fullRedraw = true;
                            break;
                        }
                        case 58:
                        {
                            int headerH = headerSprite.height;
                            gfx.setColor(0);
                            gfx.fillRect(0, 0, 176, 204);
                            drawPanel(gfx, getLocalizedString(570360188), 15, 25, 146, 153, 20);
                            drawTextBox(gfx, 25, 25 + (headerH + 10), 126, 153 - headerH - 20, true);
                            fullRedraw = true;
                            break;
                        }
                        default:
                            break;
                    }
                }
                else
                {
                    paintStage = "2";
                    switch (screenState)
                    {
                        case 32:
                            raceView.paint(gfx);
                            break;
                        case 101:
                            raceView.paint(gfx);
                            break;
                        default:
                            break;
                    }
                    paintStage = "12";
                }
                if (popupActive)
                {
                    if (screenState == 32)
                    {
                        drawPauseMenu(gfx);
                    }
                    else if (!needsRedraw)
                    {
                        try
                        {
                            Thread.sleep(85L);
                        }
                        catch (InterruptedException _ex) { }
                    }
                    else
                    {
                        int x = boxX;
                        int y = boxY;
                        int w = boxW;
                        int h = boxH;
                        int headerY = y;
                        int footerY = y;
                        int rowH = lineHeight + 10;
                        int maxW = w;
                        if (footerText != null)
                        {
                            footerY -= rowH;
                            maxW = Math.max(maxW, charsWidth(footerText, 0, footerText.length));
                        }
                        if (headerText != null)
                        {
                            headerY = footerY - rowH;
                            maxW = Math.max(maxW, charsWidth(headerText, 0, headerText.length));
                        }
                        int extra = maxW - w;
                        gfx.setClip(x - extra / 2, headerY, w + extra, h + (y - headerY));
                        if (popupMode != 3)
                        {
                            clearScreen(gfx);
                        }
                        if (headerText != null)
                        {
                            drawChars(gfx, headerText, screenWidth / 2, headerY);
                        }
                        if (footerText != null)
                        {
                            drawChars(gfx, footerText, screenWidth / 2, footerY);
                        }
                        switch (popupMode)
                        {
                            case 1:
                            {
                                int selX = x;
                                gfx.setColor(7895160);
                                gfx.fillRect(selX, y, w, h);
                                gfx.setColor(15906560);
                                if (pageCount <= 1)
                                {
                                    selX += 2;
                                }
                                gfx.fillRect(selX + 2, y + 2 + scrollOff * lineHeight, boxW - 4 - 4, lineHeight);
                                drawPopupText(gfx, x, y, w, h);
                                break;
                            }
                            case 2:
                            case 5:
                                drawPopupText(gfx, x, y, w, h);
                                break;
                            case 3:
                                gfx.setColor(15906560);
                                gfx.drawRect(x, y, w - 1, h - 1);
                                gfx.fillRect(x + 2, y + 2, (w - 4) * pct / 100, h - 4);
                                needsRedraw = true;
                                break;
                            case 4:
                                pendingSprite.draw(gfx, x, y);
                                break;
                            default:
                                break;
                        }
                    }
                }
                if (screenState != 56 && screenState != 57)
                {
                    if (softBarHeight > 0)
                    {
                        resetClip(gfx);
                        int keyW = softSprite.width / 3;
                        int leftIdx;
                        if ((leftIdx = mirrored ? rightSoftIdx : leftSoftIdx) != -1)
                        {
                            softSprite.draw(gfx, keyW * leftIdx, keyW, softBarHeight, 0, 0, screenHeight - softBarHeight, 20);
                        }
                        int rightIdx;
                        if ((rightIdx = mirrored ? leftSoftIdx : rightSoftIdx) != -1)
                        {
                            softSprite.draw(gfx, keyW * rightIdx, keyW, softBarHeight, 0, screenWidth - keyW, screenHeight - softBarHeight, 20);
                        }
                    }
                }
            }
            if (!pendingBlit && doubleBuffer && bufferImage != null)
            {
                g.drawImage(bufferImage, 0, 0, 0);
            }
            needDraw = false;
        }
        catch (Exception e)
        {
            resetClip(g);
            clearScreen(g);
            g.setColor(16777215);
            g.drawString(paintStage + " : " + e.toString(), 0, 100, 20);
            e.printStackTrace();
            gameThread = null;
        }
    }

    protected static void pauseGame(boolean full)
    {
        if (!stopped)
        {
            if (full)
            {
                releasePlayer();
                gameThread = null;
                stopped = true;
                loadBusy = true;
            }
            restartPending = true;
            heldKeys = 0;
            fullRedraw = true;
            needsRedraw = true;
        }
        pendingBlit = true;
    }

    protected static void resumeGame()
    {
        needsRedraw = true;
        if (stopped)
        {
            if (screenState != 101 && screenState != 32)
            {
                playMusic(musicId, musicLoop);
            }
            stopped = false;
            loadBusy = false;
            frameStart = System.currentTimeMillis();
            frameTime = 1000L;
            (gameThread = new Thread(gameCanvas)).start();
        }
    }

    private static Player createPlayer(int id)
    {
        Player created = null;
        int kind;
        String type;
        if ((kind = id & 0x1f000000) == 184549376)
        {
            type = "audio/midi";
        }
        else if (kind == 167772160)
        {
            type = "audio/mpeg";
        }
        else
        {
            type = "audio/x-wav";
        }
        try
        {
            created = Manager.createPlayer(openResource(id), type);
        }
        catch (Exception _ex) { }
        return created;
    }

    public static void playMusic(int id, boolean loop)
    {
        if (musicOn && id != 0)
        {
            stopMusic();
            Player started;
            player = started = createPlayer(id);
            try
            {
                if (loop)
                {
                    started.setLoopCount(-1);
                }
                started.start();
            }
            catch (Exception _ex) { }
            musicPlaying = true;
            musicLoop = loop;
            musicId = id;
        }
    }

    private static void stopMusic()
    {
        musicId = 0;
        musicLoop = false;
        releasePlayer();
    }

    private static void releasePlayer()
    {
        musicPlaying = false;
        Player current;
        if ((current = player) == null)
        {
            return;
        }
        try
        {
            current.stop();
        }
        catch (Exception _ex) { }
        current.close();
        player = null;
    }

    // Loads the bitmap font sheet and its glyph table
    private static void loadFont(int imageId, int dataId)
    {
        try
        {
            glyphSheet = new Sprite(loadImageData(imageId));
            DataInputStream in;
            (in = new DataInputStream(openResource(dataId))).readUnsignedByte();
            in.readUnsignedByte();
            in.readUnsignedByte();
            in.readUnsignedByte();
            in.readUnsignedByte();
            lineHeight = in.readUnsignedByte();
            letterSpacing = in.readByte();
            in.readByte();
            int glyphs = in.readUnsignedShort();
            int specials = in.readUnsignedShort();
            charCodes = new int[glyphCount = glyphs + specials];
            charIndex = new int[glyphCount];
            glyphX = new short[glyphs];
            glyphY = new short[glyphs];
            glyphW = new byte[glyphs];
            glyphH = new byte[glyphs];
            glyphOffX = new byte[glyphs];
            glyphOffY = new byte[glyphs];
            glyphAdvance = new byte[glyphs];
            specialCodes = new byte[specials];
            specialWidths = new byte[specials];
            char[] glyphChars = in.readUTF().toCharArray();
            for (int i = 0; i < glyphs; i++)
            {
                glyphX[i] = in.readShort();
                glyphY[i] = in.readShort();
                glyphW[i] = in.readByte();
                glyphH[i] = in.readByte();
                glyphOffX[i] = in.readByte();
                glyphOffY[i] = in.readByte();
                glyphAdvance[i] = in.readByte();
                in.readByte();
            }
            char[] specialChars = in.readUTF().toCharArray();
            for (int i = 0; i < specials; i++)
            {
                specialCodes[i] = in.readByte();
                specialWidths[i] = in.readByte();
            }
            in.close();
            // merge both sorted character lists; positive index = glyph, negative = special width
            int out = 0;
            int glyphPos = 0;
            int specialPos = 0;
            while (out < glyphCount)
            {
                if (specialPos != specials && (glyphPos >= glyphs || glyphChars[glyphPos] >= specialChars[specialPos]))
                {
                    charIndex[out] = -specialPos - 1;
                    charCodes[out++] = specialChars[specialPos++];
                    continue;
                }
                charIndex[out] = glyphPos + 1;
                charCodes[out++] = glyphChars[glyphPos++];
            }
        }
        catch (Exception _ex) { }
    }

    private static int findGlyph(char c)
    {
        int pos;
        if ((pos = binarySearch(charCodes, c, -1, glyphCount - 1)) >= 0)
        {
            return charIndex[pos];
        }
        return 0;
    }

    public static int getLineHeight()
    {
        return lineHeight;
    }

    private static int stringWidth(String s)
    {
        int length = s.length();
        int total = 0;
        if (s != null)
        {
            for (int i = 0; i < length; i++)
            {
                total += charWidth(s.charAt(i));
            }
        }
        return total;
    }

    private static int charWidth(char c)
    {
        if (c == '\u0001')
        {
            return 0;
        }
        if (c == '\u0002')
        {
            return 1;
        }
        int w = 0;
        int glyph;
        if ((glyph = findGlyph(c)) > 0)
        {
            w = glyphAdvance[glyph - 1] + letterSpacing;
        }
        else if (glyph < 0)
        {
            w = specialWidths[-1 - glyph];
        }
        return w;
    }

    private static int charsWidth(char[] chars, int offset, int length)
    {
        int total = 0;
        int end = offset + length;
        for (; offset < end; offset++)
        {
            total += charWidth(chars[offset]);
        }
        return total;
    }

    private static void drawChars(Graphics g, char[] chars, int x, int y)
    {
        drawChars(g, chars, 0, chars.length, x, y, g.getClipX(), g.getClipY(), g.getClipWidth(),
                  g.getClipHeight(), 17);
    }

    private static void drawString(Graphics g, String s, int x, int y, int align)
    {
        drawChars(g, s.toCharArray(), 0, s.length(), x, y, 0, 0, 176, 204, align);
    }

    // Draws characters from the font sheet, clipping every glyph to the given area.
    // '\u0001' is skipped and '\u0002' advances one pixel.
    private static void drawChars(Graphics g, char[] chars, int offset, int length, int x, int y,
                                  int cx, int cy, int cw, int ch, int align)
    {
        try
        {
            if ((align & 1) != 0)
            {
                x -= charsWidth(chars, offset, length) / 2;
            }
            if ((align & 8) != 0)
            {
                x -= charsWidth(chars, offset, length);
            }
            if ((align & 0x20) != 0)
            {
                y -= lineHeight;
            }
            if ((align & 2) != 0)
            {
                y -= lineHeight >> 1;
            }
            int end = offset + length;
            for (; offset < end; offset++)
            {
                if (chars[offset] != '\u0001')
                {
                    if (chars[offset] == '\u0002')
                    {
                        x++;
                    }
                    else
                    {
                        int glyph;
                        if ((glyph = findGlyph(chars[offset])) > 0)
                        {
                            glyph--;
                            byte w = glyphW[glyph];
                            byte h = glyphH[glyph];
                            byte offX = glyphOffX[glyph];
                            byte offY = glyphOffY[glyph];
                            byte advance = glyphAdvance[glyph];
                            int gx = x + offX;
                            int gy = y + offY;
                            int left = Math.max(gx, cx);
                            int top = Math.max(gy, cy);
                            int visW = (cw < 0 ? gx + w : Math.min(gx + w, cx + cw)) - left;
                            int visH = (ch < 0 ? gy + h : Math.min(gy + h, cy + ch)) - top;
                            if (visW > 0 && visH > 0)
                            {
                                g.setClip(left, top, visW, visH);
                                glyphSheet.draw(g, x + offX - glyphX[glyph], y + offY - glyphY[glyph]);
                            }
                            x += advance + letterSpacing;
                        }
                        else if (glyph < 0)
                        {
                            x += specialWidths[-1 - glyph];
                        }
                    }
                }
            }
            g.setClip(cx, cy, cw, ch);
        }
        catch (Exception _ex) { }
    }

    // Splits text into lines; returns { chars, line starts, line lengths, line widths }
    private static char[][] wrapText(String text, int maxWidth)
    {
        int pos = 0;
        int lineWidth = 0;
        int lineStart = 0;
        int breakPos = 0;
        int length = text.length();
        StringBuffer starts = new StringBuffer(200);
        StringBuffer lengths = new StringBuffer(200);
        StringBuffer widths = new StringBuffer(200);
        char[] chars = text.toCharArray();
        while (pos < length)
        {
            char c;
            switch (c = chars[pos])
            {
                case '\n':
                {
                    starts.append((char) lineStart);
                    lengths.append((char) (pos - lineStart));
                    widths.append((char) lineWidth);
                    lineWidth = 0;
                    pos++;
                    breakPos = pos;
                    lineStart = pos;
                    continue;
                }
                case '\u000b':
                case '\f':
                    if (lineWidth == 0)
                    {
                        pos++;
                        continue;
                    }
                case ' ':
                    breakPos = pos;
                    break;
                default:
                    break;
            }
            int prevWidth = lineWidth;
            if ((lineWidth += charWidth(c)) >= maxWidth)
            {
                starts.append((char) lineStart);
                widths.append((char) prevWidth);
                if (lineStart == breakPos)
                {
                    lengths.append((char) (pos - lineStart));
                    breakPos = pos;
                    lineWidth = charWidth(c);
                }
                else
                {
                    lengths.append((char) (breakPos - lineStart));
                    if (chars[breakPos] == ' ')
                    {
                        breakPos++;
                    }
                    lineWidth = charsWidth(chars, breakPos, pos + 1 - breakPos);
                }
                lineStart = breakPos;
            }
            pos++;
        }
        if (length - lineStart > 0)
        {
            starts.append((char) lineStart);
            lengths.append((char) (length - lineStart));
            widths.append((char) charsWidth(chars, lineStart, length - lineStart));
        }
        return new char[][] { chars, starts.toString().toCharArray(), lengths.toString().toCharArray(),
                widths.toString().toCharArray() };
    }

    public static byte[] loadImageData(int id)
    {
        if ((id & 0x1f000000) == 100663296)
        {
            int index = id & 0x7fff;
            if ((id & 0xff0000) == 0)
            {
                int baseId = resourceIds[index];
                int paletteId = resourceIds[index + 2];
                byte[] base = loadImageData(baseId);
                byte[] palette = loadResource(paletteId);
                if (palette == null)
                {
                    return base;
                }
                // copy the image and overwrite its palette data at byte 41
                byte[] patched = new byte[base.length];
                System.arraycopy(base, 0, patched, 0, base.length);
                System.arraycopy(palette, 0, patched, 41, palette.length);
                return patched;
            }
        }
        return loadResource(id);
    }

    // Fixed-point sine of an angle in degrees (result scaled by 1024)
    public static final int sin(int angle)
    {
        boolean negateHalf = false;
        boolean negateSign = false;
        if (angle < 0)
        {
            angle = -angle;
            negateSign = true;
        }
        for (; angle >= 360; angle -= 360)
        {
        }
        if (angle > 180)
        {
            angle = 360 - angle;
            negateHalf = true;
        }
        if (angle > 90 && angle <= 180)
        {
            angle = 180 - angle;
        }
        int index;
        int value;
        if ((index = angle * 90 / 90) < 90)
        {
            if (sineTable == null)
            {
                sineTable = new byte[] { 0, 4, 8, 13, 17, 22, 26, 31, 35, 40, 44, 48, 53, 57, 61, 66, 70, 74, 79, 83, 87, 91,
                        95, 100, 104, 108, 112, 116, 120, 124, -128, -125, -121, -117, -113, -110, -106, -102, -99, -95,
                        -92, -89, -85, -82, -79, -75, -72, -69, -66, -63, -60, -58, -55, -52, -49, -47, -44, -42, -39,
                        -37, -35, -33, -30, -28, -26, -24, -23, -21, -19, -18, -16, -14, -13, -12, -10, -9, -8, -7, -6,
                        -5, -4, -4, -3, -2, -2, -1, -1, -1, -1, -1, -1 };
            }
            if ((value = sineTable[index]) < 0)
            {
                value += 256;
            }
        }
        else
        {
            value = 256;
        }
        if (negateHalf)
        {
            value = -value;
        }
        if (negateSign)
        {
            value = -value;
        }
        return value << 2;
    }

    public static final int cos(int angle)
    {
        return sin(angle + 90);
    }

    public static int randomRange(int min, int max)
    {
        return min + Math.abs(random.nextInt()) % (max - min + 1);
    }

    // fromIndex is not used; the search always starts at 0
    public static int binarySearch(int[] values, int key, int fromIndex, int high)
    {
        if (high < 0)
        {
            high = values.length;
        }
        int low = 0;
        while (low <= high)
        {
            int mid = low + high >> 1;
            int value;
            if ((value = values[mid]) == key)
            {
                return mid;
            }
            if (key < value)
            {
                high = mid - 1;
                continue;
            }
            if (key > value)
            {
                low = mid + 1;
            }
        }
        return -1;
    }

    private static String recordStoreName(int id)
    {
        return "speed_racer_2d" + "_" + String.valueOf(id);
    }

    private static void deleteRecordStore(int id)
    {
        try
        {
            RecordStore.deleteRecordStore(recordStoreName(id));
        }
        catch (Exception _ex) { }
    }

    private static boolean hasRecord(int id)
    {
        RecordStore store = null;
        int count = 0;
        try
        {
            count = (store = RecordStore.openRecordStore(recordStoreName(id), false)).getNumRecords();
        }
        catch (Exception _ex) { }
        closeRecordStore(store);
        if (count != 0)
        {
            return true;
        }
        return false;
    }

    private static byte[] readSaveRecord(int id, int recordId)
    {
        RecordStore store = null;
        byte[] data = null;
        try
        {
            data = (store = RecordStore.openRecordStore(recordStoreName(id), false)).getRecord(1);
        }
        catch (Exception _ex) { }
        closeRecordStore(store);
        return data;
    }

    private static boolean writeSaveRecord(int id, int recordId, byte[] data)
    {
        boolean written = false;
        RecordStore store = null;
        String name = recordStoreName(id);
        try
        {
            try
            {
                store = RecordStore.openRecordStore(name, false);
            }
            catch (Exception _ex)
            {
                closeRecordStore(null);
                store = RecordStore.openRecordStore(name, true);
            }
            store.setRecord(1, data, 0, data.length);
            written = true;
        }
        catch (InvalidRecordIDException _ex)
        {
            try
            {
                store.addRecord(data, 0, data.length);
                written = true;
            }
            catch (Exception _ex1) { }
        }
        catch (Exception _ex) { }
        closeRecordStore(store);
        return written;
    }

    private static void closeRecordStore(RecordStore store)
    {
        if (store != null)
        {
            try
            {
                store.closeRecordStore();
            }
            catch (Exception _ex) { }
        }
    }

    private static void readSettings(DataInputStream in) throws IOException
    {
        scoreCount = in.readInt();
        for (int i = 0; i < 5; i++)
        {
            names[i] = in.readUTF();
            scores[i] = in.readInt();
        }
    }

    private static void writeSettings(DataOutputStream out) throws IOException
    {
        out.writeInt(scoreCount);
        for (int i = 0; i < 5; i++)
        {
            out.writeUTF(names[i]);
            out.writeInt(scores[i]);
        }
    }

    private static void resetScores(String prefix)
    {
        for (int i = 0; i < 5; i++)
        {
            scores[i] = (5 - i) * 10;
            names[i] = prefix + " " + (i + 1);
        }
    }

    private static void insertScore(int score, String name)
    {
        int pos = 4;
        int slot;
        while (true)
        {
            if (pos <= 0)
            {
                slot = 0;
                break;
            }
            if (0 > scores[pos] && 0 <= scores[pos - 1])
            {
                slot = pos;
                break;
            }
            pos--;
        }
        for (int i = 4; i > slot; i--)
        {
            scores[i] = scores[i - 1];
            names[i] = names[i - 1];
        }
        scores[slot] = 0;
        names[slot] = null;
    }

    // Replaces %0s, %1s, ... with the arguments
    private static String formatString(String s, String[] args)
    {
        for (int i = 0; i < args.length; i++)
        {
            s = replaceAll(s, "%" + i + "s", args[i]);
        }
        return replaceAll(s, "%s", "s");
    }

    private static String replaceAll(String s, String find, String replacement)
    {
        if (replacement == null)
        {
            replacement = "";
        }
        int index;
        for (; (index = s.indexOf(find)) != -1; s = s.substring(0, index) + replacement
                + s.substring(index + find.length()))
        {
        }
        return s;
    }

    private static String[] toStringArray(Vector vector)
    {
        String[] items = new String[vector.size()];
        vector.copyInto(items);
        return items;
    }

    private static boolean parseBoolean(String s)
    {
        if (!"true".equals(s) && !"1".equals(s))
        {
            return false;
        }
        return true;
    }

    private static void startTimer(int slot, int duration)
    {
        timerRepeat[slot] = 0;
        timerDuration[slot] = duration;
        timerActive[slot] = true;
    }

    // Returns true when the timer expires; a repeat value restarts it
    private static boolean updateTimer(int slot, int delta)
    {
        boolean expired = false;
        if (timerActive[slot])
        {
            timerDuration[slot] -= delta;
            if (timerDuration[slot] <= 0)
            {
                if (timerRepeat[slot] > 0)
                {
                    timerDuration[slot] += timerRepeat[slot];
                }
                else
                {
                    timerActive[slot] = false;
                }
                expired = true;
            }
        }
        return expired;
    }

    private static void clearScreen(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    public static void saveClip(Graphics g)
    {
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipW = g.getClipWidth();
        clipH = g.getClipHeight();
    }

    public static void restoreClip(Graphics g)
    {
        g.setClip(clipX, clipY, clipW, clipH);
    }

    private static void resetClip(Graphics g)
    {
        g.setClip(0, 0, clipWidth, clipHeight);
    }

    private static void setupSoftKeys(boolean reversed)
    {
        mirrored = reversed;
        if (reversed)
        {
            plusPriority = 2;
            minusPriority = 1;
        }
        else
        {
            plusPriority = 1;
            minusPriority = 2;
        }
        softSprite = new Sprite(loadResource(33554874));
        okLabel = "OK".toCharArray();
        plusCmd = new Command("+", 1, plusPriority);
        minusCmd = new Command("-", 1, minusPriority);
    }

    public static void keyEvent(int keyCode, boolean pressed)
    {
        int action = mapKey(keyCode);
        if (pressed)
        {
            if (screenState == 47)
            {
                titleKeyPressed = true;
            }
            int dir = 1;
            int otherDir = -1;
            if (mirrored)
            {
                dir = -1;
                otherDir = 1;
            }
            boolean isLeft = keyCode == leftKey || keyCode == -leftKey;
            if (isLeft || keyCode == rightKey || keyCode == -rightKey)
            {
                // soft keys are routed through their commands
                if (!isLeft)
                {
                    dir = otherDir;
                }
                Command command = plusCmd;
                char[] label = leftLabel;
                if (dir == -1)
                {
                    command = minusCmd;
                    label = rightLabel;
                }
                if (label != emptyChars)
                {
                    commandAction(command);
                }
                return;
            }
            if (keyCode == backKey)
            {
                queueKeys(10485760);
                return;
            }
            if (action != 4194304 && action != 2097152)
            {
                heldKeys |= action;
            }
            queueKeys(action);
            return;
        }
        heldKeys = 0;
    }

    // Maps a key code to the game's key bit mask; digit keys also set keyDigit
    private static int mapKey(int keyCode)
    {
        keyDigit = -1;
        switch (keyCode)
        {
            case 35:
                return 1024;
            case 42:
                return 512;
            case 48:
                keyDigit = 0;
                return 1048576;
            case 49:
                keyDigit = 1;
                return 524288;
            case 50:
                keyDigit = 2;
                return 262400;
            case 51:
                keyDigit = 3;
                return 131072;
            case 52:
                keyDigit = 4;
                return 65600;
            case 53:
                keyDigit = 5;
                return 32784;
            case 54:
                keyDigit = 6;
                return 16416;
            case 55:
                keyDigit = 7;
                return 8192;
            case 56:
                keyDigit = 8;
                return 4224;
            case 57:
                keyDigit = 9;
                return 2048;
            default:
            {
                int gameAction = 0;
                try
                {
                    gameAction = gameCanvas.getGameAction(keyCode);
                }
                catch (Exception _ex) { }
                switch (gameAction)
                {
                    case 1:
                        return 256;
                    case 2:
                        return 64;
                    case 5:
                        return 32;
                    case 6:
                        return 128;
                    case 8:
                        return 16777232;
                    case 9:
                        return 8;
                    case 10:
                        return 4;
                    case 11:
                        return 2;
                    case 12:
                        return 1;
                    default:
                        return 0;
                }
            }
        }
    }

    public static boolean isKeyDown(int mask)
    {
        if ((keysNow & mask) == mask)
        {
            return true;
        }
        return false;
    }

    private static void queueKeys(int mask)
    {
        keysPending |= mask;
    }

    public static void commandAction(Command command)
    {
        if (command != null)
        {
            int priority;
            if ((priority = command.getPriority()) == plusPriority)
            {
                queueKeys(20971520);
                return;
            }
            if (priority == minusPriority)
            {
                queueKeys(10485760);
            }
        }
    }

    private static void setSoftKeys(int mask)
    {
        switch (mask & 5)
        {
            case 1:
                leftLabel = okLabel;
                leftSoftIdx = 0;
                break;
            case 4:
                leftLabel = altLeftLabel;
                leftSoftIdx = 0;
                break;
            case 8:
                leftLabel = okLabel;
                leftSoftIdx = 2;
                break;
            default:
                leftLabel = emptyChars;
                leftSoftIdx = -1;
                break;
        }
        switch (mask & 0xa)
        {
            case 2:
                rightLabel = altRightLabel;
                rightSoftIdx = 1;
                break;
            case 8:
                rightLabel = okLabel;
                rightSoftIdx = 2;
                break;
            default:
                rightLabel = emptyChars;
                rightSoftIdx = -1;
                break;
        }
        softBarHeight = softSprite.height;
    }

    private static void setLocale(String locale)
    {
        selectedLocale = 0;
        if (!"multi".equals(locale))
        {
            for (int i = 0; i < localeKeys.length; i++)
            {
                if (localeKeys[i].equals(locale))
                {
                    selectedLocale = i;
                    break;
                }
            }
        }
        else
        {
            selectedLocale = -1;
        }
        stringCache.clear();
    }

    public static byte[] loadResource(int id)
    {
        if ((id & 0x1f000000) == 100663296)
        {
            id = resourceIds[id & 0x7fff];
        }
        byte[] data = null;
        DataInputStream in;
        if ((in = openResource(id)) != null)
        {
            try
            {
                if (readLen >= 0)
                {
                    byte[] buffer = new byte[readLen];
                    in.readFully(buffer);
                    data = buffer;
                }
                else
                {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    int read;
                    while ((read = in.read(copyBuffer)) != -1)
                    {
                        out.write(copyBuffer, 0, read);
                    }
                    in.close();
                    data = out.toByteArray();
                }
            }
            catch (IOException _ex) { }
        }
        return data;
    }

    // Opens a resource either inside a pack file or as a plain jar entry
    public static DataInputStream openResource(int id)
    {
        if ((id & 0x1f000000) == 100663296)
        {
            id = resourceIds[id & 0x7fff];
        }
        readLen = -1;
        try
        {
            if ((id & 0x20000000) != 0)
            {
                int pack = id >>> 16 & 0xff;
                int entry = id & 0x7fff;
                if (pack == 255)
                {
                    pack = localePacks[selectedLocale] & 0x7fff;
                }
                if (pack != curPack)
                {
                    openPack(pack);
                }
                int n;
                for (n = 0; n < packIds.length && (packIds[n] & 0x7fff) != entry; n++)
                {
                }
                int start = packOffsets[n];
                int length = packOffsets[n + 1] - start;
                if (start < dataPos)
                {
                    openPack(pack);
                }
                int skip;
                if ((skip = start - dataPos) > 0)
                {
                    dataStream.skip(skip);
                }
                readLen = length;
                DataInputStream in = dataStream;
                dataPos += skip + length;
                return in;
            }
            String path;
            InputStream stream;
            if ((stream = (path = "/" + Integer.toHexString(id & 0x7fff)).getClass().getResourceAsStream(path)) == null)
            {
                return null;
            }
            return new DataInputStream(stream);
        }
        catch (IOException _ex)
        {
            return null;
        }
    }

    // Opens a pack file and reads its entry id and offset tables
    private static void openPack(int pack)
    {
        try
        {
            if (dataStream != null)
            {
                try
                {
                    dataStream.close();
                }
                catch (Exception _ex)
                {
                    dataStream = null;
                }
            }
            int header;
            boolean sequentialIds = ((header = (dataStream = openResource(curPack = pack & 0x7fff)).readUnsignedShort()) & 0x8000) != 0;
            boolean wideOffsets = (header & 0x4000) != 0;
            int count;
            packIds = new int[count = dataStream.readUnsignedShort()];
            packOffsets = new int[count + 1];
            dataPos = 4 + (count << 1) + 4;
            if (wideOffsets)
            {
                dataPos += count << 1;
            }
            int firstId = 0;
            if (sequentialIds)
            {
                firstId = dataStream.readUnsignedShort();
                dataPos += 2;
            }
            for (int i = 0; i < count; i++)
            {
                if (sequentialIds)
                {
                    packIds[i] = firstId + i;
                }
                else
                {
                    packIds[i] = dataStream.readUnsignedShort();
                    dataPos += 2;
                }
                packIds[i] |= curPack << 16 | 0x20000000;
                packOffsets[i] = wideOffsets ? dataStream.readInt() : dataStream.readUnsignedShort();
            }
            packOffsets[count] = dataStream.readInt();
        }
        catch (IOException _ex) { }
    }

    public static String getLocalizedString(int id)
    {
        if (testLocalisation && (id & 0x20000000) != 0 && (id >> 16 & 0xff) == 255)
        {
            return String.valueOf(id);
        }
        if (id != 0 && id != 32767)
        {
            try
            {
                String s;
                if (id >= 570360125 && id <= 570360198)
                {
                    if (localStrings[id - 570360125] == null)
                    {
                        String text = new String(loadResource(id), "UTF-8");
                        localStrings[id - 570360125] = text;
                        s = text;
                    }
                    else
                    {
                        s = localStrings[id - 570360125];
                    }
                }
                else
                {
                    s = new String(loadResource(id), "UTF-8");
                }
                return s;
            }
            catch (Exception _ex)
            {
                return null;
            }
        }
        return null;
    }

    private static int[] loadIdList(int id)
    {
        if ((id & 0x1f000000) == 83886080)
        {
            try
            {
                DataInputStream in;
                int[] ids = new int[(in = openResource(id)).readUnsignedShort()];
                for (int i = 0; i < ids.length; i++)
                {
                    ids[i] = in.readInt();
                }
                return ids;
            }
            catch (IOException _ex) { }
        }
        if ((id & 0x1f000000) == 134217728)
        {
            openPack(id);
            return packIds;
        }
        return new int[] { id };
    }

    private static byte[][] loadResources(int[] ids)
    {
        byte[][] data = new byte[ids.length][];
        loadIndex = 0;
        while (loadIndex < ids.length)
        {
            while (loadBusy)
            {
                try
                {
                    Thread.sleep(100L);
                }
                catch (InterruptedException _ex) { }
            }
            data[loadIndex] = loadResource(ids[loadIndex]);
            loadIndex++;
        }
        return data;
    }

    private static int maxMenuWidth()
    {
        int max = 0;
        if (mainMenu != null)
        {
            int length = mainMenu.length;
            for (int i = length - 1; i >= 0; i--)
            {
                max = Math.max(max, textFont.stringWidth(mainMenu[i].toUpperCase()));
            }
        }
        return max;
    }

    public static void setScreenState(int state)
    {
        selIdx = 0;
        switch (screenState)
        {
            case 27:
                saveSettings();
                break;
            case 33:
                pendingMsg = null;
                nextState = 0;
                defaultNext = 1;
                break;
            default:
                break;
        }
        int softKeys = 0;
        int savedSel = 0;
        switch (state)
        {
            case 1:
            {
                // return to the previous state and its selection
                int entry;
                state = (entry = stateStack[--stackDepth]) & 0xffff;
                savedSel = entry >>> 16;
                break;
            }
            case 6:
                if (noSettings)
                {
                    musicOn = false;
                    state = 9;
                }
                break;
            case 14:
                if (frameIndex < frames.length)
                {
                    currentFrame = frames[frameIndex];
                    frameIndex++;
                    break;
                }
                frames = null;
                frameIndex = 0;
                currentFrame = null;
                state = 21;
                break;
            case 30:
                if (demoEnabled)
                {
                    if (demoPlayLimit != 0 && demoPlaysLeft <= 0)
                    {
                        overlayText = playExpiredText;
                        state = 36;
                        break;
                    }
                    state = 34;
                }
                break;
            case 35:
                if ("1".equals(upsell))
                {
                    targetUrl = demoUrl;
                    pendingMsg = upgradePrompt;
                    nextState = 38;
                    defaultNext = afterState;
                    state = 33;
                }
                break;
            case 37:
                if ("1".equals(upsell))
                {
                    targetUrl = upsellUrl;
                    pendingMsg = getLocalizedString(0);
                    nextState = 38;
                    state = 33;
                }
                break;
            default:
                break;
        }
        if (state >= 100)
        {
            stackDepth = 0;
            screenState = state;
            restartPending = false;
            switch (state)
            {
                case 100:
                    popupActive = false;
                    raceView.resetRacers();
                    raceView.restartRace();
                    break;
                case 101:
                    popupActive = false;
                    setSoftKeys(8);
                    raceView.resumeTime = System.currentTimeMillis();
                    pausedAt = raceView.resumeTime - pausedAt;
                    raceView.pausedTotal += pausedAt;
                    pausedAt = 0L;
                    break;
                default:
                    break;
            }
        }
        else
        {
            switch (state)
            {
                case 4:
                    softKeys = 1;
                    break;
                case 6:
                case 53:
                    popupActive = false;
                    softKeys = 1;
                    break;
                case 9:
                {
                    popupActive = false;
                    int frameH = bgSprite.height;
                    (frames = new Sprite[3])[0] = new Sprite(bgSprite, 0, 0, 60, frameH);
                    frames[1] = new Sprite(bgSprite, 0, 0, 79, frameH);
                    frames[2] = bgSprite;
                    animTime = 0;
                    popupBaseX = screenWidth + bgSprite.width >> 1;
                    popupBaseY = (screenHeight - frameH) / 2;
                    contentX = (screenWidth - bgSprite.width) / 2;
                    contentY = popupBaseY;
                    playMusic(184549822, false);
                    break;
                }
                case 10:
                    animTime = 0;
                    popupX = contentX;
                    popupY = contentY;
                    startTimer(1, 250);
                    timerRepeat[1] = 250;
                    break;
                case 11:
                    currentFrame = bgSprite;
                    startTimer(1, 800);
                    break;
                case 12:
                    threads[0] = new Thread(midlet);
                    threads[0].start();
                    break;
                case 13:
                    animTime = 0;
                    popupActive = false;
                    startTimer(1, 1000);
                    break;
                case 14:
                    if (currentFrame != null)
                    {
                        initPopup(4);
                        pendingSprite = currentFrame;
                        timerValue = 3000;
                        layoutPopup();
                        placePopup(screenWidth / 2, screenHeight / 2, 0, 240);
                    }
                    break;
                case 21:
                {
                    stopMusic();
                    vehicleUnlocked[0] = 1;
                    trackUnlocked[0] = 1;
                    menuVector = new Vector(20);
                    if (demoMode != 1 && demoMode != 2)
                    {
                        if (upSell == 1 || upSell == 2)
                        {
                            menuVector.addElement(getLocalizedString(570360185));
                        }
                        menuVector.addElement(getLocalizedString(570360179));
                        menuVector.addElement(getLocalizedString(570360180));
                        menuVector.addElement(getLocalizedString(570360181));
                    }
                    else
                    {
                        menuVector.addElement(getLocalizedString(570360188));
                        menuVector.addElement(getLocalizedString(570360189));
                        if (upSell == 1 || upSell == 2)
                        {
                            menuVector.addElement(getLocalizedString(570360185));
                        }
                    }
                    menuVector.addElement(getLocalizedString(570360171));
                    menuVector.addElement(getLocalizedString(570360175));
                    menuVector.addElement(getLocalizedString(570360174));
                    menuVector.addElement(getLocalizedString(570360184));
                    mainMenu = toStringArray(menuVector);
                    menuWidth = maxMenuWidth();
                    Vector vector;
                    (vector = new Vector(5)).addElement(getLocalizedString(570360160));
                    vector.addElement(getLocalizedString(570360172));
                    optionItems = toStringArray(vector);
                    modeItems = new String[] { getLocalizedString(570360182), getLocalizedString(570360183) };
                    slotItems = new String[] { getLocalizedString(570360154), getLocalizedString(570360155) };
                    afterRaceItems = new String[] { getLocalizedString(570360149), getLocalizedString(570360150),
                            getLocalizedString(570360163) };
                    (menuVector = new Vector(5)).addElement(getLocalizedString(570360177));
                    menuVector.addElement(getLocalizedString(570360178));
                    menuVector.addElement(getLocalizedString(570360160));
                    menuVector.addElement(getLocalizedString(570360175));
                    menuVector.addElement(getLocalizedString(570360163));
                    pauseItems = toStringArray(menuVector);
                    break;
                }
                case 22:
                    raceView.releaseResources();
                    popupActive = false;
                    pendingSprite = null;
                    targetUrl = null;
                    stackDepth = 0;
                    loadMenuSprites();
                    softKeys = 1;
                    if (!musicPlaying || musicId != 722338197)
                    {
                        playMusic(722338197, true);
                    }
                    heldKeys = 0;
                    break;
                case 24:
                {
                    initPopup(5);
                    menuItems = names;
                    menuValues = scores;
                    setHeaderFooter(null, null);
                    layoutPopup();
                    placePopup(screenWidth / 2, screenHeight / 2, screenWidth * 3 / 4, 176);
                    if (screenState == 31)
                    {
                        stackDepth = 0;
                        softKeys = 1;
                    }
                    break;
                }
                case 27:
                    confirmingReset = false;
                case 50:
                    confirmFlag = false;
                case 40:
                case 41:
                case 42:
                case 43:
                    if (menuMode == 0)
                    {
                        trackIdx = careerTrack;
                    }
                    popupActive = false;
                    softKeys = 3;
                    break;
                case 28:
                    pushScreenState();
                    popupActive = false;
                    setTextArea(134, 170 - headerSprite.height - 20);
                    setText(getLocalizedString(570360169));
                    softKeys = 2;
                    break;
                case 29:
                    setTextArea(134, 170 - headerSprite.height - 20);
                    setText(getLocalizedString(570360170));
                    softKeys = 2;
                    break;
                case 30:
                    if (demoEnabled && demoPlayLimit > 0)
                    {
                        demoPlaysLeft--;
                        writeSaveRecord(2, 1, new byte[] { (byte) demoPlaysLeft });
                    }
                    stackDepth = 0;
                    heldKeys = 0;
                    break;
                case 32:
                    showMenu(pauseItems, null, null);
                    placePopup(screenWidth / 2, screenHeight / 2, 200, 176);
                    stopMusic();
                    softKeys = 1;
                    break;
                case 33:
                {
                    // '|' separates the header from the footer
                    String header = pendingMsg;
                    String footer = null;
                    int sep;
                    if (pendingMsg != null && (sep = pendingMsg.indexOf('|')) != -1)
                    {
                        header = pendingMsg.substring(0, sep);
                        footer = pendingMsg.substring(sep + 1);
                    }
                    showMenu(confirmItems, header, footer);
                    placePopup(screenWidth / 2, screenHeight / 2, screenWidth / 3, 176);
                    softKeys = 1;
                    break;
                }
                case 34:
                {
                    String[] args = { String.valueOf(demoPlaysLeft), String.valueOf(demoTimeLimit / 1000) };
                    showMessage(formatString(replaceAll(demoInfo, "|", "\n"), args));
                    placePopup(screenWidth / 2, screenHeight / 2, 0, 240);
                    softKeys = 1;
                    break;
                }
                case 35:
                {
                    String text = replaceAll(upgradeUrl, "|", "\n");
                    showMessage(formatString(text, new String[] { demoUrl }));
                    placePopup(screenWidth / 2, screenHeight / 2, 0, 240);
                    stackDepth = 0;
                    softKeys = 1;
                    break;
                }
                case 36:
                {
                    String text = replaceAll(overlayText, "|", "\n");
                    showMessage(text);
                    placePopup(screenWidth / 2, screenHeight / 2, 0, 240);
                    stackDepth = 0;
                    softKeys = 1;
                    break;
                }
                case 37:
                {
                    String text = replaceAll(getLocalizedString(0), "|", "\n");
                    showMessage(replaceAll(text, "%0s", targetUrl));
                    placePopup(screenWidth / 2, screenHeight / 2, 0, 240);
                    break;
                }
                case 38:
                case 39:
                    popupActive = false;
                    stackDepth = 0;
                    break;
                case 44:
                    raceView.releaseResources();
                    stopMusic();
                    player = null;
                    loadMenuSprites();
                    popupActive = false;
                    softKeys = 1;
                    fullRedraw = true;
                    break;
                case 45:
                case 46:
                case 51:
                    stackDepth = 0;
                    popupActive = false;
                    softKeys = 1;
                    fullRedraw = true;
                    break;
                case 47:
                    popupActive = false;
                    pendingSprite = null;
                    targetUrl = null;
                    stackDepth = 0;
                    loadMenuSprites();
                    break;
                case 48:
                    softKeys = 1;
                    break;
                case 49:
                    freeMenuSprites();
                    break;
                case 52:
                    pushScreenState();
                    popupActive = false;
                    setTextArea(126, 170 - headerSprite.height - 20);
                    setText(getLocalizedString(570360186));
                    softKeys = 2;
                    break;
                case 54:
                    pushScreenState();
                    popupActive = false;
                    setTextArea(126, 170 - headerSprite.height - 20);
                    setText(getLocalizedString(570360186));
                    softKeys = 2;
                    break;
                case 55:
                    popupActive = false;
                    softKeys = 3;
                    break;
                case 56:
                    popupActive = false;
                    pendingSprite = null;
                    stopMusic();
                    player = null;
                    loadMenuSprites();
                case 57:
                    stackDepth = 0;
                    setTextArea(126, 170 - headerSprite.height - 20);
                    if (demoMode == 1)
                    {
                        setText(getLocalizedString(570360194));
                        softKeys = 2;
                        break;
                    }
                    if (demoMode == 2)
                    {
                        setText(getLocalizedString(570360195));
                        softKeys = 3;
                    }
                    break;
                case 58:
                    pushScreenState();
                    popupActive = false;
                    setTextArea(126, 153 - headerSprite.height - 20);
                    setText(getLocalizedString(570360199));
                    break;
                default:
                    break;
            }
            selectItem(savedSel);
            if (stackDepth > 0 && state != 32 && state != 48 && state != 49)
            {
                softKeys |= 2;
            }
            setSoftKeys(softKeys);
            if (state != 32)
            {
                needsRedraw = true;
                fullRedraw = true;
            }
        }
        screenState = state;
    }

    private static void loadMenuSprites()
    {
        if (topBar != null)
        {
            return;
        }
        backdrop = new Sprite(loadResource(570884556));
        topBar = new Sprite(loadResource(570884591));
        tileSprite = new Sprite(loadResource(570884578));
        rowSprite = new Sprite(loadResource(570884551));
        barFillSprite = new Sprite(loadResource(570884603));
        barBase = new Sprite(loadResource(570884602));
        panelSprite = new Sprite(loadResource(570884582));
        lockedIcon = new Sprite(loadResource(570884526));
        lockedBadge = new Sprite(loadResource(570884554));
        lockOverlay = new Sprite(loadResource(570884584));
        headerSprite = new Sprite(loadResource(570884546));
        arrowIcon = new Sprite(loadResource(570884600));
        arrowSprite = new Sprite(loadResource(570884565));
        int[] rowIds;
        rowIcons = new Sprite[(rowIds = loadIdList(622068132)).length];
        for (int i = 0; i < rowIds.length; i++)
        {
            rowIcons[i] = new Sprite(loadImageData(rowIds[i]));
        }
        int[] cardIds;
        cardIcons = new Sprite[(cardIds = loadIdList(622068130)).length];
        for (int i = 0; i < cardIds.length; i++)
        {
            cardIcons[i] = new Sprite(loadImageData(cardIds[i]));
        }
        int[] medalIds;
        medalIcons = new Sprite[(medalIds = loadIdList(622068139)).length];
        for (int i = 0; i < medalIds.length; i++)
        {
            medalIcons[i] = new Sprite(loadImageData(medalIds[i]));
        }
    }

    private static void freeMenuSprites()
    {
        topBar = null;
        backdrop = null;
        tileSprite = null;
        rowSprite = null;
        for (int i = 0; i < rowIcons.length; i++)
        {
            rowIcons[i] = null;
        }
        for (int i = 0; i < cardIcons.length; i++)
        {
            cardIcons[i] = null;
        }
        arrowSprite = null;
        panelSprite = null;
        barFillSprite = null;
        barBase = null;
        lockedIcon = null;
        lockedBadge = null;
        lockOverlay = null;
        medalIcons = null;
        System.gc();
    }

    private static void drawLocaleMenu(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, 176, 204);
        int count = localeNames.length;
        int rowH;
        int listH = (rowH = (textFont.getHeight() << 1) + 4) * count + 10;
        int y = 204 - listH >> 1;
        g.setColor(20110);
        g.fillRect(22, y, 132, listH);
        y += 2;
        g.setColor(11131647);
        g.fillRect(24, y, 128, listH - 4);
        y += 4;
        int selY = y + rowH * selIdx;
        g.setColor(15646464);
        g.fillRect(28, selY, 120, textFont.getHeight() << 1);
        g.setColor(20110);
        for (int i = 0; i < count; i++)
        {
            g.drawRect(28, y, 120, textFont.getHeight() << 1);
            textFont.drawString(g, localeNames[i], 88, y + textFont.getHeight(), 0, 0, 176, 204, 3);
            y += rowH;
        }
    }

    private static void drawEmptyList(Graphics g)
    {
        drawBackground(g);
        int panelH = headerSprite.height + 20 + (textFont.getHeight() * ((Object[]) null).length << 1);
        int y = (204 - panelH) / 2;
        drawPanel(g, getLocalizedString(570360187), 10, y, 156, panelH, 20);
        int listY = y + (headerSprite.height + 5);
        g.setColor(12500670);
        g.drawRect(16, listY, 144, (textFont.getHeight() * ((Object[]) null).length << 1) + 10);
        listY += 5;
        int rowY = listY;
        int length = ((Object[]) null).length;
        int selY = 0;
        for (int i = 0; i < length; i++)
        {
            if (i == selIdx)
            {
                selY = rowY;
            }
            else
            {
                textFont.drawString(g, null, 88, rowY + textFont.getHeight(), 0, 0, 176, 204, 3);
            }
            rowY += textFont.getHeight() << 1;
        }
        g.setColor(11131647);
        g.fillRect(17, listY + (selIdx * textFont.getHeight() << 1), 143, textFont.getHeight() << 1);
        textFont.drawString(g, null, 88, selY + textFont.getHeight(), 0, 0, 176, 204, 3);
    }

    private static void drawMainMenu(Graphics g)
    {
        drawBackground(g);
        int y = 40;
        int count = mainMenu.length > 10 ? 10 : mainMenu.length;
        g.setColor(37119);
        g.fillRect(0, 35, menuWidth + 10 + 4 + 6, rowSprite.height * count + 10);
        int selected = 0;
        int selY = 0;
        for (int i = 0; i < count; i++)
        {
            g.setColor(16777215);
            g.fillRect(0, y, menuWidth + 10 + 4, rowSprite.height);
            if (i == selIdx)
            {
                selected = i;
                selY = y;
            }
            else
            {
                textFont.drawString(g, mainMenu[i], 4, y + rowSprite.height / 2, 0, 0, 176, 204, 6);
            }
            y += rowSprite.height;
        }
        // tile the highlight bar behind the selected item
        int barW = menuWidth + 10;
        int step = tileSprite.width - 2;
        for (int x = 0; x < barW; x += step)
        {
            if (x + step > barW)
            {
                x = barW - step;
            }
            tileSprite.draw(g, x, selY + 1);
        }
        textFont.drawString(g, mainMenu[selected], 6, selY + rowSprite.height / 2, 0, 0, 176, 204, 6);
    }

    private static void drawOptions(Graphics g)
    {
        drawBackground(g);
        if (!confirmingReset && !resetDone)
        {
            int panelH = headerSprite.height + 20 + textFont.getHeight() * 6;
            drawPanel(g, getLocalizedString(570360171), 10, 10, 156, panelH, 20);
            int offW = textFont.stringWidth(getLocalizedString(570360157).toUpperCase());
            int listY = 10 + (headerSprite.height + 5);
            g.setColor(12500670);
            g.drawRect(16, listY, 144, textFont.getHeight() * 6 + 10);
            listY += 5;
            int rowY = listY;
            int length = optionItems.length;
            int selY = 0;
            String value = null;
            for (int i = 0; i < length; i++)
            {
                if (i == selIdx)
                {
                    selY = rowY;
                }
                else
                {
                    textFont.drawString(g, optionItems[i], 21, rowY + textFont.getHeight(), 0, 0, 176, 204, 6);
                    if (!optionItems[i].equals(getLocalizedString(570360172)))
                    {
                        if (optionItems[i].equals(getLocalizedString(570360160)))
                        {
                            value = musicOn ? getLocalizedString(570360156) : getLocalizedString(570360157);
                        }
                        else if (optionItems[i].equals(getLocalizedString(570360165)))
                        {
                            value = sfxOn ? getLocalizedString(570360156) : getLocalizedString(570360157);
                        }
                        if (value != null)
                        {
                            textFont.drawString(g, value, 154 - (offW >> 1), rowY + textFont.getHeight(), 0, 0, 176, 204, 3);
                        }
                        arrowIcon.draw(g, 154 - offW - 5, rowY + textFont.getHeight(), 6, 0);
                        arrowIcon.draw(g, 159, rowY + textFont.getHeight(), 10, 2);
                    }
                }
                rowY += textFont.getHeight() << 1;
            }
            g.setColor(11131647);
            g.fillRect(17, listY + (selIdx * textFont.getHeight() << 1), 143, textFont.getHeight() << 1);
            textFont.drawString(g, optionItems[selIdx], 21, selY + textFont.getHeight(), 0, 0, 176, 204, 6);
            if (!optionItems[selIdx].equals(getLocalizedString(570360172)))
            {
                if (optionItems[selIdx].equals(getLocalizedString(570360160)))
                {
                    value = musicOn ? getLocalizedString(570360156) : getLocalizedString(570360157);
                }
                else if (optionItems[selIdx].equals(getLocalizedString(570360165)))
                {
                    value = sfxOn ? getLocalizedString(570360156) : getLocalizedString(570360157);
                }
                if (value != null)
                {
                    textFont.drawString(g, value, 154 - (offW >> 1), selY + textFont.getHeight(), 0, 0, 176, 204, 3);
                }
                arrowIcon.draw(g, 154 - offW - 5, selY + textFont.getHeight(), 6, 0);
                arrowIcon.draw(g, 159, selY + textFont.getHeight(), 10, 2);
            }
        }
        if (confirmingReset)
        {
            drawConfirmDialog(g);
        }
        if (resetDone)
        {
            int panelH = (textFont.getHeight() << 2) + 10;
            int y = (204 - panelH) / 2;
            g.setColor(16777215);
            g.fillRect(10, y, 156, panelH);
            g.setColor(0);
            g.drawRect(10, y, 156, panelH);
            y += 5;
            g.setColor(12500670);
            g.drawRect(16, y, 144, (textFont.getHeight() << 1) + 10);
            y += 5;
            g.setColor(11131647);
            g.fillRect(17, y, 143, textFont.getHeight() << 1);
            textFont.drawString(g, getLocalizedString(570360136), 88, y + textFont.getHeight(), 0, 0, 176, 204, 3);
        }
    }

    private static void drawModeMenu(Graphics g)
    {
        drawBackground(g);
        int panelH = headerSprite.height + (textFont.getHeight() << 2) + 35;
        int y = (204 - panelH) / 2;
        drawPanel(g, getLocalizedString(GameData.modeTitleIds[menuMode]), 22, y, 132, panelH, 20);
        int listY = y + (headerSprite.height + 10);
        g.setColor(12500670);
        g.drawRect(32, listY, 112, (textFont.getHeight() << 2) + 15);
        listY += 5;
        int rowY = listY;
        int length = modeItems.length;
        int selY = 0;
        for (int i = 0; i < length; i++)
        {
            if (i == selIdx)
            {
                selY = rowY;
            }
            else
            {
                textFont.drawString(g, modeItems[i], 88, rowY + textFont.getHeight(), 0, 0, 176, 204, 3);
            }
            rowY += (textFont.getHeight() << 1) + 5;
        }
        g.setColor(11131647);
        g.fillRect(33, listY + selIdx * ((textFont.getHeight() << 1) + 5), 111, textFont.getHeight() << 1);
        textFont.drawString(g, modeItems[selIdx], 88, selY + textFont.getHeight(), 0, 0, 176, 204, 3);
    }

    // Draws a titled white panel with a tiled header strip
    private static void drawPanel(Graphics g, String title, int x, int y, int w, int h, int align)
    {
        saveClip(g);
        if ((align & 1) != 0)
        {
            x -= w >> 1;
        }
        if ((align & 2) != 0)
        {
            y -= h >> 1;
        }
        g.setClip(x, y, w + 1, h + 1);
        int tiles = w / headerSprite.width + 1;
        for (int i = 0; i < tiles; i++)
        {
            headerSprite.draw(g, x + i * headerSprite.width, y);
        }
        labelFont.drawString(g, title, x + (w >> 1), y + (headerSprite.height >> 1), 0, 0, 176, 204, 3);
        g.setColor(16777215);
        g.fillRect(x, y + headerSprite.height, w, h - headerSprite.height);
        g.setColor(0);
        g.drawRect(x, y, w, headerSprite.height);
        g.drawRect(x, y + headerSprite.height, w, h - headerSprite.height);
        restoreClip(g);
    }

    private static void drawResults(Graphics g)
    {
        drawBackground(g);
        int panelH = headerSprite.height + textFont.getHeight() * 10 + 20;
        int y = (204 - panelH) / 2;
        drawPanel(g, getLocalizedString(570360143), 8, y, 160, panelH, 20);
        int tableY = y + (headerSprite.height + 10);
        g.drawRect(14, tableY, 148, textFont.getHeight() * 10 + 1);
        String goal = menuMode == 0 ? "" + GameData.trackGoals[raceView.trackIndex] : "1";
        String[] values = { "" + raceView.finishPlace, goal, raceView.lapTime1, raceView.lapTime2,
                rankNames[raceView.medalTier] };
        tableY++;
        for (int row = 0; row < statKeys.length; row++)
        {
            if (row % 2 == 0)
            {
                g.setColor(14145495);
                g.fillRect(15, tableY + (textFont.getHeight() << 1) * row, 147, textFont.getHeight() << 1);
            }
            textFont.drawString(g, getLocalizedString(statKeys[row]), 20,
                                tableY + (textFont.getHeight() << 1) * row + textFont.getHeight(), 0, 0, 176, 204, 6);
            (row == statKeys.length - 1 ? labelFont : textFont)
                    .drawString(g, values[row], 156, tableY + (textFont.getHeight() << 1) * row + textFont.getHeight(),
                                0, 0, 176, 204, 10);
        }
    }

    private static void drawAfterRaceMenu(Graphics g)
    {
        drawBackground(g);
        int panelH = headerSprite.height + textFont.getHeight() * 6 + 30;
        int y = (204 - panelH) / 2;
        drawPanel(g, getLocalizedString(GameData.modeTitleIds[menuMode]), 22, y, 132, panelH, 20);
        int listY = y + (headerSprite.height + 10);
        g.setColor(12500670);
        g.drawRect(32, listY, 112, textFont.getHeight() * 6 + 10);
        listY += 5;
        int rowY = listY;
        int length = afterRaceItems.length;
        int selY = 0;
        for (int i = 0; i < length; i++)
        {
            if (i == selIdx)
            {
                selY = rowY;
            }
            else
            {
                textFont.drawString(g, afterRaceItems[i], 88, rowY + textFont.getHeight(), 0, 0, 176, 204, 3);
            }
            rowY += textFont.getHeight() << 1;
        }
        g.setColor(11131647);
        g.fillRect(33, listY + selIdx * (textFont.getHeight() << 1), 111, textFont.getHeight() << 1);
        textFont.drawString(g, afterRaceItems[selIdx], 88, selY + textFont.getHeight(), 0, 0, 176, 204, 3);
    }

    private static void drawPauseMenu(Graphics g)
    {
        if (pendingMsg == null)
        {
            int panelH = headerSprite.height + (textFont.getHeight() * pauseItems.length << 1) + 20;
            int y = (204 - panelH) / 2;
            int offW = textFont.stringWidth(getLocalizedString(570360157).toUpperCase());
            drawPanel(g, getLocalizedString(570360142), 88, y, 158, panelH, 17);
            int listY = y + (headerSprite.height + 5);
            g.setColor(12500670);
            g.drawRect(15, listY, 146, (textFont.getHeight() * pauseItems.length << 1) + 10);
            listY += 5;
            int rowY = listY;
            int length = pauseItems.length;
            int selY = 0;
            for (int i = 0; i < length; i++)
            {
                if (i == selItem)
                {
                    selY = rowY;
                }
                else
                {
                    textFont.drawString(g, pauseItems[i], 21, rowY + textFont.getHeight(), 0, 0, 176, 204, 6);
                    String value = null;
                    if (pauseItems[i].equals(getLocalizedString(570360160)))
                    {
                        value = musicOn ? getLocalizedString(570360156) : getLocalizedString(570360157);
                    }
                    else if (pauseItems[i].equals(getLocalizedString(570360165)))
                    {
                        value = sfxOn ? getLocalizedString(570360156) : getLocalizedString(570360157);
                    }
                    if (value != null)
                    {
                        textFont.drawString(g, value, 155 - (offW >> 1), rowY + textFont.getHeight(), 0, 0, 176, 204, 3);
                        arrowIcon.draw(g, 167 - offW - 12 - 5, rowY + textFont.getHeight(), 6, 0);
                        arrowIcon.draw(g, 160, rowY + textFont.getHeight(), 10, 2);
                    }
                }
                rowY += textFont.getHeight() << 1;
            }
            g.setColor(11131647);
            g.fillRect(16, listY + (selItem * textFont.getHeight() << 1), 145, textFont.getHeight() << 1);
            textFont.drawString(g, pauseItems[selItem], 21, selY + textFont.getHeight(), 0, 0, 176, 204, 6);
            String value = null;
            if (pauseItems[selItem].equals(getLocalizedString(570360160)))
            {
                value = musicOn ? getLocalizedString(570360156) : getLocalizedString(570360157);
            }
            else if (pauseItems[selItem].equals(getLocalizedString(570360165)))
            {
                value = sfxOn ? getLocalizedString(570360156) : getLocalizedString(570360157);
            }
            if (value != null)
            {
                textFont.drawString(g, value, 155 - (offW >> 1), selY + textFont.getHeight(), 0, 0, 176, 204, 3);
                arrowIcon.draw(g, 167 - offW - 12 - 5, selY + textFont.getHeight(), 6, 0);
                arrowIcon.draw(g, 160, selY + textFont.getHeight(), 10, 2);
            }
            return;
        }
        drawConfirmDialog(g);
    }

    private static void drawConfirmDialog(Graphics g)
    {
        int panelH = (textFont.getHeight() << 2) + 35;
        int y = (204 - panelH) / 2;
        g.setColor(16777215);
        g.fillRect(18, y, 140, panelH);
        g.setColor(0);
        g.drawRect(18, y, 140, panelH);
        y += 10;
        g.setColor(12500670);
        g.drawRect(24, y, 128, (textFont.getHeight() << 1) + 10);
        y += 5;
        g.setColor(11131647);
        g.fillRect(25, y, 127, textFont.getHeight() << 1);
        textFont.drawString(g, getLocalizedString(570360135), 88, y + textFont.getHeight(), 0, 0, 176, 204, 3);
        int buttonY = y + ((textFont.getHeight() << 1) + 10);
        if (confirmFlag)
        {
            g.setColor(11131647);
            g.fillRect(24, buttonY, 40, textFont.getHeight() << 1);
            g.setColor(12500670);
            g.drawRect(24, buttonY, 40, textFont.getHeight() << 1);
        }
        else
        {
            g.setColor(11131647);
            g.fillRect(112, buttonY, 40, textFont.getHeight() << 1);
            g.setColor(12500670);
            g.drawRect(112, buttonY, 40, textFont.getHeight() << 1);
        }
        textFont.drawString(g, getLocalizedString(570360262), 44, buttonY + textFont.getHeight(), 0, 0, 176, 204, 3);
        textFont.drawString(g, getLocalizedString(570360253), 132, buttonY + textFont.getHeight(), 0, 0, 176, 204, 3);
    }

    private static void drawBackground(Graphics g)
    {
        topBar.draw(g, 0, 0);
        backdrop.draw(g, 176, 0, 24, 0);
    }

    // Remembers the current state and selection for a later return (state 1)
    private static void pushScreenState()
    {
        stateStack[stackDepth++] = screenState | selItem << 16;
    }

    private static void toggleSetting(int which)
    {
        boolean wasMusicOn = musicOn;
        if (which == 0)
        {
            musicOn = !musicOn;
        }
        else
        {
            sfxOn = !sfxOn;
        }
        if (musicOn && !wasMusicOn)
        {
            playMusic(184549822, false);
        }
        if (!musicOn)
        {
            stopMusic();
        }
    }

    // Loads the startup resources; runs on its own thread
    public static void loadAssets()
    {
        int[] resIds = loadIdList(622068138);
        int[] frameIds = loadIdList(622068135);
        frameMax = 77;
        frameTotal = 0;
        loadResources(resIds);
        frames = new Sprite[frameIds.length];
        for (int i = 0; i < frameIds.length; i++)
        {
            frames[i] = new Sprite(loadImageData(frameIds[i]));
            frameTotal++;
        }
        defaultName = getLocalizedString(570360287);
        if (demoText == null)
        {
            demoText = getLocalizedString(570360194);
        }
        loadMenuSprites();
    }

    private static void setText(String text)
    {
        if (text != null)
        {
            int length;
            visibleLines = Math.min(length = (textLines = wrapText(text, textW - 8 - 8))[1].length,
                                    (textH - 8) / (titleFont.getHeight() + 4));
            totalLines = length;
            scrollPos = 0;
        }
    }

    // Draws the scrollable text set by setText; a line starting with '%' shows the version
    private static void drawTextBox(Graphics g, int x, int y, int w, int h, boolean framed)
    {
        if (textLines == null)
        {
            return;
        }
        g.setColor(11131647);
        g.fillRect(x, y, w, h);
        g.setColor(37119);
        g.drawRect(x, y, w, h);
        if (totalLines > 1 && totalLines != visibleLines)
        {
            int thumb = Math.max(10, h / totalLines);
            int thumbX = x + w - 8;
            int thumbY = y + (h - thumb) * scrollPos / (totalLines - visibleLines) + 1;
            g.setColor(37119);
            g.drawLine(x + w - 8, y, x + w - 8, y + h);
            g.fillRect(thumbX, thumbY, 8, thumb);
        }
        int lineY = y + 4;
        for (int line = scrollPos; line < scrollPos + visibleLines; line++)
        {
            int skip = 0;
            char[] chars = textLines[0];
            char[] starts = textLines[1];
            char[] lengths = textLines[2];
            boolean plainFont = false;
            boolean showVersion = false;
            switch (chars[starts[line]])
            {
                case '\t':
                    plainFont = true;
                    break;
                case '\u000b':
                    skip = 1;
                    break;
                case '\f':
                    skip = 1;
                    break;
                case '%':
                    showVersion = true;
                    break;
                default:
                    break;
            }
            if (plainFont)
            {
                drawChars(g, chars, starts[line] + skip, lengths[line] - skip, 88, lineY + 1, 0, 0, 176, 204, 17);
            }
            else if (showVersion)
            {
                titleFont.drawString(g, version, 88, lineY + 1, 0, 0, 176, 204, 17);
            }
            else
            {
                titleFont.drawChars(g, chars, starts[line] + skip, lengths[line] - skip, 88, lineY + 1, 0, 0, 176, 204, 17);
            }
            lineY += titleFont.getHeight() + 4;
        }
    }

    private static void setTextArea(int w, int h)
    {
        textW = w;
        textH = h;
    }

    static void saveProgress()
    {
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
            DataOutputStream data;
            (data = new DataOutputStream(out)).write(trackMedals);
            data.write(trackCompleted);
            data.write(trackUnlocked);
            data.write(vehicleUnlocked);
            data.writeByte(careerTrack);
            data.writeByte(savedSlot);
            out.close();
            writeSaveRecord(1, 1, out.toByteArray());
        }
        catch (IOException _ex) { }
    }

    private static void initPopup(int mode)
    {
        popupMode = mode;
        popupActive = false;
        boxX = 0;
        boxY = 0;
        boxW = screenWidth;
        boxH = screenHeight;
        boxFlags = 0;
        pendingSprite = null;
        menuItems = null;
        wrapped = null;
        setHeaderFooter(null, null);
    }

    private static void showMenu(String[] items, String header, String footer)
    {
        initPopup(1);
        menuItems = items;
        selItem = 0;
        scrollOff = 0;
        setHeaderFooter(header, footer);
        layoutPopup();
    }

    private static void setHeaderFooter(String header, String footer)
    {
        headerText = null;
        footerText = null;
        if (header != null)
        {
            headerText = header.toCharArray();
        }
        if (footer != null)
        {
            footerText = footer.toCharArray();
        }
    }

    private static void showMessage(String text)
    {
        initPopup(2);
        menuItems = new String[] { text };
        setHeaderFooter(null, null);
        layoutPopup();
    }

    private static void layoutPopup()
    {
        String text = null;
        switch (popupMode)
        {
            case 1:
            {
                StringBuffer buffer = new StringBuffer(500);
                for (int i = 0; i < menuItems.length; i++)
                {
                    buffer.append('\u000b').append(menuItems[i]).append('\n');
                }
                text = buffer.toString();
                break;
            }
            case 2:
                text = menuItems[0];
                break;
            case 3:
                resizePopup(boxW, boxH);
                break;
            case 4:
                resizePopup(pendingSprite.width, pendingSprite.height);
                break;
            case 5:
                text = buildScoreTable();
                break;
            default:
                break;
        }
        if (text != null)
        {
            wrapPopupText(text);
        }
        popupActive = true;
    }

    // Builds the high score text, padding with spaces and one-pixel steps to right-align the scores
    private static String buildScoreTable()
    {
        int spaceW = charWidth(' ');
        StringBuffer buffer = new StringBuffer(500);
        String[] ranks = new String[menuValues.length];
        int rankW = 0;
        for (int i = 0; i < menuValues.length; i++)
        {
            ranks[i] = String.valueOf(i + 1);
            rankW = Math.max(rankW, stringWidth(ranks[i]));
        }
        int prefixW = rankW + stringWidth(". ");
        for (int i = 0; i < menuValues.length; i++)
        {
            String score = String.valueOf(menuValues[i]);
            int gap = boxW - 4 - 4 - 1 - prefixW - stringWidth(menuItems[i]) - stringWidth(score);
            int pad = rankW - stringWidth(ranks[i]);
            while (--pad >= 0)
            {
                buffer.append('\u0002');
            }
            buffer.append(ranks[i]).append(". ").append(menuItems[i]);
            int spaces = gap / spaceW;
            int pixels = gap - spaces * spaceW;
            while (--spaces >= 0)
            {
                buffer.append(' ');
            }
            while (--pixels >= 0)
            {
                buffer.append('\u0002');
            }
            buffer.append(score).append('\n');
        }
        return buffer.toString();
    }

    private static void wrapPopupText(String text)
    {
        if (text != null)
        {
            int length;
            visibleRows = Math.min(length = (wrapped = wrapText(text, boxW - 4 - 4))[1].length, popupTextHeight() / lineHeight);
            pageCount = length - visibleRows + 1;
            scrollTop = 0;
            int widest = 0;
            if ((boxFlags & 0x40) != 0)
            {
                for (int i = 0; i < wrapped[3].length; i++)
                {
                    widest = Math.max(wrapped[3][i], widest);
                }
            }
            else
            {
                widest = boxW;
            }
            resizePopup(widest + 4 + 4, visibleRows * lineHeight + 4);
        }
    }

    private static void selectItem(int index)
    {
        if (popupMode == 1)
        {
            scrollOff = (selItem = (index + menuItems.length) % menuItems.length) - scrollTop;
        }
    }

    private static void drawPopupText(Graphics g, int x, int y, int w, int h)
    {
        if (wrapped == null)
        {
            return;
        }
        g.setColor(15906560);
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(16777215);
        if (pageCount > 1)
        {
            int textHeight = popupTextHeight();
            int thumb = Math.max(10, textHeight / pageCount);
            g.fillRect(x + w - 2 - 4 + 1, y + 2 + (textHeight - thumb) * 100 * scrollTop / (pageCount - 1) / 100, 3, thumb);
        }
        else
        {
            x += 2;
        }
        int lineY = y + 2;
        for (int line = scrollTop; line < scrollTop + visibleRows; line++)
        {
            int align = 20;
            int skip = 0;
            int lineX = x + 2;
            char[] chars = wrapped[0];
            char[] starts = wrapped[1];
            char[] lengths = wrapped[2];
            switch (chars[starts[line]])
            {
                case '\u000b':
                    align = 17;
                    lineX = x + w / 2 - 2 * (w % 2);
                    skip = 1;
                    break;
                case '\f':
                    align = 24;
                    lineX += boxW - 4 - 4;
                    skip = 1;
                    break;
                default:
                    break;
            }
            textFont.drawChars(g, chars, starts[line] + skip, lengths[line] - skip, lineX, lineY + 1, x, y, w, h, align);
            lineY += lineHeight;
        }
    }

    private static int popupTextHeight()
    {
        int h = boxH - 4;
        if (headerText != null)
        {
            h -= lineHeight + 2;
        }
        if (footerText != null)
        {
            h -= lineHeight + 2;
        }
        return h;
    }

    private static void placePopup(int x, int y, int w, int flags)
    {
        boxX = x;
        boxY = y;
        boxW = w;
        boxH = 0;
        boxFlags = flags;
        alignAxis(boxX, boxW, screenWidth, (boxFlags & 0x10) != 0, (boxFlags & 2) != 0, (boxFlags & 0x100) != 0,
                  (boxFlags & 0x40) != 0);
        boxX = layoutOut[0];
        boxW = layoutOut[1];
        alignAxis(boxY, boxH, screenHeight, (boxFlags & 0x20) != 0, (boxFlags & 8) != 0, (boxFlags & 0x200) != 0,
                  (boxFlags & 0x80) != 0);
        boxY = layoutOut[0];
        boxH = layoutOut[1];
        layoutPopup();
    }

    private static void resizePopup(int w, int h)
    {
        fitAxis(boxX, boxW, w, (boxFlags & 0x10) != 0, (boxFlags & 2) != 0, (boxFlags & 0x40) != 0);
        boxX = layoutOut[0];
        boxW = layoutOut[1];
        fitAxis(boxY, boxH, h, (boxFlags & 0x20) != 0, (boxFlags & 8) != 0, (boxFlags & 0x80) != 0);
        boxY = layoutOut[0];
        boxH = layoutOut[1];
        boxFlags = 0;
    }

    // Computes position and size along one axis into layoutOut
    private static void alignAxis(int pos, int size, int screenSize, boolean center, boolean far, boolean fill,
                                  boolean fit)
    {
        if (fill || fit)
        {
            if (center)
            {
                size = screenSize;
            }
            else if (far)
            {
                size = pos;
            }
            else
            {
                size = screenSize - pos;
            }
        }
        if (center)
        {
            pos -= size / 2;
        }
        else if (far)
        {
            pos -= size;
        }
        layoutOut[0] = pos;
        layoutOut[1] = size;
    }

    private static void fitAxis(int pos, int size, int newSize, boolean center, boolean far, boolean fit)
    {
        if (fit)
        {
            if (center)
            {
                pos += (size - newSize) / 2;
            }
            else if (far)
            {
                pos = size - newSize;
            }
            size = newSize;
        }
        layoutOut[0] = pos;
        layoutOut[1] = size;
    }
}

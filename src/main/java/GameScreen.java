import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas {

    // Localised strings loaded from /lang.bin
    private static String[] strings;

    private static String titleText;
    private static String subtitleText;

    // Maps levelIndex to the string shown on the title screen
    private static short[] stringIndexMap = {0, 5, 6, 2, 3, 4};

    public static boolean ready;

    // Content size in 8-pixel tiles
    public static int tileCols;

    // Content size in 8-pixel tiles
    public static int tileRows;

    // Width of the content area (at most 176, multiple of 8)
    public static int contentWidth;

    // Height of the content area (at most 208, multiple of 8)
    public static int contentHeight;

    // Width of the actual canvas
    public static int screenWidth;

    // Height of the actual canvas
    public static int screenHeight;

    // Left edge of the centred content area
    public static int offsetX;

    // Top edge of the centred content area
    public static int offsetY;

    // Left edge of the content area
    public static int originX;

    // Top edge of the content area
    public static int originY;

    public static int panelX;

    public static int panelInnerX;

    public static int panelY;

    public static int panelInnerY;

    // Current screen state (tells which screen to show)
    public static int screenState = 3;

    // Set when the whole screen has to be cleared before drawing
    public static boolean dirty;

    // Page of the help screen
    public static int selection;

    // Loading progress in percent (not shown while negative)
    public static int progress = -111;

    public static TileMapRenderer tileMap;

    private static Font smallFont;

    private static Font largeFont;

    private static Font baseFont;

    private static int largeFontHeight;

    private static int smallFontHeight;

    // MMDPMidlet static instance
    private static MMDPMidlet midlet;

    public static boolean loaded;

    // Key code passed on to the game loop
    public static byte pendingKey;

    // Key code of the direction key currently held
    public static byte heldKey;

    // Set when a key should trigger the current screen's action
    public static boolean pendingAction;

    private static Image titleImage;

    private static Image arrowUpImage;

    private static Image arrowDownImage;

    private static Image loadingImage = null;

    public static int levelIndex;

    public static int score;

    public static int bonusCount;
    
    private static int vignetteX;

    private static int vignetteY;

    /***************************************************************
     * 
     * Creates the screen; full-screen mode is used on short displays.
     * 
     ****************************************************************/
    public GameScreen(MMDPMidlet owner) {
        super(false);
        super.setFullScreenMode(super.getHeight() <= 160);
        midlet = owner;
    }

    /*************************************************************************
     *
     * Loads the strings and images and computes the screen layout.
     *
     ****************************************************************************/
    public void initialize() {
        char chars[];
        try {

            // Load in the language data (we assume this is always
            // present and readable)
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/lang.bin"));
            short count = stream.readShort();

            // The second header value is not used
            stream.readShort();

            // The string data is big-endian
            strings = new String[count];

            // Each string is read into a 50-character buffer
            for (int index = 0; index < count; ++index) {
                chars = new char[50];
                int length = 0;
                char next;
                while ((next = stream.readChar()) != '\u0000') {
                    chars[length++] = next;
                }

                // Store this string
                strings[index] = new String(chars, 0, length);
            }

            // Show the loading screen without a percentage yet
            progress = -5;
            setState(3);

            stream.close();
            Object released = null;

            // Suggest to the GC that now would be a good time ;)
            System.gc();
        } catch (Throwable ignored) {
        }

        StringBuffer builder = new StringBuffer();
        builder.append(strings[18]);
        builder.append(strings[90]);
        titleText = builder.toString();

        // Clear the buffer
        builder.delete(0, 999);
        builder.append(strings[91]);
        builder.append(strings[92]);
        subtitleText = builder.toString();

        screenWidth = super.getWidth();
        screenHeight = super.getHeight();

        contentWidth = Math.min(screenWidth, 176) & -8;
        contentHeight = Math.min(screenHeight, 208) & -8;

        // Limit the height on devices with little free memory
        if (Runtime.getRuntime().freeMemory() / 1024L < 1000L && contentHeight > 176) {
            contentHeight = 176;
        }

        // Centre the content area on the screen
        offsetX = (screenWidth - contentWidth) / 2;
        offsetY = (screenHeight - contentHeight) / 2;
        tileCols = contentWidth >> 3;
        tileRows = contentHeight >> 3;

        originX = offsetX;
        originY = offsetY;

        panelX = contentWidth - 40 >> 1;
        panelInnerX = panelX + 21;
        panelY = contentHeight - 40 >> 1;
        panelInnerY = panelY + 19;

        // Init the font to some decent defaults
        if (screenWidth <= 132) {
            smallFont = Font.getFont(64, 0, 8);
            largeFont = Font.getFont(64, 1, 8);
            baseFont = smallFont;
        } else {
            smallFont = Font.getFont(64, 1, 0);
            largeFont = Font.getFont(64, 1, 16);
            baseFont = Font.getFont(64, 0, 8);
        }

        largeFontHeight = largeFont.getHeight();
        smallFontHeight = smallFont.getHeight();

        pendingAction = false;
        try {
            // Title image and the arrows shown on the title screen
            this.titleImage = Image.createImage("/ts.png");
            this.arrowUpImage = Image.createImage("/au.png");
            this.arrowDownImage = Image.createImage("/ad.png");
        } catch (Throwable ignored) {
        }

        // Not loaded yet
        loaded = false;
    }


    /*
     *  Tells this class to drop all loaded resources
     */
    public final void releaseResources() {
        midlet = null;
        this.titleImage = null;
        this.arrowDownImage = null;
        this.arrowUpImage = null;
        loadingImage = null;
        tileMap = null;
        strings = null;
    }



    /*********************************************************************************
     *
     * Draws the screen for the current state (the map itself is
     * drawn by the tile map renderer)
     *
     **********************************************************************************/
    private synchronized void paintScreen(Graphics graphics) {
        if (screenState == 5) {
            return;
        }
        int topMargin = 1;
        // Checking for the height of handset
        int containsHeight = screenHeight < 160 ? 1 : 0;
        String text;
        int y;
        StringBuffer buffer;

        // First lay down some default colours/fonts to help
        // recover from sins of omission in drawing methods below
        if (dirty || screenState != 8) {
            dirty = false;
            
            // The screens are black, except in state 7 which is light blue
            graphics.setColor(screenState == 7 ? 0xA4C0FF : 0x000000);

            // So clear the rectangle
            graphics.fillRect(0, 0, screenWidth, screenHeight);

            // And set some default colours
            graphics.setFont(smallFont);
            graphics.setColor(0xFFFFFF);
        }
        switch (screenState) {
            case 3:
            case 4:
                // Loading screen; the image is only loaded in state 3
                if (screenState == 3 && loadingImage == null) {
                    try {
                        loadingImage = Image.createImage("/ls.png");
                    } catch (Throwable ignored) {
                    }
                }

                text = "";
                y = (screenHeight >> 1) - 2;

                // Loading image
                graphics.drawImage(loadingImage, screenWidth >> 1, y, 33);

                // Status text
                if (screenState != 3) {
                    text = midlet.easyMode ? strings[7] : strings[8];
                }
                y += 2;

                graphics.drawString(text, screenWidth >> 1, y, 17);
                y += smallFontHeight + 2;
                if (progress > -1) {
                    // Progress percentage and free memory
                    graphics.drawString(progress + "%", screenWidth >> 1, y, 17);
                    graphics.drawString(java.lang.String.valueOf(Runtime.getRuntime().freeMemory()),
                            screenWidth >> 1, screenHeight - 1, 33);
                }
                return;
            case 7:
                // The title screen
                graphics.setClip(offsetX, offsetY, contentWidth, contentHeight);

                // Title image position depends on the screen height
                int titleY = screenHeight <= 130 ? offsetY : (screenHeight <= 160 ? 8 : originY + screenHeight / 14);
                graphics.drawImage(this.titleImage, screenWidth >> 1, titleY, 17);
                buffer = new StringBuffer().append(strings[11]).append(java.lang.String.valueOf(score));
                int scoreY = originY + (screenHeight <= 130 ? 65 : (screenHeight <= 160 ? 90 : 110));
                graphics.setColor(0x000000);
                graphics.drawString(buffer.toString(), screenWidth >> 1, scoreY + 1, 17);
                graphics.drawString(buffer.toString(), screenWidth >> 1, scoreY - 1, 17);
                graphics.drawString(buffer.toString(), (screenWidth >> 1) - 1, scoreY, 17);
                graphics.drawString(buffer.toString(), (screenWidth >> 1) + 1, scoreY, 17);
                graphics.setColor(0xFFFFFF);
                graphics.drawString(buffer.toString(), screenWidth >> 1, scoreY, 17);
                text = strings[stringIndexMap[levelIndex]];
                y = originY + (screenHeight <= 130 ? 90 : (screenHeight <= 160 ? 115 : 140));
                if (levelIndex <= 1) {
                    if (levelIndex == 1 && midlet.playing) {
                        graphics.drawImage(arrowUpImage, screenWidth >> 1, y - 1, 33);
                    }
                } else {
                    graphics.drawImage(arrowUpImage, screenWidth >> 1, y - 1, 33);
                }
                if (levelIndex < 5) {
                    graphics.drawImage(arrowDownImage, screenWidth >> 1, y + smallFontHeight, 17);
                }
                graphics.setColor(0x000000);
                graphics.drawString(text, screenWidth >> 1, y + 1, 17);
                graphics.drawString(text, screenWidth >> 1, y - 1, 17);
                graphics.drawString(text, (screenWidth >> 1) - 1, y, 17);
                graphics.drawString(text, (screenWidth >> 1) + 1, y, 17);
                graphics.setColor(0xFFFFFF);
                graphics.drawString(text, screenWidth >> 1, y, 17);
                return;
            case 8:
                // Game screen
                graphics.setClip(offsetX, offsetY, contentWidth, contentHeight);
                tileMap.paintMap(graphics, offsetX, offsetY);
                if (isVignetteActive()) {
                    graphics.setColor(0x000000);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.fillRect(0, 0, vignetteX, screenHeight);
                    graphics.fillRect(screenWidth - vignetteX, 0, screenWidth, screenHeight);
                    graphics.fillRect(0, 0, screenWidth, vignetteY);
                    graphics.fillRect(0, screenHeight - vignetteY, screenWidth, screenHeight);
                }
                return;
            case 9:
                // Level statistics over the map
                graphics.setClip(offsetX, offsetY, contentWidth, contentHeight);
                tileMap.paintMap(graphics, offsetX, offsetY);
                y = topMargin + offsetY;
                buffer = new StringBuffer();
                buffer.append(strings[26]);
                buffer.append(midlet.level + 1);
                buffer.append(strings[27]);
                graphics.drawString(buffer.toString(), screenWidth >> 1, y, 17);
                y += (containsHeight != 0) ? smallFontHeight : (smallFontHeight * 3 / 2);
                graphics.setColor(0xFF0000);
                if (containsHeight == 0) {
                    buffer = new StringBuffer();
                    buffer.append(strings[28]);
                    buffer.append(midlet.coins);
                    graphics.drawString(buffer.toString(), screenWidth >> 1, y, 17);
                    y += smallFontHeight + 2;
                }
                buffer = new StringBuffer();
                buffer.append(strings[29]);
                buffer.append(midlet.bestCombo);
                graphics.drawString(buffer.toString(), screenWidth >> 1, y, 17);
                y += smallFontHeight + 2;
                buffer = new StringBuffer();
                buffer.append(strings[30]);
                buffer.append(midlet.timeLeft);
                graphics.drawString(buffer.toString(), screenWidth >> 1, y, 17);
                y += smallFontHeight + 2;
                if (containsHeight == 0) {
                    buffer = new StringBuffer();
                    buffer.append(strings[31]);
                    buffer.append(midlet.lives);
                    graphics.drawString(buffer.toString(), screenWidth >> 1, y, 17);
                    y += smallFontHeight + 2;
                }
                buffer = new StringBuffer();
                buffer.append(strings[32]);
                buffer.append(bonusCount);
                text = buffer.toString();
                graphics.setColor(0xFFBB22);
                graphics.drawString(text, screenWidth >> 1, y, 17);
                y += smallFontHeight + 2;
                buffer = new StringBuffer();
                buffer.append(strings[33]);
                buffer.append(midlet.score);
                text = buffer.toString();
                graphics.setColor(0xFFFFFF);
                graphics.drawString(text, screenWidth >> 1, y, 17);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0xFFBB77);
                graphics.drawString(strings[84], 1, screenHeight - 1, 36);
                return;
            case 10:
            case 11:
                graphics.setClip(offsetX, offsetY, contentWidth, contentHeight);
                tileMap.paintMap(graphics, offsetX, offsetY);
                y = topMargin + offsetY;
                
                text = screenState == 11 ? strings[36] : strings[37];
                graphics.drawString(text, screenWidth >> 1, y, 17);
                y += (containsHeight != 0) ? smallFontHeight : (smallFontHeight * 3 / 2);
                if (midlet.newHighScore) {
                    text = strings[38];
                    graphics.drawString(text, screenWidth >> 1, y, 17);
                    y += smallFontHeight + 1;

                    buffer = new StringBuffer();
                    text = java.lang.String.valueOf(score);
                    buffer.append(text);

                    // Draw integer
                    graphics.drawString(buffer.toString(),
                            screenWidth >> 1, y, 17);
                    y += (containsHeight != 0) ? smallFontHeight : (smallFontHeight * 3 / 2);
                } else {
                    text = strings[39];
                    graphics.drawString(text, screenWidth >> 1, y, 17);
                    y += smallFontHeight + 1;
                    buffer = new StringBuffer();
                    buffer.append(midlet.score);

                    graphics.drawString(buffer.toString(),
                            screenWidth >> 1, y, 17);
                    y += (containsHeight != 0) ? smallFontHeight : (smallFontHeight * 3 / 2);
                }
                graphics.setFont(Font.getFont(64, 0, 8));
                graphics.drawString(strings[44], screenWidth >> 1, y, 17);
                y += smallFontHeight + 1;
                graphics.drawString(strings[45], screenWidth >> 1, y, 17);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0xFFBB77);
                graphics.drawString(strings[84], 1, screenHeight - 1, 36);
                return;
            case 12:
                // Help screen (two pages)
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0xFFBB77);
                text = selection == 0 ? strings[16] : strings[17];
                y = topMargin + originY;
                graphics.drawString(text, screenWidth >> 1, y, 17);
                y += smallFontHeight;
                graphics.setFont(Font.getFont(64, 0, 8));
                if (selection == 0) {
                    graphics.setColor(0xFFFFFF);
                    graphics.drawString(strings[18], screenWidth >> 1, y, 17);
                    y += smallFontHeight;
                    graphics.setColor(0xFFEEBB);
                    graphics.drawString(strings[19], screenWidth >> 1, y, 17);
                    y += smallFontHeight;
                    graphics.setColor(0xFFFFFF);
                    graphics.drawString(strings[20], screenWidth >> 1, y, 17);
                    if (containsHeight == 0) {
                        y += smallFontHeight;
                        graphics.drawString(strings[21], screenWidth >> 1, y, 17);
                        y += smallFontHeight;
                        graphics.drawString(strings[22], screenWidth >> 1, y, 17);
                    }
                    y += smallFontHeight;
                    if (screenWidth > 160) {
                        graphics.setColor(0xFFEEBB);
                        graphics.drawString(strings[74], screenWidth >> 1, y, 17);
                        y += smallFontHeight;
                        graphics.drawString(strings[75], screenWidth >> 1, y, 17);
                        y += smallFontHeight;
                        graphics.drawString(strings[76], screenWidth >> 1, y, 17);
                    }
                } else {
                    int spacing;
                    if (containsHeight != 0) {
                        spacing = smallFontHeight;
                    } else {
                        spacing = smallFontHeight * 3 / 2;
                        y += smallFontHeight / 2;
                    }
                    if (containsHeight == 0) {
                        graphics.setColor(0xFFEEBB);
                        graphics.drawString(strings[23], screenWidth >> 1, y, 17);
                        y += spacing;
                    }
                    graphics.setColor(0xFFFFFF);
                    graphics.drawString(strings[24], screenWidth >> 1, y, 17);
                    y += smallFontHeight + 1;
                    graphics.drawString("northwind software", screenWidth >> 1, y, 17);
                    y += smallFontHeight + 1;
                    graphics.drawString("2005", screenWidth >> 1, y, 17);
                    y += spacing;
                    graphics.setColor(0xFFEEBB);
                    graphics.drawString(strings[25], screenWidth >> 1, y, 17);
                }
                graphics.setColor(0xFFBB77);
                graphics.setFont(smallFont);
                graphics.drawString(strings[84], 1, screenHeight - 1, 36);
                return;
            case 13:
                // Splash screen
                int step = screenHeight * 100 / 128 * 20 / 100;
                y = 20;
                graphics.drawString(strings[12], screenWidth >> 1, y, 17);
                y += step - 3;
                graphics.drawString("(c) 2005", screenWidth >> 1, y, 17);
                y += step;
                graphics.drawString("www.GetJar.com", screenWidth >> 1, y, 17);
                graphics.drawString(strings[13], screenWidth >> 1, y + step, 17);
                graphics.drawString(strings[84], screenWidth >> 1, screenHeight - 20, 17);
                return;
        }
    }

    /*  
     *  Sets the vignette so that it covers the whole screen
     */
    public final void resetVignette() {
        vignetteX = (screenWidth >> 1) + 10;
        vignetteY = (screenHeight >> 1) + 10;
    }

    /* 
     * Returns true while either vignette co-ordinate is positive
     * (i.e. the vignette still covers part of the screen)
     */
    public final boolean isVignetteActive() {
        return vignetteX > 0 || vignetteY > 0;
    }

    /*  
     *  Shrinks the vignette by 8 pixels while it is active
     */
    public final void shrinkVignette() {
        if (isVignetteActive()) {
            vignetteX -= 8;
            vignetteY -= 8;
        }
    }

    /** 
     *  Key codes 21/-21 and 22/-22 are treated as soft keys; other
     *  keys are mapped through their game action. Fire is ignored
     *  in the game screen (state 8).
     **/
    protected void keyPressed(int keyCode) {
        if (keyCode != 21 && keyCode != -21) {
            if (keyCode == 22 || keyCode == -22) {
                pendingAction = true;
                return;
            }
            int action = super.getGameAction(keyCode);
            switch (action) {
                case UP:
                    pendingKey = 13;
                    break;
                case DOWN:
                    pendingKey = 12;
                    break;
                case LEFT:
                    pendingKey = 11;
                    heldKey = 11;
                    break;
                case RIGHT:
                    pendingKey = 10;
                    heldKey = 10;
                    break;
                case FIRE:
                    if (screenState == 8) {
                        break;
                    }
                    if (screenState != 12) {
                        pendingAction = true;
                        break;
                    }
                    pendingKey = 10;
                    break;
                default:
                    pendingAction = true;
                    break;
            }
        } else if (screenState == 12) {
            pendingKey = 10;
        } else {
            pendingAction = true;
        }
    }

    protected void keyReleased(int keyCode) {
        if (keyCode != 21 && keyCode != -21 && keyCode != 22 && keyCode != -22) {
            int action = super.getGameAction(keyCode);
            switch (action) {
                case UP:
                case DOWN:
                    pendingKey = heldKey;
                    heldKey = 0;
                    break;
                case LEFT:
                case RIGHT:
                    pendingKey = 0;
                    heldKey = 0;
                    break;
                default:
                    break;
            }
        }
    }

    protected final void hideNotify() {
        screenState = 1;
    }

    protected final void showNotify() {
        if (screenState == 1) {
            screenState = 7;
        }

        midlet.startThread();
    }

    /*   
     *  Switches to a new screen state and repaints the screen.
     */
    public final void setState(int newState) {
        // The help screen starts on its first page
        if (newState == 12) {
            selection = 0;
        }

        // Previous state
        int previousState = screenState;
        if (newState == 4 && previousState == 3) {
            // Stay in state 3 instead of switching to 4
            newState = 3;
        }

        // Force a full repaint
        dirty = true;

        // Set new Screen here
        screenState = newState;
        flushFrame();

        // Leaving state 4 hides the progress again
        if (previousState == 4 && newState != 4) {
            progress = -1;
            System.gc();
        }
        pendingAction = false;
    }



    /*
     * Draws the current screen and flushes it to the display
     */
    public final void flushFrame()  {
        paintScreen(super.getGraphics());
        super.flushGraphics();
    }

}

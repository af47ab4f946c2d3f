import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// -----------------------------------------------------------------------------
// GameCanvas
// The screen rendered onto and canvas events sent to.
// -----------------------------------------------------------------------------
public final class GameCanvas extends FullCanvas implements CommandListener
{
    private static String[] g_strings;
    private static short[] g_langIndexMap = {
        0, 5, 6, 2, 3, 95, 4
    };    
    
    // Camera margins of the play view, set when the resources are loaded
    public static int cameraMarginLeft;
    public static int cameraMarginRight;
    public static int cameraMarginTop;
    public static int cameraMarginBottom; 

    // Screen states
    public static final int SCRN_SUSPENDED = 1;
    public static final int SCRN_LOADING = 3;
    public static final int SCRN_LEVEL_LOADING = 4;
    public static final int SCRN_INTRO = 5;
    public static final int SCRN_BLANK = 8;
    public static final int SCRN_TITLE = 10;
    public static final int SCRN_MAINMENU = 27;
    public static final int SCRN_PLAYING = 28;
    public static final int SCRN_LEVELCOMPLETE = 29;
    public static final int SCRN_GAMEOVER = 30;
    public static final int SCRN_WINNER = 31;
    public static final int SCRN_HELP = 32;
    public static final int SCRN_SUBMITTING = 41;
    public static final int SCRN_NETWORKING = 42;
    
    // Virtual pad keys passed on to the game
    public static final byte PAD_RIGHT = 10;
    public static final byte PAD_LEFT = 11;
    public static final byte PAD_DOWN = 12;
    public static final byte PAD_UP = 13;
    
    // The current screen
    public static int g_screen = SCRN_LOADING; 
    public static boolean g_repaint;
    
    public static int g_menuIndex = 0;
    public static int g_loadPercent = -111;
    public static TileMap g_backdrop;
    
    private static Font g_font;
    private static int g_fontHeight;
    private static MMDPMidlet g_midlet;

    public static boolean g_jarLoaded = false;
    public static byte g_padKey = 0x00;
    // The last left/right key, restored when up or down is released
    public static byte g_lastGameKey = 0x00;
    public static boolean g_miscKeyPressed = false; //keys other than game input were pressed
    
    private static Image g_titleImg;
    private static Image g_arrowUpImg;
    private static Image g_arrowDownImg;
    
    private static Image g_introImg;
    private static Image g_rxImg;
    public static int g_highScore = 0;
    
    public static int g_levelBonus = 0;
    
    // The size of the screen edge strips
    private static int EDGE_WIDTH;
    private static int EDGE_HEIGHT;
    
    private static NetworkForm g_networkForm;
    
    public GameCanvas(MMDPMidlet midlet)
    {
        super();
        g_midlet = midlet;
    }
    
    // Load general ui resources and text strings
    public void loadResources()
    {
        // Load resources
        try 
        {
            DataInputStream stringIS = new DataInputStream(
            this.getClass().getResourceAsStream("/lang.bin"));
            
            short numStrings = stringIS.readShort();
            stringIS.readShort();

            g_strings = new String[numStrings];

            // Read strings terminated by a null character
            char[] listBuffer = new char[150];
            
            for (int s = 0; s < numStrings; s++) {
                char newChar;
                int b = 0;
                while (true) {
                    newChar = stringIS.readChar();
                    // Use a non-printing char as the string terminator
                    if (newChar == '\u0000') {
                        g_strings[s] = new String(listBuffer, 0, b);
                        break;
                    } else {
                        listBuffer[b++] = newChar;
                    }
                }
            }
            stringIS.close();
            stringIS = null;
            System.gc();

            g_loadPercent = -5;
            setScreen(SCRN_LOADING);
            
        } catch (Throwable e) {
        } 
        
        cameraMarginLeft = 47;
        cameraMarginRight = cameraMarginLeft + 27;
        cameraMarginTop = 60; 
        cameraMarginBottom = cameraMarginTop + 24;
        
        g_font = Font.getFont(Font.FACE_PROPORTIONAL,
                                                        Font.STYLE_BOLD,
                                                        Font.SIZE_SMALL);
        g_fontHeight = g_font.getHeight();
        
        g_miscKeyPressed = false;
        // Load the menu images
        try 
        {
            g_titleImg = Image.createImage("/ts.png");
            g_arrowUpImg = Image.createImage("/au.png");
            g_arrowDownImg = Image.createImage("/ad.png");

            g_rxImg = Image.createImage("/rxicon.png");
            g_introImg = Image.createImage("/rumblex.png");
        } catch (Throwable t) {
        }

        g_jarLoaded = false;   
    }
    
    public final void releaseResources()
    {
        //release references so that the objects they show can be GCed
        g_midlet = null;
        
        g_titleImg = null;
        g_arrowDownImg = null;
        g_arrowUpImg = null;
        
        g_backdrop = null;
        
        g_strings = null;
    }
    
    // Thread safe paint
    public final synchronized void paint(Graphics g)
    {
        if (g_screen == SCRN_BLANK)
        {
            return;
        }

        else if (g_repaint || g_screen != SCRN_PLAYING)
        {
            // Clear the screen
            g_repaint = false;
            g.setColor(0x00000000);
            g.fillRect(0, 0, 128, 160);
            g.setFont(g_font);
            g.setColor(0x00ffffff);
        }
        
        // Display painting based on the current state
        switch (g_screen)
        {   
            case SCRN_LOADING:
            case SCRN_LEVEL_LOADING:
                String loadStr;

                if (g_screen == SCRN_LOADING) {
                    loadStr = "";
                } else {
                    loadStr = "" + g_strings[46] + " (" + (g_midlet.easyMode ? g_strings[7] : g_strings[8]) + ")";
                }
                // Display the load percentage and the free memory
                int startY = (80 - g_fontHeight);
                g.drawString(loadStr, 64, startY, Graphics.HCENTER | Graphics.TOP);
                startY += (g_fontHeight + 2);

                if (g_loadPercent > -1)
                {
                    g.drawString(String.valueOf(g_loadPercent) + "%", 64, startY, Graphics.HCENTER | Graphics.TOP);
                    System.gc();
                    g.drawString(String.valueOf(Runtime.getRuntime().freeMemory()), 64, 159, Graphics.BOTTOM | Graphics.HCENTER);
                }
            break;
            case SCRN_INTRO:
            {
                if (g_introImg != null)
                {
                    g.drawImage(g_introImg, 64, 40, Graphics.HCENTER | Graphics.TOP);             
                    g.drawString(g_strings[96], 64, 159, Graphics.BOTTOM | Graphics.HCENTER);
                    // One time only image - unload
                    g_introImg = null;
                }
            }
            break;
            case SCRN_MAINMENU:
            {               
                g.setClip(0, 0, 128, 160);
                g_backdrop.render(g, 0, 0);
                
                // Draw the title image
                g.drawImage(g_titleImg, 64, 8, Graphics.HCENTER | Graphics.TOP);             

                // Draw the score with a drop shadow
                String scoreStr = g_strings[11];
                
                scoreStr += String.valueOf(g_highScore);
                int menuY = 108;
                
                g.setColor(0x00000000);
                g.drawString(scoreStr, 64, menuY + 1, Graphics.HCENTER | Graphics.TOP);
                g.drawString(scoreStr, 64, menuY - 1, Graphics.HCENTER | Graphics.TOP);
                g.drawString(scoreStr, 64 - 1, menuY, Graphics.HCENTER | Graphics.TOP);
                g.drawString(scoreStr, 64 + 1, menuY, Graphics.HCENTER | Graphics.TOP);

                g.setColor(0x00ffffff);
                g.drawString(scoreStr, 64, menuY, Graphics.HCENTER | Graphics.TOP); 
                
                // Draw the menu indicator                      
                String menuStr = g_strings[g_langIndexMap[g_midlet.menuSelection]];   
                menuY = 133;
                
                // Draw any menu indicators
                if (!g_midlet.atFirstMenu)
                {
                    g.drawImage(g_arrowUpImg, 64, menuY - 1, Graphics.BOTTOM | Graphics.HCENTER);
                }
                
                if (!g_midlet.atLastMenu)
                {
                    g.drawImage(g_arrowDownImg, 64, menuY + g_fontHeight, Graphics.HCENTER | Graphics.TOP);
                }

                g.setColor(0x00000000);
                g.drawString(menuStr, 64, menuY + 1, Graphics.HCENTER | Graphics.TOP);
                g.drawString(menuStr, 64, menuY - 1, Graphics.HCENTER | Graphics.TOP);
                g.drawString(menuStr, 64 - 1, menuY, Graphics.HCENTER | Graphics.TOP);
                g.drawString(menuStr, 64 + 1, menuY, Graphics.HCENTER | Graphics.TOP);

                g.setColor(0x00ffffff);
                g.drawString(menuStr, 64, menuY, Graphics.HCENTER | Graphics.TOP);                                   
            }
            break;
            case SCRN_PLAYING:
            {
                g.setClip(0, 0, 128, 160);

                g_backdrop.render(g, 0, 0);   
                
                if (hasEdges())
                {
                    g.setColor(0x00000000);

                    g.setClip(0, 0, 128, 160);
                    g.fillRect(0, 0, EDGE_WIDTH, 160);
                    g.fillRect(128 - EDGE_WIDTH, 0, 128, 160);
                    g.fillRect(0, 0, 128, EDGE_HEIGHT);
                    g.fillRect(0, 160 - EDGE_HEIGHT, 128, 160);
                }
            }
            break;
            case SCRN_LEVELCOMPLETE:
            {
                g.setClip(0, 0, 128, 160);

                g_backdrop.render(g, 0, 0);
                
                // Clear the clip
                g.setClip(0, 0, 128, 160);  
                
                int heightSpace = g_fontHeight * 5/4;
                
                // Display the completed level number
                int topItemY = 1;                
                
                String playingStr = g_strings[26];
                
                playingStr += String.valueOf(g_midlet.level + 1) + g_strings[27];
                
                g.drawString(playingStr, 64, topItemY, Graphics.HCENTER | Graphics.TOP);
                topItemY += g_fontHeight * 2;
                
                // Display the level stats
                int itemY = 0;
                g.setFont(g_font);                
                g.setColor(0x00ff0000);                   

                itemY += topItemY;               
                String statsStr = g_strings[28];
                
                statsStr += String.valueOf(g_midlet.coins);
                g.drawString(statsStr, 64, itemY, Graphics.HCENTER | Graphics.TOP);
                
                itemY += heightSpace;                
                statsStr = g_strings[29];
                
                statsStr += String.valueOf(g_midlet.bestCombo);
                g.drawString(statsStr, 64, itemY, Graphics.HCENTER | Graphics.TOP);
                
                itemY += heightSpace;       
                statsStr = g_strings[30];
                
                statsStr += String.valueOf(g_midlet.timeLeft);
                g.drawString(statsStr, 64, itemY, Graphics.HCENTER | Graphics.TOP);
                
                itemY += heightSpace;                 
                statsStr = g_strings[31];
                
                statsStr += String.valueOf(g_midlet.lives);
                g.drawString(statsStr, 64, itemY, Graphics.HCENTER | Graphics.TOP);
                
                itemY += heightSpace;                 
                statsStr = g_strings[32];
                
                statsStr += String.valueOf(g_levelBonus);
                g.setColor(0x00ffbb22);                
                g.drawString(statsStr, 64, itemY, Graphics.HCENTER | Graphics.TOP);                

                itemY += heightSpace;                             
                statsStr = g_strings[33];
                
                statsStr += String.valueOf(g_midlet.score);
                g.setColor(0x00ffffff);                
                g.drawString(statsStr, 64, itemY, Graphics.HCENTER | Graphics.TOP);
                
                // Draw the bottom left label
                g.setClip(0, 0, 128, 160);
                g.setColor(0x00ffbb77);
                g.drawString(g_strings[84], 1, 159, Graphics.BOTTOM | Graphics.LEFT);
            }
            break;
            case SCRN_GAMEOVER:
            case SCRN_WINNER:
            {
                g.setClip(0, 0, 128, 160);
                // Show the backdrop image before painting the game over
                g_backdrop.render(g, 0, 0);
                
                // Clear the clip
                g.setClip(0, 0, 128, 160);
                
                int itemY = 0;                
                int subItemY = 1;
                       
                subItemY += 16;
                g.drawString((g_screen == SCRN_WINNER) ? g_strings[36] : g_strings[37], 64, subItemY, Graphics.HCENTER | Graphics.TOP);
                subItemY += g_fontHeight * 2;

                // Display the new high score or the score
                g.setFont(g_font);                
                
                if (g_midlet.newHighScore)
                {
                    g.drawString(g_strings[38], 64, subItemY, Graphics.HCENTER | Graphics.TOP);
                    subItemY += g_fontHeight + 1;
                    g.drawString(String.valueOf(g_highScore), 64, subItemY, Graphics.HCENTER | Graphics.TOP);
                }
                
                else
                {
                    g.drawString(g_strings[39], 64, subItemY, Graphics.HCENTER | Graphics.TOP);
                    subItemY += g_fontHeight + 1;
                    g.drawString(String.valueOf(g_midlet.score), 64, subItemY, Graphics.HCENTER | Graphics.TOP);
                }
                
                // Display menu options
                itemY += subItemY + g_fontHeight * 2;                
                
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
                                                        Font.STYLE_PLAIN,
                                                        Font.SIZE_SMALL));
  
                int menuStart = itemY;
                
                // Draw the menu options                
                g.drawString(g_strings[44], 64, menuStart, Graphics.HCENTER | Graphics.TOP);
                menuStart += g_fontHeight + 1;
 
                g.drawString(g_strings[45], 64, menuStart, Graphics.HCENTER | Graphics.TOP);
                
                // Draw the bottom left label
                g.setClip(0, 0, 128, 160);
                g.setColor(0x00ffbb77);
                g.drawString(g_strings[84], 1, 159, Graphics.BOTTOM | Graphics.LEFT);                               
            }
            break;
            case SCRN_HELP:
            {
                // Clear the clip
                g.setClip(0, 0, 128, 160);     
                g.setColor(0x00ffbb77);
              
                int itemY = 1;                
                
                g.drawString(g_strings[g_menuIndex == 0 ? 16 : 17], 64, itemY, Graphics.HCENTER | Graphics.TOP);

                itemY += g_fontHeight * 3/2;                            
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
                                                        Font.STYLE_PLAIN,
                                                        Font.SIZE_SMALL));                                                    
                if (g_menuIndex == 0)
                {
                    int drawHeight = g_fontHeight * 3/2;
                    
                    g.setColor(0x00ffffff);
                    
                    g.drawString(g_strings[18], 64, itemY, Graphics.HCENTER | Graphics.TOP);
                    itemY += drawHeight;
                    
                    g.setColor(0x00ffeebb);
                    
                    g.drawString(g_strings[19], 64, itemY, Graphics.HCENTER | Graphics.TOP);
                    itemY += drawHeight;
                    
                    g.setColor(0x00ffffff);
                    
                    g.drawString(g_strings[20], 64, itemY, Graphics.HCENTER | Graphics.TOP); 
                    itemY += g_fontHeight;                      
                    
                    g.drawString(g_strings[21], 64, itemY, Graphics.HCENTER | Graphics.TOP); 
                    itemY += g_fontHeight;                      
                    
                    g.drawString(g_strings[22], 64, itemY, Graphics.HCENTER | Graphics.TOP);
                    itemY += drawHeight;
                    
                    g.setColor(0x00ffeebb);
                    
                    g.drawString(g_strings[74], 64, itemY, Graphics.HCENTER | Graphics.TOP);
                    itemY += g_fontHeight;

                    g.drawString(g_strings[75], 64, itemY, Graphics.HCENTER | Graphics.TOP);
                    itemY += g_fontHeight;

                    g.drawString(g_strings[76], 64, itemY, Graphics.HCENTER | Graphics.TOP);
                }
                
                else
                {
                    int drawHeight = g_fontHeight * 4/2;

                    g.setColor(0x00ffeebb);
                    g.drawString(g_strings[23], 64, itemY, Graphics.HCENTER | Graphics.TOP);
                    itemY += drawHeight;      
                    
                    g.setColor(0x00ffffff);
                    g.drawString(g_strings[24], 64, itemY, Graphics.HCENTER | Graphics.TOP);
                    itemY += g_fontHeight + 1;
                    
                    g.drawString("example studio", 64, itemY, Graphics.HCENTER | Graphics.TOP);
                    itemY += g_fontHeight + 1;      
                    g.drawString("2005", 64, itemY, Graphics.HCENTER | Graphics.TOP);
                    itemY += drawHeight;                                                                        

                    g.setColor(0x00ffeebb);
                    g.drawString(g_strings[25], 64, itemY, Graphics.HCENTER | Graphics.TOP);
                }
                
                // Draw the bottom left label
                g.setColor(0x00ffbb77);
                g.setFont(g_font);                
                g.drawString(g_strings[84], 1, 159, Graphics.BOTTOM | Graphics.LEFT);                                                   
            }
            break;
            case SCRN_TITLE:
            {
                int crawlSpace = ((125 * 20)/100);
                int crawlY = 20;
                
                g.drawString(g_strings[12], 64, crawlY, Graphics.HCENTER | Graphics.TOP); 
                crawlY += crawlSpace - 3;
                
                g.drawString("(c) 2005", 64, crawlY, Graphics.HCENTER | Graphics.TOP); 
                crawlY += crawlSpace;
                
                g.drawString("GetJar.com", 64, crawlY, Graphics.HCENTER | Graphics.TOP); 
                crawlY += crawlSpace;
                
                g.drawString(g_strings[13], 64, crawlY, Graphics.HCENTER | Graphics.TOP); 
                
                // Draw the bottom left label
                g.drawString(g_strings[84], 1, 159, Graphics.BOTTOM | Graphics.LEFT);                
            }
            break;
            case SCRN_SUBMITTING:
            {
                int itemY = 16;
                g.drawString(g_strings[95], 64, itemY, Graphics.HCENTER | Graphics.TOP);

                itemY += g_fontHeight + 2;
                g.drawImage(g_rxImg, 64, itemY, Graphics.HCENTER | Graphics.TOP);

                itemY += 48;
                g.drawString(g_strings[97], 64, itemY, Graphics.HCENTER | Graphics.TOP);                                             

            }
            break;
            case SCRN_NETWORKING:
            {
                int itemY = 16;
                g.drawString(g_strings[95], 64, itemY, Graphics.HCENTER | Graphics.TOP);

                itemY += g_fontHeight + 2;
                g.drawImage(g_rxImg, 64, itemY, Graphics.HCENTER | Graphics.TOP);

                itemY += 48;
                String backEndStatus = (ScoreSubmitter.status == 0) ? g_strings[98] : 
                    g_strings[99] + " (" + ScoreSubmitter.status + "/" + ScoreSubmitter.responseCode + ")";
                
                g.drawString(backEndStatus, 64, itemY, Graphics.HCENTER | Graphics.TOP);                

                // Draw the bottom left label
                g.drawString(g_strings[84], 1, 159, Graphics.BOTTOM | Graphics.LEFT);                
            }
            break;
        }
    }
    
    // Resets the edge so they're at the maximum
    public final void resetEdges()
    {
        EDGE_WIDTH = 74;
        EDGE_HEIGHT = 90;
    }
    
    public final boolean hasEdges()
    {
        return EDGE_WIDTH > 0 || EDGE_HEIGHT > 0;
    }
    
    // Shrinks the edges by one step
    public final void shrinkEdges()
    {
        if (hasEdges())
        {
            EDGE_WIDTH -= 8;
            EDGE_HEIGHT -= 8;
        }
    }
    
    // Handles events generated by the system keys
    protected void keyPressed(int keyCode) 
    {   
        // Left softkey
        if (keyCode == -6)
        {
            if (g_screen == SCRN_PLAYING)
            {
                g_padKey = PAD_LEFT;
            }
            else if (g_screen == SCRN_HELP)
            {
                g_padKey = PAD_RIGHT; 
            }
            else
            {
                g_miscKeyPressed = true;
            }
        }
        // Right softkey
        else if (keyCode == -7)
        {
            if (g_screen == SCRN_PLAYING)
            {
                g_padKey = PAD_RIGHT; 
            }
            else
            {
                g_miscKeyPressed = true;
            }            
        }
        else if (keyCode == -10)
        {
            g_miscKeyPressed = true;
        }         
        else
        {
            switch(getGameAction(keyCode))
            {
                case Canvas.UP:
                    g_padKey = PAD_UP;
                break;
                case Canvas.LEFT:
                    g_padKey = PAD_LEFT;
                    g_lastGameKey = PAD_LEFT;
                break;            
                case Canvas.RIGHT:
                    g_padKey = PAD_RIGHT;
                    g_lastGameKey = PAD_RIGHT;
                break;            
                case Canvas.DOWN:
                    g_padKey = PAD_DOWN;
                break;
                case Canvas.FIRE:
                    if (g_screen == SCRN_PLAYING)
                    {
                        g_padKey = PAD_UP;
                    }
                    else if (g_screen == SCRN_HELP)
                    {
                        g_padKey = PAD_RIGHT; 
                    }
                    else
                    {
                        g_miscKeyPressed = true;
                    }
                break;                

                default:
                    g_miscKeyPressed = true;
                break;
            }
        }                                
    }
    
    // Clears or restores the pad key when a key is released
    protected void keyReleased(int keyCode) 
    {
        if (keyCode == -6)
        {
            if (g_screen == SCRN_PLAYING)
            {
                g_padKey = 0x00;
                g_lastGameKey = 0x00;
            }         
        } 
        
        else 
        if (keyCode == -7)
        {
           if (g_screen == SCRN_PLAYING)
            {
                g_padKey = 0x00;
                g_lastGameKey = 0x00;
            }
        }
        else
        {
            switch(getGameAction(keyCode))
            {
                case Canvas.LEFT:
                case Canvas.RIGHT:    
                        g_padKey = 0x00;
                        g_lastGameKey = 0x00;
                break;
                
                case Canvas.UP:
                case Canvas.DOWN:    
                        g_padKey = g_lastGameKey;
                        g_lastGameKey = 0x00;
                break;                
            }
        }
    }
    
    // Mark the canvas as suspended unless the score submitting screen is up
    protected final void hideNotify() 
    {
        if (g_screen != SCRN_SUBMITTING)
        {
            g_screen = SCRN_SUSPENDED;
        }
    }
     
    // Return to the main menu after a suspend
    protected final void showNotify() 
    {
        if (g_screen == SCRN_SUSPENDED)
        {
            g_screen = SCRN_MAINMENU;
        }
        
        // Resume the thread
        g_midlet.startThread();
    }
    
    public final void setScreen(int screen)
    {
        if (screen == SCRN_HELP) {
            g_menuIndex = 0;
        }

        int oldScreen = g_screen;
        // Stay on the load screen
        if (screen == SCRN_LEVEL_LOADING && oldScreen == SCRN_LOADING)
        {
            screen = SCRN_LOADING;
        }
        
        // Repaint
        g_repaint = true;
        g_screen = screen;
        flushRepaint();
        
        // Hide the load percentage when leaving the level loading screen
        if (oldScreen == SCRN_LEVEL_LOADING && screen != SCRN_LEVEL_LOADING)
        {
            g_loadPercent = -1;
            System.gc();
        }
        g_miscKeyPressed = false;
    }
    
    // Forces a screen repaint and service the request straight away
    public final void flushRepaint()
    {
        repaint();
        serviceRepaints();
    }

    public void commandAction(Command c, Displayable displayable) 
    {
        if (c == NetworkForm.g_ok_command)
        {
            g_midlet.playerName = NetworkForm.g_nameField.getString();
            // Save the player name
            g_midlet.saveHighScore();
        }
        
        g_midlet.display.setCurrent(GameCanvas.this);
        g_networkForm = null;
    }
    
    public void showNameForm()
    {
        String defTxt = ("".equals(g_midlet.playerName)) ? "mayhem" : g_midlet.playerName;
        
        g_networkForm = new NetworkForm(defTxt, g_strings);
        g_networkForm.setCommandListener(GameCanvas.this);
        
        g_midlet.display.setCurrent(g_networkForm);
    }
}

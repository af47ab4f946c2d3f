/*
 * Full-screen game canvas that loads the localized string table and images, sizes a centred play
 * area for the device, and draws whichever screen the static screenState selects. setState and
 * renderFrame paint straight into the GameCanvas back buffer and flush it, so a screen switch is
 * drawn at once rather than on a later repaint. Key callbacks do not act on input; they leave
 * codes in public static fields (pendingKey, heldKey, softKeyPressed). initialize must run before
 * any painting, since every screen reads the strings and layout values it fills.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas implements CommandListener {
   private static NameForm nameForm;
   private static Image logoImage = null;
   private static Image iconImage = null;
   /**
    * True when the screen is at most 176 wide and under 208 tall, where the play area is 128 wide.
    */
   public static boolean smallScreen;
   private static String[] strings;
   /**
    * Maps MMDPMidlet.menuSelection (0 to 6) to the strings entry naming that screen in state 27.
    */
   private static short[] stringIndex;
   public static int tilesWide;
   public static int tilesHigh;
   public static int gameWidth;
   public static int gameHeight;
   public static int screenWidth;
   public static int screenHeight;
   public static int offsetX;
   public static int offsetY;
   public static int baseY;
   public static int boxX;
   public static int boxTextX;
   public static int boxY;
   public static int boxTextY;
   /**
    * Selects what paintScreen draws; it starts at 3, the loading screen.
    */
   public static int screenState = 3;
   public static boolean repaintNeeded;
   public static int menuIndex;
   /**
    * The loading screen shows a percentage only while this is above -1; -111 and later -5 keep it
    * hidden, and leaving state 4 resets it to -1.
    */
   public static int loadProgress = -111;
   public static TileMap backdrop;
   private static Font largeFont;
   private static Font normalFont;
   private static Font smallFont;
   private static int largeFontHeight;
   private static int normalFontHeight;
   private static MMDPMidlet midlet;
   public static boolean updating;
   /**
    * Code from the latest press (10 to 13), or 0 after a left or right release.
    */
   public static byte pendingKey;
   /**
    * Left or right code while that key is down, so an up or down release can hand it back to
    * pendingKey.
    */
   public static byte heldKey;
   public static boolean softKeyPressed;
   private static Image topImage;
   private static Image arrowUpImage;
   private static Image arrowDownImage;
   private static Image loadingImage = null;
   public static int score;
   public static int bonus;
   /**
    * Widths of the black bars that cover the screen from each edge in state 28.
    */
   private static int borderX;
   private static int borderY;

   public MainCanvas(MMDPMidlet owner) {
      super(false);
      this.setFullScreenMode(true);
      midlet = owner;
   }

   /**
    * Loads the strings, fixes the play-area layout and fonts, and loads the images drawn by states
    * 27, 41 and 42.
    */
   public final void initialize() {
      try {
         // Shared scratch buffer, so each entry may hold at most 150 chars; a longer one throws,
         // the catch below swallows it, and later entries stay null.
         char[] chars = new char[150];
         // The stream holds a short entry count, a second short, then each entry as chars ending
         // in a 0 char.
         DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/lang.bin"));
         short count = stream.readShort();
         // second header value is not used
         stream.readShort();
         strings = new String[count];
         int index = 0;

         int length;
         while (index < count) {
            length = 0;

            char ch;
            while ((ch = stream.readChar()) != 0) {
               chars[length++] = ch;
            }

            strings[index] = new String(chars, 0, length);
            ++index;
         }

         stream.close();
         System.gc();
         loadProgress = -5;
         this.setState(3);
      } catch (Throwable e) {
         ;
      }

      StringBuffer buffer = new StringBuffer();
      buffer.append(strings[18]);
      buffer.append(strings[90]);
      buffer.toString();
      buffer = buffer.delete(0, 999);
      buffer.append(strings[91]);
      buffer.append(strings[92]);
      buffer.toString();
      screenWidth = this.getWidth();
      screenHeight = this.getHeight();
      // Example: a 240x320 portrait screen gives a 208x288 play area and a 320x240 landscape one
      // 288x208; screens up to 176 wide get fixed 176x208, 128x160 or 128x128 areas chosen by
      // height.
      if (screenWidth > 176) {
         gameWidth = screenWidth;
         gameHeight = screenHeight;
         if (gameWidth < gameHeight) {
            gameWidth = Math.min(gameWidth, 208);
            gameHeight = Math.min(gameHeight, 288);
         } else {
            gameWidth = Math.min(gameWidth, 288);
            gameHeight = Math.min(gameHeight, 208);
         }

         smallScreen = false;
      } else if (screenHeight >= 208) {
         gameWidth = 176;
         gameHeight = 208;
         smallScreen = false;
      } else if (screenHeight >= 160) {
         gameWidth = 128;
         gameHeight = 160;
         smallScreen = true;
      } else {
         gameWidth = 128;
         gameHeight = 128;
         smallScreen = true;
      }

      // Centring offsets: a 208x288 area on a 240x320 screen starts at (16, 16).
      baseY = (screenHeight - gameHeight) / 2;
      offsetX = (screenWidth - gameWidth) / 2;
      offsetY = (screenHeight - gameHeight) / 2;
      // Tiles are 8 pixels, so 208x288 gives 26x36 tiles.
      tilesWide = gameWidth >> 3;
      tilesHigh = gameHeight >> 3;
      baseY = offsetY;
      // Subtraction binds before the shift, so this centres a 40-pixel box: 84 for a width of 208,
      // with its text 27 pixels in at 111.
      boxX = gameWidth - 40 >> 1;
      boxTextX = boxX + 27;
      boxY = gameHeight - 40 >> 1;
      boxTextY = boxY + 24;
      // Face 64 is proportional; narrow screens get small plain and small bold fonts, wider ones
      // medium bold, large bold and small plain.
      if (screenWidth <= 132) {
         normalFont = Font.getFont(64, 0, 8);
         largeFont = Font.getFont(64, 1, 8);
         smallFont = normalFont;
      } else {
         normalFont = Font.getFont(64, 1, 0);
         largeFont = Font.getFont(64, 1, 16);
         smallFont = Font.getFont(64, 0, 8);
      }

      smallFont.getHeight();
      largeFontHeight = largeFont.getHeight();
      normalFontHeight = normalFont.getHeight();
      softKeyPressed = false;

      try {
         // A failure here is swallowed and leaves this and the later images null.
         topImage = Image.createImage("/ts.png");
         arrowUpImage = Image.createImage("/au.png");
         arrowDownImage = Image.createImage("/ad.png");
         iconImage = Image.createImage("/rxicon.png");
         logoImage = Image.createImage("/rumblex.png");
      } catch (Throwable e) {
         ;
      }

      updating = false;
   }

   /**
    * Drops references so they can be collected; painting afterwards would read the null string
    * table.
    */
   public static void release() {
      midlet = null;
      topImage = null;
      arrowDownImage = null;
      arrowUpImage = null;
      loadingImage = null;
      backdrop = null;
      strings = null;
   }

   /**
    * Anchor 17 centres text horizontally at its top edge, 33 at its bottom edge, and 36 places it
    * at the bottom left.
    */
   private final synchronized void paintScreen(Graphics graphics) {
      if (screenState == 8) {
         return;
      }

      int y = 0;
      // State 28 keeps the previous frame unless a repaint is requested, so the border animation
      // draws over it; every other state starts from black with white normal text.
      if (repaintNeeded || screenState != 28) {
         repaintNeeded = false;
         graphics.setColor(0);
         graphics.fillRect(0, 0, screenWidth, screenHeight);
         graphics.setFont(normalFont);
         graphics.setColor(16777215);
      }

      int step;
      switch(screenState) {
      case 0:
      case 1:
      case 2:
      case 6:
      case 7:
      case 8:
      case 9:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
      case 19:
      case 20:
      case 21:
      case 22:
      case 23:
      case 24:
      case 25:
      case 26:
      default:
         break;
      // Loaded lazily; if loading fails it stays null and the next frame tries again.
      case 3:
         if (loadingImage == null) {
            try {
               loadingImage = Image.createImage("/ls.png");
            } catch (Throwable e) {
               ;
            }
         }
         // falls through to draw the loading screen
      case 4:
         y = (screenHeight >> 1) - 2;
         graphics.drawImage(loadingImage, screenWidth >> 1, y, 33);
         y += 2;
         // State 3 shows no label; state 4 shows the sound on or off text.
         graphics.drawString(screenState == 3 ? "" : (MMDPMidlet.easyMode ? strings[7] : strings[8]), screenWidth >> 1, y, 17);
         y += normalFontHeight + 2;
         if (loadProgress > -1) {
            graphics.drawString(new StringBuffer().append(String.valueOf(loadProgress)).append("%").toString(), screenWidth >> 1, y, 17);
            System.gc();
            graphics.drawString(String.valueOf(Runtime.getRuntime().freeMemory()), screenWidth >> 1, screenHeight - 1, 33);
         }
         break;
      case 5:
         // The logo is drawn once and then released, so later frames in this state show only the
         // cleared screen.
         if (logoImage != null) {
            graphics.drawImage(logoImage, screenWidth >> 1, screenHeight - 80 >> 1, 17);
            graphics.drawString(strings[96], screenWidth >> 1, screenHeight - 1, 33);
            logoImage = null;
            return;
         }
         break;
      case 10:
         // Spacing scales with height: a 160-pixel screen gives 125 then 25, placing rows at 20,
         // 42, 67 and 92.
         int scaledHeight = screenHeight * 100 / 128;
         int spacing = scaledHeight * 20 / 100;
         y = 20;
         graphics.drawString(strings[12], screenWidth >> 1, y, 17);
         y = y + spacing - 3;
         graphics.drawString("(c) 2005", screenWidth >> 1, y, 17);
         y += spacing;
         graphics.drawString("Playhub", screenWidth >> 1, y, 17);
         y += spacing;
         graphics.drawString(strings[13], screenWidth >> 1, y, 17);
         graphics.drawString(strings[84], 1, screenHeight - 1, 36);
         break;
      case 27:
         graphics.setClip(offsetX, offsetY, gameWidth, gameHeight);
         TileMap.render(graphics, offsetX, offsetY);
         // The title image sits at the top of the play area on short screens and lower on tall
         // ones, e.g. 16 + 320/14 = 38 for a 320-high screen with offset 16.
         if (screenHeight <= 130) {
            y = offsetY;
         } else if (screenHeight <= 160) {
            y = 8 + baseY;
         } else {
            y = baseY + screenHeight / 14;
         }

         graphics.drawImage(topImage, screenWidth >> 1, y, 17);
         String text = new StringBuffer().append(strings[11]).append(String.valueOf(score)).toString();
         int textY = baseY + (screenHeight <= 130 ? 92 : (screenHeight <= 160 ? 108 : 124));
         // Drawing in black one pixel up, down, left and right, then in white, outlines the text
         // so it stays readable over the map.
         graphics.setColor(0);
         graphics.drawString(text, screenWidth >> 1, textY + 1, 17);
         graphics.drawString(text, screenWidth >> 1, textY - 1, 17);
         graphics.drawString(text, (screenWidth >> 1) - 1, textY, 17);
         graphics.drawString(text, (screenWidth >> 1) + 1, textY, 17);
         graphics.setColor(16777215);
         graphics.drawString(text, screenWidth >> 1, textY, 17);
         String screenName = strings[stringIndex[MMDPMidlet.menuSelection]];
         textY = baseY + (screenHeight <= 130 ? 110 : (screenHeight <= 160 ? 133 : 159));
         if (!MMDPMidlet.atFirstMenu) {
            graphics.drawImage(arrowUpImage, screenWidth >> 1, textY - 1, 33);
         }

         if (!MMDPMidlet.atLastMenu) {
            graphics.drawImage(arrowDownImage, screenWidth >> 1, textY + normalFontHeight, 17);
         }

         graphics.setColor(0);
         graphics.drawString(screenName, screenWidth >> 1, textY + 1, 17);
         graphics.drawString(screenName, screenWidth >> 1, textY - 1, 17);
         graphics.drawString(screenName, (screenWidth >> 1) - 1, textY, 17);
         graphics.drawString(screenName, (screenWidth >> 1) + 1, textY, 17);
         graphics.setColor(16777215);
         graphics.drawString(screenName, screenWidth >> 1, textY, 17);
         break;
      case 28:
         graphics.setClip(offsetX, offsetY, gameWidth, gameHeight);
         TileMap.render(graphics, offsetX, offsetY);
         // The clip is widened first so the bars reach past the play area; the window onto the map
         // they leave grows by 8 pixels on each side per shrinkBorders call.
         if (hasBorders()) {
            graphics.setColor(0);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.fillRect(0, 0, borderX, screenHeight);
            graphics.fillRect(screenWidth - borderX, 0, screenWidth, screenHeight);
            graphics.fillRect(0, 0, screenWidth, borderY);
            graphics.fillRect(0, screenHeight - borderY, screenWidth, screenHeight);
         }
         break;
      case 29:
         graphics.setClip(offsetX, offsetY, gameWidth, gameHeight);
         TileMap.render(graphics, offsetX, offsetY);
         // Line step is 1.25 font heights, e.g. 20 for a 16-pixel font.
         step = normalFontHeight;
         step += step / 4;
         y = 1 + offsetY;
         // Only narrow play areas draw the level title; wider ones just reserve max(24, large font
         // height) + 2 pixels at the top.
         if (gameWidth <= 132) {
            graphics.setFont(largeFont);
            graphics.drawString(new StringBuffer().append(strings[26]).append(String.valueOf(MMDPMidlet.level + 1)).append(strings[27]).toString(), screenWidth >> 1, y, 17);
            y += normalFontHeight * 2;
            graphics.setFont(normalFont);
         } else {
            y += Math.max(24, largeFontHeight) + 2;
         }

         graphics.setColor(16711680);
         graphics.drawString(new StringBuffer().append(strings[28]).append(String.valueOf(MMDPMidlet.coins)).toString(), screenWidth >> 1, y, 17);
         y += step;
         graphics.drawString(new StringBuffer().append(strings[29]).append(String.valueOf(MMDPMidlet.bestCombo)).toString(), screenWidth >> 1, y, 17);
         y += step;
         graphics.drawString(new StringBuffer().append(strings[30]).append(String.valueOf(MMDPMidlet.timeLeft)).toString(), screenWidth >> 1, y, 17);
         y += step;
         graphics.drawString(new StringBuffer().append(strings[31]).append(String.valueOf(MMDPMidlet.lives)).toString(), screenWidth >> 1, y, 17);
         y += step;
         text = new StringBuffer().append(strings[32]).append(String.valueOf(bonus)).toString();
         graphics.setColor(16759586);
         graphics.drawString(text, screenWidth >> 1, y, 17);
         y += step;
         text = new StringBuffer().append(strings[33]).append(String.valueOf(MMDPMidlet.score)).toString();
         graphics.setColor(16777215);
         graphics.drawString(text, screenWidth >> 1, y, 17);
         graphics.setClip(0, 0, screenWidth, screenHeight);
         graphics.setColor(16759671);
         graphics.drawString(strings[84], 1, screenHeight - 1, 36);
         break;
      case 30:
      case 31:
         graphics.setClip(offsetX, offsetY, gameWidth, gameHeight);
         TileMap.render(graphics, offsetX, offsetY);
         y = 1 + offsetY;
         y += 16;
         graphics.setFont(largeFont);
         // State 31 shows strings[36] and state 30 strings[37]; a new high score shows this
         // class's score, otherwise MMDPMidlet.score.
         graphics.drawString(screenState == 31 ? strings[36] : strings[37], screenWidth >> 1, y, 17);
         y += normalFontHeight * 2;
         graphics.setFont(normalFont);
         if (MMDPMidlet.newHighScore) {
            graphics.drawString(strings[38], screenWidth >> 1, y, 17);
            y += normalFontHeight + 1;
            graphics.drawString(String.valueOf(score), screenWidth >> 1, y, 17);
         } else {
            graphics.drawString(strings[39], screenWidth >> 1, y, 17);
            y += normalFontHeight + 1;
            graphics.drawString(String.valueOf(MMDPMidlet.score), screenWidth >> 1, y, 17);
         }

         y += normalFontHeight * 2;
         graphics.setFont(Font.getFont(64, 0, 8));
         graphics.drawString(strings[44], screenWidth >> 1, y, 17);
         y += normalFontHeight + 1;
         graphics.drawString(strings[45], screenWidth >> 1, y, 17);
         graphics.setClip(0, 0, screenWidth, screenHeight);
         graphics.setColor(16759671);
         graphics.drawString(strings[84], 1, screenHeight - 1, 36);
         break;
      case 32:
         graphics.setClip(0, 0, screenWidth, screenHeight);
         graphics.setColor(16759671);
         y = 1 + baseY;
         // menuIndex picks one of two pages, titled by entry 16 or 17; setState(32) always starts
         // on page 0.
         graphics.drawString(strings[menuIndex == 0 ? 16 : 17], screenWidth >> 1, y, 17);
         step = normalFontHeight * 3 / 2;
         y += step;
         graphics.setFont(Font.getFont(64, 0, 8));
         if (menuIndex == 0) {
            graphics.setColor(16777215);
            graphics.drawString(strings[18], screenWidth >> 1, y, 17);
            y += step;
            graphics.setColor(16772795);
            graphics.drawString(strings[19], screenWidth >> 1, y, 17);
            y += step;
            graphics.setColor(16777215);
            graphics.drawString(strings[20], screenWidth >> 1, y, 17);
            y += normalFontHeight;
            graphics.drawString(strings[21], screenWidth >> 1, y, 17);
            y += normalFontHeight;
            graphics.drawString(strings[22], screenWidth >> 1, y, 17);
            y += step;
            graphics.setColor(16772795);
            graphics.drawString(strings[74], screenWidth >> 1, y, 17);
            y += normalFontHeight;
            graphics.drawString(strings[75], screenWidth >> 1, y, 17);
            y += normalFontHeight;
            graphics.drawString(strings[76], screenWidth >> 1, y, 17);
         } else {
            step = normalFontHeight * 4 / 2;
            graphics.setColor(16772795);
            graphics.drawString(strings[23], screenWidth >> 1, y, 17);
            y += step;
            graphics.setColor(16777215);
            graphics.drawString(strings[24], screenWidth >> 1, y, 17);
            y += normalFontHeight + 1;
            graphics.drawString("Sample Studio", screenWidth >> 1, y, 17);
            y += normalFontHeight + 1;
            graphics.drawString("2005", screenWidth >> 1, y, 17);
            y += step;
            graphics.setColor(16772795);
            graphics.drawString(strings[25], screenWidth >> 1, y, 17);
         }

         graphics.setColor(16759671);
         graphics.setFont(normalFont);
         graphics.drawString(strings[84], 1, screenHeight - 1, 36);
         break;
      case 41:
         graphics.drawString(strings[95], screenWidth >> 1, 16, 17);
         y = 16 + (normalFontHeight + 2);
         graphics.drawImage(iconImage, screenWidth >> 1, y, 17);
         y += 48;
         graphics.drawString(strings[97], screenWidth >> 1, y, 17);
         break;
      case 42:
         graphics.drawString(strings[95], screenWidth >> 1, 16, 17);
         y = 16 + (normalFontHeight + 2);
         graphics.drawImage(iconImage, screenWidth >> 1, y, 17);
         y += 48;
         String message;
         // Status 0 shows strings[98]; any other status shows strings[99] with status and response
         // code, e.g. " (2/404)".
         if (ScoreSubmitter.status == 0) {
            message = strings[98];
         } else {
            message = new StringBuffer().append(strings[99]).append(" (").append(String.valueOf(ScoreSubmitter.status)).append("/").append(String.valueOf(ScoreSubmitter.responseCode)).append(")").toString();
         }

         graphics.drawString(message, screenWidth >> 1, y, 17);
         graphics.drawString(strings[84], 1, screenHeight - 1, 36);
      }

   }

   /**
    * Bars start 10 pixels past the centre so the whole screen is covered: 74 and 90 on a 128x160
    * screen.
    */
   public static void updateBorders() {
      borderX = (screenWidth >> 1) + 10;
      borderY = (screenHeight >> 1) + 10;
   }

   public static boolean hasBorders() {
      return borderX > 0 || borderY > 0;
   }

   /**
    * Narrows both bars by 8 per call; from 74 and 90 the sides are gone after 10 calls and
    * hasBorders turns false after 12.
    */
   public final void shrinkBorders() {
      if (hasBorders()) {
         borderX -= 8;
         borderY -= 8;
      }

   }

   /**
    * Maps game actions UP to 13, LEFT to 11, RIGHT to 10 and DOWN to 12, with LEFT and RIGHT also
    * kept in heldKey. Key -6 and FIRE give 10 on the menu (state 32), FIRE does nothing in state
    * 28, and every other key only sets softKeyPressed.
    */
   protected final void keyPressed(int keyCode) {
      if (keyCode == -6) {
         if (screenState == 32) {
            pendingKey = 10;
            return;
         }

         softKeyPressed = true;
      } else if (keyCode != -7) {
         switch(this.getGameAction(keyCode)) {
         case 1:
            pendingKey = 13;
            return;
         case 2:
            pendingKey = 11;
            heldKey = 11;
            return;
         case 5:
            pendingKey = 10;
            heldKey = 10;
            return;
         case 6:
            pendingKey = 12;
            return;
         case 8:
            if (screenState == 28) {
               return;
            }

            if (screenState == 32) {
               pendingKey = 10;
               return;
            }

            softKeyPressed = true;
            return;
         default:
            softKeyPressed = true;
         }
      } else {
         softKeyPressed = true;
      }
   }

   /**
    * Releasing LEFT or RIGHT clears both fields; releasing UP or DOWN restores the held direction:
    * hold LEFT (11), tap UP (13), release UP and pendingKey is 11 again.
    */
   protected final void keyReleased(int keyCode) {
      if (keyCode == -6) {
         ;
      } else if (keyCode == -7) {
         ;
      } else {
         int gameAction;
         if ((gameAction = this.getGameAction(keyCode)) == 2 || gameAction == 5) {
            pendingKey = 0;
            heldKey = 0;
         } else {
            if (gameAction == 1 || gameAction == 6) {
               pendingKey = heldKey;
               heldKey = 0;
            }

         }
      }
   }

   /**
    * Going to the background moves to state 1 unless screen 41 is showing, which keeps its state.
    */
   protected final void hideNotify() {
      if (screenState == 41) {
         return;
      }

      screenState = 1;
   }

   /**
    * Returning from state 1 resumes state 27; startThread is called on every show.
    */
   protected final void showNotify() {
      if (screenState == 1) {
         screenState = 27;
      }

      midlet.startThread();
   }

   public final void setState(int state) {
      if (state == 32) {
         menuIndex = 0;
      }

      int previous = screenState;
      // A request for 4 while still in 3 keeps state 3, so the sound label stays hidden.
      if (state == 4 && previous == 3) {
         state = 3;
      }

      repaintNeeded = true;
      screenState = state;
      this.renderFrame();
      if (previous == 4 && state != 4) {
         loadProgress = -1;
         System.gc();
      }

      // Cleared so a press made before the switch does not carry into the new screen.
      softKeyPressed = false;
   }

   /**
    * Draws into the GameCanvas off-screen buffer and flushes it, so the frame appears without
    * waiting for a system repaint.
    */
   public final void renderFrame() {
      this.paintScreen(this.getGraphics());
      this.flushGraphics();
   }

   /**
    * OK stores the typed name and saves the high score; Cancel only returns. Either way the canvas
    * is shown again and the form is dropped.
    */
   public final void commandAction(Command command, Displayable displayable) {
      if (command == NameForm.okCommand) {
         MMDPMidlet.playerName = NameForm.nameField.getString();
         midlet.saveHighScore();
      }

      MMDPMidlet.display.setCurrent(this);
      nameForm = null;
   }

   public final void showNameForm() {
      // An empty player name is replaced by "mayhem" as the prefilled text.
      nameForm = new NameForm("".equals(MMDPMidlet.playerName) ? "mayhem" : MMDPMidlet.playerName, strings);
      nameForm.setCommandListener(this);
      MMDPMidlet.display.setCurrent(nameForm);
   }

   static {
      stringIndex = new short[]{0, 5, 6, 2, 3, 95, 4};
   }
}

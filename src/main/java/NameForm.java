/*
 * Builds the name-entry form: a centred icon, an info line and a text field of up to 25 characters
 * prefilled with the given name, plus OK and Cancel commands, with every label taken from the
 * caller's string table by fixed index.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class NameForm extends Form {
   private static StringItem infoText;
   private static ImageItem iconItem;
   public static TextField nameField;
   /**
    * Static so the listener can recognise OK by identity; each new form replaces it.
    */
   public static Command okCommand;
   private static Command cancelCommand;

   public NameForm(String defaultName, String[] texts) {
      super("Playhub Online");
      okCommand = new Command(texts[101], 4, 2);
      cancelCommand = new Command(texts[102], 3, 2);

      try {
         infoText = new StringItem("", texts[103]);
         iconItem = new ImageItem(texts[96], Image.createImage("/rxicon.png"), 515, texts[95]);
         nameField = new TextField(texts[100], defaultName, 25, 0);
         this.append(iconItem);
         this.append(infoText);
         this.append(nameField);
         this.addCommand(okCommand);
         this.addCommand(cancelCommand);
      } catch (IOException e) {
         ;
      }

   }
}

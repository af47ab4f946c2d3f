/*
 * Builds a form that asks for a player name, showing an icon, a message and a text field prefilled
 * with the given default. The commands and the name field are static, so a command listener can
 * match the OK command by reference and read the typed name; each new form replaces them.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class NetworkForm extends Form
{
    public static Command g_ok_command;
    private static Command g_cancel_command;

    private static StringItem g_stringItem;
    private static ImageItem g_imageItem;

    /**
     * Holds at most 25 characters of any kind.
     */
    public static TextField g_nameField;    
    
        public NetworkForm(String defTxt, String[] strings)
        {
            super("RumbleX Network");

             // Create Ok menu item.
            g_ok_command = new Command(strings[101], Command.OK, 2);

            g_cancel_command = new Command(strings[102], Command.CANCEL, 2);

            // If the icon fails to load, nothing is appended and neither command is added.
            try
            {
                g_stringItem = new StringItem("", strings[103]);

                Image img;
                img = Image.createImage("/rxicon.png");

                g_imageItem = new ImageItem(strings[96], img, ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_AFTER,
                        strings[95]);

                g_nameField = new TextField(strings[100], defTxt, 25, TextField.ANY);

                this.append(g_imageItem);
                this.append(g_stringItem);
                this.append(g_nameField);

                // Add the commands
                addCommand(g_ok_command);

                addCommand(g_cancel_command);

            } catch (IOException e) {
            }
        }   
}

/*
 * Form where the player names the hero. Either command stores a name in BeginMidlet.startText,
 * ends the start stage, shows gameCanvas and posts event 1101 to begin a new game.
 */
package unnamed;

import basic.BeginMidlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class NameDialog extends Form
    implements CommandListener
{
    TextField nameField;
    Form returnForm;
    Command confirmCommand;
    Command defaultCommand;

    public NameDialog(String title,String defaultName,int nameItemLength)
    {
        super("");
        nameField = null;
        returnForm = null;
        this.setTitle(title);
        // Type 4 is Command.OK and type 2 is Command.BACK. commandAction matches commands by these
        // label strings, so the labels must stay identical there.
        confirmCommand = new Command("确定名称", 4, 1);
        defaultCommand = new Command("使用默认名称", 2, 1);
        nameField = new TextField("主角:", defaultName, nameItemLength, TextField.ANY);
        nameField.setString(defaultName);
       
        this.append(nameField);
        this.addCommand(confirmCommand);
        this.addCommand(defaultCommand);
        this.setCommandListener(this);
    }

    public void show()
    {
        javax.microedition.lcdui.Display.getDisplay(BeginMidlet.getInstance()).setCurrent(this);
    }

    public void commandAction(Command c, Displayable d)
    {
    	
        System.out.println(nameField.getString());
        if(c.getLabel().equals("确定名称"))
        {
        	// An empty or missing entry is ignored, and the dialog stays open.
        	if(nameField.getString()==null||nameField.getString().equals(""))
        	{
        		return;
        	}
        	
            BeginMidlet.startText=new String(nameField.getString());
            
            // flagDone is true for a typed name and false when the default name is used.
            BeginMidlet.flagDone=true;
            BeginMidlet.stage=BeginMidlet.STAGE_END;
            Display.getDisplay(BeginMidlet.getInstance()).setCurrent(BeginMidlet.getInstance().gameCanvas);
            BeginMidlet.getInstance().handleEvent(1101, 0, 0, "New Game");
            // Items are removed only after the switch to gameCanvas.
            this.deleteAll();
            BeginMidlet.getInstance().gameCanvas.enterFullScreen();
        }
        else
            if(c.getLabel().equals("使用默认名称"))
            {
            // The default command stores a fixed name and skips the empty check.
            BeginMidlet.startText="杰克";
            
            BeginMidlet.flagDone=false;
            BeginMidlet.stage=BeginMidlet.STAGE_END;
            Display.getDisplay(BeginMidlet.getInstance()).setCurrent(BeginMidlet.getInstance().gameCanvas);
            BeginMidlet.getInstance().handleEvent(1101, 0, 0, "New Game");
            this.deleteAll();
            BeginMidlet.getInstance().gameCanvas.enterFullScreen();
            
            }
    }
 
}

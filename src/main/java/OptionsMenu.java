/*
 * Presents two on/off options as a multiple-choice list and keeps them in a two-byte record where
 * 1 means set. The constructor loads the record, falling back to the first option off and the
 * second on, and mirrors it into the selections. The save command copies the selections back,
 * writes the record and returns to the main menu. isOptionSet answers from the bytes as last
 * loaded or saved, not from unsaved selections.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class OptionsMenu extends List implements CommandListener, GameTables
{
	private static final String[] items =
	{
		ResourceStore.getString(14),
		ResourceStore.getString(15),
	};

	private byte[] options;
	private Command saveCommand = new Command(ResourceStore.getString(9), Command.BACK, 1);
	private MainMenu mainMenu;

	public OptionsMenu(MainMenu mainMenu)
	{
		// MULTIPLE makes each entry an independent check box, matched to options by index.
		super(ResourceStore.getString(7), MULTIPLE, OptionsMenu.items, null);

		this.mainMenu = mainMenu;

		try
		{
			this.options = ResourceStore.readRecord("options");
		}
		catch (IOException ioe)
		{
			// Okay, ignore this.
		}

		if (this.options == null)
		{
			this.options = new byte[2];
			this.options[0] = 0;
			this.options[1] = 1;
		}

		this.setSelectedIndex(0, this.options[0] == 1);
		this.setSelectedIndex(1, this.options[1] == 1);

		this.addCommand(this.saveCommand);
		this.setCommandListener(this);
	}

	public void commandAction(Command command, Displayable item)
	{
		if (command == saveCommand)
		{
			if (this.options == null)
			{
				this.options = new byte[2];
			}

			if (this.isSelected(0))
			{
				this.options[0] = 1;
			}
			else
			{
				this.options[0] = 0;
			}

			if (this.isSelected(1))
			{
				this.options[1] = 1;
			}
			else
			{
				this.options[1] = 0;
			}

			try
			{
				ResourceStore.writeRecord("options", this.options);
			}
			catch (IOException ioe)
			{
				// Okay, ignore this.
			}

			Midlet.show(this.mainMenu);
		}
	}

	public boolean isOptionSet(int option)
	{
		if (this.options == null)
		{
			return false;
		}

		return this.options[option] == 1;
	}
}

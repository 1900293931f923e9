/*
 * Shows the main list and turns each choice into an action on the game, the canvas or a secondary
 * screen. buildMenu refills the list from scratch, with different entries depending on whether an
 * unfinished game exists, and makes it current. commandAction first checks which screen raised the
 * command. For the list itself it compares the selected text instead of its index, because the
 * entry that loads the save appears only when a save exists and shifts the positions of the
 * others. The canvas is created here and shared with Game through this menu.
 */
import java.io.IOException;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

public class MainMenu extends List implements CommandListener, GameTables
{
	public GameCanvas gameCanvas;
	public Game game;
	public OptionsMenu optionsMenu;
	private Midlet midlet;
	private static final Command backCommand = new Command(ResourceStore.getString(10), Command.CANCEL, 1);
	private Form helpForm;
	private Form aboutForm;
	private Form nameForm;

	public MainMenu(Midlet midlet)
	{
		super(ResourceStore.getString(0), Choice.IMPLICIT);

		this.midlet = midlet;
		this.optionsMenu = new OptionsMenu(this);
		this.setCommandListener(this);
		this.gameCanvas = new GameCanvas(this);
	}

	public void buildMenu()
	{
		// Deleting from the end keeps the remaining indices valid while the list shrinks.
		for (int i = this.size() - 1; i >= 0; --i)
		{
			this.delete(i);
		}

		// A finished game counts as no game, so the same entries appear as when none was ever
		// created.
		if (this.game == null || this.game.finished)
		{
			if (Game.hasSavedGame())
			{
				this.append(ResourceStore.getString(1), null);
			}

			this.append(ResourceStore.getString(3), null);
			this.append(ResourceStore.getString(7), null);
			this.append(ResourceStore.getString(8), null);
			this.append(ResourceStore.getString(6), null);
			this.append("\u5173\u4e8e", null);
			this.append(ResourceStore.getString(5), null);
		}
		else
		{
			this.append(ResourceStore.getString(2), null);
			this.append(ResourceStore.getString(7), null);
			this.append(ResourceStore.getString(6), null);
			this.append("\u5173\u4e8e", null);
			this.append(ResourceStore.getString(4), null);
		}

		Midlet.show(this);
	}

	public void commandAction(Command command, Displayable item)
	{
		if (item instanceof TextBox)
		{
			// Commands from text boxes are ignored.
		}
		else if (item == this.helpForm)
		{
			this.buildMenu();
		}
		else if (item == this.aboutForm)
		{
			this.buildMenu();
		}
		else if (item == this.nameForm)
		{
			// The name form holds only text and the back command, so any command on it starts a
			// new game under the fixed name "lastname".
			this.game = new Game(this, "lastname");
		}
		else
		{
			List l = (List)item;
			String selection = l.getString(l.getSelectedIndex());

			if (selection.equals(ResourceStore.getString(1)))
			{
				// A null name makes Game load the saved record; a game that failed to load is finished.
				this.game = new Game(this, null);
				if (!this.game.finished)
				{
					Midlet.show(gameCanvas);
				}
			}
			else if (selection.equals(ResourceStore.getString(3)))
			{
				this.nameForm = new Form(ResourceStore.getString(0));
				this.nameForm.append(ResourceStore.getString(18));
				this.nameForm.addCommand(backCommand);
				this.nameForm.setCommandListener(this);
				Midlet.show(this.nameForm);
			}
			else if (selection.equals(ResourceStore.getString(6)))
			{
				this.helpForm = new Form(ResourceStore.getString(6));
				this.helpForm.append(ResourceStore.getString(16));
				this.helpForm.addCommand(backCommand);
				this.helpForm.setCommandListener(this);
				Midlet.show(this.helpForm);
			}
			else if (selection.equals("\u5173\u4e8e"))
			{
				this.aboutForm = new Form("\u5173\u4e8e");
				this.aboutForm.append("Sample Games\u51fa\u54c1\u3002\n\u793a\u4f8b\u516c\u53f8\u4e2d\u56fd\u533a\u4ee3\u7406\u53d1\u884c\u3002\n\u5ba2\u670d\u7535\u8bdd\uff1a000-00000000\u3002\n\u90ae\u4ef6\uff1asupport@publisher.example\u3002\n\u7f51\u5740\uff1awww.publisher.example/gb");
				this.aboutForm.addCommand(backCommand);
				this.aboutForm.setCommandListener(this);
				Midlet.show(this.aboutForm);
			}
			else if (selection.equals(ResourceStore.getString(8)))
			{
				try
				{ 
					// The table is read again from storage each time, and scrolling is reset; if
					// reading fails, the menu stays as it is.
					this.gameCanvas.highScores = new HighScores();
					this.gameCanvas.newEntry = -1;
					this.gameCanvas.scrollOffset = 0;
					this.gameCanvas.setState(8);
				}
				catch (IOException ioe)
				{ 
					// Okay to ignore.
				}
			}
			else if (selection.equals(ResourceStore.getString(7)))
			{
				Midlet.show(this.optionsMenu);
			}
			else if (selection.equals(ResourceStore.getString(5)))
			{
				this.gameCanvas.thread = null;
				this.midlet.notifyDestroyed();
			}
			else if (selection.equals(ResourceStore.getString(2)))
			{
				this.gameCanvas.setState(5);
			}
			else if (selection.equals(ResourceStore.getString(4)))
			{
				// Setting quitting before the state switch lets the canvas see the request;
				// saveGame clears it again.
				this.game.quitting = true;
				this.gameCanvas.setState(5);
			}
		}
	}
}

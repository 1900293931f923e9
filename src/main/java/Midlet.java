import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet
{
	public MainMenu menu;
	public static Display display;

	public Midlet()
	{
		// Strings load first, since the static labels and commands of the menu classes read them
		// when those classes load.
		ResourceStore.initStrings();
		display = Display.getDisplay(this);
	}

	public void startApp()
	{
		// Runs again when the host resumes the game, which then goes on as it was.
		if (menu == null)
		{
			menu = new MainMenu(this);
		}
	}

	public void pauseApp()
	{
	}

	public void destroyApp(boolean unconditional)
	{
		// If the game is in progress, save it.
		if (this.menu.gameCanvas.state == 5)
		{
			this.menu.game.saveGame();
		}
	}

	public static void show(Displayable displayable)
	{
		display.setCurrent(displayable);
	}
}

import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game once per test run on MicroEmulator's headless device, as the host starts it, and
 * plays it the way a player does: menu entries, commands and keys, with frames from the canvas's
 * own loop.
 */
public class Phone
{
	static Midlet midlet;
	static MainMenu menu;
	static GameCanvas canvas;
	/** The canvas states seen while the game started. */
	static final Vector<Integer> startStates = new Vector<Integer>();

	static synchronized void start()
	{
		if (midlet != null)
		{
			return;
		}
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--device", "PaintTimingDevice", "Midlet"});
		midlet = (Midlet) MIDletBridge.getCurrentMIDlet();
		menu = midlet.menu;
		canvas = menu.gameCanvas;
		long end = System.currentTimeMillis() + 20000;
		while (canvas.state != 4 && System.currentTimeMillis() < end)
		{
			if (startStates.isEmpty() || startStates.lastElement() != canvas.state)
			{
				startStates.addElement(canvas.state);
			}
			Thread.yield();
		}
		startStates.addElement(canvas.state);
	}

	static void waitFor(String what, BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean())
		{
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.yield();
		}
	}

	static void frames(int count)
	{
		long first = canvas.frameCounter;
		waitFor(count + " frames", () -> canvas.frameCounter >= first + count);
	}

	static boolean menuHas(int stringId)
	{
		for (int i = 0; i < menu.size(); i++)
		{
			if (menu.getString(i).equals(ResourceStore.getString(stringId)))
			{
				return true;
			}
		}
		return false;
	}

	/** Selects the main menu entry that shows the given label. */
	static void select(String label)
	{
		for (int i = 0; i < menu.size(); i++)
		{
			if (menu.getString(i).equals(label))
			{
				menu.setSelectedIndex(i, true);
				menu.commandAction(List.SELECT_COMMAND, menu);
				return;
			}
		}
		throw new AssertionError("no menu entry " + label);
	}

	static void select(int stringId)
	{
		select(ResourceStore.getString(stringId));
	}

	static void press(int key)
	{
		canvas.keyPressed(key);
		canvas.keyReleased(key);
	}

	/** Back to the main menu with no game under way, from wherever the last test left the game. */
	static void toMenu()
	{
		start();
		if (canvas.state == 5 || canvas.state == 6)
		{
			canvas.setState(4);
		}
		if (menu.game != null && !menu.game.finished)
		{
			menu.game = null;
			menu.buildMenu();
		}
		canvas.setState(4);
	}

	/** Starts a new game from the menu through the name form, and waits for play to run. */
	static Game newGame()
	{
		toMenu();
		select(3);
		Displayable nameForm = Midlet.display.getCurrent();
		menu.commandAction(new Command("", Command.BACK, 1), nameForm);
		waitFor("play", () -> canvas.state == 5 && canvas.stateTicks > 2);
		return menu.game;
	}
}

import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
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
	/** The main menu's entries with no game under way and none saved. */
	static final String[] NO_GAME = {"新游戏", "设置", "排行榜", "帮助", "关于", "退出"};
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
		if (startStates.lastElement() != 4)
		{
			startStates.addElement(4);
		}
		menuShows(NO_GAME);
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

	/** Waits for the main menu to be on show with these entries; it is rebuilt on the canvas's thread. */
	static void menuShows(String... entries)
	{
		waitFor(String.join(", ", entries), () -> {
			try
			{
				String[] shown = new String[menu.size()];
				for (int i = 0; i < shown.length; i++)
				{
					shown[i] = menu.getString(i);
				}
				return Midlet.display.getCurrent() == menu && Arrays.equals(entries, shown);
			}
			catch (IndexOutOfBoundsException rebuilding)
			{
				return false;
			}
		});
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

	/** Deletes a record store, if there is one. */
	static void delete(String name)
	{
		try
		{
			ResourceStore.deleteRecord(name);
		}
		catch (IOException none)
		{
		}
	}

	static void press(int key)
	{
		canvas.keyPressed(key);
		canvas.keyReleased(key);
	}

	/**
	 * Back to the main menu with no game under way, from wherever the last test left the game. The
	 * menu is rebuilt while the canvas is on show, as the game itself does, never while the
	 * emulator paints the list.
	 */
	static void toMenu()
	{
		start();
		Midlet.show(canvas);
		shown(GameCanvas.class);
		menu.game = null;
		canvas.setState(4);
		shown(MainMenu.class);
	}

	/** Starts a new game from the menu through the name form, and waits for play to run. */
	static Game newGame() throws Exception
	{
		toMenu();
		select(3);
		Form nameForm = shown(Form.class);
		menu.commandAction(command(10), nameForm);
		waitFor("play", () -> canvas.state == 5 && canvas.stateTicks > 2);
		return menu.game;
	}

	/** Opens the in-game menu with a soft key; no frame of play runs until resume. */
	static void pause()
	{
		press(-6);
		frames(2);
	}

	static void resume()
	{
		select(2);
		waitFor("play", () -> canvas.state != 5 || canvas.stateTicks > 1);
	}

	/** Stands the player still on a tile, facing a direction (0 up, 1 right, 2 down, 3 left). */
	static Creature place(int x, int y, int direction)
	{
		Creature player = menu.game.player;
		player.posX = x << 6;
		player.posY = y << 6;
		player.direction = (byte) direction;
		player.state = 0;
		return player;
	}

	/** Lays plain floor on a row of tiles. */
	static void floor(int x, int y, int length)
	{
		for (int i = 0; i < length; i++)
		{
			menu.game.dungeon.grid[x + i][y] = menu.game.dungeon.defaultType;
		}
	}

	static int key(int gameAction)
	{
		return canvas.getKeyCode(gameAction);
	}

	/** The command labelled with a string id on the screen on show, as its soft key gives it. */
	static Command command(int stringId) throws Exception
	{
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		for (Object command : (Vector<?>) commands.invoke(Midlet.display.getCurrent()))
		{
			if (((Command) command).getLabel().equals(ResourceStore.getString(stringId)))
			{
				return (Command) command;
			}
		}
		throw new AssertionError("no command " + stringId);
	}

	/** Waits for a screen to be on show. */
	static <T extends Displayable> T shown(Class<T> type)
	{
		waitFor(type.getSimpleName() + " (" + Midlet.display.getCurrent() + " " + canvas.state + ")", () -> type.isInstance(Midlet.display.getCurrent()));
		return type.cast(Midlet.display.getCurrent());
	}

	/** A monster of a kind on a tile, awake and standing still. */
	static Enemy enemy(int kind, int x, int y)
	{
		Enemy enemy = new Enemy(menu.game, (byte) kind, x << 6, y << 6);
		enemy.state = 0;
		enemy.speed = 0;
		menu.game.dungeon.entities.addElement(enemy);
		return enemy;
	}
}

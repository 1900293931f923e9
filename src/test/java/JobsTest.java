/*
 * Plays each job end to end on the one shared headless game. Every test first reaches a known
 * point through Phone's toMenu or newGame, deleting the savegame or highscores record when it
 * needs an empty store. It edits the grid, the player and the monsters while the in-game menu is
 * up, then resumes and lets the canvas's own thread run the frames. Anything that depends on play
 * is polled with waitFor, because frames run on that thread and not on the test's.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

/** One test a job of the game, played through the menus and keys. */
public class JobsTest extends Phone
{
	/**
	 * start returns at once if another test class has already started the emulator, so every class
	 * can call it.
	 */
	@BeforeClass
	public static void startGame()
	{
		start();
	}

	@Test
	public void mainMenuOffersContinueOnlyWithASaveAndOtherEntriesDuringAGame() throws Exception
	{
		// With no save and no game the list must equal NO_GAME. During play a five-entry in-game
		// list shows instead. Once a save exists, the main list is NO_GAME with one extra first
		// entry.
		delete("savegame");
		toMenu();
		menuShows(NO_GAME);
		newGame();
		pause();
		menuShows("返回游戏", "设置", "帮助", "关于", "保存并退出");
		// The test saves directly rather than quitting, and toMenu then sets menu.game to null, so
		// only the stored record can add the extra entry.
		menu.game.saveGame();
		toMenu();
		menuShows("继续游戏", "新游戏", "设置", "排行榜", "帮助", "关于", "退出");
	}

	@Test
	public void newGameStartsOnFloorOneInTheStartRoomAfterTheNameForm() throws Exception
	{
		toMenu();
		select(3);
		Form nameForm = shown(Form.class);
		assertEquals("地牢探险", nameForm.getTitle());
		assertEquals(ResourceStore.getString(18), ((StringItem) nameForm.get(0)).getText());
		// Confirming the name form with the command labelled by string 10 builds the game.
		menu.commandAction(command(10), nameForm);
		Game game = menu.game;
		assertEquals("lastname", game.player.name);
		assertEquals(0, game.player.level);
		// Positions count 64 units to a tile, so a start tile of 7 gives posX 448.
		assertEquals(game.dungeon.startX << 6, game.player.posX);
		assertEquals(game.dungeon.startY << 6, game.player.posY);
		// State 5 is play, and previousState 4 records that play was entered from the menu.
		assertEquals(5, canvas.state);
		assertEquals(4, canvas.previousState);
		// More than two ticks in play shows the canvas thread is running frames before the
		// displayed screen is checked.
		waitFor("play", () -> canvas.stateTicks > 2);
		assertEquals(shown(GameCanvas.class), canvas);
	}

	@Test
	public void walkingStopsOnReleaseAndThroughAGateWakesTheRoomBehind() throws Exception
	{
		// Each newGame generates a new dungeon, so games are started until one holds a gate that
		// findGate accepts.
		int[] gate = null;
		while (gate == null)
		{
			newGame();
			gate = findGate(menu.game.dungeon.grid);
		}
		pause();
		int x = gate[0], y = gate[1], dx = gate[2], dy = gate[3];
		byte[][] grid = menu.game.dungeon.grid;
		// Tile 7 is what firing at a tile-6 gate leaves in
		// fireOpensGatesAndUsesFountainAndTeleporter.
		grid[x][y] = 7;
		Creature player = place(x - dx, y - dy, 0);
		resume();
		// The key follows the gate's side vector: (1,0) walks right, (0,-1) walks up.
		int action = dx > 0 ? Canvas.RIGHT : dx < 0 ? Canvas.LEFT : dy > 0 ? Canvas.DOWN : Canvas.UP;
		canvas.keyPressed(key(action));
		// A sleeping tile is a negative byte, with bit 0x80 set. The wait ends once the tile
		// behind the gate has lost that bit.
		waitFor("the room behind the gate", () -> (grid[x + dx][y + dy] & 0x80) == 0);
		canvas.keyReleased(key(action));
		// After the release, state 0 and an unchanged position over three more frames show that
		// walking does not carry on by itself.
		assertEquals(0, player.state);
		int stoppedX = player.posX, stoppedY = player.posY;
		frames(3);
		assertEquals(stoppedX, player.posX);
		assertEquals(stoppedY, player.posY);
		assertTrue(player.posX != (x - dx) << 6 || player.posY != (y - dy) << 6);
		// posX >> 2 gives 16 pixels a tile, and mapLeft << 4 gives the view's left edge in pixels.
		// For example, posX 704 with mapLeft 8 gives 176 - 128 = 48, which must lie within the 96
		// by 128 view.
		int viewX = (player.posX >> 2) - (canvas.mapLeft << 4);
		int viewY = (player.posY >> 2) - (canvas.mapTop << 4);
		assertTrue(viewX >= 0 && viewX < 96 && viewY >= 0 && viewY < 128);
	}

	/** An open or closed gate of a cleared room with the room still asleep behind it: x, y, dx, dy. */
	static int[] findGate(byte[][] grid)
	{
		int[][] sides = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
		// Bounds 2 and 46 keep x - d and x + 2d within 0 to 47, for every side vector.
		for (int x = 2; x < 46; x++)
		{
			for (int y = 2; y < 46; y++)
			{
				for (int[] d : sides)
				{
					int gate = grid[x][y], before = grid[x - d[0]][y - d[1]], behind = grid[x + d[0]][y + d[1]];
					// A gate counts as open when bit 1 of its tileFlags is clear, or when it is
					// tile 6 or 8, the two tiles fire acts on in the fire test.
					boolean open = gate >= 0 && ((GameTables.tileFlags[gate] & 1) == 0 || gate == 6 || gate == 8);
					// before must be checked for >= 0 before it indexes tileFlags, because a
					// negative byte would be out of range. For the same reason behind is masked
					// with 0x7F. The tile two steps beyond the gate must be asleep too.
					if (open && before >= 0 && (GameTables.tileFlags[before] & 1) == 0 && behind < 0
						&& (GameTables.tileFlags[behind & 0x7F] & 1) == 0 && grid[x + 2 * d[0]][y + 2 * d[1]] < 0)
					{
						return new int[] {x, y, d[0], d[1]};
					}
				}
			}
		}
		// null makes the caller generate another dungeon.
		return null;
	}

	@Test
	public void theSwordHitsAMonsterThatHitsBackAndDropsAnItemWhenKilled() throws Exception
	{
		Game game = newGame();
		pause();
		floor(10, 10, 3);
		Creature player = place(10, 10, 1);
		Enemy enemy = enemy(0, 11, 10);
		enemy.health = 50;
		resume();
		// The player faces right (direction 1), with the monster on the next tile, so key 5 swings
		// the sword at it.
		press(Canvas.KEY_NUM5);
		waitFor("the hit", () -> enemy.health < 50);
		// hitDamage must equal exactly the health the hit took away.
		assertEquals(50 - enemy.health, enemy.hitDamage);
		waitFor("the monster's blow", () -> player.hp < 20);
		waitFor("the swing's end", () -> player.state == 0);
		// With health 1 the next blow kills, and state 4 is the dying state the test waits for.
		enemy.health = 1;
		press(Canvas.KEY_NUM5);
		waitFor("the kill", () -> enemy.state == 4);
		// The killed monster's tile must hold one of the item tiles 26 to 33, the range whose
		// numbers the item tests use.
		byte drop = game.dungeon.grid[11][10];
		assertTrue("drop " + drop, drop >= 26 && drop <= 33);
		// The body stays in entities for a while after state 4 before it is removed.
		waitFor("the body to go", () -> !game.dungeon.entities.contains(enemy));
	}

	@Test
	public void key7SwitchesWeaponsAndFireShootsOrSaysNoneLeft() throws Exception
	{
		newGame();
		pause();
		floor(10, 10, 6);
		Creature player = place(10, 10, 1);
		// The monster sits below the player, off the line of fire to the right, and at 327 its
		// health must still be 12.
		Enemy arrowProof = enemy(10, 11, 10);
		arrowProof.attackDelay = 1000;
		resume();
		// A new game's player cannot use mode 1 here, so key 7 goes from 0 to 2 and back to 0,
		// each switch showing its string. Setting defense and arrows at 317 makes mode 1
		// reachable, as weaponsSkipWhatCannotBeUsed also shows.
		press(Canvas.KEY_NUM7);
		assertEquals(2, player.mode);
		assertEquals(ResourceStore.getString(136), canvas.message);
		press(Canvas.KEY_NUM7);
		assertEquals(0, player.mode);
		assertEquals(ResourceStore.getString(135), canvas.message);
		player.defense = 1;
		player.arrows = 1;
		press(Canvas.KEY_NUM7);
		assertEquals(1, player.mode);
		assertEquals(ResourceStore.getString(134), canvas.message);
		// Firing spends the one arrow. The projectile's armorColumn is 4 for an arrow and 5 for a
		// bomb, the same columns takeHit takes as its weapon in RulesTest.
		press(Canvas.KEY_NUM5);
		assertEquals(0, player.arrows);
		assertEquals(4, player.projectile.armorColumn);
		waitFor("the arrow to land", () -> player.projectile == null);
		waitFor("the shot's end", () -> player.state == 0);
		assertEquals(12, arrowProof.health);
		// With no arrows left, fire shows string 137 instead of shooting.
		press(Canvas.KEY_NUM5);
		assertEquals(ResourceStore.getString(137), canvas.message);
		// Exactly one bomb, so that once it lands the next fire finds none and shows string 138.
		player.bombCount = 1;
		press(Canvas.KEY_NUM7);
		assertEquals(2, player.mode);
		press(Canvas.KEY_NUM5);
		assertEquals(5, player.projectile.armorColumn);
		waitFor("the bomb to land", () -> player.projectile == null);
		press(Canvas.KEY_NUM5);
		assertEquals(ResourceStore.getString(138), canvas.message);
	}

	@Test
	public void steppingOntoItemsTakesThemAndARefusedOneStays() throws Exception
	{
		Game game = newGame();
		pause();
		floor(10, 10, 4);
		game.dungeon.grid[11][10] = 26;
		game.dungeon.grid[12][10] = 27;
		Creature player = place(10, 10, 1);
		resume();
		// Right is held across both item tiles. Only the start of the gold message is compared.
		canvas.keyPressed(key(Canvas.RIGHT));
		waitFor("the gold", () -> canvas.message != null && canvas.message.startsWith(ResourceStore.getString(84)));
		assertTrue(player.gold > 0);
		// The potion shows string 85 and stays on its tile, while the gold tile goes back to the
		// dungeon's defaultType.
		waitFor("the potion", () -> canvas.message.equals(ResourceStore.getString(85)));
		canvas.keyReleased(key(Canvas.RIGHT));
		assertEquals(game.dungeon.defaultType, game.dungeon.grid[11][10]);
		assertEquals(27, game.dungeon.grid[12][10]);
	}

	@Test
	public void fireOpensGatesAndUsesFountainAndTeleporter() throws Exception
	{
		Game game = newGame();
		pause();
		byte[][] grid = game.dungeon.grid;
		floor(10, 10, 1);
		grid[11][10] = 6;
		grid[10][11] = 8;
		Creature player = place(10, 10, 1);
		resume();
		// Facing right, fire turns gate tile 6 into 7.
		press(Canvas.KEY_NUM5);
		assertEquals(7, grid[11][10]);
		// Facing down, fire turns tile 8 into 6 and shows string 140.
		player.direction = 2;
		press(Canvas.KEY_NUM5);
		assertEquals(6, grid[10][11]);
		assertEquals(ResourceStore.getString(140), canvas.message);
		player.direction = 1;
		// The player's own tile becomes 19. Firing on it raises hp here from 10 to 11 with string
		// 92, and at full hp only string 85 shows.
		grid[10][10] = 19;
		player.hp = 10;
		press(Canvas.KEY_NUM5);
		assertEquals(11, player.hp);
		assertEquals(ResourceStore.getString(92), canvas.message);
		player.hp = player.maxHp;
		press(Canvas.KEY_NUM5);
		assertEquals(ResourceStore.getString(85), canvas.message);
		// On tile 25 fire moves to the next floor. The message becomes the floor-2 text, level
		// goes from 0 to 1, maxHp and hp both become 27, and the dungeon gets a new grid array.
		grid[10][10] = 25;
		press(Canvas.KEY_NUM5);
		waitFor("the next floor", () -> "第2层".equals(canvas.message));
		assertEquals(1, player.level);
		assertEquals(27, player.maxHp);
		assertEquals(27, player.hp);
		assertTrue(game.dungeon.grid != grid);
	}

	@Test
	public void key1ShowsTheMapAndAnyKeyReturnsToPlay() throws Exception
	{
		newGame();
		// Key 1 switches to state 6. After two frames have run, another key, here 3, returns to
		// play.
		press(Canvas.KEY_NUM1);
		assertEquals(6, canvas.state);
		frames(2);
		press(Canvas.KEY_NUM3);
		assertEquals(5, canvas.state);
	}

	@Test
	public void softKeysAndSelectOpenTheInGameMenuAndResumeReturns() throws Exception
	{
		newGame();
		// -6, -7 and -5 are the codes sent for the two soft keys and select. Each must open the
		// in-game menu, and resume must bring the canvas back with previousState 4.
		for (int key : new int[] {-6, -7, -5})
		{
			press(key);
			assertEquals(4, canvas.state);
			assertEquals(menu, shown(MainMenu.class));
			resume();
			assertEquals(4, canvas.previousState);
			assertEquals(canvas, shown(GameCanvas.class));
		}
	}

	@Test
	public void saveAndQuitThenContinueRebuildsTheSameGame() throws Exception
	{
		Game game = newGame();
		pause();
		floor(10, 10, 1);
		// Tile 30 at (12,12) is a marker that the loaded grid must reproduce.
		game.dungeon.grid[12][12] = 30;
		Creature player = place(10, 10, 2);
		player.gold = 42;
		player.hp = 9;
		// The changed monster is appended last, so after the load it must be the last element,
		// with the same kind, health, mode and position.
		Enemy enemy = enemy(3, 20, 20);
		enemy.health = 7;
		enemy.mode = 3;
		// Entry 4 saves and quits. The main menu then lists the continue entry first, which
		// select(1) picks.
		select(4);
		menuShows("继续游戏", "新游戏", "设置", "排行榜", "帮助", "关于", "退出");
		select(1);
		Game loaded = menu.game;
		assertTrue(loaded != game);
		assertArrayEquals(game.dungeon.grid, loaded.dungeon.grid);
		assertEquals(10 << 6, loaded.player.posX);
		assertEquals(2, loaded.player.direction);
		assertEquals(42, loaded.player.gold);
		assertEquals(9, loaded.player.hp);
		assertEquals(game.dungeon.entities.size(), loaded.dungeon.entities.size());
		Enemy back = (Enemy) loaded.dungeon.entities.lastElement();
		assertEquals(3, back.kind);
		assertEquals(7, back.health);
		assertEquals(3, back.mode);
		assertEquals(20 << 6, back.posX);
		assertEquals(canvas, shown(GameCanvas.class));

		// A three-byte record replaces the save. It is loaded through continue using
		// display.callSerially, so the load runs on the emulator's event thread. The load must end
		// with a game marked finished and the main menu shown again.
		ResourceStore.writeRecord("savegame", new byte[] {0, 8, 'l'});
		toMenu();
		Midlet.display.callSerially(() -> select(1));
		waitFor("the load", () -> menu.game != null);
		menuShows("继续游戏", "新游戏", "设置", "排行榜", "帮助", "关于", "退出");
		assertTrue(menu.game.finished);
	}

	@Test
	public void deathShowsTheResultThenTheScoreListWithTheNewEntry() throws Exception
	{
		// The score list is emptied first, so the new score must be its only entry.
		delete("highscores");
		Game game = newGame();
		// Saving first lets the later assertFalse(Game.hasSavedGame()) show that death removes the
		// save.
		game.saveGame();
		pause();
		floor(10, 10, 2);
		Creature player = place(10, 10, 1);
		player.hp = 1;
		player.gold = 77;
		// A kind-5 monster in mode 3 stands next to a player on 1 hp, and no key is pressed until
		// the result screen appears.
		enemy(5, 11, 10).mode = 3;
		resume();
		waitFor("the result screen", () -> canvas.state == 7);
		assertFalse(canvas.won);
		// The floor is level + 1, here 0 + 1.
		assertEquals(1, canvas.floor);
		assertEquals(5, canvas.monsterId);
		assertEquals(77, canvas.gold);
		assertFalse(Game.hasSavedGame());
		// A key pressed at once leaves state 7 in place. After more than 30 ticks in that state,
		// the same key moves on to the score list.
		press(Canvas.KEY_NUM3);
		assertEquals(7, canvas.state);
		waitFor("30 frames", () -> canvas.stateTicks > 30);
		press(Canvas.KEY_NUM3);
		assertEquals(8, canvas.state);
		// newEntry 0 marks the new score's row. A fresh HighScores rereads the stored list: the
		// player's name, gold 77 as the score, and monster kind 5.
		assertEquals(0, canvas.newEntry);
		HighScores scores = new HighScores();
		assertEquals(1, scores.count);
		assertEquals("lastname", scores.names[0]);
		assertEquals(77, scores.scores[0]);
		assertEquals(5, scores.monsters[0]);
		press(Canvas.KEY_NUM3);
		assertEquals(3, canvas.state);
		menuShows(NO_GAME);
	}

	@Test
	public void killingTheLastMonsterOnFloor20WinsTheRun() throws Exception
	{
		Game game = newGame();
		pause();
		floor(10, 10, 3);
		Creature player = place(10, 10, 1);
		// Level 19 reports as floor 20, by the same level + 1 rule as in the death test.
		player.level = 19;
		// With 1 health and the player's attack at 20, the first sword blow should end the run
		// with a win.
		Enemy boss = enemy(40, 11, 10);
		boss.health = 1;
		boss.attackDelay = 1000;
		player.attack = 20;
		resume();
		press(Canvas.KEY_NUM5);
		waitFor("the result screen", () -> canvas.state == 7);
		assertTrue(canvas.won);
		assertEquals(20, canvas.floor);
		assertTrue(game.finished);
	}

	@Test
	public void optionsAreStoredAndSwitchSoundAndVibration() throws Exception
	{
		Game game = newGame();
		toMenu();
		select(7);
		OptionsMenu options = shown(OptionsMenu.class);
		assertEquals(ResourceStore.getString(7), options.getTitle());
		assertEquals(ResourceStore.getString(14), options.getString(0));
		assertEquals(ResourceStore.getString(15), options.getString(1));
		// By default the first option is off and the second on.
		assertArrayEquals(new boolean[] {false, true}, new boolean[] {options.isSelected(0), options.isSelected(1)});
		options.setSelectedIndex(0, true);
		options.setSelectedIndex(1, false);
		// Command 9 applies the choices and returns to the main menu, and the options record then
		// holds one byte per option: 1, 0.
		options.commandAction(command(9), options);
		assertEquals(menu, shown(MainMenu.class));
		assertArrayEquals(new byte[] {1, 0}, ResourceStore.readRecord("options"));
		// The Sound and DeviceControl stubs print "sound:" and "vibra:" lines, so capturing
		// System.out shows which of them ran.
		Enemy enemy = new Enemy(game, (byte) 0, 0, 0);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream console = System.out;
		System.setOut(new PrintStream(out, true));
		try
		{
			// Calls with 0 print nothing, while calls with 1 print. With option 0 on and option 1
			// off, only sound lines may appear.
			enemy.takeHit(0, (byte) 3);
			game.player.takeDamage((byte) 0, 0);
			assertEquals("", out.toString());
			enemy.takeHit(1, (byte) 3);
			game.player.takeDamage((byte) 0, 1);
			assertTrue(out.toString().startsWith("sound:"));
			assertFalse(out.toString().contains("vibra:"));
		}
		finally
		{
			// Restoring System.out in finally keeps later tests' output visible even after a
			// failed assertion.
			System.setOut(console);
		}
	}

	@Test
	public void helpAndAboutShowTheirTextAndBackRebuildsTheMenu() throws Exception
	{
		delete("savegame");
		toMenu();
		select(6);
		Form help = shown(Form.class);
		assertEquals(ResourceStore.getString(6), help.getTitle());
		assertEquals(ResourceStore.getString(16), ((StringItem) help.get(0)).getText());
		// Command 10 leaves each form, and the menu must be rebuilt to NO_GAME both times.
		menu.commandAction(command(10), help);
		menuShows(NO_GAME);
		select("关于");
		Form about = shown(Form.class);
		assertTrue(((StringItem) about.get(0)).getText().contains("support@publisher.example"));
		menu.commandAction(command(10), about);
		menuShows(NO_GAME);
	}

	@Test
	public void highScoresScrollByFiveWithinTheListAndAnyOtherKeyLeaves() throws Exception
	{
		delete("highscores");
		delete("savegame");
		HighScores scores = new HighScores();
		// Twelve scores fill two pages of five and a part page.
		for (int i = 0; i < 12; i++)
		{
			scores.addScore("p" + i, (byte) 0, (byte) 1, i);
		}
		toMenu();
		select(8);
		assertEquals(8, canvas.state);
		// Opened from the menu, newEntry is -1 because no row is new.
		assertEquals(-1, canvas.newEntry);
		assertEquals(12, canvas.highScores.count);
		assertEquals(canvas, shown(GameCanvas.class));
		assertEquals(0, canvas.scrollOffset);
		// Each pair is a key code and the expected offset. 56 is '8' and 50 is '2', while -2
		// scrolls as 56 does and -1 as 50 does. Steps go by five and stay within 0 to 10 for 12
		// entries, so 56 at offset 10 stays 10 and 50 at 0 stays 0.
		int[][] steps = {{56, 5}, {-2, 10}, {56, 10}, {50, 5}, {-1, 0}, {50, 0}};
		for (int[] step : steps)
		{
			press(step[0]);
			assertEquals(step[1], canvas.scrollOffset);
			frames(1);
		}
		// Any other key, here 3, leaves for the main menu.
		press(Canvas.KEY_NUM3);
		menuShows(NO_GAME);
	}
}

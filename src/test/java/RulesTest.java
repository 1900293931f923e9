/*
 * Checks single rules by calling game methods directly. One game is made for the class and left in
 * its in-game menu, so no frame of the canvas thread moves anything between a test's setup and its
 * asserts. The tests all share that game's grid and overwrite its tiles as they need.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, on a game held in its menu so that no frame runs meanwhile. */
public class RulesTest extends Phone
{
	static Game game;
	static byte[][] grid;

	@BeforeClass
	public static void pausedGame() throws Exception
	{
		start();
		game = newGame();
		pause();
		grid = game.dungeon.grid;
	}

	@Test
	public void movingStepsCollidesWithWallsAndSnapsPastCorners()
	{
		floor(10, 10, 2);
		// A wall of tile 1 goes two tiles to the right, and another on the tile below the next
		// one, for the corner case.
		grid[12][10] = 1;
		grid[11][11] = 1;
		Creature player = place(10, 10, 1);
		// From the middle of tile 10, one step right moves 12 units, returns false and leaves
		// targetX at -1.
		assertFalse(player.moveAndCollide());
		assertEquals((10 << 6) + 12, player.posX);
		assertEquals(-1, player.targetX);

		// Starting 8 units short of tile 11, the step crosses into it. moveAndCollide returns
		// true, and commitMove leaves posX at 707.
		player.posX = (11 << 6) - 8;
		assertTrue(player.moveAndCollide());
		player.commitMove();
		assertEquals((11 << 6) + 3, player.posX);

		floor(10, 10, 2);
		// 12 units below the row while heading right, the step snaps posY back to 640.
		place(10, 10, 1).posY = (10 << 6) + 12;
		assertFalse(player.moveAndCollide());
		assertEquals(10 << 6, player.posY);

		// 32 units down, half a tile, the step still succeeds.
		place(10, 10, 1).posY = (10 << 6) + 32;
		assertTrue(player.moveAndCollide());
	}

	@Test
	public void scoresKeepDescendingOrderTiesAfterOlderAndOnlyTwenty() throws Exception
	{
		delete("highscores");
		HighScores scores = new HighScores();
		// addScore returns the row it took. Ties go after the older equal score, so d's 30 lands
		// at row 2, below c's.
		assertEquals(0, scores.addScore("a", (byte) 1, (byte) 1, 50));
		assertEquals(1, scores.addScore("b", (byte) 1, (byte) 1, 10));
		assertEquals(1, scores.addScore("c", (byte) 1, (byte) 1, 30));
		assertEquals(2, scores.addScore("d", (byte) 1, (byte) 1, 30));
		assertEquals(4, scores.addScore("e", (byte) 1, (byte) 1, 5));
		for (int i = 5; i < 20; i++)
		{
			scores.addScore("f", (byte) 1, (byte) 1, 1);
		}
		// With 20 rows full, a score of 0 returns 20, past the end, and is not kept.
		assertEquals(20, scores.addScore("g", (byte) 1, (byte) 1, 0));
		// 99 takes row 0 and pushes the last row out, leaving 20. A monster value of -1 is stored
		// as given.
		assertEquals(0, scores.addScore("h", (byte) -1, (byte) 20, 99));
		HighScores stored = new HighScores();
		assertEquals(20, stored.count);
		assertEquals("h", stored.names[0]);
		assertEquals(-1, stored.monsters[0]);
		assertEquals("d", stored.names[3]);
		assertEquals(1, stored.scores[19]);
	}

	@Test
	public void itemsStopAtTheirCapsAndSayWhatWasAdded()
	{
		Creature player = new Creature(game);
		player.bombCount = 19;
		// Each capped value goes from 19 to 20 with one item, and the message is the amount
		// followed by the item's string. A further item returns false.
		assertTrue(player.applyItem((byte) 28));
		assertEquals(20, player.bombCount);
		assertEquals("1" + ResourceStore.getString(21), canvas.message);
		assertFalse(player.applyItem((byte) 28));
		assertEquals(ResourceStore.getString(86), canvas.message);

		player.attack = 19;
		assertTrue(player.applyItem((byte) 29));
		assertEquals(ResourceStore.getString(41), canvas.message);
		assertFalse(player.applyItem((byte) 29));
		assertEquals(20, player.attack);

		player.hp = 19;
		assertTrue(player.applyItem((byte) 27));
		assertEquals(20, player.hp);
		assertFalse(player.applyItem((byte) 27));

		player.arrows = 19;
		assertTrue(player.applyItem((byte) 31));
		assertEquals(20, player.arrows);
		assertEquals("1" + ResourceStore.getString(62), canvas.message);

		player.speed = 18;
		assertFalse(player.applyItem((byte) 33));
		assertEquals(ResourceStore.getString(91), canvas.message);
	}

	@Test
	public void hitsLoseArmourAndAWeaponTheMonsterIsImmuneToDoesNone()
	{
		Enemy armoured = new Enemy(game, (byte) 1, 0, 0);
		// Kind 1 absorbs one point: a 1-damage sword hit (column 3) leaves hitDamage 0 and health
		// 2 and sets mode 3. A 2-damage hit then does 2 - 1 = 1.
		armoured.takeHit(1, (byte) 3);
		assertEquals(2, armoured.health);
		assertEquals(0, armoured.hitDamage);
		assertEquals(3, armoured.mode);
		armoured.takeHit(2, (byte) 3);
		assertEquals(1, armoured.health);
		assertEquals(1, armoured.hitDamage);

		Enemy immune = new Enemy(game, (byte) 20, 0, 0);
		// Kind 20 takes nothing from column 4, shows string 139 and keeps mode 0. Column 5 takes
		// 10, from 14 down to 4.
		immune.takeHit(10, (byte) 4);
		assertEquals(14, immune.health);
		assertEquals(0, immune.mode);
		assertEquals(ResourceStore.getString(139), canvas.message);
		immune.takeHit(10, (byte) 5);
		assertEquals(4, immune.health);
	}

	@Test
	public void aChasingMonsterThatCannotTakeItsTurnStepsBack()
	{
		floor(10, 10, 5);
		floor(10, 11, 2);
		// Tile 1 under the start blocks the pending turn down, so think() must leave posY at 640.
		grid[10][11] = 1;
		place(14, 10, 0);
		Enemy enemy = new Enemy(game, (byte) 3, 10 << 6, 10 << 6);
		enemy.speed = 4;
		enemy.direction = 1;
		enemy.pendingDir = 2;
		enemy.turnDir = 1;
		enemy.think();
		assertEquals(10 << 6, enemy.posY);
	}

	@Test
	public void weaponsSkipWhatCannotBeUsed()
	{
		Creature player = new Creature(game);
		player.bombCount = 0;
		// With no bombs, toggling skips mode 2. Arrows with defense 1 make mode 1 available, and
		// the next toggle returns to 0.
		player.toggleMode();
		assertEquals(0, player.mode);
		player.defense = 1;
		player.arrows = 1;
		player.toggleMode();
		assertEquals(1, player.mode);
		player.toggleMode();
		assertEquals(0, player.mode);
	}
}

/*
 * Drives the game through the host's own lifecycle calls. A pause followed by a start keeps the
 * same game object in play, in state 5. destroyApp during play writes a savegame record, and a
 * Creature read from the start of that record carries the changed gold and the position.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class HostStopTest extends Phone
{
	@Test
	public void theHostPausingKeepsTheGameAndEndingItDuringPlaySavesIt() throws Exception
	{
		start();
		// With the old record deleted first, any savegame read at the end can only come from
		// destroyApp.
		delete("savegame");
		Game game = newGame();
		MIDletAccess host = MIDletBridge.getMIDletAccess(midlet);
		host.pauseApp();
		host.startApp();
		assertSame(game, midlet.menu.game);
		assertEquals(5, midlet.menu.gameCanvas.state);
		game.player.gold = 5;
		host.destroyApp(true);
		byte[] saved = ResourceStore.readRecord("savegame");
		Creature player = new Creature(game, new DataInputStream(new ByteArrayInputStream(saved)));
		assertEquals(5, player.gold);
		assertEquals(game.player.posX, player.posX);
	}
}

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class HostStopTest extends Phone
{
	@Test
	public void theHostEndingTheGameDuringPlaySavesIt() throws Exception
	{
		start();
		delete("savegame");
		Game game = newGame();
		game.player.experience = 5;
		MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
		byte[] saved = ResourceStore.readRecord("savegame");
		Creature player = new Creature(game, new DataInputStream(new ByteArrayInputStream(saved)));
		assertEquals(5, player.experience);
		assertEquals(game.player.posX, player.posX);
	}
}

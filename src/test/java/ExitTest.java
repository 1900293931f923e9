/*
 * Choosing main-menu entry 5 must clear canvas.thread at once, end the old loop thread within a
 * second, and leave the emulator with a different current MIDlet.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends Phone
{
	@Test
	public void exitStopsTheCanvasThreadAndEndsTheMidlet() throws Exception
	{
		start();
		Thread loop = canvas.thread;
		select(5);
		assertNull(canvas.thread);
		loop.join(1000);
		assertFalse(loop.isAlive());
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}
}

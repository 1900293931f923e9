/*
 * Checks startup: states 1 to 4 appear in that order during start, then the main menu shows
 * NO_GAME under its title.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest
{
	@Test
	public void splashStatesRunByThemselvesThenTheMainMenuShows()
	{
		Phone.start();
		assertArrayEquals(new Object[] {1, 2, 3, 4}, Phone.startStates.toArray());
		Phone.menuShows(Phone.NO_GAME);
		assertEquals("地牢探险", Phone.menu.getTitle());
	}
}

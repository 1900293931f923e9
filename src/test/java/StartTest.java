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
		Phone.waitFor("the menu on show", () -> Midlet.display.getCurrent() == Phone.menu);
		assertEquals("地牢探险", Phone.menu.getTitle());
		String[] entries = new String[Phone.menu.size()];
		for (int i = 0; i < entries.length; i++)
		{
			entries[i] = Phone.menu.getString(i);
		}
		assertArrayEquals(new String[] {"新游戏", "设置", "排行榜", "帮助", "关于", "退出"}, entries);
	}
}

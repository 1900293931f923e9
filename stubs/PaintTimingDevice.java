import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.ui.AlertUI;
import org.microemu.device.ui.CanvasUI;
import org.microemu.device.ui.CommandUI;
import org.microemu.device.ui.EventDispatcher;
import org.microemu.device.ui.FormUI;
import org.microemu.device.ui.ListUI;
import org.microemu.device.ui.TextBoxUI;
import org.microemu.device.ui.UIFactory;

/**
 * Stand-in for the phone's paint timing, given to MicroEmulator with --device PaintTimingDevice.
 * On the phone a repaint asked for by the canvas's own thread is painted on that thread during
 * serviceRepaints; this device paints at once on the thread that asks, and hands every other event
 * to the emulator's own dispatcher.
 */
public class PaintTimingDevice extends J2SEDevice
{
	private final UIFactory factory = super.getUIFactory();

	private final UIFactory paintNow = new UIFactory()
	{
		public EventDispatcher createEventDispatcher(Display display)
		{
			EventDispatcher dispatcher = new EventDispatcher()
			{
				public void put(Event event)
				{
					if (event instanceof PaintEvent)
					{
						event.run();
					}
					else
					{
						super.put(event);
					}
				}
			};
			Thread thread = new Thread(dispatcher, EventDispatcher.EVENT_DISPATCHER_NAME);
			thread.setDaemon(true);
			thread.start();
			return dispatcher;
		}

		public AlertUI createAlertUI(Alert alert)
		{
			return factory.createAlertUI(alert);
		}

		public CanvasUI createCanvasUI(Canvas canvas)
		{
			return factory.createCanvasUI(canvas);
		}

		public CommandUI createCommandUI(Command command)
		{
			return factory.createCommandUI(command);
		}

		public FormUI createFormUI(Form form)
		{
			return factory.createFormUI(form);
		}

		public ListUI createListUI(List list)
		{
			return factory.createListUI(list);
		}

		public TextBoxUI createTextBoxUI(TextBox textBox)
		{
			return factory.createTextBoxUI(textBox);
		}
	};

	public UIFactory getUIFactory()
	{
		return paintNow;
	}
}

package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for Nokia's UI API DirectGraphics, which Maven Central does not serve: drawing with a
 * manipulation, of which FLIP_HORIZONTAL (0x2000) mirrors the image left to right.
 */
public interface DirectGraphics
{
	void drawImage(Image img, int x, int y, int anchor, int manipulation);
}

// Stand-in for the phone's Nokia UI API (not served by any registry): only what Invade7650 calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * A Canvas that takes the whole display, so the soft keys reach keyPressed.
 */
public abstract class FullCanvas extends Canvas
{
	protected FullCanvas()
	{
		setFullScreenMode(true);
	}
}

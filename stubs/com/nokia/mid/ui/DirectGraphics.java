// Stand-in for the phone's Nokia UI API (not served by any registry): only what Invade7650 calls.
package com.nokia.mid.ui;

public interface DirectGraphics
{
	/** One pixel a short: 4 bits each of alpha, red, green and blue. */
	int TYPE_USHORT_4444_ARGB = 4444;

	/**
	 * Draws the width x height block that starts at pixels[offset], rows scanlength apart, at x,y.
	 * With transparency the alpha counts, and alpha 0 leaves the screen as it was. Only
	 * manipulation 0 is drawn as given.
	 */
	void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format);
}

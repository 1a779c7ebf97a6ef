// Stand-in for the phone's Nokia UI API (not served by any registry): only what Invade7650 calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils
{
	/**
	 * Returns a DirectGraphics that draws onto g. The pixels go through an RGB image, since the
	 * host's drawRGB neither clips nor blends alpha.
	 */
	public static DirectGraphics getDirectGraphics(final Graphics g)
	{
		return new DirectGraphics()
		{
			public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format)
			{
				int[] rgb = new int[width * height];

				for (int row = 0; row < height; row++)
				{
					for (int col = 0; col < width; col++)
					{
						int p = pixels[offset + (row * scanlength) + col];
						// Each 4-bit channel n becomes the 8-bit n * 17.
						int argb = (((p >> 12) & 15) * 17) << 24 | (((p >> 8) & 15) * 17) << 16 | (((p >> 4) & 15) * 17) << 8 | (p & 15) * 17;

						rgb[(row * width) + col] = transparency ? argb : argb | 0xFF000000;
					}
				}

				g.drawImage(Image.createRGBImage(rgb, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
			}
		};
	}
}

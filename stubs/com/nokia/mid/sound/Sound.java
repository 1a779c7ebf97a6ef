// Stand-in for the phone's Nokia UI API (not served by any registry): only what Invade7650 calls.
package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Plays a WAV through the host's media Manager. Where the machine has no audio line the player
 * cannot be made, and the sound is silent.
 */
public class Sound
{
	public static final int FORMAT_WAV = 1;
	public static final int SOUND_PLAYING = 1;

	private byte[] data;
	private Player player;
	private boolean playing;

	public Sound(byte[] data, int type)
	{
		this.data = data;
	}

	public int getState()
	{
		return playing ? SOUND_PLAYING : 0;
	}

	/**
	 * The host's player closes once it has played, so each play makes a new one. Callers play
	 * once (loops 1).
	 */
	public void play(int loops)
	{
		try
		{
			player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
			player.addPlayerListener(new PlayerListener()
			{
				public void playerUpdate(Player p, String event, Object eventData)
				{
					if (p == player && PlayerListener.END_OF_MEDIA.equals(event))
					{
						playing = false;
					}
				}
			});
			playing = true;
			player.start();
		}
		catch (Exception e)
		{
			player = null;
			playing = false;
		}
	}

	public void stop()
	{
		playing = false;
		try
		{
			if (player != null)
			{
				player.stop();
			}
		}
		catch (Exception e)
		{
		}
	}
}

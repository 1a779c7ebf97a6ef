/*
 * Runs a space-shooter game as a MIDlet on a full-screen Nokia canvas. The constructor builds the
 * `Game` canvas and calls `Init`, which loads images, raw pixel arrays, sounds, strings and saved
 * settings. It then starts a `Timer` that repaints the canvas every 40 ms. Each `paint` calls
 * `update`, which dispatches on `game_state`: the front-end pages (logo, title, high scores,
 * menus, help, name entry) or one frame of play in `drawGame`. Key presses become bit flags in
 * `joystick`, which the next frame reads. Static scenery is cached in `backbuff_image` and redrawn
 * only when a `refresh_*` flag is set. Settings and the high-score table persist as one 255-byte
 * record.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * MIDlet that owns the game canvas and the timer that drives every frame; the display shows the
 * canvas once `startApp` runs.
 */
public class Invade7650 extends MIDlet
{
	
	
	
	
	private Display display = Display.getDisplay(this);
    private Game game = new Game();
	/**
	 * Created in the constructor and cancelled in `destroyApp`; its task is the only source of
	 * repaints shown here.
	 */
	private Timer timer;
	private GameTick gameTick;
	
	/**
	 * Timer task run every 40 ms, so one run is one game frame (about 25 frames per second); all
	 * frame countdowns below are counted in these ticks.
	 */
	class GameTick extends TimerTask
	{
		
		public Game game;
		
		public void run() 
		{
			// When the canvas is not on screen, the game is forced into the paused state, so play
			// shows the pause menu on return instead of running unseen.
			if (game.isShown() == false)
			{
				game.gamePaused = 1;
			}
			
			// While `fe_osscreen` is nonzero no repaint is requested; `frontendSetPage` clears it
			// on every page change and sets it only for page 1.
			if (game.fe_osscreen == 0)
			{
				game.repaint();
				// Forcing the pending paint to finish before `run` returns keeps one frame per
				// tick instead of letting repaint requests merge or queue.
				game.serviceRepaints();
			}
			
		}
		
	}
	/**
	 * Order matters: `invClass` is set and `Init` fully runs (it ends in `set_state(GAME_LOGO)`)
	 * before the timer starts, so the first tick already paints a prepared canvas.
	 */
	public Invade7650()
	{
		game.invClass = this;
		game.Init();
        timer = new Timer();
		gameTick = new GameTick();
		gameTick.game = game;
		
		// Zero delay and a 40 ms period: the logo page's countdown of 44 therefore lasts about 1.8
		// seconds.
		timer.schedule(gameTick, 0, 40);
	}
	
	
	public void startApp() 
	{
		Display.getDisplay (this).setCurrent (game);
	}
	    
	public void pauseApp() 
	{}

	/**
	 * Also called by the main menu's quit entry before `notifyDestroyed`; cancelling the timer
	 * stops all further frames.
	 */
	public void destroyApp (boolean unconditional) 
	{
		timer.cancel();
		System.gc();
	}
	//----------------------------------------------------------------
	class Game extends FullCanvas
	{

		Invade7650 invClass;
				
		/**
		 * Horizontal step applied to each alien row per sideways move; its sign is the march
		 * direction, it is reset to 2 per level and doubled when one alien is left.
		 */
		public int x_inc;
	
		public Image player_image;
		public Image title_image;
		public Image invlogo_image;
		public Image score_image;
		public Image credit_image;
		public Image pause_image;
		public Image taito_logo;
		public Image taito1_logo;
		public Image dbi_logo;
	
		public Image[] mothership_images;
		public Image[] explode_images;
		public Image[] bullet_images;
		public Image[] score_images;
		public Image[] char_images;
		public Image copyright_image;
		public Image backbuff_image;
	
	
		public Image bg_image;
	
		/**
		 * The `short[]` images hold 16-bit 4444 ARGB pixels drawn with
		 * `DirectGraphics.drawPixels`, and `Init` fills them from raw files.
		 */
		public short[] gameover_images;
		public short[] number_images;
	
		public short[] enemy_images;
		public short[] base_image;
		/**
		 * One 16×12 pixel buffer (192 shorts) per base, copied fresh from `base_image` each level
		 * and edited in place as shots erase pixels.
		 */
		public short[][] base_buff;
		/**
		 * Two buffers per alien row, one for each animation frame; each is 8 lines of 128 pixels,
		 * giving every alien a 16-pixel cell.
		 */
		public short[][] alien_row_buff;
	
		/**
		 * Twelve transparent pixels copied over one line of an alien's sprite when it is killed.
		 */
		public short[] blank_line;
	
		public byte[] soundBuff1;
		public byte[] soundBuff2;
		public byte[] soundBuff3;
	
	
		/**
		 * Filled by `wrapText`: `lineChars[r]` holds the characters of wrapped row r,
		 * `lineWrap[r]` its character count or -1 for the blank row after a newline, and
		 * `lineWrapNum` the row count.
		 */
		private char[][] lineChars;
		public int[] lineWrap;
		public int lineWrapNum;
	
		public String Username;
		public String Password;
		public String PortalCode;
		public String PinNumber;
	
		public String ActualPin;
	
	
		public Font font;
		public Font fontlarge;
	
	
		/**
		 * Set in `Init` to 8 and 5; several offsets such as 32, 40 and the column loops in
		 * `drawGame` are written for exactly these values.
		 */
		private int aliensPerRow;
		private int alienRowCount;
	
	
	
		/**
		 * One of the `GAME_*` constants below; it changes only through `set_state`, which also
		 * runs the entry actions of the new state.
		 */
		int game_state;
		private int stateTimer;
		boolean refresh_lives;
		boolean refresh_score;
		boolean refresh_title;
	
		/**
		 * When true, `drawGame` rebuilds the cached background (playfield, score label, top high
		 * score, lives) in `backbuff_image` on its next frame.
		 */
		boolean refresh_backg;
	
		boolean firstlevel;
	
		/**
		 * An all-zero 4444 ARGB pixel has zero alpha, so writing it into a base buffer makes that
		 * pixel transparent.
		 */
		public static final short TRANSCOLR = 0x0000;
	
		public static final int GAME_LOGO = 0;
		public static final int GAME_TITLE = 1;
		public static final int GAME_HISCORE = 2;
		public static final int GAME_NEWGAME = 3;
		public static final int GAME_NEXTLEVEL = 4;
		public static final int GAME_ACTIVE = 5;
		public static final int GAME_OVER = 6;
	
		private static final int MOVE_SIDE = 0;
		private static final int MOVE_DOWN = 1;
		/**
		 * `MOVE_SIDE` or `MOVE_DOWN`; the march works through the rows in this mode before
		 * switching.
		 */
		public int game_moving_state;
	
		private int gameOverStep;
		private int spareCounter;
	
		private int startDelay;
		private int startDelayCopy;
		/**
		 * `moveRate` is the number of frames between march steps, `moveTimer` counts them down,
		 * `moveCount` is the number of row steps per march step and `moveIndex` is the next row to
		 * step, counted from the bottom.
		 */
		private int moveRate;
		private int moveTimer;
		private int moveCount;
		private int spareValue;
		private int moveIndex;
	
	
		public int num_aliens_alive;
		/**
		 * Sixty-four random ints filled once in `Init`; `rand_index` walks them and wraps with `&
		 * 63`, so all randomness in play comes from this table.
		 */
		public int[] rand_numbers;
		public int rand_index;
	
		/**
		 * Frames until the aliens may fire again; reset to `fire_timer_reload`, which shrinks as
		 * aliens die.
		 */
		public int fire_timer;
		public int fire_timer_reload;
	
		/**
		 * Per column, the `gameTicks` value of that column's last shot; it spaces out shots from
		 * one column.
		 */
		public int[] column_timers;
	
		/**
		 * `num_alien_bullets` is how many bullet slots the update loop scans (it only shrinks when
		 * the last slot frees); `num_active_bullets` counts live bullets.
		 */
		public int num_alien_bullets;
		public int num_active_bullets;
	
		public int credits;
	
	
		/**
		 * Eight ints per row, rows at offsets 0,8..32 with row 0 on top: [0] bitmask of living
		 * columns, [1] x, [2] y, [3] index of the `alien_row_buff` to draw (low bit is the
		 * animation frame), [4] points per kill.
		 */
		public int[] alien_rows;
		/**
		 * Four ints per bullet slot: [0] flags (bit 0 live, bits 1-3 base index plus one, bit 4
		 * harmless, column from bit 8), [1] x, [2] y, [3] y doubled so the bullet can advance by
		 * half steps.
		 */
		public int[] alien_bullets;
		/**
		 * [0] bit 0 active, [1] x in 8.8 fixed point, [2] y, [4] animation frame, [5] velocity in
		 * 8.8, [6] frames until the next appearance.
		 */
		public int[] mothership;
		public int[] player;
		/**
		 * [0] flags (bit 0 live, bits 1-3 base index plus one, 0x80 exploding, 0x40 explosion
		 * hidden, 0x100 remove next frame), [1] x, [2] y, [3] vertical speed or, once exploding,
		 * frames since the explosion began.
		 */
		public int[] player_bullet;
		/**
		 * Nine ints per base: [0] changed flag, [1] x, [2] y, [3..5] 16-bit column masks of the
		 * top, middle and bottom slices, [6] rows eaten from the top by descending aliens.
		 */
		public int[] bases;
	
		public int alien_minx;
		public int alien_maxx;
		/**
		 * The formation reverses when an alien in the column at these x limits is still alive; see
		 * the sideways move in `drawGame`.
		 */
		public int left_border;
		public int right_border;
	
	
		public int tone_num;
		int joystick;
		public int fe_page;
	
		public int fe_osscreen;
	
		/**
		 * Frames left before the current front-end page moves on by itself.
		 */
		public int fe_pagecountdown;
	
		/**
		 * A mothership kill shows `score_images[ufoscore_sc]` at (`ufoscore_x`, `ufoscore_y`) for
		 * `ufoscore_time` frames.
		 */
		int ufoscore_time;
		int ufoscore_x;
		int ufoscore_y;
		int ufoscore_sc;
	
		public boolean registered;
		public int high_score = 0;
		public int quitTimer;
		/**
		 * Bit 0 set means sound off: every `playSound` call is guarded by `(game_options & 1) ==
		 * 0`, and the options page toggles this bit.
		 */
		public int game_options = 0;
		public int currentlevel;
	
	
	
		/**
		 * `drawGame` compares the two values so the frozen scene is painted into the back buffer
		 * only on the frame the pause begins.
		 */
		public int gamePaused;
		public int lastGamePaused;
		/**
		 * Set by `keyPressed` and cleared at the end of each unpaused frame, so one press fires at
		 * most once.
		 */
		public int firebullet;
		/**
		 * Frames of unpaused play since the level started; compared with `column_timers` to space
		 * out alien shots.
		 */
		private int gameTicks;
		/**
		 * Wraps at 512; its low bit alternates the alien bullet sprite.
		 */
		public int frameCount;
	
		/**
		 * Shared cursor: menu item, help-text scroll row, name-entry grid cell (0-39) or
		 * pause-menu item, depending on the page or state.
		 */
		private int menuSel;
		private int nameLen;
	
		public Sound[] soundFx;
		/**
		 * Index of the last sound started, or -1 before any; `playSound` stops it before starting
		 * another.
		 */
		public int prevSound;

		private byte[] data1 = { 2,74,58,(byte)128,64,1,51,13,(byte)168,(byte)146,(byte)176,35,4,26,(byte)129,104,(byte)128,0 };
	
		private byte[] data2 = { 2,74,58,(byte)128,64,1,18,(byte)204,(byte)168,(byte)131,16,57,2,49,43,0,0 };
	
		private byte[] data3 = { 2,74,58,(byte)128,64,1,(byte)146,77,(byte)168,(byte)130,(byte)208,39,20,(byte)145,(byte)130,13,65,39,32,0 };
	
		/**
		 * `paint` and `keyPressed` do nothing until `Init` sets this, because they read arrays
		 * that `Init` allocates.
		 */
		private boolean initialized = false;
	
		public static final int HISCORE_ENTRIES = 10;
	
		private String[] hiNames = { "Ada","Bo R","Cy L","Bo M","Eli","Cy P","Gwen","Hal","Ida","Jo" };
		private String[] menuLabels;
		/**
		 * Default table in descending order; `checkHiScore` and `addHiScore` rely on that order,
		 * and `ReadSettings` replaces both arrays when a saved record exists.
		 */
		private int[] hiScores =   { 1000,950,900,850,800,750,700,650,600,550 };
		private char[] nameChars;
	
		/**
		 * Indexed by level, capped at 3, to set the top row's starting y as 30 + 8 × speed: levels
		 * 0 to 3 start at 30, 54, 70 and 78.
		 */
		private int[] levelSpeeds = { 0,3,5,6 };
	
		/**
		 * Mothership score chosen by the player's shot counter `player[6]` (1-15 after the first
		 * shot); for example, the 8th shot scores 300.
		 */
		public int[] UfoPointTbl = { 0,50,50,100,150,100,100,50,300,100,100,100,50,150,100,100 };
	
		/**
		 * Maps the low byte of a key code to flag bits; `keyPressed` uses the same `& 0xFF`
		 * folding.
		 */
		private byte[] keyMap;
	
		public String[] stringTable;
	
	
		/**
		 * Only sets defaults; `Init`, run afterwards by the MIDlet, overwrites these from the
		 * saved record when one exists.
		 */
		Game()
		{
			this.Username = "A";
			this.Password = "A";
			this.PortalCode = "YOUR_PORTAL_CODE";
		
			this.credits = 0;
			this.high_score = 0;
			this.game_options = 0;
		}
	
	
	
		/**
		 * Breaks `s` into rows no wider than 176 pixels in `font`. It breaks after the last space
		 * seen, or after the current character when the row has no space. Each `'\n'` closes the
		 * row and adds a -1 blank row. Capacity is 40 rows of 64 characters.
		 */
		private void wrapText(String s)
		{
			int strPos = 0;
			int brkCol = -1;
			int rowNum = 0;
			int colNum = 0;


			for (int n = 0; n < s.length(); n++)
			{
		
			
		
				if (s.charAt(n) == ' ')
				{
					brkCol = n;
				}

				// A newline ends the current row with its count, then inserts a -1 spacer row, so
				// the help page shows a blank line there.
				if (s.charAt(n) == '\n')
				{
					lineWrap[rowNum] = colNum;
					rowNum++;
					lineWrap[rowNum] = -1;
					rowNum++;
					colNum = 0;
					strPos = n + 1;
					brkCol = -1;
			
				}else{

					colNum++;
					// Characters are stored at their offset from `strPos`, the start of the
					// current row in `s`.
					lineChars[rowNum][n-strPos] = s.charAt(n);
			
					// The row so far is measured again with each new character; going past 176
					// pixels triggers the break.
					if (font.charsWidth(lineChars[rowNum],0,n-strPos + 1) > 176)
					{
						if (brkCol == -1)
						{
							// No space in this row, so the break column becomes the current
							// character `n` and the row keeps every character up to it.
							brkCol = strPos + colNum - 1;
						}
				
						// The row ends at the break column, counting a breaking space. Scanning
						// restarts after it by setting `n` back, so the characters after the space
						// are copied again into the next row.
						lineWrap[rowNum] = (brkCol-strPos) + 1;
				
						strPos = brkCol + 1;
						n = brkCol;
						colNum = 0;
				
						rowNum++;
				
						brkCol = -1;
					}
				}
			}

			// Characters left after the last break form the final row.
			if (s.length() - strPos > 0)
			{
				lineWrap[rowNum] = s.length() - strPos;
				rowNum++;
			}

			lineWrapNum = rowNum;
	
	
		}
	
	
		/**
		 * Switches the front end to `page` and runs that page's one-time setup: countdowns, cursor
		 * resets and static drawings into `backbuff_image`. `updateFrontend` then draws the page
		 * each frame. Pages: 0 logo, 2 title, 3 high scores, 4 main menu, 5 start game, 6 options,
		 * 8 save options, 9 name entry, 10 save score, 11 help.
		 */
		public void frontendSetPage(int page)
		{

			Graphics g = backbuff_image.getGraphics();

			fe_page = page;
			fe_osscreen = 0;

			switch(fe_page)
			{
	  
	
				case 0:
					fe_pagecountdown = 44;
					break;
					case 1:
					fe_osscreen = 1;
					break;
				case 9:
					menuSel = 0;
					nameLen = 0;
					g.drawImage(title_image,0,0,g.TOP | g.LEFT);
					g.setFont(fontlarge);
					g.setColor(0xffffff);
					drawCenteredString(g,stringTable[1],2);
					// Draws the name-entry grid: 4 rows of 10 cells, 16 pixels apart across and 24
					// down. Cells 0-9 are digits, 10-35 are A-Z (cell 12 is 65+2, 'C'), 36 is '.',
					// and 37-39 are images.
					for (int n = 0; n < 4; n++)
					{
						for (int j = 0; j < 10; j++)
						{
							int o = n * 10 + j;
							if (o < 10)
							{
								g.drawChar((char)(48+o),16+(j*16),40 + (n*24),g.TOP | g.HCENTER);
							}else if (o < 36)
							{
								g.drawChar((char)(65+(o-10)),16+(j*16),40 + (n*24),g.TOP | g.HCENTER);
							}else if (o == 36)
							{
								g.drawChar('.',16+(j*16),40 + (n*24),g.TOP | g.HCENTER);
							}else if (o > 36)
							{
								// The three image cells are raised 4 pixels to line up with the
								// text glyphs.
								g.drawImage(char_images[o-37],16+(j*16),40 + (n*24) - 4,g.TOP | g.HCENTER);
							}
					
						}
					}
					break;
				case 11:
					menuSel = 0;
					wrapText(this.stringTable[14]);
					break;
				case 8:
					fe_pagecountdown = 2;
					break;
				case 10:
					fe_pagecountdown = 2;
					break;
				case 2:
					fe_pagecountdown = 120;
					g.drawImage(title_image,0,0,g.TOP | g.LEFT);
					g.drawImage(invlogo_image,17,13,g.TOP | g.LEFT);
				
					g.drawImage(taito_logo,42,150,g.TOP | g.LEFT);
					g.drawImage(copyright_image,19,182,g.TOP | g.LEFT);
					break;
				case 3:
					fe_pagecountdown = 120;
					g.drawImage(title_image,0,0,g.TOP | g.LEFT);
					g.setFont(fontlarge);
					g.setColor(0xffffff);
					drawCenteredString(g,stringTable[2],2);
					// Ranks 1-10 at y = 10 + 16n: the rank right-aligned at x 22, the name
					// left-aligned at 24 and the score right-aligned at 174.
					for (int n = 1; n < HISCORE_ENTRIES+1; n++)
					{
						g.drawString(String.valueOf(n),22,10+(n*16),g.TOP | g.RIGHT);
						g.drawString(hiNames[n-1],24,10+(n*16),g.TOP | g.LEFT);
						g.drawString(String.valueOf(hiScores[n-1]),174,10+(n*16),g.TOP | g.RIGHT);
				
					}
					break;
				case 6:
					menuSel = 0;
					break;
				case 4:
					menuSel = 0;
					break;
				case 5:
					// Page 5 leaves the front end at once; `set_state(GAME_NEWGAME)` changes
					// `game_state`, so `update` no longer calls `updateFrontend`.
					set_state(GAME_NEWGAME);
					break;
				default:
					break;
			}
	
			// Makes the next `updateFrontend` reset the font and colour before drawing the new
			// page.
			refresh_title = true;
		}
	

		/**
		 * Draws the current front-end page each frame and acts on `keys` (1 left, 2 right, 4 up, 8
		 * down, 0x10 select). `update` clears `joystick` right after, so a held key acts once.
		 * Timed pages count `fe_pagecountdown` down and call `frontendSetPage` to move on.
		 */
		private void updateFrontend(Graphics canvas,int keys)
		{
			int j = 0;

			if (refresh_title == true)
			{
				canvas.setFont(font);
				canvas.setColor(0x000000);
				refresh_title = false;
			}

			switch (fe_page)
			{
				case 0:
		  	
					canvas.setColor(0xffffff);
					canvas.fillRect(0,0,176,208);

					canvas.drawImage(taito1_logo,42,53,Graphics.TOP | Graphics.LEFT);
					canvas.drawImage(dbi_logo,56,126,Graphics.TOP | Graphics.LEFT);

					fe_pagecountdown--;
					if (fe_pagecountdown < 0)
					{
						frontendSetPage(2);
					}
					break;
				case 2:
					canvas.drawImage(backbuff_image,0,0,Graphics.TOP | Graphics.LEFT);

					if ((keys & 0x10) != 0)
					{
						frontendSetPage(4);
					}
			  
					fe_pagecountdown--;

					// The prompt blinks: it shows while the low four bits of the countdown are
					// 9-15, which is 7 of every 16 frames.
					if ((fe_pagecountdown & 15) > 8)
					{
						canvas.setFont(fontlarge);
						canvas.setColor(0xffffff);
						canvas.drawString(stringTable[17],88,125,Graphics.TOP | Graphics.HCENTER);
					}

					// With no key pressed, the title (page 2) and high scores (page 3) alternate
					// every 120 frames, about 4.8 seconds.
					if (fe_pagecountdown < 0)
					{
						frontendSetPage(3);
					}
					break;
				case 3:
					canvas.drawImage(backbuff_image,0,0,Graphics.TOP | Graphics.LEFT);

					if ((keys & 0x10) != 0)
					{
						frontendSetPage(4);
					}
			  
					fe_pagecountdown--;
					if (fe_pagecountdown < 0)
					{
						frontendSetPage(2);
					}
			  

					break;
				case 4:
					j = 0;
					canvas.drawImage(title_image,0,0,Graphics.TOP | Graphics.LEFT);
					canvas.setFont(fontlarge);
					canvas.setColor(0xffffff);
			  
					drawCenteredString(canvas,stringTable[3],2);
			  
					for (int n = 0; n < 5; n++)
					{
						j = 0;
						if (n == menuSel)
						{
							j = 0xffff00;
						}else{
							j = 0xffffff;
						}
						canvas.setColor(j);
						drawCenteredString(canvas,menuLabels[n],34+(n*24));
					}
			  
			  
			  		  
					// The five-item menu cursor stays within 0 to 4; the selected item is drawn
					// yellow, the others white.
					if ((keys & 4) != 0)
					{
						if (menuSel > 0)
						{
							menuSel--;
						}
					}
					if ((keys & 8) != 0)
					{
						if (menuSel < 4)
						{
							menuSel++;
						}
					}
			 
					if ((keys & 0x10) != 0)
					{
						switch(menuSel)
						{
							case 0:
								frontendSetPage(5);
								break;
							case 1:
								frontendSetPage(6);
								break;
							case 2:
								frontendSetPage(11);
								break;
							case 3:
								// The quit entry stops the timer before telling the platform the
								// MIDlet is finished.
								Invade7650.this.destroyApp(true);
								Invade7650.this.notifyDestroyed();
								break;
							case 4:
								frontendSetPage(2);
								break;
							default:
								break;
						}
					}
					break;
				case 6:
			  	
					canvas.drawImage(title_image,0,0,Graphics.TOP | Graphics.LEFT);
					canvas.setFont(fontlarge);
					canvas.setColor(0xffffff);
				
					drawCenteredString(canvas,stringTable[5],2);
			  
					for (int n = 0; n < 2; n++)
					{

						if (n == menuSel)
						{
							canvas.setColor(0xffff00);
						}else{
							canvas.setColor(0xffffff);
						}
				  
						if (n == 0)
						{

							// The first line shows one of two labels depending on the sound bit;
							// selecting it flips the bit, and the second entry goes to page 8,
							// which saves and returns to the menu.
							if (((game_options & 1) == 0))
							{
								drawCenteredString(canvas,stringTable[9],34+(n*24));
							}else{
								drawCenteredString(canvas,stringTable[10],34+(n*24));
							}

						}else{
							drawCenteredString(canvas,stringTable[8],34+(n*24));
						}
				  
				  
					}
	
					if ((keys & 4) != 0)
					{
						if (menuSel > 0)
						{
							menuSel--;
						}
					}
					if ((keys & 8) != 0)
					{
						if (menuSel < 1)
						{
							menuSel++;
						}
					}
			 
					if ((keys & 0x10) != 0)
					{
						switch(menuSel)
						{
							case 0:
								game_options ^= 1;
								break;
							case 1:
								frontendSetPage(8);
								break;
							default:
								break;
						}
					}

					break;
				case 11:

					canvas.drawImage(title_image,0,0,Graphics.TOP | Graphics.LEFT);
					canvas.setFont(fontlarge);
					canvas.setColor(0xffffff);
				
					drawCenteredString(canvas,stringTable[6],2);

					canvas.setFont(font);

					j = 0;

					for (int n = 0; n < menuSel; n++)
					{
						if (lineWrap[n] == -1)
						{
							j++;
						}else{
							j += lineWrap[n];
						}
					}

					// `menuSel` is the first visible wrapped row. Rows are drawn 16 pixels apart
					// from y 26, and -1 rows take a line but draw nothing.
					for (int n = menuSel; n < lineWrapNum; n++)
					{

						if (lineWrap[n] == -1)
						{
							j++;
						}else{

						
							if (lineWrap[n] > 0)
							{
								canvas.drawChars(lineChars[n],0,lineWrap[n],0,26+((n-menuSel)*16),Graphics.TOP | Graphics.LEFT);
							}
						
							j += lineWrap[n];
						}
				
					}

			  
					if ((keys & 4) != 0)
					{
						if (menuSel > 0)
						{
							menuSel--;
						}
					}

					if ((keys & 8) != 0)
					{
						// Scrolling down is allowed only while the last row would still start
						// below y 192. With 20 rows this stops at `menuSel` 10, where
						// (20-10)*16+26 = 186.
						if (((lineWrapNum-menuSel)*16)+26 > 192)
						{
							menuSel++;
						}
					}
			 
					if ((keys & 0x10) != 0)
					{
						frontendSetPage(4);
					}
				  

					break;
				case 9:
					canvas.drawImage(backbuff_image,0,0,Graphics.TOP | Graphics.LEFT);
			  	
					canvas.setFont(fontlarge);
					canvas.setColor(0xffffff);
			  			
					for (int n = 0; n < nameLen; n++)
					{
						// Up to 8 entered characters sit on 14-pixel slots above the 8 underlines
						// at y 176.
						canvas.drawChar(nameChars[n],8+7+(n*14),160,Graphics.TOP | Graphics.HCENTER);
					}
		
					for (int n = 0; n < 8; n++)
					{
						canvas.drawLine(8+(n*14),176,8+(n*14)+12,176);
					}
			 
					// The highlight matches the grid drawn by `frontendSetPage(9)`. For `menuSel`
					// 23: row 2, column 3, rectangle at (55, 85), the cell holding 'N'.
					int menuY = menuSel / 10;

					canvas.drawRect(16+((menuSel%10)*16)-9,40+(menuY*24)-3,16,19);

			  
					// Left and right step by one cell and run on across row ends; up and down step
					// by 10, keeping the cursor within 0-39.
					if ((keys & 1) != 0)
					{
						if (menuSel > 0)
						{
							menuSel--;
						}
					}
					if ((keys & 2) != 0)
					{
						if (menuSel < 39)
						{
							menuSel++;
						}
					}
			 
					if ((keys & 4) != 0)
					{
						if (menuSel >= 10)
						{
							menuSel -= 10;
						}
					}

					if ((keys & 8) != 0)
					{
						if (menuSel < 30)
						{
							menuSel += 10;
						}
					}
			 
			 
					if ((keys & 0x10) != 0)
					{
						j = menuSel;
				 	
						// Cells below 38 add a character while fewer than 8 are entered: digits
						// are j+48 and letters j+55, so cell 10 gives 'A'. Cell 37 adds a space.
						if ((nameLen < 8) && (j < 38))
						{
							if (j < 10)
							{
								nameChars[nameLen] = (char)(j + 48);
							}else if (j < 36){
								nameChars[nameLen] = (char)(j + 55);
							}else if (j == 36){
								nameChars[nameLen] = '.';
							}else if (j == 37){
								nameChars[nameLen] = ' ';
							}
					 
							nameLen++;
						}
					 
			  
						// Cell 38 deletes the last character; cell 39 inserts the score
						// `player[3]` with the typed name, then page 10 saves the table.
						if (j == 38)
						{
							if (nameLen > 0)
							{
								nameLen--;
							}
						}
						if (j == 39)
						{
							this.addHiScore(player[3],new String(nameChars,0,nameLen));

							frontendSetPage(10);
						}
					}

					break;
				case 10:
					fe_pagecountdown--;
					if (fe_pagecountdown < 0)
					{
						// Pages 10 and 8 wait 2 frames, save settings, then return to the title or
						// the menu.
						WriteSettings();
						frontendSetPage(2);
					}
					break;
				case 8:
			  	
					fe_pagecountdown--;
					if (fe_pagecountdown < 0)
					{
						WriteSettings();
						frontendSetPage(4);
					}

					break;
				default:
					break;

			}
	  


		}
	

		/**
		 * Loads the settings record written by `WriteSettings` into a 255-byte buffer: [0]
		 * credits, [1-2] high score, [3-18] and [19-34] two 16-byte strings, then ten 18-byte
		 * entries from 35 (16-byte name, 2-byte score, low byte first), then [215] options.
		 * Returns 1 on success or 0 on any exception, such as a missing store.
		 */
		public int ReadSettings()
		{

			int len = 0;
			byte[] b = null;
			int j =0;
			int k =0;
			RecordStore recordStore = null;
			
			
			try
			{
				// `false` opens the store only if it exists; otherwise the exception leads to the
				// 0 return and the built-in defaults stay.
				recordStore = RecordStore.openRecordStore("settings",false);
				b = new byte[255];
				b[0] = 0;
				// Reads the first record the enumeration yields; `WriteSettings` recreates the
				// store with one record.
				recordStore.getRecord(recordStore.enumerateRecords(null,null,false).nextRecordId(),b,0);
				recordStore.closeRecordStore();
				credits = b[j++];
				high_score = (b[j++] & 0xFF) | (b[j++] << 8);

				byte[] c = new byte[16];
				len = 0;
			
				for (int n = 0; n < 16; n++)
				{
					// Zero bytes are skipped and `len` counts the rest, which matches the saved
					// layout where each string is followed only by zero padding.
					j = b[n+3];
					if (j != 0)
					{
						c[n] = (byte)j;
						len++;
					}
				}

				Username = new String(c,0,len);

				len = 0;

				for (int n = 0; n < 16; n++)
				{
					j = b[n+19];
					if (j != 0)
					{
						c[n] = (byte)j;
						len++;
					}
				}

				Password = new String(c,0,len);
		
				for (int n = 0; n < HISCORE_ENTRIES; n++)
				{	
					len = 0;
				
					for (k = 0; k < 16; k++)
					{
						j = b[35 + k + (n * 18)];
						if (j != 0)
						{
							c[k] = (byte)j;
							len++;
						}
					}

					hiNames[n] = new String(c,0,len);
					// Entry n's score sits after its 16 name bytes: entry 0 at bytes 51-52, entry
					// 9 at 213-214.
					hiScores[n] = (b[35 + 16 + (n * 18)] & 0xFF) | (b[35 + 17 + (n * 18)] << 8);
				}
		
		
				game_options = b[215];

				return 1;
			}
			catch (Exception e)
			{
		
			}

			recordStore = null;
	
	
			return 0;
	
	
		}
	

		/**
		 * Deletes the store, creates it again and adds one 255-byte record in the layout
		 * `ReadSettings` expects. The first two strings are capped at 15 bytes and each high-score
		 * name at 16, with zero padding. Exceptions are caught and ignored.
		 */
		public void WriteSettings()
		{

			RecordStore recordStore = null;
	
			int n = 0;
			int j = 0;
			int k = 0;
			int len = 0;
			byte[] b = null;

			recordStore=null;

			System.gc();
	
			try
			{
				// Dropping the old store keeps a single record.
				RecordStore.deleteRecordStore("settings");
		
			}
			catch (Exception e)
			{
		
			}
	
			try
			{
				recordStore = RecordStore.openRecordStore("settings",true);
				b = new byte[255];
		
				b[j++] = (byte)credits;
				b[j++] = (byte)(high_score & 0xFF);
				b[j++] = (byte)((high_score >> 8) & 0xFF);
			
				len = Username.length();
		
				if (len > 15)
				{
					len = 15;
				}
			
				byte[] c = Username.getBytes();
		
				for (n = 0; n < 16; n++)
				{
					if (n < len)
					{
						b[j++] = c[n];
					}else{
						b[j++] = 0;
					}
				}

				len = Password.length();
		
				if (len > 15)
				{
					len = 15;
				}
			
				c = Password.getBytes();
		
				for (n = 0; n < 16; n++)
				{
					if (n < len)
					{
						b[j++] = c[n];
					}else{
						b[j++] = 0;
					}
				}

		
				// High-score entries start at byte 35, right after the two 16-byte strings at 3
				// and 19.
				j = 35;
		
				for (n = 0; n < HISCORE_ENTRIES; n++)
				{

					len = hiNames[n].length();
		
			
					c = hiNames[n].getBytes();
		
					for (k = 0; k < 16; k++)
					{
						if (k < len)
						{
							b[j++] = c[k];
						}else{
							b[j++] = 0;
						}
					}
					b[j++] = (byte)(hiScores[n] & 0xFF);
					b[j++] = (byte)((hiScores[n] >> 8) & 0xFF);
			
				}

		
				// Ten entries of 18 bytes end at 35 + 180 = 215, where the options byte goes.
				j = 215;
				b[j++] = (byte)game_options;
		
		
				recordStore.addRecord(b,0,255);	  
				recordStore.closeRecordStore();
			
			
			}
			catch (Exception e)
			{
		
			}

			recordStore = null;


		}
	
		/**
		 * Loads every resource, allocates game state and the key map, reads saved settings and
		 * enters `GAME_LOGO`. It must run before any frame, which the `initialized` flag enforces.
		 * Image loading stops at the first `IOException`; later steps run regardless.
		 */
		public void Init()
		{
	
			try
			{
				player_image = Image.createImage("/player.png");
			
				title_image = Image.createImage("/title.png");
		  	
				invlogo_image = Image.createImage("/inv.png");
		  	
				bg_image = Image.createImage("/bg.png");
	  			
				copyright_image = Image.createImage("/copy.png");
	  			  			
				score_image = Image.createImage("/scoretext.png");
			
				pause_image = Image.createImage("/pause.png");
			
			
				taito_logo = Image.createImage("/taito.png");
				taito1_logo = Image.createImage("/taito1.png");
				dbi_logo = Image.createImage("/dbi.png");
			
				explode_images = new Image[2];
			
				explode_images[0] = Image.createImage("/nmeexp.png");
				explode_images[1] = Image.createImage("/playerexplode.png");

			
				mothership_images = new Image[2];
				mothership_images[0] = Image.createImage("/mship.png");
				mothership_images[1] = Image.createImage("/mship.png");
			
				char_images = new Image[3];
			
				char_images[0] = Image.createImage("/chr-spc.png");
				char_images[1] = Image.createImage("/chr-del.png");
				char_images[2] = Image.createImage("/chr-ret.png");
			
			
				// Sizes are in bytes, two per pixel: base 16×12, numbers 50×7 (ten 5-pixel
				// digits), aliens 84×8 (seven 12-pixel frames), game-over text 64×8 (eight 8-pixel
				// letters).
				base_image = ReadShortArray("base.bin",384);
				number_images = ReadShortArray("numbers.bin",700);
				enemy_images = ReadShortArray("nme.bin",1344);
				gameover_images = ReadShortArray("gameover.bin",1024);
			
				score_images = new Image[4];
				score_images[0] = Image.createImage("/sc1.png");
				score_images[1] = Image.createImage("/sc2.png");
				score_images[2] = Image.createImage("/sc3.png");
				score_images[3] = Image.createImage("/sc4.png");
			
				bullet_images = new Image[2];
				bullet_images[0] = Image.createImage("/bull1.png");
				bullet_images[1] = Image.createImage("/bull2.png");
			
				soundBuff1 = ReadByteArray("s1.wav",2424);
				soundBuff2 = ReadByteArray("s2.wav",2858);
				soundBuff3 = ReadByteArray("s3.wav",5582);
			
				ReadStringTable("strtab.bin",560);
			
			}
			catch (IOException e) 
			{
			}

			// One `Sound` per WAV buffer; the call sites use 0 for the player's shot, 1 for a hit
			// and 2 for the player's death.
			soundFx = new Sound[3];
	
			soundFx[0] = new Sound(soundBuff1,Sound.FORMAT_WAV);
			soundFx[1] = new Sound(soundBuff2,Sound.FORMAT_WAV);
			soundFx[2] = new Sound(soundBuff3,Sound.FORMAT_WAV);
	
			prevSound = -1;
	
	

	
			menuLabels = new String[5];
	
			// Menu entries come from string table entries 4 to 8; entry 7 is also used as the quit
			// line of the pause menu.
			menuLabels[0] = stringTable[4];
			menuLabels[1] = stringTable[5];
			menuLabels[2] = stringTable[6];
			menuLabels[3] = stringTable[7];
			menuLabels[4] = stringTable[8];
	
	
	
			// All layout assumes a 176×208 screen, the size of this back buffer.
			backbuff_image = Image.createImage(176,208);
			font = Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_BOLD,Font.SIZE_MEDIUM);  
			fontlarge = Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_BOLD,Font.SIZE_LARGE);
	
			Random r = new Random();
		
		
			aliensPerRow = 8;
			alienRowCount = 5;
	
			nameChars = new char[12];
	
			rand_numbers = new int[64];
		
			column_timers = new int[aliensPerRow];
			// Flat arrays sized by record width: 8 ints per alien row, 4 per bullet slot (one slot
			// per column), and 9 per base for four bases.
			alien_rows = new int[alienRowCount*8];
			alien_bullets = new int[aliensPerRow*4];
			mothership = new int[9];
			player = new int[8];
			player_bullet = new int[4];
			bases = new int[36];

		
			fire_timer = 20;


	
			rand_index = 0;
			x_inc = 2;
			left_border = 12;
			right_border = 164;
		
			//Precalculate some random numbers
			for (int n = 0; n < 64; n++)
			{
				rand_numbers[n] = r.nextInt();
			}
			base_buff = new short[4][192];

			
			blank_line = new short[12];
	
			for (int n = 0; n < 12; n++)
			{
				blank_line[n] = 0;
			}

		
			// Ten row buffers, two animation frames for each of 5 rows, each 8 lines × 128 pixels.
			alien_row_buff = new short[alienRowCount * 2][8 * (aliensPerRow * 16)];

		
			refresh_lives = true;
			refresh_score = true;
			refresh_title = true;


	
		
			startDelay = 10;
			startDelayCopy = startDelay;
			spareCounter = 1;
			lineWrap = new int[40];
			lineChars = new char[40][64];




			//Key map, bit flags: 1 left, 2 right, 4 up, 8 down, 16 fire, 64 pause
		
			keyMap = new byte[256];
	
			for (int n = 0; n < 256; n++)
			{
				keyMap[n] = 0;
			}
	
			// Game-key codes are folded to their low byte to index the 256-entry table. The digit
			// keys '4','6','2','8','5' map by character code, and code 249 maps to pause. Later
			// assignments win if two codes fold to the same byte.
			keyMap[(getKeyCode(LEFT)) & 0xFF] = 1;
			keyMap[(getKeyCode(RIGHT)) & 0xFF] = 2;
			keyMap[(getKeyCode(UP)) & 0xFF] = 4;
			keyMap[(getKeyCode(DOWN)) & 0xFF] = 8;
			keyMap[(getKeyCode(FIRE)) & 0xFF] = 16;
	
			keyMap['4'] = 1;
			keyMap['6'] = 2;
			keyMap['2'] = 4;
			keyMap['8'] = 8;
			keyMap['5'] = 16;
	
			keyMap[249] = 64;
	

	
			ActualPin = new String("YOUR_PIN");

	
			registered = false;
	
			// `registered` is true only when a saved settings record was read.
			if (this.ReadSettings() != 0)
			{
				registered = true;
			}

			// Credits are set to 100 after loading, replacing any saved value.
			credits = 100;
	
			initialized = true;
	
			System.gc();
	
			set_state(GAME_LOGO);
	
	
		}
	
	
  
		/**
		 * Parses a string table resource: byte 0 is the string count, and a 4-byte little-endian
		 * offset for string n sits at byte 4+4n. Each string is zero-terminated with one byte per
		 * character. If reading fails, `stringTable` keeps its old value.
		 */
		public void ReadStringTable(String inputFilename,int len)
		{
			InputStream inputStream = null;
			byte[] b = null;

			try
			{
	  
				inputStream = this.getClass().getResourceAsStream(inputFilename);
		    
				if (inputStream == null) {
					throw new IOException();
				}

				b = new byte[len];
	  	    
				// One read may return fewer bytes; read on until len or the end of the stream.
				int got = 0;
				int n = 0;
				// A single `read` may return fewer bytes, so reads repeat until `len` bytes arrive
				// or the stream ends; a short file leaves the remaining bytes zero.
				while (got < len && (n = inputStream.read(b,got,len-got)) > 0)
				{
					got += n;
				}
				inputStream.close();
			}
			catch (Exception e)
			{
				b = null;
			}
	
			inputStream = null;


			if (b != null)
			{

				char[] nstr = new char[512];//string buffer

				int strPtr = 0;//index into string buffer
				int strOff = 0;//offset to string in string block
				int strCnt = b[0];//number of strings in string block

				stringTable = new String[strCnt];//create string array
	
				for (int n = 0; n < strCnt; n++)
				{
		
					// Offset bytes are masked before shifting so a byte of 0x80 or more adds its
					// unsigned value instead of sign bits.
					strOff = ((b[4 + (n << 2)]) & 0xFF) << 0 |
						((b[5 + (n << 2)]) & 0xFF) << 8 |
						((b[6 + (n << 2)]) & 0xFF) << 16 |
						((b[7 + (n << 2)]) & 0xFF) << 24;
		
					strPtr = 0;
		
					while (b[strOff+strPtr] != 0)
					{
						// Masking maps each byte to a character code 0-255, one character per
						// byte.
						nstr[strPtr] = (char)(b[strOff+strPtr] & 0xFF);//convert to char
						strPtr++;
					}

					stringTable[n] = new String(nstr,0,strPtr);
				}
				b = null;
				nstr = null;
			}

			return;
		}

		/**
		 * Reads `len` bytes and packs them into `len/2` shorts, low byte first: bytes 0x34, 0x12
		 * give 0x1234.
		 */
		public short[] ReadShortArray(String inputFilename,int len)
		{
			short[] s = null;
			byte[] b = null;
	
			b = ReadByteArray(inputFilename,len);

			s = new short[len >> 1];

			for (int n = 0; n < len>>1; n++)
			{
				s[n] = (short)((b[(n<<1)]&0xFF) | ((b[(n<<1)+1]&0xFF) << 8));
			}
	
			b = null;
	
			return s;
		}

	
		/**
		 * Returns a `len`-byte buffer filled from the resource, or null if the resource is missing
		 * or the read throws.
		 */
		public byte[] ReadByteArray(String inputFilename,int len)
		{

			InputStream inputStream = null;
			byte[] b = null;
	
		
			try
			{
		
				inputStream = this.getClass().getResourceAsStream(inputFilename);
				if (inputStream == null) 
				{
					throw new IOException();
				}
				b = new byte[len];
				// One read may return fewer bytes; read on until len or the end of the stream.
				int got = 0;
				int n = 0;
				while (got < len && (n = inputStream.read(b,got,len-got)) > 0)
				{
					got += n;
				}
				inputStream.close();
			}
			catch (Exception e) 
			{
				System.out.println("RBA Exception");
				b = null;
			}
	
			inputStream = null;

			return b;
		}
	
	
	
		/**
		 * Sets up one level: player position, bullets, mothership timer, alien sprites and rows,
		 * and bases. It is called each time `set_state(GAME_ACTIVE)` runs, so lives and score
		 * (`player[3]`, `player[4]`) are left alone.
		 */
		private void resetLevel()
		{

			int a = 0;
			int b = 0;
			int c = 0;
			int g = 0;
			int i = 0;
			int j = 0;
			int k = 0;
			int m = 0;
	    
			x_inc = 2;
	    
			refresh_lives = true;
			refresh_score = true;
		
			gameTicks = 0;
		
			game_moving_state = MOVE_SIDE;


			moveIndex = 0;
		

			//player 0 - state 
			//player 1 - x
			//player 2 - y
			//player 3 - score
			//player 4 - lives
			//player 5 - timer
			//player 6 - shot counter, index into UfoPointTbl
			//player 7 - 0 no player, 1 active player, 2 dying player
	
			player[0] = 1;
			player[1] = 28;
			player[2] = 174;
			player[5] = 0;
			player[6] = 0;
			player[7] = 0;


			player_bullet[0] = 0;
			player_bullet[1] = 0;
			player_bullet[2] = 0;
			player_bullet[3] = -6;

		
			mothership[0] = 0;//State
			// The mothership starts 32 pixels left of the screen in 8.8 fixed point; `drawGame`
			// picks its real side and speed when it spawns.
			mothership[1] = -32 << 8;//X
			mothership[2] = 18;//Y
			mothership[3] = 0;
			mothership[4] = 0;//Animation frame index
			mothership[5] = 2 << 8;//Movement increment (initial dir changed in update)
			// Appearance countdown of 450 frames plus (r & 0x1F) - 16, so between 434 and 465.
			mothership[6] = 450 + ((rand_numbers[rand_index]&0x1F)-16);	
			mothership[7] = 30;

		
		
			rand_index++;
			rand_index &= 63;
		
		


			for (i = 0; i < aliensPerRow; i++)
			{
				column_timers[i] = 0;

				alien_bullets[(i<<2)+0] = 0;//state
				alien_bullets[(i<<2)+1] = 0;//x
				alien_bullets[(i<<2)+2] = 0;//y
				alien_bullets[(i<<2)+3] = 1;//y * 2
			}

			num_alien_bullets = 0;
			num_active_bullets = 0;
	
			firstlevel = false;

			//---------------------------
			j = currentlevel;
		
			c = 0;		
		
			// Levels past 3 reuse level 3's starting height: level 2 gives g = 30 + 5*8 = 70.
			if (j > 3) j = 3;
		
			g = 30 + (levelSpeeds[j] * 8);
	
			j = 0;
					
			for (j = 0; j < alienRowCount * 2; j+=2)
			{
	  		
				for (a = 0; a < (8 * (aliensPerRow * 16)); a++)
				{
					alien_row_buff[j][a] = 0;
					alien_row_buff[j+1][a] = 0;
				}
			}
	

			j = 0;
		
			for (a = 0; a < alienRowCount; a++)
			{
				// Row 0 uses sprite frames 0/1 and scores 30; rows 1-2 use frames 2/3 and score
				// 20; rows 3-4 use frames 4/5 and score 10.
				switch (a)
				{
		    
		    
					case 1:case 2:
						k = 2;
						c = 20;
						break;
					case 3:case 4:
						k = 4;
						c = 10;
						break;
					default:
						k = 0;
						c = 30;
						break;
				}
		  		
				for (b = 0; b < aliensPerRow; b++)
				{
					for (m = 0; m < 8; m++)
					{
						// Copies line m of 12-pixel frame k from the 84-wide sprite strip into
						// column b's 16-pixel cell of the 128-wide row buffer. For b=2, m=3 the
						// copy lands at 32 + 384.
						System.arraycopy(enemy_images,(k * 12) + (m * 84),alien_row_buff[(a * 2)+0],(b << 4) + (m * (aliensPerRow * 16)),12);	
					}
		
				}

				for (b = 0; b < aliensPerRow; b++)
				{

					for (m = 0; m < 8; m++)
					{
						System.arraycopy(enemy_images,((k + 1) * 12) + (m * 84),alien_row_buff[(a * 2)+1],(b << 4) + (m * (aliensPerRow * 16)),12);	
					}
		
				}

				// (1<<8)-1 = 0xFF marks all eight aliens alive. Each row starts at x 20 and 16
				// pixels below the row above, with buffer index 2a (frame 0).
				alien_rows[j+0] = (1 << aliensPerRow) - 1;
				alien_rows[j+1] = left_border + 8;
				alien_rows[j+2] = g;
				alien_rows[j+3] = (a * 2);
				alien_rows[j+4] = c;
				alien_rows[j+5] = 0;
				alien_rows[j+6] = aliensPerRow - 1;
		
				j+=8;
				g += 16;
	    
			}
	
		
			num_aliens_alive = aliensPerRow * alienRowCount;
	
	
	
			//------------------------
			j = 0;
		
			for (a = 0; a < 4; a++)
			{
				bases[j+0] = 1;
				// Bases stand at x 28, 63, 98 and 133, each 16 pixels wide at y 150; the bullet
				// code tests these same x ranges.
				bases[j+1] = 28+(a*35);
				bases[j+2] = 150;
				bases[j+3] = 0xFFFF;
				bases[j+4] = 0xFFFF;
				bases[j+5] = 0xFFFF;
				bases[j+6] = 0;

				System.arraycopy(base_image,0,base_buff[a],0,192);

				j+=9;
			}


	

		}
	

		/**
		 * Sets `game_state` and runs the new state's entry actions. `GAME_NEXTLEVEL` only raises
		 * the level; `update` moves to `GAME_ACTIVE` on the next frame, which rebuilds the level.
		 * `GAME_NEWGAME` starts a 15-frame blank screen, and `update` resets score and lives on
		 * its first frame.
		 */
		public void set_state(int v)
		{
			/* Change state and do the state init */
			this.game_state = v;

			switch(v)
			{
				case GAME_LOGO:
					frontendSetPage(0);
	    	
					this.firstlevel = true;
					break;
				case GAME_TITLE:
					frontendSetPage(2);
					this.firstlevel = true;
					break;
				case GAME_HISCORE:
					frontendSetPage(9);
					this.firstlevel = true;
					break;
				case GAME_NEXTLEVEL:
					 currentlevel++;
					 break;
				case GAME_NEWGAME:
					  gamePaused = 0;
					  currentlevel = 0;
					  refresh_backg = true;
					  stateTimer = 15;
					  quitTimer = 0;
					  break;
				case GAME_ACTIVE:
	    	

					joystick = 0;

					firebullet = 0;

					moveRate = 4;
					moveTimer = moveRate;
					moveCount = 1;
		
					fire_timer_reload = 24;
	

					refresh_lives = true;
					refresh_score = true;
					refresh_backg = true;
	
					resetLevel();

					break;
				case GAME_OVER:

					gameOverStep = 0;
					stateTimer = 10;

					break;
				default:
					break;
			}
		}


		/* Check for highscore table entry */
		public boolean checkHiScore(int score)
		{
			for (int n = 0; n < HISCORE_ENTRIES; n++)
			{
				if (score > hiScores[n]) return true;
			}
	
			return false;
		}
	

		/* Add name to highscore table */
		public void addHiScore(int score,String name)
		{
			// Inserts at the first entry the score beats, moves lower entries down one and drops
			// the last; an equal score does not place above. Example: 620 lands at index 8, 600
			// moves to 9 and 550 is dropped.
			for (int n = 0; n < HISCORE_ENTRIES; n++)
			{
				if (score > hiScores[n])
				{

					for (int k = HISCORE_ENTRIES-1; k > n; k--)
					{
						hiNames[k] = hiNames[k-1];
						hiScores[k] = hiScores[k-1];
					}
			  
					hiNames[n] = name;
					hiScores[n] = score;
					break;
				}
			}
		}

	
		/**
		 * Draws exactly four digits with leading zeros, right to left from x+18 in 6-pixel steps.
		 * Digit d comes from column d*5 of the number strip. For 1234: 4 at x+18, 3 at x+12, 2 at
		 * x+6, 1 at x; values of 10000 or more show only their low four digits.
		 */
		public void draw4DigitNumber(DirectGraphics dg,int x,int y,int v)
		{
			int j = 0;
			int k = x + 18;

			for (int n = 0; n < 4; n++)
			{
				j = v % 10;
				dg.drawPixels(number_images,true,j*5,50,k,y,5,7,0,DirectGraphics.TYPE_USHORT_4444_ARGB);

				v /= 10;
		  	
				k -= 6;
			

			}
		}

	
		public void draw2DigitNumber(DirectGraphics dg,int x,int y,int v)
		{
			int j = 0;
			int k = x + 6;

			for (int n = 0; n < 2; n++)
			{
				j = v % 10;
				dg.drawPixels(number_images,true,j*5,50,k,y,5,7,0,DirectGraphics.TYPE_USHORT_4444_ARGB);

				v /= 10;
				k -= 6;
			}
		}

	
		public void draw1DigitNumber(DirectGraphics dg,int x,int y,int v)
		{
			int j = 0;

			j = v % 10;
			dg.drawPixels(number_images,true,j*5,50,x,y,5,7,0,DirectGraphics.TYPE_USHORT_4444_ARGB);
	
	
		}

		public void drawCredits(Graphics canvas,DirectGraphics dg)
		{
			draw2DigitNumber(dg,201,229,credits);
	
		}
	
	
		public void drawLives(Graphics canvas,DirectGraphics dg)
		{
			// Shows the life count as one digit at x 8, then one ship icon per spare life, 16
			// pixels apart from x 16.
			draw1DigitNumber(dg,8,200,player[4]);

			for (int n = 0; n < player[4] - 1; n++)
			{
				canvas.drawImage(player_image,16+(n<<4),200,Graphics.TOP | Graphics.LEFT);
			}
		}
	
		public void drawCenteredString(Graphics canvas,String str,int y)
		{
			// Width is always measured with fontlarge, so centring is exact only when that font is
			// set.
			canvas.drawString(str,(getWidth()>>1)-(fontlarge.stringWidth(str)>>1),y,Graphics.TOP | Graphics.LEFT);
		}
	
		/**
		 * Plays one sound at a time: the last sound started is stopped if it is still playing
		 * before `id` starts once.
		 */
		private void playSound(int id)
		{
			if (prevSound >= 0)
			{
				if (soundFx[prevSound].getState() == Sound.SOUND_PLAYING)
				{
					soundFx[prevSound].stop();
				}
			}
	
			soundFx[id].play(1);
	
			prevSound = id;
	
		}

	
	
	
		/**
		 * Called from `paint` once per timer tick and runs one frame of the current state.
		 * Front-end states also advance `rand_index`, so time spent in menus shifts the random
		 * sequence used in play.
		 */
		public void update(Graphics canvas)
		{
			switch(game_state)
			{	
				case GAME_LOGO:
				case GAME_TITLE:
				case GAME_HISCORE:
					rand_index++;
					rand_index &= 63;
	    
					updateFrontend(canvas,joystick);
					joystick = 0;
					break;
		
				case GAME_NEWGAME:
	    	
					if (refresh_backg == true)
					{
						player[3] = 0;
						player[4] = 3;
						canvas.setColor(0x000000);
						canvas.fillRect(0,0,176,208);
						refresh_backg = false;
					}
	    	
					// After the blank screen has shown for 15 frames, play begins.
					stateTimer--;
					if (stateTimer < 0)
					{
						set_state(GAME_ACTIVE);
					}
					break;
	    	
				case GAME_NEXTLEVEL:
					set_state(GAME_ACTIVE);
					break;
				case GAME_ACTIVE:

					drawGame(canvas,joystick);
					break;
				
				case GAME_OVER:
					//game over animation
					stateTimer--;
					// Every 6 frames one 8×8 letter appears at x 52 + 8 × step. Step 4 draws
					// nothing, leaving a gap, and steps 5-8 use letters 4-7. Step 8 waits 30
					// frames, then step 9 goes to name entry if the score qualifies, or to the
					// title.
					if (stateTimer == 0)
					{
						int goBasePos = 52 + (gameOverStep<<3);
	  		  				  			  				  		  
						stateTimer = 6;
   						
			 	  		DirectGraphics d = DirectUtils.getDirectGraphics(canvas);
			 	  		
   						if ((gameOverStep >= 0) && (gameOverStep <= 3))
						{	
							d.drawPixels(gameover_images,true,gameOverStep*8,64,goBasePos,22,8,8,0,DirectGraphics.TYPE_USHORT_4444_ARGB);
						}else if ((gameOverStep >= 5) && (gameOverStep <= 8))
						{	
							d.drawPixels(gameover_images,true,(gameOverStep-1)*8,64,goBasePos,22,8,8,0,DirectGraphics.TYPE_USHORT_4444_ARGB);
						}
						
						switch (gameOverStep)
						{
							case 8:
								stateTimer = 30;
								break;
							case 9:
								if (this.checkHiScore(player[3]) == true)
								{
									set_state(GAME_HISCORE);
								}else{
									set_state(GAME_TITLE);
								}
								break;
						}
						
						gameOverStep++;	
					}
					break;
				default:
					break;
			}
	

		}

	


		/**
		 * One frame of play. It rebuilds the cached background when flagged and paints the frozen
		 * scene once when a pause starts, then copies the back buffer to the screen. While paused
		 * it runs the pause menu. Otherwise it moves the mothership, marches the aliens, draws
		 * bases and aliens, fires and moves alien bullets with their hits, updates the player,
		 * moves the player's bullet in two substeps and draws the score.
		 */
		private void drawGame(Graphics canvas,int keys)
		{
			int j = 0;
			int k = 0;
			int r = 0;
			int c = 0;
			int a = 0;
			int b = 0;
			int n = 0;
			int m = 0;
			int g = 0;
			int topRow = 0;
			int j1 = 0;
			int i = 0;
	
	
			if (refresh_backg == true)
			{
		
				Graphics canvas2 = backbuff_image.getGraphics();


				DirectGraphics dg2 = DirectUtils.getDirectGraphics(canvas2);
			 
				canvas2.drawImage(bg_image,0,0,Graphics.TOP | Graphics.LEFT);
		
				canvas2.setColor(15 << 20);
				canvas2.drawLine(0,197,176,197);

				canvas2.setColor(0xffffff);
			
				canvas2.drawImage(score_image,21,0,Graphics.TOP | Graphics.LEFT);
			 		
				// The high score shown in play is the top table entry, not `high_score`.
				draw4DigitNumber(dg2,108,8,hiScores[0]);
				drawLives(canvas2,dg2);

			
				refresh_backg = false;
			
			}
	
		
			// On the frame the pause starts, every sprite is drawn into the back buffer with the
			// pause image. Paused frames then only copy it; unpausing sets `refresh_backg` to
			// restore the plain background.
			if (lastGamePaused != gamePaused)
			{
		
				if (gamePaused == 1)
				{
		
					//draw the frozen scene into the backbuffer
					Graphics canvas2 = backbuff_image.getGraphics();


					DirectGraphics dg2 = DirectUtils.getDirectGraphics(canvas2);
			  	
					if ((mothership[0] & 1) != 0)
					{
						canvas2.drawImage(mothership_images[mothership[4]],mothership[1]>>8,mothership[2],Graphics.TOP | Graphics.LEFT);
					}
	
					j = 0;
		
					for (n = 0; n < 4; n++)
					{
						if (bases[j+6] < 12)
						{
							dg2.drawPixels(base_buff[n],true,bases[j+6]*16,16,bases[j+1],bases[j+2]+bases[j+6],16,12-bases[j+6],0,DirectGraphics.TYPE_USHORT_4444_ARGB);
						}
						bases[j+0] = 0;
			  			
						j+=9;
					}
	
			
					j = 0;
		
					for (n = 0; n < alienRowCount; n++)
					{
						if (alien_rows[j+0] != 0)
						{	
							a = alien_rows[j+3];
				  			
							dg2.drawPixels(alien_row_buff[a],true,0,(aliensPerRow * 16),alien_rows[j+1] - 1,alien_rows[j+2],(aliensPerRow * 16),8,0,DirectGraphics.TYPE_USHORT_4444_ARGB);
						}

						j+=8;
					}
	
	
				
					j = 0;
				
	
					for (n = 0; n < num_alien_bullets; n++)
					{
						if (alien_bullets[j+0] > 0)
						{
							canvas2.drawImage(bullet_images[frameCount&1],alien_bullets[j+1]-1,alien_bullets[j+2],Graphics.TOP | Graphics.LEFT);
						}

						j+=4;
			
					}//end for
		

					if (player[7] == 1)
					{
						canvas2.drawImage(player_image,player[1],player[2],Graphics.TOP | Graphics.LEFT);
				
					}else if (player[7] == 2)
					{
						canvas2.drawImage(explode_images[1],player[1]-2,player[2],Graphics.TOP | Graphics.LEFT);
				
					}

		
	
					if (player_bullet[0] > 0)
					{
						if ((player_bullet[0] & 0x80) == 0)
						{
							canvas2.setColor(0xffffff);
							canvas2.fillRect(player_bullet[1],player_bullet[2],1,4);
						}else{
				
							if ((player_bullet[0] & 0x40) == 0)
							{
								canvas2.drawImage(explode_images[0],player_bullet[1],player_bullet[2],Graphics.TOP | Graphics.LEFT);
							}
				
						}//end if
					}
	  			
	  				
	  			
					if (ufoscore_time > 0)
					{
						canvas2.drawImage(score_images[ufoscore_sc],ufoscore_x,ufoscore_y,Graphics.TOP | Graphics.LEFT);
					}		  			
	  		
					draw4DigitNumber(dg2,44,8,player[3]);
			
					canvas2.drawImage(pause_image,13,54,Graphics.TOP | Graphics.LEFT);
			
				}
				
				lastGamePaused = gamePaused;
			}
			
			
		
			//restore backbuffer
			DirectGraphics dg = DirectUtils.getDirectGraphics(canvas);
	
	
			// Everything drawn after this goes on top of the cached background and is redrawn
			// every frame.
			canvas.drawImage(backbuff_image,0,0,Graphics.TOP | Graphics.LEFT);
			
			if (gamePaused == 1)
			{

				j = 60;
						
				canvas.setColor(0xffffff);
		
				canvas.setFont(font);


				j+=10;

				canvas.drawString(stringTable[13],88,j,Graphics.TOP | Graphics.HCENTER);
				j+=18;

				if (menuSel == 0){c = 0xFFFF00;}else{c = 0xFFFFFF;}
				canvas.setColor(c);
				canvas.drawString(stringTable[15],88,j,Graphics.TOP | Graphics.HCENTER);
				j+=14;

				if (menuSel == 1){c = 0xFFFF00;}else{c = 0xFFFFFF;}
				canvas.setColor(c);
				canvas.drawString(stringTable[7],88,j,Graphics.TOP | Graphics.HCENTER);

							 
				// Pause menu: up picks resume (0), down picks quit to title (1), and select acts;
				// `joystick` is cleared so a press acts only once.
				if ((joystick & 4) != 0)
				{
					if (menuSel == 1)
					{
						menuSel = 0;
					}
				}
				if ((joystick & 8) != 0)
				{
					if (menuSel == 0)
					{
						menuSel = 1;
					}
				}
			 
				if (((joystick & 0x10) != 0) && (menuSel == 0))
				{
		
					gamePaused = 0;
					refresh_backg = true;
				}
			
				if (((joystick & 0x10) != 0) && (menuSel == 1))
				{
	   		
					set_state(GAME_TITLE);
				}
			
	
				joystick = 0;
			}else{
		
				gameTicks++;
				frameCount++;
				frameCount &= 511;
		
				quitTimer = 0;
			
		
				canvas.setColor(0xffffff);
		
				if ((mothership[0] & 1) != 0)
				{
			
					// The mothership switches animation frame every frame and moves by its 8.8
					// velocity; it is switched off once its x leaves -32..180.
					mothership[4]^=1;
		  			
					mothership[1] += mothership[5];
				
					j = mothership[1]>>8;
		  	
					canvas.drawImage(mothership_images[mothership[4]],j,mothership[2],Graphics.TOP | Graphics.LEFT);
		  	
			
					if ((mothership[1]>>8 > 176 + 4) || (mothership[1]>>8 < -(8<<2)))
					{
						mothership[0] &= ~1;
					}
					
				}else{
			
					mothership[6]--;
	    					
					if (mothership[6] <= 0)
					{
						// The mothership appears only while at least 8 aliens remain; otherwise
						// the check repeats every frame once the countdown reaches zero.
						if (num_aliens_alive >= 8)
						{
		          			
							mothership[0] |= 1;
		          			
		          			
							// Bit 6 of a random number picks the side: from the right at x 176
							// moving -340/256 (about 1.3 pixels per frame), or from the left at
							// -32 moving right.
							if ((rand_numbers[rand_index]&64) != 0)
							{
								mothership[1] = 176 << 8;
								mothership[5] = -340;
							}else{
								mothership[1] = -(32 << 8);
								mothership[5] = 340;
							}
		          
			     				
							mothership[6] = 450 + ((rand_numbers[rand_index]&0x1F)-16);
					
							rand_index++;
							rand_index &= 63;


						}
					}
				}
		

				// Every `moveRate` frames the march advances `moveCount` row steps. Rows step one
				// at a time from the bottom (`moveIndex` 0 is row 4, offset 32), so the formation
				// ripples.
				moveTimer--;

				if (moveTimer <= 0)//Move aliens
				{
	    	  	
					moveTimer = moveRate;
	    	
					for (int t = 0; t < moveCount; t++)
					{
	    						
						switch (game_moving_state)
						{
							case MOVE_DOWN:
	
								// Descending rows drop 8 pixels. Once a row's bottom (y+7) reaches
								// the base top at 150, all four bases lose rows down to that
								// depth. For example, row y 144 gives depth 1: slice 0's mask is
								// cleared and drawing starts 1 row lower.
								k = (alienRowCount - moveIndex - 1)<<3;
		          			
								if (alien_rows[k+0] != 0)
								{
									alien_rows[k+2]+= 8;
		        			
									a = alien_rows[k+3];
		        			 			
									if ((alien_rows[k+2] + 7) >= bases[2])
									{	
										b = ((alien_rows[k+2] +7 - bases[2])>>2);
										if (b < 0)
										{
											b = 0;
										}

										if (b > 2)
										{
											b = 2;
										}

										if ((bases[6] < 12) && (alien_rows[k+2]+7-bases[2] > bases[6]))
										{
		          					
											for (n = 0; n  < 4; n++)
											{
						
												bases[(n*9)+0] = 1;

												for (m = 0; m <= b; m++)
												{
													bases[(n*9)+3+m] = 0;
												}
						
												bases[(n*9)+6] = alien_rows[k+2] + 7 - bases[2];

											}//end for

										}//end if
		          		
									}//end if

									// A living row whose bottom passes the player's line (y above
									// 166 with the player at 174) ends the game.
									if ((alien_rows[k+2]+8) > player[2])
									{
										set_state(GAME_OVER);			          				
									}
				          				
								}else{
									// Rows with no living aliens still move down so the formation
									// keeps its spacing.
									alien_rows[k+2]+= 8;
								}//end if
			
								moveIndex++;
				          									        										
								if (moveIndex >= alienRowCount)
								{
		          					     			
									if ((game_options & 1) == 0)
									{
									}


									tone_num^=1;

									moveIndex = 0;
		          				
									game_moving_state = MOVE_SIDE;
		          				
								}
		          			
								break;
							default:
	
								// Sideways step: shift the row by `x_inc` and switch its animation
								// frame buffer.
								k = (alienRowCount - moveIndex - 1)<<3;
		          				
								alien_rows[k+1] += x_inc;
								alien_rows[k+3] ^= 1;
		          			
								moveIndex++;
				          		    			
								if (moveIndex >= alienRowCount)
								{
									moveIndex = 0;
								
									if ((game_options & 1) == 0)
									{
									}

									tone_num^=1;
		          				
									// After a full pass, the column under the border is found
									// relative to the top row's x. For x_inc 2 and x 100 that is
									// (164-100)/16 = column 4. If any row still has that column
									// alive, the march reverses and moves down.
									j1 = 0;
				          		
									if (x_inc > 0)
									{
										j1 = right_border - alien_rows[1];
									}else{
										j1 = left_border - alien_rows[1];
									} 
				          		
				          		
									if ((j1 >= 0) && (j1 < (aliensPerRow * 16)))
									{
										k = 0;

										for (n = 0; n < (alienRowCount*8); n+=8)
										{
											k |= alien_rows[n];		          						 	
										}
				          		
										k &= 1 << (j1>>4);
							
										if (k != 0)
										{
											game_moving_state = MOVE_DOWN;
											x_inc = -x_inc;
										}
				          			
									}         		
				          		
								}	          		
								break;	          		
						}//end switch
		  		
					}//end for

				}
	 		
			
				//Kill any bullets that need to be removed

				if ((player_bullet[0] & 0x100) != 0)
				{
					player_bullet[0] = 0;
				}
	
				j = 0;
				k = 0;
		
				// Bases are drawn from row `bases[6]` down, skipping rows eaten by descending
				// aliens; the change flags are cleared after drawing.
				for (n = 0; n < 4; n++)
				{
					if (bases[j+6] < 12)
					{
						dg.drawPixels(base_buff[n],true,bases[j+6]*16,16,bases[j+1],bases[j+2]+bases[j+6],16,12-bases[j+6],0,DirectGraphics.TYPE_USHORT_4444_ARGB);
					}
		  		
					bases[j+0] = 0;
	  				
					j+=9;
				}
	
			
				//draw aliens
				j = 0;
				for (n = 0; n < alienRowCount; n++)
				{
					if (alien_rows[j+0] != 0)
					{	
						a = alien_rows[j+3];
		  			
						dg.drawPixels(alien_row_buff[a],true,0,(aliensPerRow * 16),alien_rows[j+1] - 1,alien_rows[j+2],(aliensPerRow * 16),8,0,DirectGraphics.TYPE_USHORT_4444_ARGB);
					}

					j+=8;
				}
	
	
	
				fire_timer--;
	
	
				j = 0;
				k = 0;
				
				// Aliens fire only when the reload has run out, fewer than 8 alien bullets are
				// live and the player is active.
				if ((fire_timer < 0) && (num_active_bullets < aliensPerRow) && (player[7] == 1))//up to 8 alien bullets
				{
		  				
					//search for an unused alien bullet
	
					for (n = 0; n < aliensPerRow; n++)
					{
			  			
						// Finds the first free slot; when all 8 are busy `n` ends at
						// `aliensPerRow` and nothing fires.
						if (alien_bullets[(n<<2)+0]<=0)
						{
							break;
						}
			  		
					}
		  				
	  			
					if (n < aliensPerRow)
					{
			  									
						k = rand_numbers[rand_index]&0xFF;												
	
						rand_index++;
						rand_index &= 63;

	
						// One time in four (k < 64 of 256) the shot aims at the player's column,
						// (player x − formation x)/16 clamped to 0-7. Otherwise the low nibble is
						// folded onto 0-7, so 11 becomes 3.
						if (k < 0x40)
						{
							b = ((player[1]-alien_rows[1]))>>4;
							if (b >= aliensPerRow)
							{
								b = aliensPerRow - 1;
							}
							if (b < 0)
							{
								b = 0;
							}
						}else{
			 	
							b = k & 0x0F;
	
							if (b >= aliensPerRow)
							{
								b = b - aliensPerRow;
							}

						}

									
						k = 0;
						m = 0;
		  		
						for (i = 0; i < 40; i+=8)
						{
							m |= alien_rows[i];
						}
				
	
						// Steps to the next column, wrapping, while the current one is empty and
						// has been quiet for over 40 ticks, giving up after 8 tries.
						while (((gameTicks - (column_timers[b])) > 40)&&
								((m & (1<<b))==0)&&
								(k < aliensPerRow))
	
						{
							k++;
							b++;
			  						  			  				
							if (b >= aliensPerRow)
							{
								b -= aliensPerRow;
							}
				  
						}
	  
						// A column fires again only after more than 24 ticks; the shot comes from
						// its lowest living alien, checked from row 4 (offset 32) upward.
						if ((gameTicks - (column_timers[b])>24))	
						{
		  		
		  		
							c = 0;
		  				
							topRow = -1;
					
			  		
							if ((alien_rows[32] & (1<<b))!=0){topRow = 32;}else{
								if ((alien_rows[24] & (1<<b))!=0){topRow = 24;}else{
									if ((alien_rows[16] & (1<<b))!=0){topRow = 16;}else{
										if ((alien_rows[8] & (1<<b))!=0){topRow = 8;}else{
											if ((alien_rows[0] & (1<<b))!=0){topRow = 0;}else{
												topRow = -1;
											}
										}			
									}
								}
							}
	  		
							if (topRow >= 0)
							{			  				
				      		
								if (n >= num_alien_bullets)
								{
									num_alien_bullets = n+1;
								}
				      				
				      			
								c = (n<<2);
	
								column_timers[b] = gameTicks;		  				
	
	
								alien_bullets[c+0] = 1;
								alien_bullets[c+0] |= (b<<8);
		    				
								// The bullet starts under the alien's centre, x = row x + 16b + 6,
								// at the row's bottom edge. Field [3] holds y doubled.
								alien_bullets[c+1] = alien_rows[topRow+1] + (b<<4) + 6;
								alien_bullets[c+2] = alien_rows[topRow+2] + 8;
		    				
								alien_bullets[c+3] = (alien_rows[topRow+2] + 8)<<1;
		    				
								// Bits 1-3 record the base under the bullet as index plus one (2,
								// 4, 6, 8), so the update can test only that base.
								if (alien_bullets[c+1] >= (28) && alien_bullets[c+1] < (44))
								{
									alien_bullets[c+0] |= 2;
								}else if (alien_bullets[c+1] >= (63) && alien_bullets[c+1] < (79))
								{
									alien_bullets[c+0] |= 4;
								}else if (alien_bullets[c+1] >= (98) && alien_bullets[c+1] < (114))
								{
									alien_bullets[c+0] |= 6;
								}else if (alien_bullets[c+1] >= (133) && alien_bullets[c+1] < (149))
								{
									alien_bullets[c+0] |= 8;
								}
	
								// A bullet spawned within 8 pixels above the player's line is
								// marked harmless.
								if (alien_bullets[c+2] > (player[2] - 8))
								{
									alien_bullets[c+0] |= 16;//spawned at player height, can't hit the player
	
								}
					      		
								num_active_bullets++;
								fire_timer = fire_timer_reload; 
	
							}
						}
					}	
	  			
				}//end if
		
	
	
				j = 0;
				for (n = 0; n < num_alien_bullets; n++)
				{
					g = alien_bullets[j+0];
			
					if (g > 0)
					{
						g = 0;
				
				
						// Adding 4 to the doubled y moves the bullet down 2 pixels per frame.
						alien_bullets[j+3] += 4;
				 			  	
						alien_bullets[j+2] = alien_bullets[j+3] >> 1;
	
	
						// `k` becomes the base index 0-3, or -1 when the bullet is not over a
						// base.
						k = (alien_bullets[j+0]>>1)&7;
						k--;
					
	  				
						if ((k >= 0) && (alien_bullets[j+2] >= bases[2] && (alien_bullets[j+2] < bases[2]+12)))
						{
							c = k * 9;

							// `a` is the column 0-15 inside the base. Alien bullets erase from the
							// top slice first; player bullets do the reverse below.
							a = alien_bullets[j+1] - (28+(k*35));
		
							if ((bases[c+3+0] & (1 << a)) != 0)
							{

								b = 0;

						
							}else if ((bases[c+3+1] & (1 << a)) != 0)
							{

								b = 1;


							}else if ((bases[c+3+2] & (1 << a)) != 0)
							{
								b = 2;

							}else{
								b = -1;
							}


							if (b != -1)
							{
								bases[c+3+b] &= ~(1 << a);
						
								bases[c+0] = 1;

								//bases layout
								//changed flag
								//x
								//y
								//slice0
								//slice1
								//slice2 (bottom)


								//base_buff layout
			  		
								//a is x
								//b is slice (0,1 or 2), 4 rows of 16 shorts each
		 	  		
								i = (b << 6)+a;

								base_buff[k][i+0] = TRANSCOLR;
								base_buff[k][i+16] = TRANSCOLR;
								base_buff[k][i+32] = TRANSCOLR;
								base_buff[k][i+48] = TRANSCOLR;

								if (a > 0)
								{
									base_buff[k][i+15] = TRANSCOLR;
								}

								if (a < 15)
								{
									base_buff[k][i+49] = TRANSCOLR;
								}

								g = 1;

							}
						}//end if


											
						//detect if bullet hit player bullet
						if ((g == 0) && (player_bullet[0] > 0))
						{
							if ((player_bullet[0] & 0x80) == 0)
							{
		    					
								// The two bullets collide only with equal x and less than 10
								// pixels between their y values. The player's bullet then becomes
								// an explosion 4 pixels to the left.
								if (((player_bullet[1] > (alien_bullets[j+1]-1)) && (player_bullet[1] < (alien_bullets[j+1]+1))) ||
										((alien_bullets[j+1] > (player_bullet[1]-1)) && (alien_bullets[j+1] < (player_bullet[1]+1))))
								{
									if ((player_bullet[2] > (alien_bullets[j+2])) && (player_bullet[2] < (alien_bullets[j+2]+10)) ||
											((alien_bullets[j+2] > (player_bullet[2])) && (alien_bullets[j+2] < (player_bullet[2]+10))))
									{
										player_bullet[1] -= 4;
										
										player_bullet[3] = 0;
										
										player_bullet[0] |= 0x80;
										
										g =1;
									}
								}
							}
						}
		

						//check player hit
						if ((g == 0) && (player[7] == 1))
						{
							// Player hitbox: 9 pixels wide and 6 tall from the ship's top-left. A
							// harmless bullet only redraws the ship. A real hit freezes the march
							// for 48 frames, holds fire for 38 and starts the dying state.
							if ((alien_bullets[j+2] >= player[2]) && (alien_bullets[j+2] < player[2] + 6))
							{
								if ((alien_bullets[j+1] >= player[1]) && (alien_bullets[j+1] < player[1] + 9))
								{	
							
									if ((alien_bullets[j+0] & 16) == 0)
									{				  							
								
										moveTimer = 48;


										if ((game_options & 1) == 0)
										{
											playSound(2);
										}
										

										fire_timer = 38;//don't fire on exploding player

										player[5] = 0;
										player[7] = 2;
					        
										g = 1;									
									}else{
										canvas.drawImage(player_image,player[1],player[2],Graphics.TOP | Graphics.LEFT);
									}
								}
							}
						}
		
	  			

						// Bullets below y 193 leave the playfield and free their slot.
						if (alien_bullets[j+2]>192+1)
						{
							g = 1;
						}
		  			
		  			
						if (g == 1)
						{
							alien_bullets[j+0] = 0;
				
							// The scan length shrinks only when the last slot frees, so slots in
							// the middle stay scanned until reused.
							if (n == num_alien_bullets-1)
							{
								num_alien_bullets--;
							}
		  			
							num_active_bullets--;
					
						}else{

							canvas.setColor(0xffffff);
							canvas.drawImage(bullet_images[frameCount&1],alien_bullets[j+1]-1,alien_bullets[j+2],Graphics.TOP | Graphics.LEFT);

						}
			
					}
	
					j+=4;
				}
		
	
				// Player state 0 waits 30 frames and respawns at x 28; 1 is active; 2 shows the
				// explosion for 8 frames, then loses a life and ends the game at zero.
				if (player[7] == 0)
				{
					player[5]++;
					if (player[5] > 30)
					{
						player[0] = 1;
						player[1] = 28;
				
						player[5] = 0;
						player[7] = 1;
					}
	
				}else if (player[7] == 1)
				{	
		
					// Left takes priority over right; each moves 2 pixels, keeping x within 22 to
					// 145.
					if ((joystick & 1) != 0)
					{
						player[1] -= 2;
						if (player[1] < 22)
						{
							player[1] = 22;
						}
					}else if ((joystick & 2) != 0)
					{
						player[1] += 2;
						if (player[1] > 145)
						{
							player[1] = 145;
						}
					}
					else if ((player[0] & 1) != 0)
					{
						player[0] &= ~1;
					}
	

					canvas.drawImage(player_image,player[1],player[2],Graphics.TOP | Graphics.LEFT);
	
		
					if (firebullet != 0)
					{
		  	
						if ((player_bullet[0] == 0))
						{
			  		
							if ((game_options & 1) == 0)
							{
								playSound(0);
							}
	
							// The shot starts at the ship's centre (x+4) and moves -5 per substep,
							// 10 pixels per frame. The shot counter cycles 1-15 and picks the
							// mothership score.
							player_bullet[0] = 1;
							player_bullet[1] = player[1] + 4;
							player_bullet[2] = player[2] + 2;
							player_bullet[3] = -5;
			  			
					
							player[6]++;


							if (player[6] > 15)
							{
								player[6] = 1;
							}

							// Same base-index encoding as alien bullets, so the base test below
							// looks only at the base under the shot.
							if (player_bullet[1] >= (28) && player_bullet[1] < (44))
							{
								player_bullet[0] |= 2;
							}else if (player_bullet[1] >= (63) && player_bullet[1] < (79))
							{
								player_bullet[0] |= 4;
							}else if (player_bullet[1] >= (98) && player_bullet[1] < (114))
							{
								player_bullet[0] |= 6;
							}else if (player_bullet[1] >= (133) && player_bullet[1] < (149))
							{
								player_bullet[0] |= 8;
							}
							
						}
					}

					
				}else if (player[7] == 2)
				{
		  	
					canvas.drawImage(explode_images[1],player[1]-2,player[2],Graphics.TOP | Graphics.LEFT);
				
					player[5]++;
					if (player[5] > 8)
					{
						player[4]--;
		    	
						refresh_backg = true;
			    	
						player[5] = 0;
		  	
						player[7] = 0;
						if (player[4] == 0)
						{
							set_state(GAME_OVER);
						}
					}
	  	
				}
		
				firebullet = 0;


				// Two substeps per frame keep a 10-pixel-per-frame shot from skipping the
				// 8-pixel-tall alien rows.
				for (int kk = 0; kk < 2; kk++)
				{
			
					if (player_bullet[0] > 0)
					{
						if ((player_bullet[0]&0x80) == 0)
						{
							player_bullet[2] += player_bullet[3];
	    						  	
							// The shot stops at y 16; if it hits nothing there, it explodes
							// visibly at the top.
							if (player_bullet[2] < 16)
							{
								player_bullet[2] = 16;
							}

							g = 0;
	    				
							j = 0;
	    					
							if ((mothership[0] & 1) != 0)
							{
								// Mothership hit zone: the shot at or above the ship's y+8 and x
								// from ship−2 to ship+15.
								if ((player_bullet[2]) <= mothership[2]+8)
								{
									if ((player_bullet[1] >= (mothership[1]>>8)-2) && 
										(player_bullet[1] < (mothership[1]>>8)+16))
									{
					    				
										if ((game_options & 1) == 0)
										{
											playSound(1);
										}

										player_bullet[1] = (mothership[1]>>8) + 2;
										player_bullet[2] = mothership[2];
				    					

										g = UfoPointTbl[player[6]];
				    					
										j = player[3];
				    		
										player[3] += g;
				    					
										// Crossing 1500 grants one extra life: 1480 + 50 = 1530
										// adds a life and redraws the lives display.
										if ((j < 1500) && (player[3] >= 1500))
										{
											player[4]++;
											refresh_backg = true;
										}
				    					
				    										    					
										ufoscore_time = 20;
										ufoscore_x = (mothership[1]>>8) + 9;
										ufoscore_y = mothership[2];
					    		
				    					
										// Scores of 50, 100 and 150 pick images 0-2; anything
										// else, such as 300, picks image 3.
										if (g == 50){j = 0;}else if (g == 100){j = 1;}else if (g == 150){j = 2;}else{j = 3;}
										ufoscore_sc = j;						    					
					    				
										mothership[0] &=~1;
										g = 2;
					    				
									}
					    			
								}
				    			
							}
	    					
	    											
							// `k` is the shot's y below the top row. The row is k/16, and a hit
							// needs k&15 < 8 (sprite rows) and x within the first 12 pixels of a
							// 16-pixel cell. For rows at x 20, y 30 and a shot at (60,65): k 35
							// gives row 2 and n 40 gives column 2 with 8 < 12, a hit.
							k = (player_bullet[2]-alien_rows[2]);		
						  			
							if (k >= 0 && k < (alienRowCount*16))
							{								
								n = player_bullet[1]-alien_rows[((k>>4)<<3)+1];
			
								if (n >= 0 && n < (aliensPerRow*16))
								{
		  		
									if (((k&15) < 8) && ((n&15) < 12))
									{	
										r = (k>>4);
		  					
										c = (n>>4);
										j = (r<<3);
		  						
		  			  			
										i = alien_rows[j+0];
			
										if ((i & (1 << c)) != 0)
										{
											if ((game_options & 1) == 0)
											{
												playSound(1);
											}
		
											a = r;	                            
	 	    			
											i &= ~(1<<c);
											alien_rows[j+0] = i;
				                            
											// The dead alien is blanked in both animation frames
											// so it stays gone whichever frame is drawn.
											for (m = 0; m < 8; m++)
											{
												System.arraycopy(blank_line,0,alien_row_buff[(a*2)+0],(c << 4) + (m * (aliensPerRow << 4)),12);
												System.arraycopy(blank_line,0,alien_row_buff[(a*2)+1],(c << 4) + (m * (aliensPerRow << 4)),12);	
											}
					  		
			
											// The explosion is placed at the dead alien's cell.
											player_bullet[1] = (c<<4)+alien_rows[j+1];
											player_bullet[2] = alien_rows[j+2];
			
											i = player[3];
											player[3] += alien_rows[j+4];
				                    	
											if ((i < 1500) && (player[3] >= 1500))
											{
												player[4]++;
												refresh_backg = true;
											}
			  		
											g = alien_rows[j+3];

											j = 0;
			
											for (m = 0; m < (alienRowCount*8); m+=8)
											{
												j |= alien_rows[m];
											}
								
											// No bits left in any row means the level is cleared.
											if (j == 0)
											{                            
												set_state(GAME_NEXTLEVEL);
											}

											num_aliens_alive--;
		
											// Speed-up by aliens left: under 38 the march step is
											// 3 frames, under 25 it is 2, under 18 it is 1, then
											// more row steps per move. With 20 left: `moveRate` 1,
											// reload 12. The last alien also doubles its step.
											if (num_aliens_alive < 38)
											{
												moveRate = 3;
												fire_timer_reload = 20;
												if (num_aliens_alive < 25)
												{
													moveRate = 2;
													fire_timer_reload = 16;
													if (num_aliens_alive < 18)
													{
														moveRate = 1;
														fire_timer_reload = 12;
														if (num_aliens_alive < 12)
														{
															moveCount = 2;
															fire_timer_reload = 8;
	
															if (num_aliens_alive < 6)
															{
																moveCount = 3;
																fire_timer_reload = 4;
																if (num_aliens_alive < 3)
																{
																	moveCount = 4;
																	fire_timer_reload = 2;
																	if (num_aliens_alive == 1)
																	{
																		x_inc *= 2;
																		moveCount = 5;
																		fire_timer_reload = 1;
																	}
																}
															}
														}
													}
												}
											}
		
											// Each kill pauses the march for twice the current
											// step interval.
											moveTimer = moveRate<<1;

											g = 2;
										}
		  		
									}
								}
							}    		           		
	  		
		
							// Player shots erase bases from the bottom slice up, the reverse of
							// alien shots.
							k = (player_bullet[0]>>1)&7;
							k--;

							if ((k >= 0) && (player_bullet[2] >= bases[2] && (player_bullet[2] < bases[2]+12)))
							{
								c = k * 9;
	  		
								a = player_bullet[1] - (28+(k*35));

								if ((bases[c+3+2] & (1 << a)) != 0)
								{

									b = 2;

						
								}else if ((bases[c+3+1] & (1 << a)) != 0)
								{

									b = 1;


								}else if ((bases[c+3+0] & (1 << a)) != 0)
								{
									b = 0;
		  					
								}else{
									b = -1;
								}


								if (b != -1)
								{
									bases[c+3+b] &= ~(1 << a);
						
									bases[c+0] = 1;

									//a is x
									//b is slice (0,1 or 2), 4 rows of 16 shorts each

									i = (b << 6)+a;
									base_buff[k][i+0] = TRANSCOLR;
									base_buff[k][i+16] = TRANSCOLR;
									base_buff[k][i+32] = TRANSCOLR;
									base_buff[k][i+48] = TRANSCOLR;	

									if (a > 0)
									{
										base_buff[k][i+15] = TRANSCOLR;
									}

									if (a < 15)
									{
										base_buff[k][i+49] = TRANSCOLR;
									}
			
									g = 1;

								}
							}//end if

			  
							if (g == 0)
								if (player_bullet[2] == 16)
								{
									g = 2;
								}
			  		
			  		
							//Kill hit bullets
							//kill ufo bullet, or kill player bullet, not both!
							if (g == 1)
							{
								// A base hit (g 1) sets 0xC0, an explosion with no sprite; a
								// mothership, alien or top-edge hit (g 2) sets 0x80, a visible
								// explosion.
								player_bullet[3] = 0;
								player_bullet[0] |= 0xC0;
			  	        	
							}else if (g == 2)
							{
			  	    		
								player_bullet[3] = 0;
								player_bullet[0] |= 0x80;
			  	    		
							}

						}
					}
			
				}
	
				//print bullets
	
		
				if (player_bullet[0] > 0)
				{
					if ((player_bullet[0] & 0x80) == 0)
					{
						canvas.setColor(0xffffff);
	    			
						canvas.fillRect(player_bullet[1],player_bullet[2],1,4);
		
					}else{
	    			
						if ((player_bullet[0] & 0x40) == 0)
						{
							canvas.drawImage(explode_images[0],player_bullet[1],player_bullet[2],Graphics.TOP | Graphics.LEFT);
						}
	    			 	
						// The explosion lasts `moveRate*2` frames. A visible one is marked 0x100
						// and cleared at the start of the next frame; a hidden one clears at once.
						player_bullet[3]++;
	    			
						if (player_bullet[3] >= (moveRate<<1))
						{
		    					
							if ((player_bullet[0] & 0x40) == 0)
							{
								player_bullet[0] |= 0x100;
							}else{
								player_bullet[0] = 0;
							}
		    					
						}
			
					}
				}
	
								
				if (ufoscore_time > 0)
				{
					ufoscore_time--;
					// The mothership score stays on screen for 20 frames after the kill.
					canvas.drawImage(score_images[ufoscore_sc],ufoscore_x,ufoscore_y,Graphics.TOP | Graphics.LEFT);
				}
			
	
				draw4DigitNumber(dg,44,8,player[3]);
	 		
			}
		}

		/**
		 * Ignores paints that arrive before `Init` has finished.
		 */
		public void paint(Graphics g) 
		{
			if (initialized)
			{
				update(g);
			}
		}
	
		public void keyReleased(int keyCode)
		{
			// Any release clears all flags, so movement stops as soon as any key is lifted.
			joystick = 0;
		}
	
		public void keyPressed(int keyCode) 
		{
			if (initialized == true)
			{
	    	
				// `joystick` is replaced by the flags of the latest key, not combined with earlier
				// ones. Fire needs exactly 16 while unpaused, and pause needs exactly 64 and
				// toggles it, forcing a background rebuild.
				joystick = keyMap[keyCode & 0xFF] & 0xFF;
			
				// Fire and pause need the key to map to exactly that bit.
				if (game_state == GAME_ACTIVE)
				{
					if (joystick == 16 && gamePaused == 0)
					{
						firebullet = 1;
					}else if (joystick == 64)
					{
	   				
						gamePaused ^= 1;
						refresh_backg = true;	
					}
				
				}
	    	
			}
	    
		}
	
	
	
	
	}
	
}

/*
 * Drives the game headlessly, one frame at a time, with no timer running. The emulator host starts
 * the MIDlet, and destroyApp then stops its tick. Reflection pulls out the private Game, and each
 * call to paint on an off-screen image advances the game by one frame. A key press is keyPressed,
 * one frame, then keyReleased. Most tests reach a situation by writing the game's public arrays
 * directly, then step frames and check the state or read pixels back. start runs before every
 * test, and newGame builds on toMenu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet as its host does, stops its timer, then steps frames and presses keys.
 */
public class Invade7650Test
{
	private Invade7650 midlet;
	private Invade7650.Game game;
	private Image screen;

	@Before
	public void start() throws Exception
	{
		// In-memory record storage and the system class loader are chosen so that the cast on the
		// next line sees the same Invade7650 class the host loaded.
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Invade7650" });
		midlet = (Invade7650) MIDletBridge.getCurrentMIDlet();
		midlet.destroyApp(true);
		// A tick that was already running, and the repaint it asked for, end before any step.
		Thread.sleep(200);
		// game is private, so reflection is the only way to reach the Game the MIDlet built.
		Field f = Invade7650.class.getDeclaredField("game");
		f.setAccessible(true);
		game = (Invade7650.Game) f.get(midlet);
		// Every frame draws into this image, and pixel reads it back. Its size is the screen size
		// the layout checks below assume.
		screen = Image.createImage(176, 208);
	}

	private void frames(int n)
	{
		for (int i = 0; i < n; i++)
		{
			// A fresh Graphics is taken for each frame. Painting is what advances the game, so n
			// calls are n steps.
			game.paint(screen.getGraphics());
		}
	}

	private void press(int key)
	{
		// The key stays down for exactly one frame, so the game sees it in one step and sees it
		// released before the next press.
		game.keyPressed(key);
		frames(1);
		game.keyReleased(key);
	}

	/** Steps frames while the condition holds, at most `most` of them. */
	private void framesWhile(BooleanSupplier condition, int most)
	{
		// The condition is tested before each frame, so a condition that is already false steps
		// nothing. Reaching most frames does not fail the test.
		for (int i = 0; i < most && condition.getAsBoolean(); i++)
		{
			frames(1);
		}
	}

	private void framesUntil(int state, int most)
	{
		framesWhile(() -> game.game_state != state, most);
		// This turns a bound reached in framesWhile into a failure. Without it, a state that never
		// arrives would pass silently.
		assertEquals(state, game.game_state);
	}

	private int pixel(int x, int y)
	{
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		// getRGB returns ARGB, and the mask drops alpha so tests compare plain 0xRRGGBB values.
		return rgb[0] & 0xFFFFFF;
	}

	private Object get(String name) throws Exception
	{
		// Reflection reads and writes Game fields that have no public access, such as menuSel or
		// hiScores.
		Field f = Invade7650.Game.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(game);
	}

	private void set(String name, Object value) throws Exception
	{
		Field f = Invade7650.Game.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(game, value);
	}

	/** From the splash to the main menu. */
	private void toMenu()
	{
		// The splash leaves page 0 by itself. Fire on the title then opens the menu, page 4.
		framesWhile(() -> game.fe_page == 0, 100);
		press('5');
		assertEquals(4, game.fe_page);
	}

	/** New Game from the menu, then play until the ship is there; the aliens hold their fire. */
	private void newGame()
	{
		toMenu();
		// Fire with the first menu entry selected starts a new game.
		press('5');
		framesUntil(Invade7650.Game.GAME_ACTIVE, 20);
		// player[7] is 1 once the ship is in play.
		framesWhile(() -> game.player[7] != 1, 100);
		// Pushing fire_timer far out keeps the aliens from shooting during the test.
		game.fire_timer = 1 << 30;
	}

	/** A rising shot just below alien (row, col), the formation held still for the frame. */
	private void shoot(int row, int col) throws Exception
	{
		set("moveTimer", 100);
		game.player_bullet[0] = 1;
		// Each row takes 8 ints in alien_rows: [0] is the live-column mask, [1] the x, [2] the y
		// and [4] the points. Columns are 16 pixels apart, and the +5 puts the shot inside the
		// alien. For column 3 at row x 40, the shot's x is 93.
		game.player_bullet[1] = game.alien_rows[(row * 8) + 1] + (col * 16) + 5;
		// Twelve pixels below the row's top, with speed -5, the shot reaches the alien in this one
		// frame.
		game.player_bullet[2] = game.alien_rows[(row * 8) + 2] + 12;
		game.player_bullet[3] = -5;
		frames(1);
	}

	@Test
	public void startShowsSplashThenTitleAndTableInTurn()
	{
		// The start as the constructor runs it, now that the timer is stopped.
		game.Init();
		assertEquals(0, game.fe_page);
		// The splash lasts 44 frames and is white at the corner. The 45th frame switches to the
		// title, page 2.
		frames(44);
		assertEquals(0, game.fe_page);
		assertEquals(0xFFFFFF, pixel(0, 0));
		frames(1);
		assertEquals(2, game.fe_page);
		boolean shown = false;
		boolean hidden = false;
		for (int i = 0; i < 16; i++)
		{
			frames(1);
			boolean lit = false;
			for (int x = 60; x < 116; x++)
			{
				// The blinking prompt must be lit on some of the 16 frames and dark on others.
				lit |= pixel(x, 130) != 0;
			}
			shown |= lit;
			hidden |= !lit;
		}
		assertTrue(shown && hidden);
		// The title shows for 121 frames in all (16 + 104 + 1). Then the score table, page 3,
		// shows for 121 frames, and the cycle returns to the title.
		frames(104);
		assertEquals(2, game.fe_page);
		frames(1);
		assertEquals(3, game.fe_page);
		frames(121);
		assertEquals(2, game.fe_page);
		frames(121);
		press('5');
		assertEquals(4, game.fe_page);
	}

	@Test
	public void mainMenuMovesStopsAtTheEndsAndBackReturnsToTitle() throws Exception
	{
		toMenu();
		// Up at the top entry and six downs from there both clamp, so the menu has entries 0 to 4.
		// Entry 4 leads back to the title.
		press('2');
		assertEquals(0, get("menuSel"));
		for (int i = 0; i < 6; i++)
		{
			press('8');
		}
		assertEquals(4, get("menuSel"));
		press('5');
		assertEquals(2, game.fe_page);
	}

	@Test
	public void newGameLaysOutTheWaveAndTheShipMovesFiresAndScores() throws Exception
	{
		toMenu();
		press('5');
		assertEquals(Invade7650.Game.GAME_NEWGAME, game.game_state);
		// The new-wave intro runs for 16 frames, dark at the centre, before play turns active.
		frames(15);
		assertEquals(Invade7650.Game.GAME_NEWGAME, game.game_state);
		assertEquals(0, pixel(88, 100));
		frames(1);
		assertEquals(Invade7650.Game.GAME_ACTIVE, game.game_state);
		assertEquals(40, game.num_aliens_alive);
		assertEquals(0, game.player[3]);
		assertEquals(3, game.player[4]);
		for (int row = 0; row < 5; row++)
		{
			assertEquals(0xFF, game.alien_rows[row * 8]);
			// Rows score 30, 20, 20, 10 and 10 from the top. Bases take 9 ints each, start at x 28
			// and are 35 apart, and a full top mask is 0xFFFF.
			assertEquals(new int[] { 30, 20, 20, 10, 10 }[row], game.alien_rows[(row * 8) + 4]);
		}
		for (int n = 0; n < 4; n++)
		{
			assertEquals(28 + (n * 35), game.bases[(n * 9) + 1]);
			assertEquals(0xFFFF, game.bases[(n * 9) + 3]);
		}
		framesWhile(() -> game.player[7] != 1, 100);

		// Right until the shot rises between two bases into the middle of a bottom-row alien.
		game.keyPressed('6');
		framesWhile(() ->
		{
			int x = game.player[1] + 4;
			int offset = (x - game.alien_rows[33]) & 15;
			// x is the shot's column at the ship's centre. Between 44 and 62 it clears bases 0 and
			// 1, and an offset of 3 to 7 inside a 16-pixel cell hits an alien's middle.
			return !(x >= 44 && x < 63 && offset >= 3 && offset < 8);
		}, 60);
		game.keyReleased('6');
		press('5');
		assertTrue(game.player_bullet[0] > 0);
		// A second fire while the shot is still rising adds nothing: player[6], the count of shots
		// fired, stays at 1.
		press('5');
		assertEquals(1, game.player[6]);
		framesWhile(() -> game.player_bullet[0] != 0, 30);
		assertEquals(10, game.player[3]);
		assertEquals(39, game.num_aliens_alive);
		// The column that was hit is the lowest clear bit of row 4's mask. Its pixels in that
		// row's image, picked by alien_rows[35], are erased.
		int col = Integer.numberOfTrailingZeros(~game.alien_rows[32]);
		assertEquals(0xFF & ~(1 << col), game.alien_rows[32]);
		assertEquals(0, game.alien_row_buff[game.alien_rows[35]][(col << 4) + 4]);

		game.keyPressed('4');
		frames(30);
		// Holding left for 30 frames and right for 70 shows the ship's x clamped to 22 and 145.
		assertEquals(22, game.player[1]);
		game.keyReleased('4');
		game.keyPressed('6');
		frames(70);
		assertEquals(145, game.player[1]);
	}

	@Test
	public void aliensFireFromTheLowestLiveAlienAndAHitCostsALife()
	{
		newGame();
		// Only column 2 is left, its lowest live alien in row 3.
		for (int row = 0; row < 5; row++)
		{
			// Rows 0 to 3 keep only column 2, and row 4 is empty, so the lowest live alien is in
			// row 3.
			game.alien_rows[row * 8] = row < 4 ? 1 << 2 : 0;
		}
		game.fire_timer = 0;
		framesWhile(() -> game.num_active_bullets == 0, 100);
		int c = 0;
		// Alien shots take 4 ints each, and a positive first int marks a live one.
		while (game.alien_bullets[c] <= 0)
		{
			c += 4;
		}
		// The shot leaves from row 3, column 2: x is the row x + 2*16 + 6, and y is the row y + 8
		// + 2.
		assertEquals(game.alien_rows[25] + 32 + 6, game.alien_bullets[c + 1]);
		assertEquals(game.alien_rows[26] + 8 + 2, game.alien_bullets[c + 2]);

		game.alien_bullets[c + 1] = game.player[1] + 4;
		// An alien shot's y is held doubled, so the ship's y - 2 is stored shifted left by one.
		game.alien_bullets[c + 3] = (game.player[2] - 2) << 1;
		frames(1);
		// Being hit sets player[7] to 2, the explosion. It then drops to 0 with one life fewer,
		// and the ship returns as 1 at x 28.
		assertEquals(2, game.player[7]);
		framesWhile(() -> game.player[7] == 2, 20);
		assertEquals(2, game.player[4]);
		framesWhile(() -> game.player[7] == 0, 40);
		assertEquals(1, game.player[7]);
		assertEquals(28, game.player[1]);
	}

	@Test
	public void mothershipCrossesAndScoresByShotsFired() throws Exception
	{
		newGame();
		framesWhile(() -> (game.mothership[0] & 1) == 0, 600);
		// The mothership's x is fixed-point with 8 fraction bits, and it enters either just off
		// the right edge or 32 pixels off the left.
		assertTrue(game.mothership[1] == 176 << 8 || game.mothership[1] == -(32 << 8));

		// The sixteenth shot counts as the first.
		game.player[6] = 15;
		press('5');
		// After 15 shots, the next press counts 1 again, so the points come from UfoPointTbl[1].
		assertEquals(1, game.player[6]);
		int score = game.player[3];
		// Six pixels into the mothership at y 31, the shot hits in one frame. The score then grows
		// by the table entry, and the mothership and its score display are cleared.
		game.player_bullet[1] = (game.mothership[1] >> 8) + 6;
		game.player_bullet[2] = 31;
		frames(1);
		assertEquals(score + game.UfoPointTbl[1], game.player[3]);
		assertEquals(0, game.mothership[0] & 1);
		assertEquals(0, game.ufoscore_sc);

		// Not with fewer than 8 aliens left.
		game.num_aliens_alive = 7;
		// Even with mothership[6] at 1, two frames pass without a launch while fewer than 8 aliens
		// are alive.
		game.mothership[6] = 1;
		frames(2);
		assertEquals(0, game.mothership[0] & 1);
	}

	@Test
	public void clearingAWaveStartsTheNextOneLowerKeepingScoreAndLives() throws Exception
	{
		newGame();
		for (int row = 0; row < 5; row++)
		{
			for (int col = 0; col < 8; col++)
			{
				shoot(row, col);
			}
		}
		// Eight aliens per row at 30+20+20+10+10 points make 90 x 8 = 720.
		assertEquals(720, game.player[3]);
		int lives = game.player[4];
		frames(1);
		assertEquals(Invade7650.Game.GAME_ACTIVE, game.game_state);
		assertEquals(1, game.currentlevel);
		assertEquals(40, game.num_aliens_alive);
		// The next wave begins with its top row lower, at y 54.
		assertEquals(54, game.alien_rows[2]);
		assertEquals(720, game.player[3]);
		assertEquals(lives, game.player[4]);
	}

	@Test
	public void lastLifeLostPlaysGameOverThenTheTitle()
	{
		newGame();
		game.fire_timer = 0;
		// With the aliens free to fire and no input, lives run out within the bound. The red pixel
		// belongs to the game-over screen ten frames in.
		framesUntil(Invade7650.Game.GAME_OVER, 50000);
		frames(10);
		assertEquals(0xFF0000, pixel(52, 22));
		framesUntil(Invade7650.Game.GAME_TITLE, 200);
		assertEquals(2, game.fe_page);
	}

	@Test
	public void nameEntryPutsTheScoreInTheTableAndSavesIt() throws Exception
	{
		newGame();
		game.fire_timer = 0;
		game.player[3] = 975;
		// 975 beats the lowest table score, so losing the last life leads to name entry, page 9,
		// instead of game over.
		framesUntil(Invade7650.Game.GAME_HISCORE, 50000);
		assertEquals(9, game.fe_page);
		press('8');
		press('5');
		press('6');
		press('5');
		// These moves enter two letters and then reach the grid entry that ends the name.
		press('8');
		press('8');
		for (int i = 0; i < 8; i++)
		{
			press('6');
		}
		press('5');
		frames(3);
		assertEquals(2, game.fe_page);
		String[] names = (String[]) get("hiNames");
		int[] scores = (int[]) get("hiScores");
		assertEquals("AB", names[1]);
		assertEquals(975, scores[1]);
		// 975 enters at index 1, and the old last entry drops off, leaving 600 at the bottom.
		assertEquals(600, scores[9]);
		names[1] = "";
		scores[1] = 0;
		// Clearing the entry in memory and reading it back proves the table was saved. A return of
		// 1 means the record was read.
		assertEquals(1, game.ReadSettings());
		assertEquals("AB", names[1]);
		assertEquals(975, scores[1]);
	}

	@Test
	public void pauseFreezesPlayUnderThePanelThenResumesOrQuits() throws Exception
	{
		newGame();
		// The -7 key code pauses the game and draws a blue panel.
		press(-7);
		assertEquals(1, game.gamePaused);
		assertEquals(0x0000C8, pixel(16, 57));
		int frame = game.frameCount;
		int x = game.alien_rows[1];
		frames(20);
		assertEquals(frame, game.frameCount);
		assertEquals(x, game.alien_rows[1]);
		// While paused, frameCount and the formation stay frozen. Fire on the first pause entry
		// resumes, and the next frame counts again.
		press('5');
		assertEquals(0, game.gamePaused);
		frames(1);
		assertEquals(frame + 1, game.frameCount);

		// A hidden canvas pauses too; Quit then leaves for the title.
		Display.getDisplay(midlet).setCurrent(new Form(""));
		Thread.sleep(200);
		Invade7650.GameTick tick = midlet.new GameTick();
		tick.game = game;
		// One tick, run by hand while the canvas is hidden behind a Form, pauses the game. Down
		// then Fire picks Quit, which goes to the title.
		tick.run();
		assertEquals(1, game.gamePaused);
		press('8');
		press('5');
		assertEquals(Invade7650.Game.GAME_TITLE, game.game_state);
		assertEquals(2, game.fe_page);
	}

	@Test
	public void optionsToggleSoundAndBackSaves() throws Exception
	{
		toMenu();
		press('8');
		// Entry 1 opens options, page 6. Fire toggles bit 0 of game_options, and Down then Fire
		// goes back and saves it.
		press('5');
		assertEquals(6, game.fe_page);
		press('5');
		assertEquals(1, game.game_options & 1);
		press('8');
		press('5');
		frames(3);
		assertEquals(4, game.fe_page);
		game.game_options = 0;
		assertEquals(1, game.ReadSettings());
		assertEquals(1, game.game_options);
	}

	@Test
	public void helpWrapsScrollsAndFireReturns() throws Exception
	{
		toMenu();
		press('8');
		press('8');
		// Entry 2 opens help, page 11, whose text wraps to more than 9 lines.
		press('5');
		assertEquals(11, game.fe_page);
		assertTrue(game.lineWrapNum > 9);
		for (int i = 0; i < 40; i++)
		{
			press('8');
		}
		int top = (Integer) get("menuSel");
		assertTrue(top > 0);
		// menuSel is the top line shown. Scrolling down stops once the last line, 16 pixels per
		// line below a 26-pixel top, fits within 192.
		assertTrue(((game.lineWrapNum - top) * 16) + 26 <= 192);
		press('2');
		assertEquals(top - 1, get("menuSel"));
		press('5');
		assertEquals(4, game.fe_page);
	}

	@Test
	public void quitTellsTheHostTheMidletIsDone()
	{
		toMenu();
		press('8');
		press('8');
		press('8');
		// Entry 3 quits, after which the host no longer reports this MIDlet as current.
		press('5');
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void settingsAreReadBackAtTheNextStart() throws Exception
	{
		String[] names = (String[]) get("hiNames");
		int[] scores = (int[]) get("hiScores");
		names[0] = "ABCDEFGH";
		scores[0] = 1234;
		game.game_options = 1;
		// The table and options saved here are what Init reads back. Entries left unchanged keep
		// their default names and scores.
		game.WriteSettings();
		names[0] = "";
		scores[0] = 0;
		game.game_options = 0;
		game.Init();
		names = (String[]) get("hiNames");
		scores = (int[]) get("hiScores");
		assertEquals("ABCDEFGH", names[0]);
		assertEquals(1234, scores[0]);
		assertEquals("Bo R", names[1]);
		assertEquals(550, scores[9]);
		assertEquals(1, game.game_options);
	}

	@Test
	public void effectsPlayOnlyWhileSoundIsOn() throws Exception
	{
		newGame();
		// prevSound is -1 before any effect, 0 for a shot and 1 for a hit.
		assertEquals(-1, game.prevSound);
		press('5');
		assertEquals(0, game.prevSound);
		shoot(4, 0);
		assertEquals(1, game.prevSound);
		// With bit 0 of game_options set, the shot and hit still happen, as player[6] at 2 shows,
		// but prevSound stays 1.
		game.game_options = 1;
		frames(20);
		press('5');
		shoot(4, 1);
		assertEquals(1, game.prevSound);
		assertEquals(2, game.player[6]);
	}

	@Test
	public void wrapTextBreaksAtSpacesNewlinesAndLongWords() throws Exception
	{
		Method wrap = Invade7650.Game.class.getDeclaredMethod("wrapText", String.class);
		wrap.setAccessible(true);
		// perRow is how many of the font's widest letter fit across 176 pixels.
		int perRow = 176 / game.font.charWidth('W');

		String word = "WWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWW".substring(0, perRow + 3);
		wrap.invoke(game, word);
		assertEquals(2, game.lineWrapNum);
		// lineWrap holds one character count per line. A word longer than a row is cut, so perRow
		// + 3 letters split into perRow + 1 and 2.
		assertEquals(perRow + 1, game.lineWrap[0]);
		assertEquals(2, game.lineWrap[1]);

		wrap.invoke(game, "WW " + word.substring(0, perRow));
		assertEquals(2, game.lineWrapNum);
		assertEquals(3, game.lineWrap[0]);
		assertEquals(perRow, game.lineWrap[1]);

		wrap.invoke(game, "AB\nCDE");
		assertEquals(3, game.lineWrapNum);
		assertEquals(2, game.lineWrap[0]);
		// A newline ends a line early and leaves -1 in lineWrap between the counts.
		assertEquals(-1, game.lineWrap[1]);
		assertEquals(3, game.lineWrap[2]);
	}

	@Test
	public void aTieDoesNotEnterTheTableAndTheLastEntryDropsOff() throws Exception
	{
		// A score must beat the lowest entry, 550, to enter. An equal score goes below the entry
		// already there, and 550 no longer fits once 600 is last.
		assertFalse(game.checkHiScore(550));
		assertTrue(game.checkHiScore(551));
		game.addHiScore(1000, "TIE");
		game.addHiScore(550, "LOW");
		String[] names = (String[]) get("hiNames");
		int[] scores = (int[]) get("hiScores");
		assertEquals("Ada", names[0]);
		assertEquals("TIE", names[1]);
		assertEquals("Ida", names[9]);
		assertEquals(600, scores[9]);
	}

	@Test
	public void nameEntryStopsAtEightCharactersAndDeletes() throws Exception
	{
		game.player[3] = 2000;
		game.set_state(Invade7650.Game.GAME_HISCORE);
		for (int i = 0; i < 10; i++)
		{
			// Ten fires enter only 8 characters, because the name stops at 8.
			press('5');
		}
		assertEquals(8, get("nameLen"));
		press('8');
		press('8');
		press('8');
		for (int i = 0; i < 8; i++)
		{
			press('6');
		}
		// Grid entry 38 deletes the last character. One step right from it ends the name, which
		// stores the seven zeros entered.
		assertEquals(38, get("menuSel"));
		press('5');
		assertEquals(7, get("nameLen"));
		press('6');
		press('5');
		assertEquals("0000000", ((String[]) get("hiNames"))[0]);
	}

	@Test
	public void shotsErodeBasesFromAboveAndBelow() throws Exception
	{
		newGame();
		game.alien_bullets[0] = 1 | 2;
		game.alien_bullets[1] = 28 + 5;
		// The alien shot falls into base 0 at its sixth column, with y doubled. Only bit 5 of the
		// base's top mask and its pixels are cleared, and the shot is removed.
		game.alien_bullets[3] = 148 << 1;
		game.num_alien_bullets = 1;
		game.num_active_bullets = 1;
		frames(1);
		assertEquals(0, game.alien_bullets[0]);
		assertEquals(0xFFFF & ~(1 << 5), game.bases[3]);
		assertEquals(0xFFFF, game.bases[5]);
		assertEquals(0, game.base_buff[0][5]);

		game.player_bullet[0] = 1 | 2;
		game.player_bullet[1] = 28 + 5;
		// A shot rising from below clears the same column in the lower mask, bases[5], and bits
		// 0xC0 mark it as spent.
		game.player_bullet[2] = 165;
		game.player_bullet[3] = -5;
		frames(1);
		assertEquals(0xFFFF & ~(1 << 5), game.bases[5]);
		assertEquals(0, game.base_buff[0][128 + 5]);
		assertEquals(0xC0, game.player_bullet[0] & 0xC0);
	}

	@Test
	public void formationSpeedsUpAsAliensDie() throws Exception
	{
		newGame();
		// Each step gives the count before a row 4 shot and the moveRate and moveCount expected
		// after it. When 2 aliens drop to 1, x_inc doubles.
		int[][] ladder = { { 38, 3, 1 }, { 25, 2, 1 }, { 18, 1, 1 }, { 12, 1, 2 }, { 6, 1, 3 }, { 3, 1, 4 }, { 2, 1, 5 } };
		int col = 0;
		for (int[] step : ladder)
		{
			game.num_aliens_alive = step[0];
			int x = game.x_inc;
			shoot(4, col++);
			assertEquals(step[1], get("moveRate"));
			assertEquals(step[2], get("moveCount"));
			assertEquals(step[0] == 2 ? x * 2 : x, game.x_inc);
		}
	}

	@Test
	public void crossing1500GivesOneExtraLife() throws Exception
	{
		newGame();
		game.player[3] = 1490;
		shoot(4, 0);
		// 1490 + 10 crosses 1500 and adds a life. The next 10 points do not add another.
		assertEquals(4, game.player[4]);
		shoot(4, 1);
		assertEquals(4, game.player[4]);

		// The mothership's points cross it the same way.
		game.player[3] = 1490;
		game.player[4] = 3;
		game.player[6] = 2;
		game.mothership[0] = 1;
		game.mothership[1] = 80 << 8;
		game.mothership[5] = 0;
		game.player_bullet[0] = 1;
		game.player_bullet[1] = 86;
		game.player_bullet[2] = 31;
		game.player_bullet[3] = -5;
		frames(1);
		// With player[6] at 2, the mothership hit adds 50, crossing 1500 again and adding one
		// life.
		assertEquals(1540, game.player[3]);
		assertEquals(4, game.player[4]);
	}

	@Test
	public void formationReversesAndStepsDownAtABorderAndLandsAtTheShip() throws Exception
	{
		newGame();
		int y = game.alien_rows[2];
		// With column 7 empty the border reached at x 38 is not a reason to turn.
		for (int row = 0; row < 5; row++)
		{
			// Column 7 is emptied in every row and the formation placed at x 36.
			game.alien_rows[(row * 8) + 0] = 0x7F;
			game.alien_rows[(row * 8) + 1] = 36;
		}
		frames(25);
		assertEquals(0, game.game_moving_state);
		assertEquals(2, game.x_inc);
		// Filling row 4 again restores column 7. The border then reverses x_inc and starts the
		// step down (state 1), and each row ends 8 lower, still 16 apart.
		game.alien_rows[32] = 0xFF;
		framesWhile(() -> game.game_moving_state == 0, 200);
		assertEquals(1, game.game_moving_state);
		assertEquals(-2, game.x_inc);
		framesWhile(() -> game.game_moving_state == 1, 200);
		for (int row = 0; row < 5; row++)
		{
			assertEquals(y + 8 + (row * 16), game.alien_rows[(row * 8) + 2]);
		}

		// A live row whose bottom passes the ship's line ends the game.
		game.alien_rows[34] = 166;
		game.game_moving_state = 1;
		set("moveIndex", 0);
		set("moveTimer", 1);
		frames(1);
		assertEquals(Invade7650.Game.GAME_OVER, game.game_state);
	}

	@Test
	public void emptyRowStepsDownWithTheRestSoShotsHitTheRowTheyReach() throws Exception
	{
		newGame();
		game.alien_rows[0] = 0;
		for (int n = 0; n < 3; n++)
		{
			game.game_moving_state = 1;
			set("moveIndex", 0);
			set("moveTimer", 1);
			// Three descents are forced with row 0 empty. The empty row still steps down, so row
			// spacing stays 16 from row 0's y.
			framesWhile(() -> game.game_moving_state == 1, 100);
		}
		for (int row = 1; row < 5; row++)
		{
			assertEquals(game.alien_rows[2] + (row * 16), game.alien_rows[(row * 8) + 2]);
		}

		// A shot rising from the gap below row 1 reaches row 1 and nothing else.
		shoot(1, 0);
		// Only row 1 loses column 0, and the rows below are untouched.
		assertEquals(0xFE, game.alien_rows[8]);
		assertEquals(0xFF, game.alien_rows[16]);
		assertEquals(0xFF, game.alien_rows[24]);
	}
}

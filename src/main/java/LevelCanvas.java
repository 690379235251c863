/*
 * Runs one level of a maze game on a grid of byte cells, with a bouncing ball, a cursor that can
 * drop walls, and a heads-up display. parseLevel turns a text resource into m_cells, update
 * advances a tick-driven state machine, and onKey feeds key presses into it. paint then redraws
 * only what m_dirtyFlags and the m_dirtyCells list say has changed. move, markDirtyRect,
 * markAroundPlayer and the update cases fill that list, and paint empties it. Callers construct
 * the object, then repeatedly call update, onKey and paint; the level is loaded by update itself,
 * not by the constructor.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final public class LevelCanvas
  {
  // Cell definitions
  final public static byte CELL_EMPTY      = 0;
  /**
   * Cell codes double as indices into m_images. Codes 0 to 4 each have a slot, and the CELL_EXIT
   * slot stays null so paint draws the exit as an animated sprite instead.
   */
  final public static byte CELL_WALL       = 1;
  final public static byte CELL_CANDY      = 2;
  final public static byte CELL_BOMB       = 3;
  final public static byte CELL_EXIT       = 4;
  final public static byte CELL_PLAYER     = 5;

  // Game states
  final public static int STATE_INIT         =0;
  /**
   * update switches on these values; onKey reacts only in READY, PLAYING and CANDY_TAKEN, so
   * GAME_OVER is left only through restart.
   */
  final public static int STATE_LOAD_LEVEL   =1;
  final public static int STATE_READY        =2;
  final public static int STATE_PLAYING      =3;
  final public static int STATE_BOMB_HIT     =4;
  final public static int STATE_CANDY_TAKEN  =5;
  final public static int STATE_EXITING      =6;
  final public static int STATE_GAME_OVER_START=7;
  final public static int STATE_GAME_OVER_WAIT=8;
  final public static int STATE_DYING        =9;
  final public static int STATE_RESPAWN      =10;
  final public static int STATE_LIFE_LOST    =11;
  final public static int STATE_LEVEL_CLEAR_WAIT =12;
  final public static int STATE_GAME_OVER    =13;
  final public static int STATE_NEXT_LEVEL   =14;
  public int m_state = STATE_INIT;

  // Current level and lives.
  private int m_level, m_lives;
  // Player's score.
  public int m_score;

  /**
   * m_candyCount is the candy left on the level, and reaching zero opens the exit; m_timeLeft is
   * whole seconds, counted down once per TICKS_PER_SECOND ticks of play.
   */
  private int m_candyCount, m_timeLeft;
  /**
   * Set when a life is lost on the current level; it cancels the time bonus at the exit and is
   * cleared on the next level or on restart.
   */
  private boolean m_hitFlag;
  // Player position in 1/256ths of a cell, for smooth movement.
  private int m_playerX, m_playerY;
  /**
   * Ball velocity in 1/256ths of a cell per tick; movePlayer flips a sign on each bounce.
   */
  private int m_dx, m_dy;
  /**
   * Exit position; the exit is stored as a wall until the last candy is taken.
   */
  private int m_exitRow, m_exitCol;

  // Tick counter used for timing and animation.
  private int m_tick = 0;
  /**
   * Toggles between 0 and 1 every ANIM_TICKS ticks of play to animate the exit.
   */
  private int m_animFrame = 0;
  private int m_width, m_height;
  // Images for the cells.
  private Image[] m_images;
  // Simple 4 pixel pattern for direct pixel drawing.
  private byte[] m_pattern = new byte[] { 0x60, (byte)0xB0, (byte)0xF0, 0x60 };

  /**
   * Row-major grid, where the index is row * m_columns + col; m_dirtyCells holds the cell indices
   * paint must redraw.
   */
  private byte[] m_cells;
  private int[] m_dirtyCells;
  private int m_dirtyCount = 0;
  /**
   * Set by parseLevel from the widest row and the number of newline-terminated rows.
   */
  private int m_columns, m_rows;
  private int m_cursorCol, m_cursorRow;
  private final static int TICKS_PER_SECOND = 30;
  private final static int ORIGIN = 0;

  // Movement directions.
  private final static int MOVE_LEFT = 0;
  private final static int MOVE_RIGHT = 1;
  private final static int MOVE_UP = 2;
  private final static int MOVE_DOWN = 3;

  private final static int STARTING_LEVEL = 1;

  private final static int LIVES_START = 3;
  // Size of movement, used when calculating dirty areas.
  private final static int DIRTY_MARGIN = 48;
  /**
   * A quarter cell is subtracted before scaling so the dot is drawn up and left of the ball's
   * centre: at m_playerX 128, the centre of column 0, px = (64 * 6) >> 8 = 1.
   */
  private final static int QUARTER_TILE = 64;
  // Initial player speed, in 1/256ths of a cell per tick.
  private final static int PLAYER_SPEED = 35;
  private final static int WALL_CHAR = '#';
  /**
   * Added to a cell's origin to reach its centre, and also the distance used by isNearPlayer.
   */
  final private static int HALF_TILE   = 128;
  /**
   * Each DIRTY_ value is a separate bit that paint tests on its own; paint clears them all after
   * drawing.
   */
  private final static int DIRTY_CURSOR_CELL = 1;
  private final static int DIRTY_PLAYER_PIXELS = 2;
  private final static int DIRTY_BACKGROUND = 4;
  private final static int DIRTY_CELLS = 8;
  private final static int DIRTY_LEVEL_LABEL = 16;
  private final static int DIRTY_TIMER = 32;
  private final static int DIRTY_SCORE = 64;
  private final static int DIRTY_LIVES = 128;
  private final static int DIRTY_HUD = DIRTY_SCORE | DIRTY_LIVES | DIRTY_LEVEL_LABEL | DIRTY_TIMER;
  private final static int DIRTY_PLAYER = 256;
  private final static int DIRTY_PRESS_KEY = 512;
  private final static int DIRTY_FULL = 1024;
  private final static int DIRTY_LEVEL_COMPLETED = 2048;
  private final static int DIRTY_GAME_COMPLETED = 4096;
  private final static int DIRTY_GAME_OVER = 8192;
  private final static int HUD_TOP = 56;
  /**
   * The bits are distinct, so adding equals OR: 1 + 8 = 9.
   */
  private final static int DIRTY_MOVE = DIRTY_CURSOR_CELL + DIRTY_CELLS;
  private int m_dirtyFlags = 0;

  private final static int NO_FLAGS = 0;
  /**
   * Each HUD field is erased from its own x up to one pixel before the next field's x.
   */
  private final static int HUD_LIVES_X = 22;
  private final static int HUD_SCORE_X = 44;
  private final static int HUD_TIMER_X = 78;
  // How many levels to allow before "finishing" the game.
  final private static int MAX_LEVEL = 15;
  // Each level is this many seconds long.
  final private static int LEVEL_TIME = 60;
  // How long the dying animation lasts, in ticks.
  final private static int DYING_TICKS = TICKS_PER_SECOND;
  // How many ticks to wait between steps.
  final private static int WAIT_TICKS = TICKS_PER_SECOND * 2;
  // Start warning about the countdown at this point.
  final private static int LOW_TIME = 10;
  // Each exit animation frame is this many ticks long.
  final private static int ANIM_TICKS = 19;
  // Size of a cell in pixels.
  final private static int CELL_PIXELS = 6;
  // White, used as background.
  private final static int WHITE = 0xffffff;
  private final static int BLACK = 0;
  /**
   * Replaced each time loadImages runs.
   */
  private static Sprites m_sprites;
  private SoundPlayer m_sounds;

  /**
   * Used only while dying, with m_tick below DYING_TICKS, so the frame index spans the sprite's
   * frames over one second; with 4 frames, tick 15 gives 15 * 4 / 30 = 2. It is drawn at the
   * top-left pixel of the ball's cell, not at the ball's exact position.
   */
  private void drawPlayer(Graphics g, DirectGraphics dg)
    {
    m_sprites.drawFrame(dg, CELL_PIXELS * (m_playerX >> 8), CELL_PIXELS * (m_playerY >> 8),
                        m_tick * m_sprites.getFrameCount() / DYING_TICKS);
    }

  /**
   * Drops a wall at the cursor only on an empty cell that is not under the ball, and queues that
   * cell so the next paint shows it.
   */
  private void markCurrentCell()
    {
    int cell = cellIndex(m_cursorCol, m_cursorRow);
    if (!isNearPlayer(m_cursorCol, m_cursorRow) && m_cells[cell] == CELL_EMPTY)
      {
      m_cells[cell] = CELL_WALL;
      m_dirtyCells[m_dirtyCount++] = cell;
      m_dirtyFlags |= DIRTY_CELLS | DIRTY_CURSOR_CELL;
      }
    
    }
  
  private final void setCell(int col, int row, byte value)
    {
    m_cells[cellIndex(col, row)] = value;
    }

  // Loads levels as a stream of characters.
  private boolean loadLevel(int level)
    {
    InputStream stream = null;
    try
      {
      stream = getClass().getResourceAsStream("/screen." + level);
      if (stream == null)
        {
        System.out.println("No level " + level);
        return false;
        }
      parseLevel(stream);
      stream.close();
      }
    catch (IOException x)
      {
      return false;
      }
    return true;
    }

  /**
   * Steps run in a fixed order: background, then cells, then ball dot, cursor outline, HUD, death
   * sprite and messages, so later layers sit on top of earlier ones. All flags are cleared at the
   * end, so each change is drawn once.
   */
  public void paint(Graphics graphics)
    {
    int x = ORIGIN;
    int y = ORIGIN;
    DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
    if ((m_dirtyFlags & DIRTY_BACKGROUND) == DIRTY_BACKGROUND)
      {
      graphics.setColor(WHITE);
      graphics.fillRect(ORIGIN, ORIGIN, m_width, m_height);
      }
    if ((m_dirtyFlags & DIRTY_FULL) == DIRTY_FULL)
      {
      // Walks m_cells in row-major order and advances x and y by CELL_PIXELS; with 10 columns, c =
      // 23 is drawn at (18, 12).
      int c = 0;
      for (int j = 0; j < m_rows; j++)
        {
        for (int i = 0; i < m_columns; i++)
          {
          byte cell = m_cells[c++];
          if (m_images[cell] != null)
            graphics.drawImage(m_images[cell], x, y, Graphics.TOP | Graphics.LEFT);
          else if (cell == CELL_EXIT)
            m_sprites.drawExitFrame(dg, x, y, m_animFrame);
          x += CELL_PIXELS;
          }
        y += CELL_PIXELS;
        x = ORIGIN;
        }
      // A full redraw already covers every queued cell, so the list is dropped.
      m_dirtyCount = 0;
      }
    else if ((m_dirtyFlags & DIRTY_CELLS) == DIRTY_CELLS)
      {
      for (int i = 0; i < m_dirtyCount; i++)
        {
        // Skips the -1 that cellIndex returns for off-grid cells, and any index past the grid.
        if ((m_dirtyCells[i] < 0) || (m_dirtyCells[i] >= m_columns * m_rows))
          continue;
        byte cell = m_cells[m_dirtyCells[i]];
        // Turns the index back into pixels: with 10 columns, index 23 gives x = 3 * 6 = 18 and y =
        // 2 * 6 = 12.
        x = (m_dirtyCells[i] % m_columns) * CELL_PIXELS;
        y = (m_dirtyCells[i] / m_columns) * CELL_PIXELS;
        if (m_images[cell] != null)
          graphics.drawImage(m_images[cell], x, y, Graphics.TOP | Graphics.LEFT);
        else if (cell == CELL_EXIT)
          m_sprites.drawExitFrame(dg, x, y, m_animFrame);
        }
      m_dirtyCount = 0;
      }
    if ((m_dirtyFlags & DIRTY_PLAYER_PIXELS) == DIRTY_PLAYER_PIXELS)
      {
      // Converts the fixed-point position to pixels: multiply by CELL_PIXELS, then drop 8 fraction
      // bits.
      int px = (m_playerX - QUARTER_TILE) * CELL_PIXELS >> 8;
      int py = (m_playerY - QUARTER_TILE) * CELL_PIXELS >> 8;
      dg.drawPixels(m_pattern, 
                    m_pattern,                
                    0, 8,    // offset, scan length
                    px, py,       
                    8, 4,         // width, height                 
                    0, DirectGraphics.TYPE_BYTE_1_GRAY);   // manipulation, pixel format
      }
    // Drawn after the cells, because repainting the cursor's cell image would hide the outline;
    // this is why the dirty-marking methods raise DIRTY_CURSOR_CELL when they queue the cursor
    // cell.
    if ((m_dirtyFlags & DIRTY_CURSOR_CELL) == DIRTY_CURSOR_CELL)
      {
      // Outline the cursor cell.
      graphics.setColor(BLACK);
      graphics.drawRect(m_cursorCol * CELL_PIXELS, m_cursorRow * CELL_PIXELS, CELL_PIXELS - 1, 
                        CELL_PIXELS - 1);
      }
    // drawHud checks each HUD bit separately, so only the changed fields are repainted.
    if ((m_dirtyFlags & DIRTY_HUD) != 0)
      drawHud(graphics, dg);
    if ((m_dirtyFlags & DIRTY_PLAYER) == DIRTY_PLAYER)
      drawPlayer(graphics, dg);
    if ((m_dirtyFlags & DIRTY_PRESS_KEY) == DIRTY_PRESS_KEY)
      drawMessage(graphics, dg, "PRESS KEY");
    if ((m_dirtyFlags & DIRTY_LEVEL_COMPLETED) == DIRTY_LEVEL_COMPLETED)
      drawMessage(graphics, dg, "LEVEL " + (m_level - 1) + " COMPLETED");
    if ((m_dirtyFlags & DIRTY_GAME_COMPLETED) == DIRTY_GAME_COMPLETED)
      drawMessage(graphics, dg, "GAME COMPLETED");
    if ((m_dirtyFlags & DIRTY_GAME_OVER) == DIRTY_GAME_OVER)
      drawMessage(graphics, dg, "GAME OVER");
    m_dirtyFlags = NO_FLAGS;    
    }

  /**
   * Only the images are loaded here, and any exception from image creation reaches the caller; the
   * first level is loaded later by update in STATE_LOAD_LEVEL.
   */
  public LevelCanvas(int width, int height, SoundPlayer sounds) throws Exception
    {
    m_width = width;
    m_height = height;
    m_sounds = sounds;
    loadImages();
    }

  /**
   * Characters are read into a scratch buffer 20 cells wide, and '\n' ends a row. '#' is a wall,
   * '*' a candy, '@' a bomb and ' ' an empty cell; 'B' sets the ball start, 'C' the cursor, and
   * 'E' the exit. Any other character, such as '\r', is ignored and does not advance the column.
   * For example, the line "#B #\n" gives a row 4 wide with the ball at x = 1 * 256 + 128 = 384.
   */
  private void parseLevel(InputStream stream)
    {
    final int MAX_SIZE = 20 * 20;
    int widest = 0, i = 0, j = 0, index = 0;
    byte[] temp = new byte[MAX_SIZE];
    // Per-level values are reset so a level without 'C' or 'E' gets 0.
    m_cursorRow = m_cursorCol = 0;
    m_exitRow = m_exitCol = 0;
    m_candyCount = 0;
    try
      {
      int ch;
      while ((ch = stream.read()) != -1)
        {
        switch (ch)
          {
          case '\n':
            if (i > widest)
              widest = i;
            i = 0;
            j++;
            break;
          case WALL_CHAR:
            temp[j * 20 + i++] = CELL_WALL;
            break;
          case '*':
            temp[j * 20 + i++] = CELL_CANDY;
            m_candyCount++;
            break;
          case '@':
            temp[j * 20 + i++] = CELL_BOMB;
            break;
          case 'B':
            // 'B' and 'C' advance the column without writing to the buffer, so their cells keep
            // the buffer's initial 0, which is CELL_EMPTY; the ball starts at the centre of its
            // cell moving down and right.
            m_playerX = (i++ * 256) + HALF_TILE;
            m_playerY = (j * 256) + HALF_TILE;
            m_dx = PLAYER_SPEED;
            m_dy = PLAYER_SPEED;
            break;
          case 'C':
            m_cursorCol = i++;
            m_cursorRow = j;
            break;
          case 'E':
            m_exitCol = i;
            m_exitRow = j;
            // The exit is a wall until movePlayer opens it when the last candy is taken.
            temp[j * 20 + i++] = CELL_WALL;
            break;
          case ' ':
            temp[j * 20 + i++] = CELL_EMPTY;
            break;
          default:
            break;
          }
        }
      }
    catch (IOException e)
      {
      e.printStackTrace();
      }

    // Rows are counted only at '\n', so a final line without a newline is dropped, and text with
    // no newline leaves the previous grid unchanged.
    if (j > 0)
      {
      m_columns = widest;
      m_rows = j;
      m_cells = new byte[m_columns * m_rows];
      m_dirtyCells = new int[m_columns * m_rows];
      index = 0;
      for (j = 0; j < m_rows; j++)
        {
        // Rows shorter than the widest copy the buffer's zeros, so they are padded with empty
        // cells.
        for (i = 0; i < m_columns; i++)
          m_cells[index++] = temp[j * 20 + i];
        }
      m_dirtyCount = 0;
      m_timeLeft = LEVEL_TIME;
      // Forces a full repaint of the new grid and the HUD.
      m_dirtyFlags |= DIRTY_FULL | DIRTY_HUD | DIRTY_BACKGROUND | DIRTY_PLAYER_PIXELS | DIRTY_CURSOR_CELL;
      }
    }

  /**
   * Queues both the old and the new cursor cell, the old one so its outline is erased; at the grid
   * edge nothing changes.
   */
  private void move(int direction)
    {
    switch (direction)
      {
      case MOVE_LEFT:
        if (m_cursorCol > 0)
          {
          m_dirtyCells[m_dirtyCount++] = cellIndex(m_cursorCol, m_cursorRow);
          m_cursorCol--;
          m_dirtyCells[m_dirtyCount++] = cellIndex(m_cursorCol, m_cursorRow);
          m_dirtyFlags |= DIRTY_MOVE;
          }
        break;
      case MOVE_RIGHT:
        if (m_cursorCol < (m_columns - 1))
          {
          m_dirtyCells[m_dirtyCount++] = cellIndex(m_cursorCol, m_cursorRow);
          m_cursorCol++;
          m_dirtyCells[m_dirtyCount++] = cellIndex(m_cursorCol, m_cursorRow);
          m_dirtyFlags |= DIRTY_MOVE;
          }
        break;
      case MOVE_UP:
        if (m_cursorRow > 0)
          {
          m_dirtyCells[m_dirtyCount++] = cellIndex(m_cursorCol, m_cursorRow);
          m_cursorRow--;
          m_dirtyCells[m_dirtyCount++] = cellIndex(m_cursorCol, m_cursorRow);
          m_dirtyFlags |= DIRTY_MOVE;
          }
        break;
      case MOVE_DOWN:
        if (m_cursorRow < (m_rows - 1))
          {
          m_dirtyCells[m_dirtyCount++] = cellIndex(m_cursorCol, m_cursorRow);
          m_cursorRow++;
          m_dirtyCells[m_dirtyCount++] = cellIndex(m_cursorCol, m_cursorRow);
          m_dirtyFlags |= DIRTY_MOVE;
          }
        break;
      }
    }

  /**
   * Returns -1 for positions off the grid, which paint skips; for example, (3, 2) with 10 columns
   * gives 23.
   */
  private int cellIndex(int column, int row)
    {
    return (column < 0 || column >= m_columns || row < 0 || row >= m_rows) ? - 1 : row * m_columns + column;
    }

  /**
   * Takes two fixed-point points, widens the box by 2 * 48 = 96 on each side, and queues every
   * cell it covers. For x1 = x2 = 500 this gives left = 404 >> 8 = 1 and right = 596 >> 8 = 2. The
   * index is i + j * m_columns with no per-axis check, and paint discards only indices outside the
   * array.
   */
  private final void markDirtyRect(int x1, int y1, int x2, int y2)
    {
    if (x1 > x2)
      {
      int t = x1;
      x1 = x2;
      x2 = t;
      }
    if (y1 > y2)
      {
      int t = y1;
      y1 = y2;
      y2 = t;
      }
    int left = (x1 - DIRTY_MARGIN - DIRTY_MARGIN) >> 8;
    int right = (x2 + DIRTY_MARGIN + DIRTY_MARGIN) >> 8;
    int top = (y1 - DIRTY_MARGIN - DIRTY_MARGIN) >> 8;
    int base = (y2 + DIRTY_MARGIN + DIRTY_MARGIN) >> 8;
    for (int j = top; j <= base; j++)
      {
      for (int i = left; i <= right; i++)
        {
        m_dirtyCells[m_dirtyCount++] = i + j * m_columns;
        if (m_cursorCol == i && m_cursorRow == j)
          m_dirtyFlags |= DIRTY_CURSOR_CELL;
        }
      }
    }

  /**
   * Advances the game by one tick. Each state either waits on m_tick or hands over to the next
   * state, and states such as DYING, RESPAWN and the two wait states expect m_tick to be zeroed on
   * entry.
   */
  public void update()
    {
    switch (m_state)
      {
      case STATE_GAME_OVER:
        break;
      case STATE_INIT:
        m_level = STARTING_LEVEL;
        m_lives = LIVES_START;
        m_hitFlag = false;
        m_score = 0;
        m_state = STATE_LOAD_LEVEL;
        break;
      case STATE_CANDY_TAKEN:
        // Takes a second movement step this tick, then returns to normal play; keys are still
        // accepted in this state.
        movePlayer();
        m_state = STATE_PLAYING;
        break;
      case STATE_EXITING:
        // The ball slides right by 10/256 of a cell per tick until its cell column passes the last
        // one; from the centre of column 9 in a 10-column grid (2432 to 2560) this takes 13 ticks.
        m_playerX += 10;
        if ((m_playerX >> 8) >= m_columns)
          {
          m_state = STATE_NEXT_LEVEL;
          m_dirtyCells[m_dirtyCount++] = cellIndex(m_exitCol, m_exitRow);
          m_dirtyFlags |= DIRTY_CELLS;
          }
        else
          {
          m_dirtyFlags |= DIRTY_PLAYER_PIXELS | DIRTY_CELLS;
          markDirtyRect(m_playerX, m_playerY, m_playerX, m_playerY);
          }
        break;
      case STATE_LEVEL_CLEAR_WAIT:
        // WAIT_TICKS is 60, two seconds, counted from the zero set in STATE_NEXT_LEVEL.
        m_tick++;
        if (m_tick >= WAIT_TICKS)
          m_state = STATE_LOAD_LEVEL;
        break;
      case STATE_DYING:
        // For 30 ticks the death sprite is drawn and the 3x3 block around the ball is repainted to
        // erase the previous frame.
        m_tick++;
        if (m_tick >= DYING_TICKS)
          {
          m_lives--;
          m_hitFlag = true;
          // Starting from 3 lives, the fourth loss takes m_lives to -1; it is put back to 0 so the
          // HUD never shows a negative count.
          if (m_lives < 0)
            {
            m_lives++;
            m_state = STATE_GAME_OVER_START;
            }
          else
            {
            // The level is not reloaded: the ball keeps its place and the bomb cell has already
            // been cleared.
            m_state = STATE_READY;
            m_timeLeft = LEVEL_TIME;
            m_dirtyFlags |= DIRTY_LIVES | DIRTY_TIMER | DIRTY_PRESS_KEY | DIRTY_PLAYER_PIXELS;
            }
          }
        else
          m_dirtyFlags |= DIRTY_PLAYER;
        markAroundPlayer();
        m_dirtyFlags |= DIRTY_CELLS;
        break;
      case STATE_BOMB_HIT:
        // m_tick is zeroed here, and the same counter paces the per-second countdown in play, so
        // that countdown's phase shifts after a hit.
        m_state = STATE_DYING;
        m_tick = 0;
        break;
      case STATE_LOAD_LEVEL:
        {
        // The result of loadLevel is not checked; the game enters READY either way.
        loadLevel(m_level);
        m_state = STATE_READY;
        m_dirtyFlags |= DIRTY_PRESS_KEY;
        break;
        }
      case STATE_NEXT_LEVEL:
        {
        m_level++;
        m_hitFlag = false;
        // If we've finished the last level, finish the game.
        if (m_level > MAX_LEVEL)
          {
          m_level--;
          m_sounds.playClip(m_sounds.SOUND_TITLE);
          m_state = STATE_GAME_OVER_WAIT;
          m_tick = 0;
          m_dirtyFlags |= DIRTY_GAME_COMPLETED;
          }
        else
          {
          // Game not over yet.
          m_sounds.playClip(m_sounds.SOUND_QUIT);
          m_state = STATE_LEVEL_CLEAR_WAIT;
          m_tick = 0;
          m_dirtyFlags |= DIRTY_LEVEL_COMPLETED;
          }
        break;
        }
      case STATE_PLAYING:
        {
        // Each 30th tick removes one second. The check is for a value below zero, so "0:00" is
        // shown for a full second and the level lasts 61 seconds.
        m_tick++;
        if ((m_tick % (TICKS_PER_SECOND)) == 0)
          {
          m_timeLeft--;
          m_dirtyFlags |= DIRTY_TIMER;
          if (m_timeLeft < 0)
            {
            m_sounds.playClip(m_sounds.SOUND_EXPLODE);
            m_timeLeft = 0;
            m_state = STATE_LIFE_LOST;
            }
          else if (m_timeLeft < LOW_TIME)
              m_sounds.playTone();
          }
        // The exit cell is queued even while it is still a wall; movePlayer raises DIRTY_CELLS on
        // the same tick.
        if ((m_tick % ANIM_TICKS) == 0)
          {
          m_animFrame = (m_animFrame + 1) % 2; 
          m_dirtyCells[m_dirtyCount++] = cellIndex(m_exitCol, m_exitRow);
          }
        // Skipped on the tick the timer ran out, so the ball stops where it was.
        if (m_state == STATE_PLAYING)
          movePlayer();
        break;
        }
      case STATE_GAME_OVER_START:
        // The message is drawn on the next paint, and STATE_GAME_OVER then holds until restart.
        m_dirtyFlags |= DIRTY_GAME_OVER;
        m_state = STATE_GAME_OVER;
        break;
      case STATE_GAME_OVER_WAIT:
        m_tick++;
        if (m_tick >= WAIT_TICKS)
          m_state = STATE_GAME_OVER;
        break;
      case STATE_LIFE_LOST:
        // A timeout has no death animation; RESPAWN waits two seconds with the timer flashing
        // instead.
        m_lives--;
        m_hitFlag = true;
        if (m_lives < 0)
          {
          m_lives++;
          m_state = STATE_GAME_OVER_START;
          }
        else
          {
          m_state = STATE_RESPAWN;
          m_dirtyFlags |= DIRTY_LIVES;
          m_tick = 0;
          }
        break;
      case STATE_RESPAWN:
        m_tick++;
        if (m_tick >= WAIT_TICKS)
          {
          m_state = STATE_READY;
          m_timeLeft = LEVEL_TIME;
          m_dirtyFlags |= DIRTY_PRESS_KEY;
          }
        // The timer is repainted every respawn tick so drawHud can flash it.
        m_dirtyFlags |= DIRTY_TIMER;
        break;
      }
    }

  /**
   * m_level is kept, so play resumes on the current level with fresh lives and score.
   */
  public void restart()
    {
    m_lives = LIVES_START;
    m_hitFlag = false;
    m_score = 0;
    m_state = STATE_LOAD_LEVEL;
    }

  /**
   * True when the cell's centre is within half a cell of the ball on both axes. With the ball at x
   * = 448, column 1's centre (384) is 64 away and counts as near, while column 2's centre (640) is
   * 192 away and does not; at exactly x = 512, both columns count.
   */
  private boolean isNearPlayer(int col, int row)
    {
    int px = (col << 8) + HALF_TILE;
    px -= m_playerX;
    int py = (row << 8) + HALF_TILE;
    py -= m_playerY;
    if (px < 0)
      px = -px;
    if (py < 0)
      py = -py;
    return px <= HALF_TILE && py <= HALF_TILE;
    }

  /**
   * Each field is blanked with a white box one and a half cells high, then redrawn at HUD_TOP + 9.
   */
  void drawHud(Graphics g, DirectGraphics dg)
    {
    if ((m_dirtyFlags & DIRTY_LEVEL_LABEL) == DIRTY_LEVEL_LABEL)
      {
      g.setColor(WHITE);
      g.fillRect(ORIGIN, HUD_TOP, HUD_LIVES_X - ORIGIN - 1, CELL_PIXELS * 3 / 2);
      TinyFont.drawString(dg, "L " + m_level, ORIGIN, HUD_TOP + CELL_PIXELS * 3 / 2);
      }
    if ((m_dirtyFlags & DIRTY_LIVES) == DIRTY_LIVES)
      {
      g.setColor(WHITE);
      g.fillRect(HUD_LIVES_X, HUD_TOP, HUD_SCORE_X - HUD_LIVES_X - 1, CELL_PIXELS * 3 / 2);
      TinyFont.drawString(dg, "X " + m_lives, HUD_LIVES_X, HUD_TOP + CELL_PIXELS * 3 / 2);
      }
    if ((m_dirtyFlags & DIRTY_SCORE) == DIRTY_SCORE)
      {
      g.setColor(WHITE);
      g.fillRect(HUD_SCORE_X, HUD_TOP, HUD_TIMER_X - HUD_SCORE_X - 1, CELL_PIXELS * 3 / 2);
      TinyFont.drawString(dg, "S " + m_score, HUD_SCORE_X, HUD_TOP + CELL_PIXELS * 3 / 2);
      }
    if ((m_dirtyFlags & DIRTY_TIMER) == DIRTY_TIMER)
      {
      g.setColor(WHITE);
      g.fillRect(HUD_TIMER_X, HUD_TOP, m_width - HUD_TIMER_X, CELL_PIXELS * 3 / 2);
      // 60 seconds shows "1:00" and 9 seconds shows "0:09".
      int minutes = m_timeLeft / 60;
      int seconds = m_timeLeft % 60;
      // Flash the timer while respawning.
      if (m_state != STATE_RESPAWN || (m_tick % (TICKS_PER_SECOND * 2 / 3)) < TICKS_PER_SECOND * 1 / 3)
        TinyFont.drawString(dg, minutes + ":" + (seconds < 10 ? "0" : "") + seconds, HUD_TIMER_X, HUD_TOP + CELL_PIXELS * 3 / 2);
      }

    }

  /**
   * Queues the 3x3 cells around the ball's cell; off-grid positions become -1, which paint skips.
   */
  private void markAroundPlayer()
    {
    for (int i = (m_playerX >> 8) - 1; i <= (m_playerX >> 8) + 1; i++)
      {
      for (int j = (m_playerY >> 8) - 1; j <= (m_playerY >> 8) + 1; j++)
        {
        m_dirtyCells[m_dirtyCount++] = cellIndex(i, j);
        if (m_cursorCol == i && m_cursorRow == j)
          m_dirtyFlags |= DIRTY_CURSOR_CELL;
        }
      }
    }

  /**
   * Raises the same flags as a level load, so the next paint redraws everything.
   */
  public void requestRedraw()
    {
    m_dirtyFlags |= DIRTY_FULL | DIRTY_HUD | DIRTY_BACKGROUND | DIRTY_PLAYER_PIXELS | DIRTY_CURSOR_CELL;
    }

  /**
   * The probe point is the next position plus 48 in the direction of travel, so the ball bounces
   * just before its leading edge reaches a wall. At x = 384 with dx = 35, (384 + 35 + 48) >> 8 =
   * 1, the same column; at x = 430 the result is 513 >> 8 = 2, a new column. The probe index is
   * not range-checked, so the level border has to be wall.
   */
  private void movePlayer()
    {
    int cellX = m_playerX >> 8;
    int cellY = m_playerY >> 8;
    int px = m_playerX;
    int py = m_playerY;
    int dx = (m_dx < 0) ? - DIRTY_MARGIN : DIRTY_MARGIN;
    int dy = (m_dy < 0) ? - DIRTY_MARGIN : DIRTY_MARGIN;
    int dcellX = (m_playerX + m_dx + dx) >> 8;
    int dcellY = (m_playerY + m_dy + dy) >> 8;
    // We've calculated the new cell, but can it move
    // there?
    byte newCell = m_cells[dcellX + dcellY * m_columns];
    // If we would move into a diagonal cell...
    if (cellX != dcellX && cellY != dcellY)
      {
      // On a diagonal wall, each component whose side neighbour is a wall is reversed, and a lone
      // corner reverses both; the ball does not move this tick.
      if (newCell == CELL_WALL)
        {
        // Bounce off whichever neighbouring walls block the move.
        boolean found = false;
        if (m_cells[cellX + dcellY * m_columns] == CELL_WALL)
          {
          m_dy = -m_dy;
          found = true;
          }
        if (m_cells[dcellX + cellY * m_columns] == CELL_WALL)
          {
          m_dx = -m_dx;
          found = true;
          }
        if (found == false)
          {
          m_dx = -m_dx;
          m_dy = -m_dy;
          }
        // Resetting the target to the current cell means the pickup check below looks at the
        // ball's own cell after a bounce.
        dcellX = cellX;
        dcellY = cellY;
        }
      else if (m_cells[cellX + dcellY * m_columns] == CELL_WALL &&
               m_cells[dcellX + cellY * m_columns] == CELL_WALL)
        {
        // Abort this move, move in the opposite direction.
        m_dx = -m_dx;
        m_dy = -m_dy;
        dcellX = cellX;
        dcellY = cellY;
        }
      else
        {
        // This move is ok.
        m_playerX += m_dx;
        m_playerY += m_dy;
        }
      }
    else if (cellX != dcellX && newCell == CELL_WALL)
      {
      m_dx = -m_dx;
      dcellX = cellX;
      dcellY = cellY;
      }
    else if (cellY != dcellY && newCell == CELL_WALL)
      {
      m_dy = -m_dy;
      dcellX = cellX;
      dcellY = cellY;
      }
    else
      {
      // This move is ok.
      m_playerX += m_dx;
      m_playerY += m_dy;
      }
    // Queues the cells swept between the old and the new position so the old dot is erased.
    markDirtyRect(m_playerX, m_playerY, px, py);
    // If we will encounter a non-space...
    switch (m_cells[dcellX + dcellY * m_columns])
      {
      // Each candy scores the level number. The last candy turns the exit wall into CELL_EXIT and
      // queues it; the candy cell is then cleared so it is taken only once.
      case CELL_CANDY:
        m_state = STATE_CANDY_TAKEN;
        m_candyCount--;
        m_score += m_level;
        m_dirtyFlags |= DIRTY_SCORE;
        if (m_candyCount == 0)
          {
          setCell(m_exitCol, m_exitRow, CELL_EXIT);
          m_dirtyCells[m_dirtyCount++] = cellIndex(m_exitCol, m_exitRow);
          m_sounds.playClip(m_sounds.SOUND_CHIME);
          }
        else
          m_sounds.playClip(m_sounds.SOUND_SELECT);
        setCell(dcellX, dcellY, CELL_EMPTY);
        break;
      case CELL_BOMB:
        m_state = STATE_BOMB_HIT;
        setCell(dcellX, dcellY, CELL_EMPTY);
        m_sounds.playClip(m_sounds.SOUND_MOVE);
        break;
      // The bonus is earned only without a lost life on this level: level 3 with 42 seconds left
      // adds 3 * 42 / 10 = 12.
      case CELL_EXIT:
        m_state = STATE_EXITING;
        if (!m_hitFlag)
          {
          m_score += m_level * m_timeLeft / 10;
          m_dirtyFlags |= DIRTY_SCORE;
          }
        break;
      }
    m_dirtyFlags |= DIRTY_PLAYER_PIXELS | DIRTY_CELLS;
    }

  /**
   * The array is indexed by cell code. The empty cell is a generated white 6x6 image, and the exit
   * slot stays null so paint draws it with the sprites.
   */
  private void loadImages() throws Exception
    {
    m_images = new Image[5];
    m_images[CELL_EMPTY] = Image.createImage(CELL_PIXELS, CELL_PIXELS);
    Graphics g = m_images[CELL_EMPTY].getGraphics();
    g.setColor(WHITE);
    g.fillRect(ORIGIN, ORIGIN, CELL_PIXELS, CELL_PIXELS);
    m_images[CELL_WALL] = Image.createImage("/wall.png");
    m_images[CELL_CANDY] = Image.createImage("/candy.png");
    m_images[CELL_BOMB] = Image.createImage("/bomb.png");
    m_images[CELL_EXIT] = null;  // Done directly.
    m_sprites = new Sprites();
    }

  /**
   * The box is the text width plus 4 pixels on each side, centred and raised 5 pixels: for text 40
   * wide on a 96-pixel screen, width = 48 and x = 24. A black copy offset one pixel down and right
   * forms a shadow under the outlined white box.
   */
  private void drawMessage(Graphics graphics, DirectGraphics dg, String message)
    {
    final int BORDER_WIDTH = 4;
    final int INNER_BORDER_WIDTH = 1;
    final int FINAL_Y_OFFSET = 5;
    int width = TinyFont.getStringWidth(message) + BORDER_WIDTH * 2;
    int height = TinyFont.getLineHeight() + BORDER_WIDTH * 2;
    int x = (m_width - width) / 2;
    int y = (m_height - height) / 2 - FINAL_Y_OFFSET;
    int depth = 1;
    graphics.setColor(BLACK);
    graphics.fillRect(x + depth, y + depth, width, height);
    graphics.setColor(WHITE);
    graphics.fillRect(x - INNER_BORDER_WIDTH, y - INNER_BORDER_WIDTH, width, height);
    graphics.setColor(BLACK);
    graphics.drawRect(x - INNER_BORDER_WIDTH, y - INNER_BORDER_WIDTH, width, height);
    TinyFont.drawString(dg, message, x + BORDER_WIDTH, y + height - BORDER_WIDTH);
    }

  /**
   * key is compared with Canvas game-action codes. In READY any key starts play and forces a full
   * redraw, which covers the "PRESS KEY" box; during play, FIRE drops a wall and the arrows move
   * the cursor; other states ignore keys.
   */
  public void onKey(int key)
    {
    switch (m_state)
      {
      case STATE_READY:
        m_state = STATE_PLAYING;
        m_dirtyFlags |= DIRTY_FULL | DIRTY_PLAYER_PIXELS | DIRTY_CURSOR_CELL;
        break;
      case STATE_PLAYING:
      case STATE_CANDY_TAKEN:
        switch (key)
          {
          case Canvas.FIRE:
            markCurrentCell();
            break;
          case Canvas.UP:
            move(MOVE_UP);
            break;
          case Canvas.DOWN:
            move(MOVE_DOWN);
            break;
          case Canvas.LEFT:
            move(MOVE_LEFT);
            break;
          case Canvas.RIGHT:
            move(MOVE_RIGHT);
            break;
          }
        break;
      }
    }
  }

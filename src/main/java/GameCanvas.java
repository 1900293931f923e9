/*
 * Drives a small state machine that draws every screen except the menu. The states are splash
 * images, gameplay, a minimap, game over and a high-score list. A worker thread calls repaint and
 * serviceRepaints about every 100 ms, and paint advances the current state by one frame. setState
 * resets the per-state counters and loads or unloads resource packs at each change. Key handlers
 * change the state, steer the player, or scroll the score list. While in gameplay, paint also runs
 * the game update: it moves entities, draws the tile window and HUD, and then commits the moves.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable, GameTables
{
  public MainMenu mainMenu;
  public Game game;
  public Listener effects;
  public String message;
  public int messageTimer;
  public Font font;
  public int fontHeight;
  public int gameAction;
  public int keyCode;
  public int[] digitWidths;
  public int screenWidth;
  public int screenHeight;
  public Thread thread;
  /**
   * 1–3 are the splash screens, 4 is the menu (not repainted here), 5 is gameplay, 6 is the
   * minimap, 7 is game over, 8 is the high-score list, and 0 is used only before the first
   * setState.
   */
  public int state;
  public int previousState;
  /**
   * Frames painted in the current state, counting from 0. setState stores -1 so the first paint
   * brings it to 0.
   */
  public long stateTicks;
  public long frameCounter;
  /**
   * Toggles between 0 and 1 to pick alternate tile and sprite frames; its rate differs by state.
   */
  public int blinkPhase;
  public int stateFrame;
  /**
   * Top-left tile of the visible window, which is 6 columns by 8 rows. updateCamera sets it, and
   * the tile, sprite and badge drawing all subtract it as pixels.
   */
  public int mapTop;
  public int mapLeft;
  public long startTime;
  public int backgroundColor;
  /**
   * On the minimap this alternates between 255 and 16777215, so the player dot and the background
   * toggle happen on alternate frames.
   */
  public int flashPhase;
  public int mapDrawX;
  public int mapDrawY;
  public String playerName;
  public byte monsterId;
  public byte floor;
  public int gold;
  public boolean won;
  public HighScores highScores;
  public int scrollOffset;
  /**
   * Index of the score just added, highlighted on the list; -1 means none.
   */
  public int newEntry;

  /**
   * Minimap colour per tile type. 16777215 (white) is not drawn, and -1 takes the blinking
   * backgroundColor.
   */
  private final static int[] palette;

  
  public GameCanvas(MainMenu mainMenu) {
    this.startTime = System.currentTimeMillis();
    this.backgroundColor = 0;
    this.flashPhase = 0;
    this.scrollOffset = 0;
    this.newEntry = -1;
    this.mainMenu = mainMenu;
    this.effects = new EffectPlayer(this.mainMenu.optionsMenu);
    this.digitWidths = new int[10];
    this.screenWidth = this.getWidth();
    this.screenHeight = this.getHeight();
    this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    this.fontHeight = this.font.getHeight();
    // Centres the 96×96 minimap, which is 48 tiles at 2 px each.
    this.mapDrawX = this.getWidth() - 96 >> 1;
    this.mapDrawY = this.getHeight() - 96 >> 1;
    this.state = 0;
    // Because state is 0 here, setState treats this as leaving state 0 and shows the canvas.
    this.setState(1);
    this.thread = new Thread(this);
    this.thread.start();
  }
  
  /**
   * Each pass paints one frame unless the menu is up, then spins until at least 100 ms have passed
   * since the pass began, which gives roughly ten frames a second.
   */
  public void run() {
    this.frameCounter = -1L;
    while (this.thread != null) {
      long currentTimeMillis = System.currentTimeMillis();
      if (this.state != 4) {
        try {
          this.repaint();
          this.serviceRepaints();
        } catch (Throwable err) {
          err.printStackTrace();
        }
      }
      do {
        Thread.yield();
      } while (System.currentTimeMillis() < currentTimeMillis + 100L);
      ++this.frameCounter;
    }
  }
  
  /**
   * Clears the counters, so each state's stateTicks == 0 branch runs once on its first frame.
   * Entering the menu drops packs 0–12 and rebuilds it. Leaving the menu or the initial state puts
   * this canvas back on screen.
   */
  public void setState(int newState) {
    this.previousState = this.state;
    this.state = newState;
    this.stateTicks = -1L;
    this.stateFrame = 0;
    this.blinkPhase = 0;
    if (newState == 4) {
      ResourceStore.unloadRange(0, 12);
      this.mainMenu.buildMenu();
    }
    else if (this.previousState == 4 || this.previousState == 0) {
      Midlet.show(this);
    }
  }
  
  public void paint(Graphics graphics) {
    // Frame logic advances only when paint runs on the loop thread; a paint called from any other
    // thread draws nothing.
    if (Thread.currentThread() != this.thread) {
      return;
    }
    ++this.stateTicks;
    switch (this.state) {
      case 1: {
        if (this.stateTicks == 0L) {
          ResourceStore.loadPak(0);
        }
        // Centres the splash image; after 16 frames it moves on. A key press in keyPressed can
        // skip ahead earlier.
        ResourceStore.drawImage(0, 0, graphics, this.screenWidth - ResourceStore.getImageWidth(0, 0) >> 1, this.screenHeight - ResourceStore.getImageHeight(0, 0) >> 1);
        if (this.stateTicks > 15L) {
          this.setState(2);
          break;
        }
        break;
      }
      case 2: {
        if (this.stateTicks == 0L) {
          ResourceStore.unload(0);
          ResourceStore.loadPak(1);
        }
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 128, 128);
        ResourceStore.drawImage(1, 0, graphics, this.screenWidth - ResourceStore.getImageWidth(1, 0) >> 1, this.screenHeight - ResourceStore.getImageHeight(1, 0) >> 1);
        if (this.stateTicks > 20L) {
          this.setState(3);
          break;
        }
        break;
      }
      case 3: {
        if (this.stateTicks == 0L) {
          ResourceStore.unload(1);
          ResourceStore.unload(5);
          ResourceStore.unload(12);
          ResourceStore.loadPak(2);
        }
        ResourceStore.drawImage(2, 0, graphics, 0, 0);
        // The third splash image stays up for 31 frames before handing over to the menu.
        if (this.stateTicks > 30L) {
          this.setState(4);
          break;
        }
        break;
      }
      case 5: {
        // On the first frame after coming from the menu, only a caption is drawn. If the game is
        // already flagged quitting, it is saved and dropped at once.
        if (this.stateTicks == 0L && this.previousState == 4) {
          if (this.game.quitting) {
            this.drawCaption(graphics, 13);
            this.game.saveGame();
            this.game = null;
            this.mainMenu.game = null;
            this.setState(4);
            break;
          }
          this.drawCaption(graphics, 12);
          break;
        }
        else {
          // Heavy loading waits until the second frame, so the caption drawn on the first frame
          // shows during the load. Returning from the minimap leaves previousState as 6, so this
          // block is skipped.
          if (this.stateTicks == 1L && this.previousState == 4) {
            ResourceStore.unloadRange(0, 12);
            ResourceStore.loadPak(8);
            ResourceStore.loadPak(13);
            ResourceStore.loadPak(9);
            ResourceStore.loadPak(10);
            ResourceStore.loadPak(7);
            for (int index = 0; index < 10; ++index) {
              this.digitWidths[index] = ResourceStore.getImageWidth(8, index);
            }
          }
          // Game logic runs before drawing: level change, player movement and attack, then entity
          // updates. The moves are committed only after the frame is drawn.
          if (this.game.descending) {
            this.game.nextLevel();
          }
          this.game.player.updateMovement();
          this.game.player.updateAttack();
          this.game.dungeon.updateEntities();
          // Columns start at -4, so six 16-px tiles cover x -4..91 and leave room for the HUD from
          // x 88.
          int screenX = -4;
          int screenY = 0;
          for (int row = 0; row < 8; ++row) {
            for (int col = 0; col < 6; ++col) {
            	
              int highlight = 0;
              int overlay = 0;
              byte tile = this.game.dungeon.grid[this.mapLeft + col][this.mapTop + row];
              int tileIndex;
              // Bit 0x80 marks an unexplored cell, which is drawn as tile 0.
              if ((tile & 0x80) != 0x0) {
                tileIndex = 0;
              }
              else {
                if ((GameTables.tileFlags[tile] & 0x20) != 0x0 && this.blinkPhase == 1) {
                  highlight = 1;
                }
                // Flag 0x10 tiles are drawn on top of the dungeon's default floor tile. Flag 0x20
                // tiles use the next strip column on odd blink frames.
                if ((GameTables.tileFlags[tile] & 0x10) != 0x0) {
                  overlay = 1;
                  tileIndex = this.game.dungeon.defaultType;
                }
                else {
                  tileIndex = tile;
                  if (highlight != 0) {
                    ++tileIndex;
                  }
                }
              }
              // The tile sheet is one horizontal strip: clipping to 16×16 and shifting the strip
              // left by tileIndex×16 shows one column. For example, tile 5 at col 2, row 1 clips
              // at (28,16) and draws the strip at x -52.
              graphics.setClip(screenX, screenY, 16, 16);
              // Player level 10 and up switches the tile strip from pack 15 to pack 10.
              if (this.game.player.level < 10) {
                ResourceStore.drawImage(15, 0, graphics, screenX - (tileIndex << 4), screenY);
              } else if (this.game.player.level >= 10) {
                  ResourceStore.drawImage(10, 0, graphics, screenX - (tileIndex << 4), screenY);
              }

              if (overlay != 0) {
                int overlayIndex = tile;
                if (highlight != 0) {
                  ++overlayIndex;
                }
                if (this.game.player.level < 10) {
                    ResourceStore.drawImage(15, 0, graphics, screenX - (overlayIndex << 4), screenY);
                 } else if (this.game.player.level >= 10) {
                        ResourceStore.drawImage(10, 0, graphics, screenX - (overlayIndex << 4), screenY);
                    }
              }
              screenX += 16;
            }
            screenX = -4;
            screenY += 16;
          }

          ++this.stateFrame;
          // Tile blinking flips every 2 frames.
          if (this.stateFrame >= 2) {
            this.stateFrame = 0;
            this.blinkPhase = 1 - this.blinkPhase;
          }
          final Vector entities = this.game.dungeon.entities;
          // camX = mapLeft*16 + 4, matching the -4 column offset.
          final int camX = (this.mapLeft << 4) + 4;
          final int camY = this.mapTop << 4;
          for (int idx = 0; idx < entities.size(); ++idx) {
            final Enemy enemy = (Enemy)entities.elementAt(idx);
            // Enemies in state 3 are never drawn; those in state 4 are drawn only while
            // hitTicks is above 0.
            if (enemy.state != 3 && (enemy.state != 4 || enemy.hitTicks > 0)) {
              // Actor positions are stored at 4 units per pixel, so >>2 gives pixels.
              int ex = enemy.posX >> 2;
              int ey = enemy.posY >> 2;
              // Only sprites overlapping the 96×128 view region (one tile of margin on the left
              // and top) are drawn. The badge call below runs for every entity either way.
              if (ex >= camX - 16 && ex < camX + 96 && ey >= camY - 16 && ey < camY + 128) {
                graphics.setClip(ex - camX, ey - camY, 16, 16);
                if (enemy.facingRight) {
                  // Sheet column comes from monsterData[kind][9] and row from the enemy state. The
                  // mirrored sheet is reversed, so its column is 22 minus that value.
                  ResourceStore.drawImageMirrored(12, 0, graphics, ex - camX - (22 - GameTables.monsterData[enemy.kind][9] << 4), ey - camY - (enemy.state << 4));
                }
                else {
                  ResourceStore.drawImage(12, 0, graphics, ex - camX - (GameTables.monsterData[enemy.kind][9] << 4), ey - camY - (enemy.state << 4));
                }
              }
            }
            drawDamageBadge(graphics, enemy);
          }
          final Creature player = this.game.player;
          final int px = player.posX >> 2;
          final int py = player.posY >> 2;
          // Player states 0–2 use 16-px frames from image 0. States 3 and up use 32-px frames from
          // image 1, centred by shifting 8 px, with row state−3.
          if (player.state < 3) {
            graphics.setClip(px - camX, py - camY, 16, 16);
            ResourceStore.drawImage(11, 0, graphics, px - camX - (player.direction << 4), py - camY - (player.state << 4));
          }
          else {
            graphics.setClip(px - camX - 8, py - camY - 8, 32, 32);
            ResourceStore.drawImage(11, 1, graphics, px - camX - 8 - (player.direction << 5), py - camY - 8 - (player.state - 3 << 5));
          }
          // Clip is reset so the badge, projectile and HUD are not cut to the last sprite cell.
          graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
          drawDamageBadge(graphics, player);
          if (player.projectile != null) {
            drawProjectile(player.projectile, graphics);
          }
          ResourceStore.drawImage(7, 0, graphics, 88, 0);
          graphics.setColor(14750497);
          graphics.fillArc(98, 9, 20, 20, 0, 360);
          graphics.setColor(0);
          // Covers the top 20−hp pixels of the 20-px disc. For example, hp 5 leaves only the
          // bottom 5 px coloured. The bomb gauge below works the same way with bombCount.
          graphics.fillRect(98, 9, 20, 20 - this.game.player.hp);
          graphics.setColor(6521191);
          graphics.drawArc(96, 7, 22, 22, 0, 360);
          graphics.setColor(984462);
          graphics.fillArc(97, 100, 20, 20, 0, 360);
          graphics.setColor(0);
          graphics.fillRect(97, 100, 20, 20 - this.game.player.bombCount);
          graphics.setColor(6521191);
          graphics.drawArc(96, 99, 22, 22, 0, 360);
          Image levelImage = null;
          Image goldImage = null;
          try {
            if (levelImage == null) {
              levelImage = Image.createImage("/level.png");
            }
            if (goldImage == null) {
              goldImage = Image.createImage("/gold.png");
            }
          }
          catch (IOException ex2) {}
          graphics.drawImage(levelImage, 93, 74, Graphics.TOP | Graphics.LEFT);
          // Level is shown one higher than the stored value, so stored 0 displays as 1.
          this.drawNumber(graphics, this.game.player.level + 1, 110, 75);
          graphics.drawImage(goldImage, 93, 83, Graphics.TOP | Graphics.LEFT);
          this.drawNumber(graphics, this.game.player.gold, 110, 84);
          // Committing moves and removing dead entities after drawing lets this frame show the
          // pre-move positions. Quitting is checked last, so the save sees the committed state.
          this.game.player.commitMove();
          this.game.dungeon.moveEntities();
          this.game.dungeon.removeDeadEntities();
          if (this.game.quitting) {
            this.game.saveGame();
            this.game = null;
            this.mainMenu.game = null;
            this.setState(4);
            break;
          }
          break;
        }
      }
      case 6: {
        // Draws the whole 48×48 grid at 2 px per cell, offset by mapDrawX/mapDrawY.
        for (int y = 0; y < 48; ++y) {
          for (int x = 0; x < 48; ++x) {
            final byte tile = this.game.dungeon.grid[x][y];
            final boolean unexplored = (tile & 0x80) != 0x0;
            final byte tileType = (byte)(tile & 0x7F);
            int color;
            if (unexplored) {
              color = 16777215;
            }
            else {
              color = GameCanvas.palette[tileType];
            }
            // A -1 palette entry takes backgroundColor, which toggles between 2162464 and white.
            // When it is white, those cells vanish on that frame.
            if (color == -1) {
              color = this.backgroundColor;
            }
            // White cells, including every unexplored one, are left undrawn.
            if (color != 16777215) {
              graphics.setColor(color);
              graphics.drawRect(this.mapDrawX + (x << 1), this.mapDrawY + (y << 1), 1, 1);
            }
          }
        }
        for (int idx = 0; idx < this.game.dungeon.entities.size(); ++idx) {
          final Enemy enemy = (Enemy)this.game.dungeon.entities.elementAt(idx);
          if (enemy.state != 3) {
            if (enemy.state == 4) {
              continue;
            }
            // posX >> 6 equals pixels >> 4, which is the tile the enemy's top-left corner is in.
            // Enemies on unexplored tiles, and those in states 3 and 4, are hidden.
            final int tx = enemy.posX >> 6;
            final int ty = enemy.posY >> 6;
            if ((this.game.dungeon.grid[tx][ty] & 0x80) != 0x0) {
              continue;
            }
            graphics.setColor(16711680);
            graphics.drawRect(this.mapDrawX + (tx << 1), this.mapDrawY + (ty << 1), 1, 1);
          }
        }
        // The player dot appears only on frames when flashPhase is 255. The cycle is 0→255 (toggle
        // background), then 255→white (draw dot), then back to 255 (toggle background), and so on.
        if (this.flashPhase == 255) {
          graphics.setColor(255);
          // Adding 8 px before >>4 picks the tile under the player's centre rather than its
          // top-left corner.
          graphics.drawRect(this.mapDrawX + ((this.game.player.posX >> 2) + 8 >> 4 << 1), this.mapDrawY + ((this.game.player.posY >> 2) + 8 >> 4 << 1), 1, 1);
        }
        if (this.flashPhase == 255) {
          this.flashPhase = 16777215;
          break;
        }
        this.flashPhase = 255;
        if (this.backgroundColor == 2162464) {
          this.backgroundColor = 16777215;
          break;
        }
        this.backgroundColor = 2162464;
        break;
      }
      case 7: {
        if (this.stateTicks == 0L) {
          // Packs 7–11, used for the HUD and sprites, are released and pack 3 is loaded for this
          // screen. Pack 12 stays, and the killer's sprite is drawn from it.
          ResourceStore.unloadRange(7, 11);
          ResourceStore.loadPak(3);
        }
        graphics.setColor(255, 0, 0);
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        graphics.setFont(font);
        if (won) {
			graphics.drawString(ResourceStore.getString(146), 20, 54, Graphics.BOTTOM | Graphics.LEFT);
		} else {
			graphics.drawString("你在第" + floor + "层", 20, 54, Graphics.BOTTOM | Graphics.LEFT);
		}
        String text;
        if (this.won) {
				text = ResourceStore.getString(147);
			} else {
				text = ResourceStore.getString(143) + ResourceStore.getString(93 + this.monsterId) + "杀死了！";
			}
        int stringWidth = font.stringWidth(text);
        graphics.drawString(text, 20, 74, Graphics.BOTTOM | Graphics.LEFT);
        graphics.setClip(20 + stringWidth + 5, 58, 16, 16);
        // The killer's sprite sits 5 px right of the text, and blinkPhase picks its row, which
        // flips every 3 frames.
        ResourceStore.drawImage(12, 0, graphics, 20 + stringWidth + 5 - (GameTables.monsterData[this.monsterId][9] << 4), 58 - (this.blinkPhase << 4));
        graphics.setClip(0, 0, this.getWidth(), this.getHeight());
        graphics.drawString(ResourceStore.getString(144) + this.gold + ResourceStore.getString(145), 20, 94, Graphics.BOTTOM | Graphics.LEFT);
        graphics.setColor(0);
        ++this.stateFrame;
        if (this.stateFrame >= 3) {
          this.stateFrame = 0;
          this.blinkPhase = 1 - this.blinkPhase;
          break;
        }
        break;
      }
      case 8: {
        // Up to 5 entries from scrollOffset, two lines each; the entry at newEntry is yellow.
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        graphics.setFont(this.font);
        // Five entries share the screen height; each uses two font lines, name and score, then
        // floor and monster.
        final int entryHeight = this.screenHeight / 5;
        for (int idx = this.scrollOffset; idx < this.scrollOffset + 5 && idx < this.highScores.count; ++idx) {
          final int y = (idx - this.scrollOffset) * entryHeight;
          graphics.setColor(idx == this.newEntry ? 16776960 : 16777215);
          graphics.drawString((idx + 1) + ". " + this.highScores.names[idx], 2, y, Graphics.TOP | Graphics.LEFT);
          graphics.drawString(String.valueOf(this.highScores.scores[idx]), 126, y, Graphics.TOP | Graphics.RIGHT);
          // A negative monster id, stored for a win, leaves the monster name blank.
          graphics.drawString("第" + this.highScores.floors[idx] + "层 " + (this.highScores.monsters[idx] < 0 ? "" : ResourceStore.getString(93 + this.highScores.monsters[idx])), 14, y + this.fontHeight, Graphics.TOP | Graphics.LEFT);
        }
        break;
      }
      default:
        break;
    }
    // Drawn after every state, for messageTimer frames, and counted down by one per paint.
    if (this.messageTimer > 0) {
      final int x = 92;
      final int y = 46;
      graphics.setColor(16777215);
      graphics.setFont(this.font);
      graphics.drawString(this.message, x, y, Graphics.TOP | Graphics.LEFT);
      --this.messageTimer;
    }
  }
  
  /**
   * Shows actor.hitDamage in a badge while hitTicks is above 0, counting down once per draw.
   * The badge frame goes by value: 1 uses frame 2, up to 9 uses 3, 10-19 uses 4, anything higher
   * uses 5.
   */
  private void drawDamageBadge(Graphics graphics, Actor actor) {
    if (actor.hitTicks > 0) {
      final int tagFrame = (actor.hitDamage == 1) ? 2 : (
        (actor.hitDamage <= 9) ? 3 : (
        (actor.hitDamage <= 19) ? 4 : 5));
      final int tagWidth = ResourceStore.getImageWidth(9, tagFrame);
      // Centres the badge on the actor's 16-px cell. The -4 matches the tile column offset.
      final int tagX = (actor.posX >> 2) + (16 - tagWidth >> 1) - (this.mapLeft << 4) + 1 - 4;
      final int tagY = (actor.posY >> 2) + (16 - ResourceStore.getImageHeight(9, tagFrame) >> 1) - (this.mapTop << 4);
      ResourceStore.drawImage(9, tagFrame, graphics, tagX, tagY);
      this.drawNumber(graphics, actor.hitDamage, tagX + tagWidth - 4, tagY + 3);
      --actor.hitTicks;
    }
  }
  
  /**
   * Armour column 4, an arrow, draws a 5-px line from the base point. A bomb swaps between
   * frames 0 and 1 of pack 9 every 2 draws.
   */
  private void drawProjectile(Projectile projectile, Graphics graphics)
  {
    // Projectile positions are used as pixels directly, unlike actor positions, which are shifted
    // right by 2.
    int baseX = projectile.posX - (this.mapLeft << 4);
    final int baseY = projectile.posY - (this.mapTop << 4);
    int targetX = -1;
    int targetY = -1;
    // The line ends 5 px from the base in the projectile's direction: 0 is +y, 1 is -x, 2 is -y
    // and 3 is +x. Any other direction leaves the end at (-1,-1).
    if (projectile.armorColumn == 4) {
      switch (projectile.direction) {
        case 0: {
          targetX = baseX;
          targetY = baseY + 6 - 1;
          break;
        }
        case 1: {
          targetX = baseX - 6 + 1;
          targetY = baseY;
          break;
        }
        case 2: {
          targetX = baseX;
          targetY = baseY - 6 + 1;
          break;
        }
        case 3: {
          targetX = baseX + 6 - 1;
          targetY = baseY;
          break;
        }
        default:
      }
      graphics.setColor(0);
      graphics.drawLine(baseX - 4, baseY, targetX - 4, targetY);
    }
    else {
      // Draws the current bomb frame centred on the base point, using the size of frame 0.
      ResourceStore.drawImage(9, projectile.frame, graphics, baseX - 4 - (ResourceStore.getImageWidth(9, 0) >> 1), baseY - (ResourceStore.getImageHeight(9, 0) >> 1));
      --projectile.frameTicks;
      if (projectile.frameTicks <= 0) {
        projectile.frame = 1 - projectile.frame;
        projectile.frameTicks = 2;
      }
    }
  }
  
  /**
   * Draws a full-screen black backdrop, the pack 6 panel centred, and string textId centred 8 px
   * into the panel. Pack 6 is loaded and unloaded on every call.
   */
  private final void drawCaption(Graphics graphics, int textId) {
    graphics.setColor(0);
    graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
    ResourceStore.loadPak(6);
    final int x = this.screenWidth - ResourceStore.getImageWidth(6, 0) >> 1;
    final int y = this.screenHeight - ResourceStore.getImageHeight(6, 0) >> 1;
    ResourceStore.drawImage(6, 0, graphics, x, y);
    graphics.setColor(16777215);
    graphics.setFont(this.font);
    graphics.drawString(ResourceStore.getString(textId), this.screenWidth >> 1, y + 8, Graphics.TOP | Graphics.HCENTER);
    ResourceStore.unload(6);
  }
  
  public void keyPressed(int key) {
    // During gameplay, pressing the same key again before keyReleased clears keyCode is ignored,
    // except while previousState is still the menu.
    if (this.keyCode == key && this.state == 5 && this.previousState != 4) {
      return;
    }
    this.keyCode = key;
    this.gameAction = this.getGameAction(key);
    switch (this.state) {
      case 1: {
        this.setState(2);
        break;
      }
      case 2: {
        this.setState(3);
        break;
      }
      case 3: {
        this.setState(4);
        break;
      }
      case 5: {
        // Key codes -6, -7 and -5 return to the menu. Saving happens only through the game's
        // quitting flag in paint.
        if (key == -6 || key == -7 || key == -5) {
          this.setState(4);
          break;
        }
        if (this.gameAction == LEFT) {
          this.game.player.setDirection((byte)3);
          break;
        }
        if (this.gameAction == RIGHT) {
          this.game.player.setDirection((byte)1);
          break;
        }
        if (this.gameAction == UP) {
          this.game.player.setDirection((byte)0);
          break;
        }
        if (this.gameAction == DOWN) {
          this.game.player.setDirection((byte)2);
          break;
        }
        // FIRE runs the player's terrain check, key 1 opens the minimap and key 7 toggles the
        // player mode.
        if (this.gameAction == FIRE) {
          this.game.player.checkTerrainEffects();
          break;
        }
        if (key == KEY_NUM1) {
          this.setState(6);
          break;
        }
        if (key == KEY_NUM7) {
          this.game.player.toggleMode();
          break;
        }
        break;
      }
      case 6: {
        this.setState(5);
        break;
      }
      case 7: {
        // Keys are ignored for the first 31 frames of the game-over screen, about three seconds.
        if (this.stateTicks <= 30L) {
          break;
        }
        // A win is recorded with monster -1, which the list shows without a killer name.
        byte monster = this.monsterId;
        if (this.won) {
          monster = -1;
        }
        try {
          this.highScores = new HighScores();
          this.newEntry = this.highScores.addScore(this.playerName, monster, this.floor, this.gold);
          // Only an entry below index 20 opens the list; otherwise, or if HighScores throws
          // IOException, control goes straight to the menu.
          if (this.newEntry < 20) {
            // Opens the list at the page that holds the new entry.
            this.scrollOffset = this.newEntry - this.newEntry % 5;
            this.setState(8);
            break;
          }
          this.setState(4);
          break;
        }
        catch (IOException ex) {
          this.setState(4);
          break;
        }
      }
      case 8: {
        // Scrolling moves in steps of 5 and keeps scrollOffset in 0..count-1. Any other key leaves
        // this screen.
        if (key == -2 || key == KEY_NUM8) {
          this.scrollOffset += 5;
          if (this.scrollOffset >= this.highScores.count) {
            this.scrollOffset -= 5;
          }
          return;
        }
        if (key == -1 || key == KEY_NUM2) {
          this.scrollOffset -= 5;
          if (this.scrollOffset < 0) {
            this.scrollOffset = 0;
          }
          return;
        }
        // Reached from game over, this returns to the title image (state 3), which then leads to
        // the menu. Otherwise it goes straight to the menu.
        if (this.previousState == 7) {
          this.setState(3);
          break;
        }
        this.setState(4);
        break;
      }
      default:
    }
  }
  
  /**
   * Releasing a direction key during gameplay resets the player's state. Clearing keyCode lets the
   * next press of the same key pass the repeat filter.
   */
  public void keyReleased(int key) {
    if (this.state == 5) {
      final int gameAction = this.getGameAction(key);
      if (gameAction == LEFT || gameAction == RIGHT || gameAction == UP || gameAction == DOWN) {
        this.game.player.resetState();
      }
    }
    this.gameAction = 0;
    this.keyCode = 0;
  }
  
  /**
   * duration is counted in painted frames, so 10 is about one second.
   */
  public void showMessage(String message, int duration) {
    this.message = message;
    this.messageTimer = duration;
  }
  
  /**
   * Shifts the tile window when the player comes within 14 px of an edge of the 96×128 area. It
   * jumps the window so the player lands a few tiles inside rather than scrolling one tile at a
   * time.
   */
  public void updateCamera() {
    final int playerX = this.game.player.posX >> 2;
    final int playerY = this.game.player.posY >> 2;
    final int relX = playerX - (this.mapLeft << 4);
    final int relY = playerY - (this.mapTop << 4);
    // For example, player y 280 (tile 17) with mapTop 17 gives relY 8 ≤ 14, so mapTop becomes 17−5
    // = 12.
    if (relY <= 14) {
      this.mapTop = (playerY >> 4) - 8 + 1 + 2;
    }
    else if (relY + 16 > 114) {
      this.mapTop = (playerY >> 4) - 2;
    }
    if (relX <= 14) {
      this.mapLeft = (playerX >> 4) - 6 + 1 + 2;
    }
    if (relX + 16 > 82) {
      this.mapLeft = (playerX >> 4) - 2;
    }
    // Clamps keep the 6×8 window inside the 48×48 grid: mapLeft stays in 0..42 and mapTop in
    // 0..40.
    if (this.mapLeft < 0) {
      this.mapLeft = 0;
    }
    if (this.mapLeft > 42) {
      this.mapLeft = 42;
    }
    if (this.mapTop < 0) {
      this.mapTop = 0;
    }
    if (this.mapTop > 40) {
      this.mapTop = 40;
    }
  }
  
  /**
   * Right-aligns value with its last digit ending at x, drawing digits from least significant
   * leftward with 1 px gaps. For 305, the digit 5 is drawn first, then 0, then 3. A value of 0
   * still draws one digit.
   */
  private final void drawNumber(Graphics graphics, int value, int x, int y) {
    int rest = value;
    do {
      final int digit = rest % 10;
      final int width = this.digitWidths[digit];
      ResourceStore.drawImage(8, digit, graphics, x - width + 1, y);
      x = x - width - 1;
      rest /= 10;
    } while (rest > 0);
  }
  
  static {
    palette = new int[] { 16777215, 0, 0, 0, 0, 0, 16777215, 16777215, 0, 0, 0, 0, 0, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 14737408, 14737408, 16777215, 16777215, 16777215, 16777215, -1, 14737408, 14737408, 14737408, 14737408, 14737408, 14737408, 14737408, 14737408 };
  }
}

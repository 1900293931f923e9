/*
 * Holds a character's stats and runs its moves in the dungeon: walking, acting on the tiles in
 * front of or under it, swinging, shooting arrows, dropping bombs, picking up items and taking
 * damage. posX and posY are in quarter pixels, so >> 2 gives pixels, and tiles are 16 pixels wide,
 * so a further >> 4 gives grid cells. state and timer form one shared state machine. setDirection
 * starts the walk states 1 and 2, which updateMovement alternates, and checkTerrainEffects starts
 * the swing (3) or shot (5) states, which updateAttack counts back down to 0. The stream
 * constructor reads fields in exactly the order save writes them.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Creature extends Actor implements GameTables {
	public String name;
	public byte level;
	public int gold;
	public short maxHp;
	public short hp;
	public byte bombCount;
	public byte attack;
	public byte defense;
	public byte arrows;
	public byte armor;
	/**
	 * 0 when idle, 1 and 2 alternate while walking, 3 then 4 during a swing, and 5 after firing an
	 * arrow.
	 */
	public byte state;
	/**
	 * Ticks left before the current state advances.
	 */
	public byte timer;
	/**
	 * 0 swings at enemies, 1 fires arrows and 2 drops bombs; checkTerrainEffects acts on it and
	 * toggleMode changes it.
	 */
	public byte mode;
	/**
	 * Set once a swing has landed, so later ticks of the same swing do no more damage.
	 */
	public boolean attacked;

	public Creature(Game game) {
		super(game);

		level = 0;
		gold = 0;
		maxHp = 20;
		hp = maxHp;
		bombCount = 4;
		attack = 1;
		defense = 0;
		arrows = 0;
		armor = 0;
		speed = 12;
		direction = 1;
		state = 0;
		mode = 0;
		margin = 6;
	}

	public Creature(Game game, DataInputStream dataInputStream)
			throws IOException {
		super(game);

		name = dataInputStream.readUTF();
		level = dataInputStream.readByte();
		gold = dataInputStream.readInt();
		hp = dataInputStream.readShort();
		bombCount = dataInputStream.readByte();
		attack = dataInputStream.readByte();
		defense = dataInputStream.readByte();
		arrows = dataInputStream.readByte();
		armor = dataInputStream.readByte();
		speed = dataInputStream.readByte();
		posX = dataInputStream.readInt();
		posY = dataInputStream.readInt();
		direction = dataInputStream.readByte();
		// maxHp is not stored but rebuilt from level, so level 3 gives 20 + 21 = 41; hp is taken
		// as read and not clamped to it.
		maxHp = (short) (20 + level * 7);
		state = 0;
		mode = 0;
		margin = 6;
	}

	/**
	 * Must write the same fields in the same order the stream constructor reads them, or loading
	 * shifts every later field.
	 */
	public final void save(DataOutputStream dataOutputStream)
			throws IOException {
		dataOutputStream.writeUTF(name);
		dataOutputStream.writeByte(level);
		dataOutputStream.writeInt(gold);
		dataOutputStream.writeShort(hp);
		dataOutputStream.writeByte(bombCount);
		dataOutputStream.writeByte(attack);
		dataOutputStream.writeByte(defense);
		dataOutputStream.writeByte(arrows);
		dataOutputStream.writeByte(armor);
		dataOutputStream.writeByte(speed);
		dataOutputStream.writeInt(posX);
		dataOutputStream.writeInt(posY);
		dataOutputStream.writeByte(direction);
	}

	public final void setDirection(byte direction) {
		this.direction = direction;
		state = 1;
		timer = 2;
	}

	public final void resetState() {
		state = 0;
	}

	public final void updateMovement() {
		if (state != 1 && state != 2) {
			return;
		}
		moveAndCollide();
		timer--;
		if (timer <= 0) {
			// Equals 3 - state, so a walking state of 1 becomes 2 and 2 becomes 1, once every two
			// ticks.
			state = (byte) (1 + (1 - state + 1));
			timer = 2;
		}
		// The camera follows the position that moveAndCollide has just set.
		game.menu.gameCanvas.updateCamera();
		// A probe point in pixels, 16 above for direction 0, 16 left for 3, and 31 right or below
		// for 1 and 2; only directions 0 to 3 set it.
		int aheadX = -1;
		int aheadY = -1;
		switch (direction) {
		case 0:
			aheadX = posX >> 2;
			aheadY = (posY >> 2) - 16;
			break;
		case 1:
			aheadX = (posX >> 2) + 32 - 1;
			aheadY = posY >> 2;
			break;
		case 2:
			aheadX = posX >> 2;
			aheadY = (posY >> 2) + 32 - 1;
			break;
		case 3:
			aheadX = (posX >> 2) - 16;
			aheadY = posY >> 2;
			break;
		}

		// Pixels to grid cells, so a posX of 320 facing right gives pixel 80 + 31 = 111 and cell
		// 6.
		aheadX = aheadX >> 4;
		aheadY = aheadY >> 4;
		// When the cell ahead has bit 128 set, the cell one step back toward the creature is
		// found, and the room is cleared only if that cell lacks tileFlags bit 1.
		if ((game.dungeon.grid[aheadX][aheadY] & 128) != 0) {
			int backX = aheadX;
			int backY = aheadY;
			if (direction == 0) {
				backX = aheadX;
				backY = aheadY + 1;
			} else if (direction == 1) {
				backX = aheadX - 1;
				backY = aheadY;
			} else if (direction == 2) {
				backX = aheadX;
				backY = aheadY - 1;
			} else {
				backX = aheadX + 1;
				backY = aheadY;
			}
			if ((tileFlags[game.dungeon.grid[backX][backY]] & 1) != 0) {
				return;
			}
			game.dungeon.clearRoomAt(aheadX, aheadY);
		}
	}

	public final void onProbe(int firstX, int firstY, byte firstTile, int secondX,
			int secondY, byte secondTile) {
		// Bit 2 of tileFlags marks the tiles that applyItem may consume.
		boolean firstIsItem = (tileFlags[firstTile] & 2) != 0;
		boolean secondIsItem = (tileFlags[secondTile] & 2) != 0;

		int itemX = -1;
		int itemY = -1;
		byte item = -1;
		// Pick up whichever of the two touched tiles holds an item, the first one preferred
		if (firstIsItem) {
			itemX = firstX;
			itemY = firstY;
			item = firstTile;
		} else if (secondIsItem) {
			itemX = secondX;
			itemY = secondY;
			item = secondTile;
		}
		if (item < 0) {
			return;
		}
		if (applyItem(item)) {
			// The tile is replaced only when applyItem reports the item was used, so a refused
			// item stays on the floor.
			game.dungeon.grid[itemX][itemY] = game.dungeon.defaultType;
		}
	}

	/**
	 * Tries, in order, the two tiles just in front, then the four inset corners of the tile
	 * underfoot, and only if neither matches does it use the current mode to attack, shoot or
	 * bomb.
	 */
	public final void checkTerrainEffects() {
		int pixelX = posX >> 2;
		int pixelY = posY >> 2;
		int frontX1 = 0;
		int frontY1 = 0;
		int frontX2 = 0;
		int frontY2 = 0;
		if (direction == 0) {
			// (pixelX + 6) >> 4, since + binds tighter than >>. The two probes sit 6 pixels in from
			// each side of the 16-pixel body, and both must hit the same tile.
			frontX1 = pixelX + 6 >> 4;
			frontY1 = pixelY - 1 - 6 >> 4;
			frontX2 = pixelX + 16 - 1 - 6 >> 4;
			frontY2 = frontY1;
		} else if (direction == 1) {
			frontX1 = pixelX + 16 + 6 >> 4;
			frontY1 = pixelY + 6 >> 4;
			frontX2 = frontX1;
			frontY2 = pixelY + 16 - 1 - 6 >> 4;
		} else if (direction == 2) {
			frontX1 = pixelX + 6 >> 4;
			frontY1 = pixelY + 16 + 6 >> 4;
			frontX2 = pixelX + 16 - 1 - 6 >> 4;
			frontY2 = frontY1;
		} else {
			frontX1 = pixelX - 1 - 6 >> 4;
			frontY1 = pixelY + 6 >> 4;
			frontX2 = frontX1;
			frontY2 = pixelY + 16 - 1 - 6 >> 4;
		}
		// Only the first probe cell is rewritten, turning 6 into 7 or 8 back into 6.
		if (game.dungeon.grid[frontX1][frontY1] == 6
				&& game.dungeon.grid[frontX2][frontY2] == 6) {
			game.dungeon.grid[frontX1][frontY1] = 7;
			return;
		} else if (game.dungeon.grid[frontX1][frontY1] == 8
				&& game.dungeon.grid[frontX2][frontY2] == 8) {
			game.menu.gameCanvas.showMessage(ResourceStore.getString(140), 8);
			game.dungeon.grid[frontX1][frontY1] = 6;
			return;
		}

		// Four points 6 pixels in from each corner of the body; all four must lie on the same tile
		// type for it to count as stood on.
		int insetLeft = pixelX + 6 >> 4;
		int insetTop = pixelY + 6 >> 4;
		int insetRight = pixelX + 16 - 1 - 6 >> 4;
		int insetBottom = pixelY + 16 - 1 - 6 >> 4;
		if (game.dungeon.grid[insetLeft][insetTop] == 25
				&& game.dungeon.grid[insetLeft][insetBottom] == 25
				&& game.dungeon.grid[insetRight][insetTop] == 25
				&& game.dungeon.grid[insetRight][insetBottom] == 25) {
			game.descending = true;
			return;
		} else if (game.dungeon.grid[insetLeft][insetTop] == 19
				&& game.dungeon.grid[insetLeft][insetBottom] == 19
				&& game.dungeon.grid[insetRight][insetTop] == 19
				&& game.dungeon.grid[insetRight][insetBottom] == 19) {
			String message;
			if (hp < maxHp) {
				// Heals 1 + level / 2, so level 5 heals 3, capped at maxHp.
				hp = (short) (hp + (1 + (level >> 1)));
				if (hp > maxHp) {
					hp = maxHp;
				}
				message = ResourceStore.getString(92);
			} else {
				message = ResourceStore.getString(85);
			}
			game.menu.gameCanvas.showMessage(message, 8);

			return;
		}

		// A swing starts only from state 0, so a walk or swing already under way is not
		// interrupted.
		if (mode == 0) {
			if (state == 0) {
				state = 3;
				timer = 2;
				attacked = false;
			}
		} else if (mode == 1) {
			// At most one projectile exists at a time; a new one is refused until the old one is
			// cleared.
			if (projectile == null) {
				if (arrows > 0) {
					// Arrow damage comes from Dungeon.randomRange called with defense and twice
					// defense.
					int damage = Dungeon.randomRange(defense, defense << 1);
					projectile = new Projectile(this, pixelX
							+ shotOffsetX[direction], pixelY
							+ shotOffsetY[direction], direction, (byte) 6, (byte) 4,
							damage);
					arrows--;
					state = 5;
					timer = 4;
				} else {
					game.menu.gameCanvas.showMessage(ResourceStore
							.getString(137), 8);
				}
			}
		} else if (mode == 2) {
			if (projectile == null) {
				if (bombCount > 0) {
					// Reads as (level + 1) << 1, so level 2 calls randomRange(3, 6).
					int damage = Dungeon.randomRange(level + 1,
							level + 1 << 1);
					projectile = new Projectile(this, pixelX + 8, pixelY + 8,
							direction, (byte) 6, (byte) 5, damage);
					bombCount--;
					projectile.frame = 0;
					projectile.frameTicks = 2;
				} else {
					game.menu.gameCanvas.showMessage(ResourceStore
							.getString(138), 8);
				}
			}
		}
	}

	/**
	 * Returns whether the item was consumed, and always shows a message, even when a full stat
	 * refuses the item.
	 */
	public final boolean applyItem(byte itemType) {
		boolean used = false;
		// Any item type outside 26 to 33 shows this literal text and returns false.
		String message = "(else)";

		switch (itemType) {
		case 26: {
			// Level 1 calls randomRange(4, 10).
			int amount = Dungeon.randomRange(2 * (level + 1), 5 * (level + 1));
			gold += amount;
			used = true;
			message = ResourceStore.getString(84) + "\n"
					+ amount + "枚";
			break;
		}
		case 27:
			if (hp < maxHp) {
				hp = (short) (hp + Dungeon.randomRange(2 * (level + 1), 5 * (level + 1)));
				if (hp > maxHp) {
					hp = maxHp;
				}
				used = true;
				message = ResourceStore.getString(20);
			} else {
				message = ResourceStore.getString(85);
			}
			break;
		case 28:
			if (bombCount < 20) {
				int amount = Dungeon.randomRange(1, 4);
				bombCount += amount;
				if (bombCount > 20) {
					// Reports only what fit: 18 bombs plus a roll of 4 gives 22, so the amount
					// drops to 2 and bombCount to 20.
					amount -= bombCount - 20;
					bombCount = 20;
				}
				used = true;
				message = amount + ResourceStore.getString(21);
			} else {
				message = ResourceStore.getString(86);
			}
			break;
		case 29:
			if (attack < 20) {
				attack++;
				used = true;
				// Each attack level has its own message, so raising attack to 3 shows string 24.
				message = ResourceStore.getString(22 + attack - 1);
			} else {
				message = ResourceStore.getString(87);
			}
			break;
		case 30:
			if (defense < 20) {
				defense++;
				used = true;
				message = ResourceStore.getString(42 + defense - 1);
			} else {
				message = ResourceStore.getString(88);
			}
			break;
		case 31:
			if (arrows < 20) {
				int amount = Dungeon.randomRange(4, 8);
				arrows += amount;
				if (arrows > 20) {
					amount -= arrows - 20;
					arrows = 20;
				}
				used = true;
				message = amount + ResourceStore.getString(62);
			} else {
				message = ResourceStore.getString(89);
			}
			break;
		case 32:
			if (armor < 20) {
				armor++;
				used = true;
				message = ResourceStore.getString(63 + armor - 1);
			} else {
				message = ResourceStore.getString(90);
			}
			break;
		case 33:
			if (speed < 18) {
				speed++;
				used = true;
				message = ResourceStore.getString(83);
			} else {
				message = ResourceStore.getString(91);
			}
			break;
		}
		game.menu.gameCanvas.showMessage(message, 8);
		return used;
	}

	/**
	 * Advances any projectile on every call, then counts down the swing or shot. State 3 turns
	 * into 4 with a fresh timer, and states 4 and 5 return to 0 when their timer runs out.
	 */
	public final void updateAttack() {
		if (projectile != null) {
			projectile.advance();
		}
		if (state != 3 && state != 4 && state != 5) {
			return;
		}
		timer--;
		if (timer <= 0) {
			if (state != 3) {
				state = 0;
				return;
			}
			state = 4;
			timer = 2;
		}
		int hitX = posX >> 2;
		int hitY = posY >> 2;
		// The hit point lies 8 pixels past the facing edge, centred on it, so facing right from
		// pixel (80, 40) it is (103, 48).
		int reach = 8;
		switch (direction) {
		case 0:
			hitX += reach;
			hitY -= reach;
			break;
		case 1:
			hitX += reach + 15;
			hitY += reach;
			break;
		case 2:
			hitX += reach;
			hitY += reach + 15;
			break;
		case 3:
			hitX -= reach;
			hitY += reach;
			break;
		}

		// One pass may hit every enemy under the point; attacked then blocks later ticks of the
		// same swing. A shot (state 5) swings no sword.
		if (!attacked && state != 5) {
			int i = 0;
			while (i < game.dungeon.entities.size()) {
				// Every element of entities is cast to Enemy here.
				Enemy enemy = (Enemy) game.dungeon.entities.elementAt(i);
				// Enemies in state 3 or 4 are skipped and cannot be hit.
				if (enemy.state != 3 && enemy.state != 4) {
					int enemyX = enemy.posX >> 2;
					int enemyY = enemy.posY >> 2;
					if (hitX >= enemyX && hitX < enemyX + 16 && hitY >= enemyY
							&& hitY < enemyY + 16) {
						// Damage is attack plus randomRange(0, attack), narrowed to a byte.
						enemy.takeHit(
								(byte) (attack + Dungeon.randomRange(0, attack)),
								(byte) 3);
						attacked = true;
					}
				}
				i++;
			}
		}
	}

	public final void takeDamage(byte kind, int damage) {
		// Armor is subtracted and the result is floored at 0, so a blocked hit does nothing more
		// than reset hitDamage.
		int taken = damage - armor;
		if (taken < 0) {
			taken = 0;
		}

		// hitDamage and hitTicks keep the last hit shown for 5 ticks; damage 7 against armor 3
		// takes 4 hp.
		hp -= taken;
		hitDamage = taken;
		hitTicks = 5;
		if (taken > 0) {
			game.menu.gameCanvas.effects.vibrate(0);
		}
		// Death gives a long vibration and ends the game with the damage kind that caused it.
		if (hp <= 0) {
			game.menu.gameCanvas.effects.vibrate(1);
			game.finishGame(kind, false);
		}
	}

	public final void toggleMode() {
		// Cycles 0, 1, 2, 0. Mode 1 needs defense and arrows, and mode 2 needs bombs. Modes that
		// cannot be used are skipped, and mode 0 stays when nothing is usable.
		if (mode == 2 || (mode == 1 && bombCount <= 0)) {
			mode = 0;
			game.menu.gameCanvas.showMessage(ResourceStore
					.getString(135), 8);
		} else if (mode == 0 && defense > 0 && arrows > 0) {
			mode = 1;
			game.menu.gameCanvas.showMessage(ResourceStore
					.getString(134), 8);
		} else if (bombCount > 0 && ((mode == 0 && (defense <= 0 || arrows <= 0))
				|| mode == 1)) {
			mode = 2;
			game.menu
					.gameCanvas.showMessage(ResourceStore
							.getString(136), 8);
		}
	}
}

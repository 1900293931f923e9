import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Creature extends Actor implements GameTables {
	public String name;
	public byte level;
	public int experience;
	public short maxHp;
	public short hp;
	public byte bombCount;
	public byte attack;
	public byte defense;
	public byte ammo;
	public byte armor;
	public byte state;
	public byte timer;
	public byte mode;
	public boolean attacked;

	public Creature(Game game) {
		super(game);

		level = 0;
		experience = 0;
		maxHp = 20;
		hp = maxHp;
		bombCount = 4;
		attack = 1;
		defense = 0;
		ammo = 0;
		armor = 0;
		speed = 12;
		direction = 1;
		state = 0;
		mode = 0;
		margin = 6;
	}

	/**
	 * Fields are read in exactly the order save writes them, so the two must change together.
	 */
	public Creature(Game game, DataInputStream dataInputStream)
			throws IOException {
		super(game);

		name = dataInputStream.readUTF();
		level = dataInputStream.readByte();
		experience = dataInputStream.readInt();
		hp = dataInputStream.readShort();
		bombCount = dataInputStream.readByte();
		attack = dataInputStream.readByte();
		defense = dataInputStream.readByte();
		ammo = dataInputStream.readByte();
		armor = dataInputStream.readByte();
		speed = dataInputStream.readByte();
		posX = dataInputStream.readInt();
		posY = dataInputStream.readInt();
		direction = dataInputStream.readByte();
		// maxHp is never stored and is rebuilt from level, e.g. level 3 gives 20 + 21 = 41.
		maxHp = (short) (20 + level * 7);
		state = 0;
		mode = 0;
		margin = 6;
	}

	/**
	 * name must be set first, because writeUTF throws on null and the plain constructor leaves it
	 * null.
	 */
	public final void save(DataOutputStream dataOutputStream)
			throws IOException {
		dataOutputStream.writeUTF(name);
		dataOutputStream.writeByte(level);
		dataOutputStream.writeInt(experience);
		dataOutputStream.writeShort(hp);
		dataOutputStream.writeByte(bombCount);
		dataOutputStream.writeByte(attack);
		dataOutputStream.writeByte(defense);
		dataOutputStream.writeByte(ammo);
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
			// Alternates the walk state every two ticks: 1 becomes 2 and 2 becomes 1.
			state = (byte) (1 + (1 - state + 1));
			timer = 2;
		}
		game.menu.gameCanvas.updateCamera();
		int intX2 = -1;
		int intY2 = -1;
		switch (direction) {
		case 0:
			// Positions are in quarter pixels; >> 2 gives pixels, and the later >> 4 gives a
			// 16-pixel tile, e.g. posX 256 is pixel 64, tile 4.
			intX2 = posX >> 2;
			intY2 = (posY >> 2) - 16;
			break;
		case 1:
			intX2 = (posX >> 2) + 32 - 1;
			intY2 = posY >> 2;
			break;
		case 2:
			intX2 = posX >> 2;
			intY2 = (posY >> 2) + 32 - 1;
			break;
		case 3:
			intX2 = (posX >> 2) - 16;
			intY2 = posY >> 2;
			break;
		}

		intX2 = intX2 >> 4;
		intY2 = intY2 >> 4;
		// A tile with bit 128 is cleared unless the neighbour back toward the creature has
		// tileFlags bit 1.
		if ((game.dungeon.grid[intX2][intY2] & 128) != 0) {
			int intX3 = intX2;
			int intY3 = intY2;
			if (direction == 0) {
				intX3 = intX2;
				intY3 = intY2 + 1;
			} else if (direction == 1) {
				intX3 = intX2 - 1;
				intY3 = intY2;
			} else if (direction == 2) {
				intX3 = intX2;
				intY3 = intY2 - 1;
			} else {
				intX3 = intX2 + 1;
				intY3 = intY2;
			}
			if ((tileFlags[game.dungeon.grid[intX3][intY3]] & 1) != 0) {
				return;
			}
			game.dungeon.clearRoomAt(intX2, intY2);
		}
	}

	public final void onBlocked(int intX, int intY, byte intValue, int intX2,
			int intY2, byte intValue2) {
		boolean firstIsItem = (tileFlags[intValue] & 2) != 0;
		boolean secondIsItem = (tileFlags[intValue2] & 2) != 0;

		int intX3 = -1;
		int intY3 = -1;
		byte intValue3 = -1;
		// Pick up whichever of the two touched tiles holds an item, the first one preferred
		if (firstIsItem) {
			intX3 = intX;
			intY3 = intY;
			intValue3 = intValue;
		} else if (secondIsItem) {
			intX3 = intX2;
			intY3 = intY2;
			intValue3 = intValue2;
		}
		// Stays -1 only when neither tile has item bit 2.
		if (intValue3 < 0) {
			return;
		}
		if (applyItem(intValue3)) {
			// The tile is cleared only when applyItem used the item, so a refused pickup stays on
			// the map.
			game.dungeon.grid[intX3][intY3] = game.dungeon.defaultType;
		}
	}

	public final void checkTerrainEffects() {
		int intX = posX >> 2;
		int intY = posY >> 2;
		int intX2 = 0;
		int intY2 = 0;
		int intX3 = 0;
		int intY3 = 0;
		if (direction == 0) {
			// (intX + 6) >> 4, since + binds tighter than >>. The two probes sit 6 pixels in from
			// each side of the 16-pixel body, and both must hit the same tile.
			intX2 = intX + 6 >> 4;
			intY2 = intY - 1 - 6 >> 4;
			intX3 = intX + 16 - 1 - 6 >> 4;
			intY3 = intY2;
		} else if (direction == 1) {
			intX2 = intX + 16 + 6 >> 4;
			intY2 = intY + 6 >> 4;
			intX3 = intX2;
			intY3 = intY + 16 - 1 - 6 >> 4;
		} else if (direction == 2) {
			intX2 = intX + 6 >> 4;
			intY2 = intY + 16 + 6 >> 4;
			intX3 = intX + 16 - 1 - 6 >> 4;
			intY3 = intY2;
		} else {
			intX2 = intX - 1 - 6 >> 4;
			intY2 = intY + 6 >> 4;
			intX3 = intX2;
			intY3 = intY + 16 - 1 - 6 >> 4;
		}
		if (game.dungeon.grid[intX2][intY2] == 6
				&& game.dungeon.grid[intX3][intY3] == 6) {
			game.dungeon.grid[intX2][intY2] = 7;
			return;
		} else if (game.dungeon.grid[intX2][intY2] == 8
				&& game.dungeon.grid[intX3][intY3] == 8) {
			game.menu.gameCanvas.showMessage(ResourceStore.getString(140), 8);
			game.dungeon.grid[intX2][intY2] = 6;
			return;
		}

		// All four inset corners must share one tile, so standing half on it does nothing; pixel x
		// 40 spans columns 2 and 3.
		int intX4 = intX + 6 >> 4;
		int intY4 = intY + 6 >> 4;
		int intX5 = intX + 16 - 1 - 6 >> 4;
		int intY5 = intY + 16 - 1 - 6 >> 4;
		if (game.dungeon.grid[intX4][intY4] == 25
				&& game.dungeon.grid[intX4][intY5] == 25
				&& game.dungeon.grid[intX5][intY4] == 25
				&& game.dungeon.grid[intX5][intY5] == 25) {
			game.descending = true;
			return;
		} else if (game.dungeon.grid[intX4][intY4] == 19
				&& game.dungeon.grid[intX4][intY5] == 19
				&& game.dungeon.grid[intX5][intY4] == 19
				&& game.dungeon.grid[intX5][intY5] == 19) {
			String messageA;
			if (hp < maxHp) {
				// Heals 1 + level / 2 per call, so level 5 heals 3, capped at maxHp.
				hp = (short) (hp + (1 + (level >> 1)));
				if (hp > maxHp) {
					hp = maxHp;
				}
				messageA = ResourceStore.getString(92);
			} else {
				messageA = ResourceStore.getString(85);
			}
			game.menu.gameCanvas.showMessage(messageA, 8);

			return;
		}

		if (mode == 0) {
			if (state == 0) {
				state = 3;
				timer = 2;
				attacked = false;
			}
		} else if (mode == 1) {
			// Only one projectile may exist at a time; a new shot waits until the old one is gone.
			if (projectile == null) {
				if (ammo > 0) {
					int intA = Dungeon.randomRange(defense, defense << 1);
					projectile = new Projectile(this, intX
							+ offsets[direction], intY
							+ hitBoxes[direction], direction, (byte) 6, (byte) 4,
							intA);
					ammo--;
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
					// Shift binds looser than +, so the upper bound is (level + 1) * 2; at level 2
					// the bounds are 3 and 6.
					int intA = Dungeon.randomRange(level + 1,
							level + 1 << 1);
					projectile = new Projectile(this, intX + 8, intY + 8,
							direction, (byte) 6, (byte) 5, intA);
					bombCount--;
					projectile.lifeTicks = 0;
					projectile.spriteIndex = 2;
				} else {
					game.menu.gameCanvas.showMessage(ResourceStore
							.getString(138), 8);
				}
			}
		}
	}

	public final boolean applyItem(byte itemType) {
		boolean isNeedRemove = false;
		String message = "(else)";

		switch (itemType) {
		case 26: {
			int intA = Dungeon.randomRange(2 * (level + 1), 5 * (level + 1));
			experience += intA;
			isNeedRemove = true;
			message = String.valueOf(ResourceStore.getString(84)) + "\n"
					+ String.valueOf(intA) + "枚";
			break;
		}
		case 27:
			if (hp < maxHp) {
				hp = (short) (hp + Dungeon.randomRange(2 * (level + 1), 5 * (level + 1)));
				if (hp > maxHp) {
					hp = maxHp;
				}
				isNeedRemove = true;
				message = ResourceStore.getString(20);
			} else {
				message = ResourceStore.getString(85);
			}
			break;
		case 28:
			if (bombCount < 20) {
				int intA = Dungeon.randomRange(1, 4);
				bombCount += intA;
				if (bombCount > 20) {
					// Reports only what was actually added: 18 bombs plus 4 caps at 20 and reports
					// 2.
					intA -= bombCount - 20;
					bombCount = 20;
				}
				isNeedRemove = true;
				message = String
						.valueOf(String.valueOf(intA))
						+ String.valueOf(ResourceStore.getString(21));
			} else {
				message = ResourceStore.getString(86);
			}
			break;
		case 29:
			if (attack < 20) {
				attack++;
				isNeedRemove = true;
				// The message index follows the new value, so attack 2 through 20 uses strings 23
				// to 41.
				message = ResourceStore.getString(22 + attack - 1);
			} else {
				message = ResourceStore.getString(87);
			}
			break;
		case 30:
			if (defense < 20) {
				defense++;
				isNeedRemove = true;
				message = ResourceStore.getString(42 + defense - 1);
			} else {
				message = ResourceStore.getString(88);
			}
			break;
		case 31:
			if (ammo < 20) {
				int intA = Dungeon.randomRange(4, 8);
				ammo += intA;
				if (ammo > 20) {
					intA -= ammo - 20;
					ammo = 20;
				}
				isNeedRemove = true;
				message = String.valueOf(String.valueOf(intA))
						+ String.valueOf(ResourceStore.getString(62));
			} else {
				message = ResourceStore.getString(89);
			}
			break;
		case 32:
			if (armor < 20) {
				armor++;
				isNeedRemove = true;
				message = ResourceStore.getString(63 + armor - 1);
			} else {
				message = ResourceStore.getString(90);
			}
			break;
		case 33:
			if (speed < 18) {
				speed++;
				isNeedRemove = true;
				message = ResourceStore.getString(83);
			} else {
				message = ResourceStore.getString(91);
			}
			break;
		}
		// The message shows even when the pickup is refused or the type is unknown.
		game.menu.gameCanvas.showMessage(message, 8);
		return isNeedRemove;
	}

	public final void updateAttack() {
		if (projectile != null) {
			projectile.advance();
		}
		if (state != 3 && state != 4 && state != 5) {
			return;
		}
		// State 3 lasts two ticks and then becomes 4 for two more; state 5 lasts four ticks. Each
		// then returns to 0.
		timer--;
		if (timer <= 0) {
			if (state != 3) {
				state = 0;
				return;
			}
			state = 4;
			timer = 2;
		}
		int intX = posX >> 2;
		int intY = posY >> 2;
		int margin = 8;
		switch (direction) {
		case 0:
			intX += margin;
			intY -= margin;
			break;
		case 1:
			intX += margin + 15;
			intY += margin;
			break;
		case 2:
			intX += margin;
			intY += margin + 15;
			break;
		case 3:
			intX -= margin;
			intY += margin;
			break;
		}

		// One pass may hit every enemy under the point; attacked then blocks later ticks of the
		// same swing. A shot (state 5) swings no sword.
		if (!attacked && state != 5) {
			int intYa = 0;
			while (intYa < game.dungeon.entities.size()) {
				Enemy enemy = (Enemy) game.dungeon.entities.elementAt(intYa);
				if (enemy.state != 3 && enemy.state != 4) {
					int intXB = enemy.posX >> 2;
					int intYB = enemy.posY >> 2;
					if (intX >= intXB && intX < intXB + 16 && intY >= intYB
							&& intY < intYB + 16) {
						enemy.takeHit(
								(byte) (attack + Dungeon.randomRange(0, attack)),
								(byte) 3);
						attacked = true;
					}
				}
				intYa++;
			}
		}
	}

	public final void takeDamage(byte intA, int intB) {
		// Armor is subtracted and the result is floored at 0, so a blocked hit does nothing more
		// than reset frameIndex.
		int intC = intB - armor;
		if (intC < 0) {
			intC = 0;
		}

		hp -= intC;
		frameIndex = intC;
		frameCounter = 5;
		if (intC > 0) {
			game.menu.gameCanvas.effects.vibrate(0);
		}
		if (hp <= 0) {
			game.menu.gameCanvas.effects.vibrate(1);
			game.finishGame(intA, false);
		}
	}

	public final void toggleMode() {
		// Cycles 0, 1, 2, 0. Mode 1 needs defense and ammo, and mode 2 needs bombs. Modes that
		// cannot be used are skipped, and mode 0 stays when nothing is usable.
		if (mode == 2 || (mode == 1 && bombCount <= 0)) {
			mode = 0;
			game.menu.gameCanvas.showMessage(ResourceStore
					.getString(135), 8);
		} else if (mode == 0 && defense > 0 && ammo > 0) {
			mode = 1;
			game.menu.gameCanvas.showMessage(ResourceStore
					.getString(134), 8);
		} else if (bombCount > 0 && ((mode == 0 && (defense <= 0 || ammo <= 0))
				|| mode == 1)) {
			mode = 2;
			game.menu
					.gameCanvas.showMessage(ResourceStore
							.getString(136), 8);
		}
	}
}

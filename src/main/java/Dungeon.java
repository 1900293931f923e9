import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

public class Dungeon implements GameTables
{
	public Game owner;
	private long seed;
	private byte level;
	public byte[][] grid;
	public byte startX; 
	public byte startY;
	
	public Vector entities = new Vector();
	
	/**
	 * Gate type maps in generate: -1 picks defaultType or 6 evenly, 0 gives defaultType, 1 gives
	 * 6, 2 gives 8.
	 */
	public static final byte[][] templates = { {2,2, 3,3, -1,1, 90,30},
											   {3,3, 4,4, -1,1, 100,40},
											   {5,5, 6,6, -1,1, 100,55},					
											   {1,4, 1,8, 1,1, 50,20},		//a line vertical wall projection
											   {4,1, 8,1, 1,1, 50,20},		//line horizontal wall projection
											   {2,2, 3,3, 0,-1, 90,30},
											   {3,3, 4,4, 0,-1, 100,40},
											   {5,5, 6,6, 0,-1, 100,50} 
											   }; // { min.width, min.height, max.width, max.height, gate type, gate length (-1 spans the shared side), populate with enemy chance, more tiles chance }
											   

	public static final byte[] bonusChances = { 0,5,5,5,10,10,10,15,15,15,20,20,20,20,25,25,25,25,30,30 };
	
	private Vector rooms = new Vector();
	public byte defaultType;
	
	public static Random random;
	
	public Dungeon(Game owner, byte level, long seed, DataInputStream input) throws IOException
	{
		this.owner = owner;
		this.level = level;
		this.seed = seed;
		// Gives 13 to 16; for example level 6 gives 13 + 2 = 15.
		defaultType = (byte) (13 + (this.level & 3));
		
		if (input != null)
		{
			long data;
			data = input.readLong();
			// The header must match the value save writes, or loading fails.
			if (data != 0x006745A2)
				throw new IOException();
			
			this.seed = input.readLong();
		}
		
		random = new Random(this.seed);
		
		// Generation must run before load, because load overwrites single tiles of the regenerated
		// grid and clears rooms by their generated bounds.
		generate();
		if (input != null)
			load(input);
	}
	
	public void load(DataInputStream input) throws IOException
	{
		entities = new Vector();
		int i;
		int count;
		Enemy enemy;
		
		count = input.readInt();
		for (i = 0; i < count; i++)
		{
			enemy = new Enemy(owner, input);
			entities.addElement(enemy);
		}
		
		count = input.readInt(); // tile changes total
		byte x, y, tile;
		for (i = 0; i < count; i++)
		{
			x = input.readByte();
			y = input.readByte();
			tile = input.readByte();
			
			grid[x][y] = tile; // load changes
		}

		count = input.readInt(); // changes for room-clearing
		for (i = 0; i < count; i++)
		{
			clearRoomAt(input.readByte(), input.readByte());
		}
	}
	
	public void save(DataOutputStream output) throws IOException
	{
		output.writeLong(0x006745A2);
		output.writeLong(this.seed);
		
		int i;
		Enemy enemy;

		output.writeInt(entities.size());
		for (i = 0; i < entities.size(); i++)
		{
			enemy = (Enemy) entities.elementAt(i);
			enemy.save(output);
		}
		
		Vector changes = new Vector();
		byte x, y;
		
		// Constructing this copy reseeds the shared static random and regenerates from the same
		// seed, so it reproduces the untouched layout to diff against; afterwards the random
		// sequence continues from the end of that regeneration.
		Dungeon untouched = new Dungeon(owner, level, this.seed, null);
		
		for (y = 0; y < 48; y++)
		{
			for (x = 0; x < 48; x++)
			{
				// The room bit is masked out of both sides so that cleared rooms are not saved as
				// tile changes; the stored byte keeps its current room bit.
				if ((byte) (untouched.grid[x][y] & ~0x80) != (byte) (grid[x][y] & ~0x80)) // (byte)... to take care of the tile-changing feature (while ignoring the room removal feature)
				{
					changes.addElement(new Byte(x));
					changes.addElement(new Byte(y));
					changes.addElement(new Byte(grid[x][y]));
				}
			}
		}
		
		// Each change is three bytes (x, y, tile), so this is the number of changes.
		output.writeInt(changes.size() / 3);
		for (i = 0; i < changes.size(); i++)
			output.writeByte(((Byte) changes.elementAt(i)).byteValue());
		
		int clearedCount = 0;
		byte[][] clearedRooms = new byte[rooms.size()][2];
		byte[] room;
		for (i = 0; i < rooms.size(); i++) // removed rooms
		{
			room = (byte[]) rooms.elementAt(i);
			// A room counts as cleared when its top-left interior tile has lost the room bit,
			// which clearRoomAt removes from the whole room.
			if ((grid[room[0]][room[1]] & (byte) 0x80) == 0) // if the room starting tile has been cleared
			{
				clearedRooms[clearedCount][0] = room[0];
				clearedRooms[clearedCount++][1] = room[1];
			}
		}
		output.writeInt(clearedCount);
		
		for (i = 0; i < clearedCount; i++)
		{
			output.writeByte(clearedRooms[i][0]); // room[0]
			output.writeByte(clearedRooms[i][1]); // room[1]
		}
	}
	
	private final void generate()
	{
		grid = new byte[48][48];
		int i, j;
		for (i = 0; i < 48; i++)
		{
			for (j = 0; j < 48; j++)
			{
				grid[j][i] = 0;
			}
		}
		
		int startWidth = randomRange(4, 8);
		int startHeight = randomRange(4, 8);
		// Centres the first room on the 48x48 grid; a width of 7 gives x = 24 - 3 = 21, covering
		// columns 21 to 27.
		addRoom(24  - (startWidth >> 1), 24 - (startHeight >> 1), startWidth, startHeight);
		i = 0;
		boolean canPlace;
		byte[] template; // room template
		byte[] sourceRoom; // room to pick a gate on and place from
		int roomChoice;
		int sourceRoomChoice;
		int roomStartX = 0, roomStartY = 0;
		int roomEndX = 0, roomEndY = 0;
		int roomWidth, roomHeight;
		// Failed placements still use up a step, so the room count can be lower than roomAttempts[level].
		while (i < GameTables.roomAttempts[level])
		{
			canPlace = true;
			roomChoice = randomRange(0, templates.length - 1);
			template = templates[roomChoice];
			sourceRoomChoice = randomRange(0, rooms.size() - 1);
			sourceRoom = (byte[]) rooms.elementAt(sourceRoomChoice);
			roomStartX = roomStartY = roomEndX = roomEndY = 0;
			int whichSide = randomRange(0,3), xLength = 0, yLength = 0, checkX = 0, checkY = 0;
			byte gateType;
			int gateLength = template[5];
			gateType = template[4];
			roomWidth = randomRange(template[0], template[2]);
			roomHeight = randomRange(template[1], template[3]);

			switch (whichSide)
			{
				case 0: // top
					roomEndX = randomRange(sourceRoom[0], sourceRoom[0] + sourceRoom[2] - 1);
					// The gate sits on the source room's wall row; the new room's own wall shares
					// that row, which is why the check area below leaves it out.
					roomEndY = sourceRoom[1] - 1;
					roomStartX = randomRange(roomEndX - roomWidth + 1, roomEndX);
					roomStartY = roomEndY - roomHeight;
					// Here the new room is no wider than the source, and the gate starts at the
					// room's left edge and spans its whole width, staying within the source's
					// wall.
					if (gateLength == -1) // choose a place linearly instead of dimension-ly
					{
						roomWidth = randomRange(Math.min(template[0], sourceRoom[2]), Math.min(template[2], sourceRoom[2]));
						roomStartX = randomRange(sourceRoom[0], sourceRoom[0] + sourceRoom[2] - roomWidth);
						gateLength = roomWidth;
						roomEndX = roomStartX;
					}
					checkX = roomStartX - 1;
					checkY = roomStartY - 1;
					xLength = roomWidth + 2;
					yLength = roomHeight + 1;
					break;
					
				case 1: // right
					roomEndX = sourceRoom[0] + sourceRoom[2];
					roomEndY = randomRange(sourceRoom[1], sourceRoom[1] + sourceRoom[3] - 1);
					roomStartX = roomEndX + 1;
					roomStartY = randomRange(roomEndY - roomHeight + 1, roomEndY);
					if (gateLength == -1) // choose a place linearly instead of dimension-ly
					{
						roomHeight = randomRange(Math.min(template[1], sourceRoom[3]), Math.min(template[3], sourceRoom[3]));
						roomStartY = randomRange(sourceRoom[1], sourceRoom[1] + sourceRoom[3] - roomHeight);
						gateLength = roomHeight;
						roomEndY = roomStartY;
					}
					checkX = roomStartX;
					checkY = roomStartY - 1;
					xLength = roomWidth + 1;
					yLength = roomHeight + 2;
					break;
				
				case 2: // bottom
					roomEndX = randomRange(sourceRoom[0], sourceRoom[0] + sourceRoom[2] - 1);
					roomEndY = sourceRoom[1] + sourceRoom[3];
					roomStartX = randomRange(roomEndX - roomWidth + 1, roomEndX);
					roomStartY = roomEndY + 1;
					if (gateLength == -1) // choose a place linearly instead of dimension-ly
					{
						roomWidth = randomRange(Math.min(template[0], sourceRoom[2]), Math.min(template[2], sourceRoom[2]));
						roomStartX = randomRange(sourceRoom[0], sourceRoom[0] + sourceRoom[2] - roomWidth);
						gateLength = roomWidth;
						roomEndX = roomStartX;
					}
					checkX = roomStartX - 1;
					checkY = roomStartY;
					xLength = roomWidth + 2;
					yLength = roomHeight + 1;
					break;
					
				case 3: // left
					roomEndX = sourceRoom[0] - 1;
					roomEndY = randomRange(sourceRoom[1], sourceRoom[1] + sourceRoom[3] - 1);
					roomStartX = roomEndX - roomWidth;
					roomStartY = randomRange(roomEndY - roomHeight + 1, roomEndY);
					if (gateLength == -1) // choose a place linearly instead of dimension-ly
					{
						roomHeight = randomRange(Math.min(template[1], sourceRoom[3]), Math.min(template[3], sourceRoom[3]));
						roomStartY = randomRange(sourceRoom[1], sourceRoom[1] + sourceRoom[3] - roomHeight);
						gateLength = roomHeight;
						roomEndY = roomStartY;
					}
					checkX = roomStartX - 1;
					checkY = roomStartY - 1;
					xLength = roomWidth + 1;
					yLength = roomHeight + 2;
					break;
			}
			
			// the new room and its walls must lie inside the map on free tiles
			for (j = checkY; j < checkY + yLength; j++)
			{
				for (int k = checkX; k < checkX + xLength; k++)
				{
					// Any nonzero tile, ignoring the room bit, blocks placement, so walls of
					// existing rooms cannot be overlapped except the shared one.
					if (k < 0 || k >= 48 || j < 0 || j >= 48 || (grid[k][j] & ~0x80) != 0)
						canPlace = false;
				}
			}
			
			if (canPlace)
			{
				int addedRoom = addRoom(roomStartX, roomStartY, roomWidth, roomHeight);
				
				// The bonus gate type 8 only replaces one-tile gates; bonusChances is indexed by
				// level, so level must be 0 to 19.
				if (randomRange(0,99) < bonusChances[level] && gateLength == 1)
				{
					gateType = 8;
				}
				else
				{
					switch (gateType)
					{
						case -1:
							if (randomRange(0,99) < 50) 
								gateType = defaultType;
							else 
								gateType = 6;
							break;
						
						case 0:
							gateType = defaultType;
							break;
							
						case 1:
							gateType = 6;
							break;
						
						case 2:
							gateType = 8;
							break;
					}
				}
				
				switch (whichSide)
				{
					case 0: // top
					case 2: // bottom
						for (int k = roomEndX; k < roomEndX + gateLength; k++)
						{
							grid[k][roomEndY] = (byte) (0x80 | gateType);
						}
						break;
					
					case 1: // right
					case 3: // left
						for (int k = roomEndY; k < roomEndY + gateLength; k++)
						{
							grid[roomEndX][k] = (byte) (0x80 | gateType);
						}
						break;
				}
				populateRoom(addedRoom, roomChoice);
			}
			
			i++;
		}
		// pick a random starting room, and a random starting cell in _that_ room:

		int startRoom, endRoom;
		byte[] roomChosen;
		boolean startHasEnemy;
		int tries = 0;
		
		do
		{
			startRoom = randomRange(0, rooms.size() - 1);
			endRoom = randomRange(0, rooms.size() - 1);
			startHasEnemy = ((byte[]) rooms.elementAt(startRoom))[4] == 1;
			tries++;
		} while ((startRoom == endRoom || startHasEnemy) && tries < rooms.size() * 2);
		
		if (startHasEnemy) 
			startRoom = 0;
		
		roomChosen = (byte[]) rooms.elementAt(startRoom);		
		
		startX = (byte) randomRange(roomChosen[0], roomChosen[0] + roomChosen[2] - 1);
		startY = (byte) randomRange(roomChosen[1], roomChosen[1] + roomChosen[3] - 1);
		
		if (level < 19)
		{
			roomChosen = (byte[]) rooms.elementAt(endRoom);
			int teleporterX = randomRange(roomChosen[0], roomChosen[0] + roomChosen[2] - 1);
			int teleporterY = randomRange(roomChosen[1], roomChosen[1] + roomChosen[3] - 1);
			grid[teleporterX][teleporterY] = (byte) 0x99;
		}
	}
	
	/**
	 * Marks interior and surrounding walls with the room bit 0x80; x - 1 to x + width and y - 1 to
	 * y + height must lie inside the grid. Returns the new room's index.
	 */
	private int addRoom(int x, int y, int width, int height)
	{
		grid[x - 1][y - 1] = (byte) 0x81; // top-left corner
		grid[x - 1][y + height] = (byte) 0x81; // bottom-left corner
		grid[x + width][y - 1] = (byte) 0x81; // top-right corner
		grid[x + width][y + height] = (byte) 0x81; // bottom-right corner
		
		for (int i = x; i < x + width; i++)
		{
			grid[i][y - 1] = (byte) (0x80 | pickPercentType()); // top wall
			grid[i][y + height] = (byte) (0x80 | pickPercentType()); // bottom wall
		}
		
		for (int j = y; j < y + height; j++)
		{
			grid[x - 1][j] = (byte) (0x80 | pickPercentType()); // left wall
			
			for (int i = x; i < x + width; i++)
				grid[i][j] = (byte) (0x80 | pickPermilType());
				
			grid[x + width][j] = (byte) (0x80 | pickPercentType()); // right wall
		}
		
		byte[] newRoom = new byte[5];
		newRoom[0] = (byte) x;
		newRoom[1] = (byte) y;
		newRoom[2] = (byte) width;
		newRoom[3] = (byte) height;
		newRoom[4] = 0;
		
		rooms.addElement(newRoom);
		rooms.trimToSize();
		
		return rooms.size() - 1;
	}
	
	/**
	 * Thresholds are cumulative out of 1000: for example 17 on 0..19 and 19 only on 40..41; rolls
	 * of 120 and above, 88%, give defaultType.
	 */
	private byte pickPermilType() // returns a type value that occurs at a minimum of 1/10 of a percent at a time (for main fill in a room)
	{
		int roll = randomRange(0, 999);
		
		for (int i = 0; i < permilWeights.length; i++)
		{
			if (roll < permilWeights[i][1])
				return (byte) permilWeights[i][0];
		}
		
		return defaultType;
	}
	
	public static final int[][] percentWeights = { { 2, 2 }, { 3, 10 }, { 4, 13 }, { 9, 16 }, { 11, 19 } }, permilWeights = { {17, 20}, { 18, 40 }, { 19, 42 }, { 21, 60 }, { 22, 80 }, { 23, 100 }, { 24, 120 } }; // chances in % and in 1 / 10 of a %
	
	/**
	 * Cumulative out of 100: type 2 on 0..1, 3 on 2..9, and so on; rolls of 19 and above, 81%,
	 * give 1.
	 */
	private byte pickPercentType() // returns a type value that occurs at 1 percent at a time (for the outlining of a room)
	{
		int roll = randomRange(0, 99);
		
		for (int i = 0; i < percentWeights.length; i++)
		{
			if (roll < percentWeights[i][1])
				return (byte) percentWeights[i][0];
		}
		
		return 1;
	}
	
	private final void populateRoom(int roomIndex, int roomTemplate)
	{
		byte[] room = (byte[]) rooms.elementAt(roomIndex); 
		// Repeats while the roll succeeds, so a 40% chance adds no tile 60% of the time, with no
		// upper bound on the count.
		while (randomRange(0,99) < templates[roomTemplate][7])
			placeItem(room[0], room[1], room[2], room[3], true);

		if (randomRange(0,99) < templates[roomTemplate][6])
		{
			spawnEnemy(room[0], room[1], room[2], room[3]);
			((byte[]) rooms.elementAt(roomIndex))[4] = 1; // holds an enemy, not used as the starting room
		}
	}
	
	private final void spawnEnemy(int spawnX, int spawnY, int w, int h)
	{
		int kind;

		if (level == 19 && entities.size() == 0) // if it's the final level and Kal has not been spawned yet...
		{
			kind = 40; // Kal's id
		}
		else
		{
			// the minimum choice is the first enemy with a level equal to or higher than the dungeon level
			byte minChoice = -1, maxChoice = -1;
			
			for (byte i = 0; i < 40; i++)
			{
				// minChoice and maxChoice stay -1 when no entry qualifies.
				if (minChoice < 0 && monsterData[i][0] >= level) 
					minChoice = i;
					
				if (monsterData[i][0] <= (level + 2))
					maxChoice = i;
			}
			
			kind = randomRange(minChoice, maxChoice);
		}		
		// Positions are in 1/64 of a tile; clearRoomAt shifts back by 6 to get tiles.
		int entityX = randomRange(spawnX, spawnX + w - 1) << 6;
		int entityY = randomRange(spawnY, spawnY + h - 1) << 6;
		Enemy enemy = new Enemy(owner, (byte) kind, entityX, entityY);
		entities.addElement(enemy);
		entities.trimToSize();
	}
	
	public final static byte[] itemThresholds = { 40,50,60,68,76,88,96,100 };
	
	public final void placeItem(int minX, int minY, int w, int h, boolean keepRoomBit) // doesn't need to check for borders
	{
		byte roll = (byte) randomRange(1, 100);
		int item;
		// Picks 26 plus the number of thresholds below the roll; a roll of 45 gives 27. The last
		// threshold is 100, so item never passes 33.
		for (item = 26; item <= 33; item++)
		{
			if (roll > itemThresholds[item - 26])
				continue;
			else
				break;
		}
		
		int x = randomRange(minX, minX + w - 1), y = randomRange(minY, minY + h - 1);
		grid[x][y] = (byte) item; 
		if (keepRoomBit)
			grid[x][y] |= (byte) 0x80; // re-set the room bit
	}
	
	public final void clearRoomAt(int x, int y)
	{
		int j;
		for (j = 0; j < rooms.size(); j++)
		{
			byte[] room = (byte[]) rooms.elementAt(j);
			// Only the first room containing the point is cleared; clearing also strips the room
			// bit from walls shared with neighbouring rooms.
			if (x >= room[0] && x < room[0] + room[2] && y >= room[1] && y < room[1] + room[3])
			{
				int left = room[0] - 1, right = room[0] + room[2];
				int top = room[1] - 1, bottom = room[1] + room[3];
				
				for (int yy = top; yy <= bottom; yy++)
				{
					for (int xx = left; xx <= right; xx++)
						grid[xx][yy] &= 0x7F; // 0x7F to remove the room bit, including the walls
				}

				for (int i = 0; i < entities.size(); i++)
				{
					Enemy enemy = (Enemy) entities.elementAt(i);
					int enemyX = enemy.posX>>6;
					int enemyY = enemy.posY>>6;
					
					// Only enemies in state 3 inside the room's interior are killed.
					if (enemyX >= room[0] && enemyX < room[0] + room[2] && enemyY >= room[1] && enemyY < room[1] + room[3] && enemy.state == 3)
					{
						enemy.die();
					}
				}
				
				return;
			}
		}
	}
	
	public final void removeDeadEntities()
	{
		// Walks backwards so removing an element does not skip the next one.
		for (int i = entities.size() - 1; i >= 0; i--)
		{
			Enemy enemy = (Enemy) entities.elementAt(i);
			
			if (enemy.state == 4)
			{
				if (enemy.hitTicks <= 0)
					entities.removeElementAt(i);
			}
		}
	}
	
	public void updateEntities()
	{
		for (int i = 0; i < entities.size(); i++)
		{
			Enemy enemy = (Enemy) entities.elementAt(i);
			
			if (enemy.state != 3 && enemy.state != 4)
				enemy.think();
		}
	}
	
	public void moveEntities()
	{
		for (int i = 0; i < entities.size(); i++)
		{
			Enemy enemy = (Enemy) entities.elementAt(i);
			
			if (enemy.state != 3 && enemy.state != 4 && enemy.moveDelay >= 0 && enemy.hitTicks >= 0)
				enemy.commitMove();
		}
	}
	
	public final static int randomRange(int min, int max)
	{
		// Both ends inclusive; randomRange(4, 8) yields 4 to 8. The shift keeps the value away
		// from Integer.MIN_VALUE, so abs is non-negative. max below min makes the modulus zero or
		// negative.
		return min + (Math.abs(Dungeon.random.nextInt() >> 5) % (max - min + 1));
	}
}

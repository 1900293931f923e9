/*
 * Represents one dungeon monster. Its stats come from the monsterData row chosen by kind. think()
 * picks a direction, moves, attacks the player and advances a two-frame animation, while takeHit()
 * applies weapon damage and handles death. An enemy is built either fresh from a kind and position
 * or from a stream written by save(), so both paths must keep the same field order. think() is
 * meant to run once per game tick, and cooldown, attackDelay and moveDelay are all counted in
 * those calls.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Enemy extends Actor implements GameTables
{
	/**
	 * Row index into monsterData, and also the offset from 93 for this kind's death message
	 * string.
	 */
	public byte kind;
	public byte health;
	/**
	 * think() toggles this between 0 and 1 every two calls; an attack sets 2 and a fatal hit sets
	 * 4.
	 */
	public byte state;
	/**
	 * 0 wanders at random and 3 chases the player; column 8 of monsterData decides how an enemy
	 * switches between them.
	 */
	public byte mode;
	
	/**
	 * All are counted in think() calls, and none of them is saved.
	 */
	public int moveDelay, cooldown, attackDelay;
	
	/**
	 * pendingDir is a chase direction being retried after a detour and turnDir is that detour; -1
	 * means none.
	 */
	public byte turnDir, pendingDir;
	public boolean facingRight;
	
	public Enemy( Game game, byte kind, int x, int y )
	{
		super( game );
		
		this.kind = kind;
		posX = x;
		posY = y;		
		state = 3;
		speed = monsterData[kind][6];
		health = monsterData[kind][1];
		turnDir = pendingDir = -1;
		margin = 4;
		
		cooldown = attackDelay = 0;
		// Kinds whose column 8 is 3 start chasing at once.
		mode = ( monsterData[kind][8] == 3 ) ? ( byte )3 : ( byte )0;
	}
	
	/**
	 * Reads fields in the order save() writes them; speed is taken again from the table and the
	 * timers restart at zero.
	 */
	public Enemy( Game game, DataInputStream is ) throws IOException
	{
		super( game );
		
		kind = is.readByte();
		state = is.readByte();
		mode = is.readByte();
		health = is.readByte();	
		posX = is.readShort();
		posY = is.readShort();		
		speed = monsterData[kind][6];
		turnDir = pendingDir = -1;
		margin = 4;
		
		cooldown = attackDelay = 0;		
	}
	
	public void save( DataOutputStream os ) throws IOException
	{
		os.writeByte( kind );
		os.writeByte( state );
		os.writeByte( mode );
		os.writeByte( health );
		// writeShort keeps only the low 16 bits, and the loading constructor sign-extends them
		// back.
		os.writeShort( posX );
		os.writeShort( posY );
	}
	
	public void die()
	{
		if( game.menu.gameCanvas != null ) game.menu.gameCanvas.showMessage( ResourceStore.getString( 93 + kind ), 8 );
		
		state = 0;
		moveDelay = 2;
	}
	
	public void takeHit( int damage, byte armorColumn )
	{
		// The weapon picks the armor column in this enemy's monsterData row: 3 for the sword, 4 for
		// an arrow, 5 for a bomb. A value of -1 means the enemy is immune to that weapon.
		byte armor = monsterData[kind][armorColumn];
		
		if( armor == -1 )
		{
			game.menu.gameCanvas.showMessage( ResourceStore.getString( 139 ), 8 );
		}
		else
		{
			// Example: a hit of 3 against armor 1 on an enemy with 5 health leaves 3. Armor above
			// the hit clamps damage to 0, which still switches the enemy to chasing but plays no
			// sound.
			damage -= armor;
			if( damage < 0 ) damage = 0;
			health -= damage;
			mode = 3;
			hitDamage = damage;
			hitTicks = 5;

			if( damage > 0 ) game.menu.gameCanvas.effects.playSound( 0 );

			if( health <= 0)
			{
				state = 4;
				// Positions are at four times the scale of the 16-unit tiles, so this gives the
				// tile under the enemy's centre: posX 100 gives 25, plus 8 is 33, which is tile 2.
				int cenX = ( ( ( posX >> 2 ) + 8 ) >> 4 );
				int cenY = ( ( ( posY >> 2 ) + 8 ) >> 4 );
				byte[][] grid = game.dungeon.grid;
				byte defaultType = game.dungeon.defaultType;

				// The drop goes on the centre tile or on the first neighbour, in the order x+1,
				// x-1, y+1, y-1, that still holds the default type; if none does, nothing drops.
				if( grid[cenX][cenY] == defaultType ) game.dungeon.placeItem( cenX, cenY, 1, 1, false );
				else if( grid[cenX + 1][cenY] == defaultType ) game.dungeon.placeItem( cenX + 1, cenY, 1, 1, false );
				else if( grid[cenX - 1][cenY] == defaultType ) game.dungeon.placeItem( cenX - 1, cenY, 1, 1, false );
				else if( grid[cenX][cenY + 1] == defaultType ) game.dungeon.placeItem( cenX, cenY + 1, 1, 1, false );
				else if( grid[cenX][cenY - 1] == defaultType ) game.dungeon.placeItem( cenX, cenY - 1, 1, 1, false );

				// Killing kind 40 ends the game.
				if( kind == 40 ) game.finishGame( kind, true );
			}
		}
	}
	
	public void think()
	{
		// Offsets to the player in tile-scale units; px and py also decide attack reach and waking
		// further down.
		int dx = ( game.player.posX - posX ) >> 2;
		int dy = ( game.player.posY - posY ) >> 2;
		int px = Math.abs( dx );
		int py = Math.abs( dy );
							
		final byte prevDirection = direction;
				
		switch( mode )
		{
			// Values of 4 or more skip the movement block, so a wandering enemy often stands still
			// for a tick.
			case 0: direction = ( byte )Dungeon.randomRange( 0, 11 ); break;
			// Within 16 on both axes the enemy first closes the shorter offset and then moves
			// along the longer one; farther away it heads along the longer axis only.
			case 3: if( px <= 16 && py <= 16 )
							{
								if( px >= py )
								{
									//target is mainly left or right
									if( dy > 1 )
									{
										direction = 2;
									}
									else if( dy < -1 )
									{
										direction = 0;
									}
									else
									{
										if( dx <= 16 && ( dx >= 0 || dx <= -16 ) ) direction = ( dx == 16 || dx == -16 ) ? ( byte )4 : ( byte )3;
										else direction = 1;
									}
								}
								else
								{
									//target is mainly above or below
									if( dx > 1 )
									{
										direction = 1;
									}
									else if( dx < -1 )
									{
										direction = 3;
									}
									else
									{
										if( dy <= 16 && ( dy >= 0 || dy <= -16 ) ) direction = ( dy == 16 || dy == -16 ) ? ( byte )4 : ( byte )0;
										else direction = 2;
									}
								}
							}
							else
							{
								if( px >= py )									
								{
									direction = ( dx < 16 && ( dx >= 0 || dx < -16 ) ) ? ( byte )3 : ( byte )1;
								}
								else
								{
									direction = ( dy < 16 && ( dy >= 0 || dy < -16 )) ? ( byte )0 : ( byte )2;
								}
							}
		}		
		
		if( cooldown > 0 ) cooldown--;
			
		// A new direction is kept only once the cooldown has run out, and it then locks turning
		// for 24/speed calls (speed 3 gives 8). Speed 0 never turns, which also keeps the division
		// away from zero.
		if( direction != prevDirection )
		{
			if( cooldown <= 0 && speed > 0 )
			{
				cooldown = 24 / speed;	
			}			
			else
				direction = prevDirection;
		}
		
		// Retries the pending chase direction by taking a probe step in it. The probe counts as
		// free when the unit's box fits one tile and that tile is not blocking. If free, or the
		// player is close, the retry ends and the chosen direction stands; otherwise the probe is
		// stepped back the reverse way and turnDir is used.
		if( pendingDir >= 0 && direction < 4 )
		{
			byte chosenDir = direction;
			direction = pendingDir;
			step();
			updateBounds();
			int leftTileX = boundLeft >> 4;
			int topTileY = boundTop >> 4;
			int rightTileX = boundRight >> 4;
			int bottomTileY = boundBottom >> 4;
			byte tile = game.dungeon.grid[leftTileX][topTileY];
			boolean blocking = ( tileFlags[tile] & 0x0001 ) != 0;
			boolean probeFree = ( leftTileX == rightTileX && topTileY == bottomTileY ) && !blocking;

			if( probeFree || ( Math.abs( dx ) <= 16 && Math.abs( dy ) <= 16 ) )
			{
				pendingDir = -1;
				turnDir = -1;
				direction = chosenDir;
			}
			else
			{
				direction += 2;
				if( direction > 3 ) direction -= 4;
				step();
				direction = turnDir;
			}
		}
				
		if( direction < 4 )
		{
			boolean moved = moveAndCollide();
			
			if( direction == 3 ) facingRight = false;
			else if( direction == 1 ) facingRight = true;
			
			// A chase move records its direction as pendingDir and picks the perpendicular turn
			// toward the player's side.
			if( mode == 3 && moved && pendingDir < 0 )
			{					
				pendingDir = direction;
				if( direction == 0 || direction == 2 ) turnDir = ( dx >= 0 ) ? ( byte )1 : ( byte )3;
				else turnDir = ( dy >= 0 ) ? ( byte )2 : ( byte )0;
			}
			else if( moved && pendingDir >= 0 )
			{
				// While a retry is pending, each successful move reverses turnDir and clears the
				// cooldown, so the next direction change is allowed at once.
				turnDir += 2;
				if( turnDir > 3 ) turnDir -= 4;
				cooldown = 0;
			}
		}
		
		if( attackDelay > 0 )
		{
			attackDelay--;
		}
		else
		{
			// Reach is within 16 on one axis and 8 on the other; wandering enemies never attack.
			if( mode != 0 && ( ( px <= 16 && py <= 8 ) || ( py <= 16 && px <= 8 ) ) )
			{				
				state = 2;
				moveDelay = 4;
				// The next delay is column 7 plus a random extra of up to about the same amount,
				// and damage runs from column 2 to twice that value.
				attackDelay = monsterData[kind][7];
				attackDelay += Dungeon.randomRange( 0, attackDelay );
				byte power = monsterData[kind][2];
				int damage = Dungeon.randomRange( power, power * 2 );
				game.player.takeDamage( kind, damage );
			}
			
			// Column 8 picks the wake rule: 1 starts chasing once the player is within 32, and 2
			// flips between wandering and chasing on about one check in ten. Both run only while
			// attackDelay is zero.
			if( monsterData[kind][8] == 1 && mode == 0 && px <= 32 && py <= 32 ) mode = 3;
			
			if( monsterData[kind][8] == 2 )
			{
				if( Dungeon.randomRange( 0, 99 ) < 10 ) mode = ( mode == 0 ) ? ( byte )3 : ( byte )0;								
			}
		}
		
		moveDelay--;
		
		if( moveDelay <= 0 )
		{
			moveDelay = 2;
			
			// Any state other than 0, including attack and death, goes back to 0 at this toggle.
			if( state == 0 ) state = 1; else state = 0;
		}
	}
}

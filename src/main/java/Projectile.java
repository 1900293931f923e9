/*
 * Moves one shot a step per advance call along its direction, in pixel units, and ends it by
 * clearing its owner's projectile field. After moving, it tests the single tile under its point,
 * and a tile with the 0x80 bit set or a blocked tile ends the shot. Otherwise it damages each
 * enemy not in state 3 or 4 whose 16-pixel square contains the point, passing the damage and
 * armorColumn.
 */
import java.util.Vector;

public class Projectile {

    public Actor owner;
    public int posX;
    public int posY;
    public byte direction;
    public byte speed;
    public byte armorColumn;
    public int damage;
    public int frame;
    public int frameTicks;

    public Projectile(Actor owner, int posX, int posY, byte direction, byte speed, byte armorColumn, int damage) {
        this.owner = owner;
        this.posX = posX;
        this.posY = posY;
        this.direction = direction;
        this.speed = speed;
        this.armorColumn = armorColumn;
        this.damage = damage;
    }

    public void advance() {
        switch (this.direction) {
            case 0: {
                this.posY -= this.speed;
                break;
            }
            case 1: {
                this.posX += this.speed;
                break;
            }
            case 2: {
                this.posY += this.speed;
                break;
            }
            case 3: {
                this.posX -= this.speed;
                break;
            }
        }

        int tileX = this.posX >> 4;
        int tileY = this.posY >> 4;
        byte tile = this.owner.game.dungeon.grid[tileX][tileY];
        boolean tileHasObject = (tile & 0x80) != 0;
        // The 0x80 bit is masked off before indexing tileFlags, so the flags of the underlying
        // tile are used.
        boolean collide = (GameTables.tileFlags[(byte) (tile & ~0x80)] & 1) != 0;

        if (tileHasObject || collide) {
            this.owner.projectile = null;
            System.gc();
            return;
        }

        Vector entities = this.owner.game.dungeon.entities;

        for (int i = 0; i < entities.size(); i++) {
            Enemy enemy = (Enemy) entities.elementAt(i);
            int left = enemy.posX >> 2;
            int top = enemy.posY >> 2;

            if (enemy.state != 3 && enemy.state != 4) {
                if (this.posX >= left && this.posX < left + 16 && this.posY >= top && this.posY < top + 16) {
                    enemy.takeHit(this.damage, this.armorColumn);
                    this.owner.projectile = null;
                    System.gc();
                }
            }
        }
    }
}

/**
 * Moves a 16 by 16 pixel body through the dungeon grid and resolves its collisions with blocked
 * tiles. moveAndCollide advances the position with step, has updateBounds reduce the body to a
 * one-pixel edge on its leading side, and tests the tiles under both ends of that edge. A small
 * overlap slides the body into the free row or column, and a larger one stores a retreat position.
 * commitMove applies and clears that position, and onProbe lets subclasses react to the two probed
 * tiles.
 */
public abstract class Actor {

    public Game game;
    // Positions are kept at four times pixel precision.
    public int posX;
    public int posY;
    public byte speed;
    /**
     * 0 decreases posY, 1 increases posX, 2 increases posY and 3 decreases posX; new actors start
     * at 2.
     */
    public byte direction;
    /**
     * Retreat position in quarter-pixel units stored on a collision; -1 means none is pending.
     */
    public int targetX = -1;
    public int targetY = -1;
    public int boundLeft;
    public int boundTop;
    public int boundRight;
    public int boundBottom;
    /**
     * Largest overlap in pixels with a blocked tile that still slides the body past the corner
     * instead of colliding.
     */
    public int margin;
    public int hitTicks;
    public int hitDamage;
    public Projectile projectile;

    public Actor(Game game) {
        this.game = game;
        this.direction = 2;
        this.hitTicks = 0;
        this.hitDamage = 0;
    }

    public boolean moveAndCollide() {
        this.step();
        this.updateBounds();

        // Pixel coordinates shifted right by 4 give 16-pixel tile indices for the two ends of the
        // edge.
        int leftTileX = this.boundLeft >> 4;
        int topTileY = this.boundTop >> 4;
        int rightTileX = this.boundRight >> 4;
        int bottomTileY = this.boundBottom >> 4;
        byte leftTile = this.game.dungeon.grid[leftTileX][topTileY];
        byte rightTile = this.game.dungeon.grid[rightTileX][bottomTileY];

        // A tile with the 0x80 bit set is probed as tile 0, and onProbe receives that value.
        if ((leftTile & 0x80) != 0) {
            leftTile = 0;
        }

        if ((rightTile & 0x80) != 0) {
            rightTile = 0;
        }

        boolean leftBlocked = (GameTables.tileFlags[leftTile] & 1) != 0;
        boolean rightBlocked = (GameTables.tileFlags[rightTile] & 1) != 0;
        boolean collide = false;

        if (this.direction != 0 && this.direction != 2) {
            if (leftBlocked && !rightBlocked) {
                // Pixels of the edge inside the blocked upper tile: boundTop 61 and bottomTileY 4
                // give 64 - 61 = 3, so with margin 4, posY snaps to 4 << 6 = 256.
                if (((bottomTileY << 4) - this.boundTop) <= this.margin) {
                    this.posY = bottomTileY << 6;
                }
                else {
                    collide = true;
                }
            }
            else if (!leftBlocked && rightBlocked) {
                if ((this.boundBottom - (bottomTileY << 4)) <= this.margin) {
                    this.posY = topTileY << 6;
                }
                else {
                    collide = true;
                }
            }
            else if (leftBlocked && rightBlocked) {
                collide = true;
            }
        }
        else {
            if (leftBlocked && !rightBlocked) {
                if (((rightTileX << 4) - this.boundLeft) <= this.margin) {
                    this.posX = rightTileX << 6;
                }
                else {
                    collide = true;
                }
            }
            else if (!leftBlocked && rightBlocked) {
                if ((this.boundRight - (rightTileX << 4)) <= this.margin) {
                    this.posX = leftTileX << 6;
                }
                else {
                    collide = true;
                }
            }
            else if (leftBlocked && rightBlocked) {
                collide = true;
            }
        }

        if (collide) {
            // Position to move back to after the collision.
            if (this.direction == 0) {
                this.targetX = this.posX;
                this.targetY = (topTileY + 1) << 6;
            }
            else if (this.direction == 1) {
                // Retreat so the right edge sits on the pixel before the blocked column: leftTileX
                // 5 gives 4 * 64 + 3 = 259, which is pixel 64, so the right edge is 79, just
                // before tile 5 starts at 80.
                this.targetX = ((leftTileX - 1) << 6) + 4 - 1;
                this.targetY = this.posY;
            }
            else if (this.direction == 2) {
                this.targetX = this.posX;
                this.targetY = ((topTileY - 1) << 6) + 4 - 1;
            }
            else if (this.direction == 3) {
                this.targetX = (leftTileX + 1) << 6;
                this.targetY = this.posY;
            }
        }
        else {
            this.targetX = -1;
            this.targetY = -1;
        }

        this.onProbe(leftTileX, topTileY, leftTile, rightTileX, bottomTileY, rightTile);

        return collide;
    }

    public void step() {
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
    }

    /**
     * For direction 1 at posX 256, boundLeft and boundRight both become 64 + 15 = 79, and the edge
     * spans boundTop to boundTop + 15.
     */
    public void updateBounds() {
        this.boundLeft = (this.posX >> 2);
        this.boundTop = (this.posY >> 2);
        this.boundRight = this.boundLeft;
        this.boundBottom = this.boundTop;

        switch (this.direction) {
            case 0: {
                this.boundRight += 15;
                this.boundTop = (this.posY >> 2);
                this.boundBottom = this.boundTop;
                break;
            }
            case 1: {
                this.boundLeft = (this.posX >> 2) + 16 - 1;
                this.boundRight = this.boundLeft;
                this.boundBottom += 15;
                break;
            }
            case 2: {
                this.boundRight += 15;
                this.boundTop = (this.posY >> 2) + 16 - 1;
                this.boundBottom = this.boundTop;
                break;
            }
            case 3: {
                this.boundLeft = this.posX >> 2;
                this.boundRight = this.boundLeft;
                this.boundBottom += 15;
                break;
            }
        }
    }

    /**
     * Does nothing unless moveAndCollide left a retreat position, and clears it so it is applied
     * once.
     */
    public void commitMove() {
        if (this.targetX != -1 && this.targetY != -1) {
            this.posX = this.targetX;
            this.posY = this.targetY;
            this.targetX = -1;
            this.targetY = -1;
        }
    }

    public void onProbe(int topLeftTileX, int topLeftTileY, byte topLeftTile, int bottomRightTileX, int bottomRightTileY, byte bottomRightTile) {
    }
}

/*
 * Owns one play session: it builds or restores the player and dungeon, keeps them in a single
 * stored record, and hands results to the menu's canvas. The constructor registers itself on that
 * canvas before loading, so the camera and state calls made during loading reach this game. Saving
 * writes the player and then the dungeon into one byte stream, and loading reads them back in that
 * order, so both formats must change together. Finishing deletes the stored record before the
 * results are passed to the canvas.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Game implements GameTables {

    public MainMenu menu;
    public Dungeon dungeon;
    public Creature player;
    public boolean quitting = false;
    public boolean descending = false;
    public boolean finished = false;

    public Game(MainMenu menu, String name) {
        this.menu = menu;
        this.menu.gameCanvas.game = this;

        // A null name loads the save, any other starts fresh; a save that cannot be read finishes
        // this game and shows the menu again.
        try {
            if (name == null) {
                this.loadSavedGame();
            }
            else {
                this.startNamedGame(name);
            }

            this.startPlay();
        }
        catch (IOException ioe) {
            this.finished = true;
            this.menu.gameCanvas.setState(4);
        }
    }

    public void startNamedGame(String name) {
        this.player = new Creature(this);
        this.player.name = name;
        this.generateLevel();
        this.menu.gameCanvas.updateCamera();
    }

    public void loadSavedGame() throws IOException {
        byte[] data = ResourceStore.readRecord("savegame");
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);

        // The player must be read first because its level is passed to the Dungeon that reads the
        // rest of the stream.
        this.player = new Creature(this, dis);
        this.dungeon = new Dungeon(this, this.player.level, -1L, dis);

        this.descending = false;
        this.menu.gameCanvas.updateCamera();
    }

    public void saveGame() {
        // Clears the quit flag that the menu's quit entry sets before switching the canvas state.
        this.quitting = false;

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            this.player.save(dos);
            this.dungeon.save(dos);
            ResourceStore.writeRecord("savegame", baos.toByteArray());
        } catch (IOException ioe) { }
    }

    public static boolean hasSavedGame() {
        byte[] data = null;

        try {
            data = ResourceStore.readRecord("savegame");
        }
        catch (IOException ioe) {
        }

        // A read error is treated the same as a missing record.
        return data != null;
    }

    public void startPlay() {
        this.menu.gameCanvas.setState(5);
    }

    public void nextLevel() {
        this.descending = false;
        this.player.level++;
        // Each floor adds 7 to maximum hit points and refills them, so a player with 30 goes to 37
        // at full health.
        this.player.maxHp += 7;
        this.player.hp = this.player.maxHp;
        this.generateLevel();
        this.menu.gameCanvas.updateCamera();
        this.menu.gameCanvas.showMessage("\u7b2c" + (this.player.level + 1) + ResourceStore.getString(141), 15);
        this.menu.gameCanvas.floor = this.player.level;
    }

    public void finishGame(byte monsterTypeIndex, boolean win) {
        try {
            ResourceStore.deleteRecord("savegame");
        }
        catch (IOException ioe) {
        }

        this.finished = true;
        this.menu.gameCanvas.playerName = this.player.name;
        this.menu.gameCanvas.floor = (byte) (this.player.level + 1);
        this.menu.gameCanvas.gold = this.player.gold;
        this.menu.gameCanvas.monsterId = monsterTypeIndex;
        this.menu.gameCanvas.won = win;
        this.menu.gameCanvas.setState(7);
    }

    private void generateLevel() {
        try {
            // Cleared before building, so a failed build leaves dungeon null.
            this.dungeon = null;
            // A new level gets the current time and a null stream, whereas loading passes -1 and
            // the save stream.
            this.dungeon = new Dungeon(this, this.player.level, System.currentTimeMillis(), null);
            // Start tile coordinates become quarter-pixel positions by shifting left 6, which is
            // 16 pixels times 4.
            this.player.posX = this.dungeon.startX << 6;
            this.player.posY = this.dungeon.startY << 6;
            this.dungeon.clearRoomAt(this.dungeon.startX, this.dungeon.startY);

            this.descending = false;
        } catch (IOException ioe) {
        }
    }

}

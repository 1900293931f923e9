/*
 * Loads the saved high-score table and inserts new results by rank, rewriting the whole record
 * after each insert. The constructor fills the four arrays from the record, or leaves them empty
 * when there is none. addScore builds arrays one entry longer with the new entry at its rank and
 * writes back at most the first 20 entries.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Four parallel arrays in descending score order. Stored as an int count, then per entry a UTF
 * name, monster byte, floor byte and int score.
 */
public class HighScores
{
	public int[] scores;
	public String[] names;
	public byte[] monsters;
	public byte[] floors;
	public int count;

	public HighScores() throws IOException
	{
		byte[] data = ResourceStore.readRecord("highscores");

		if (data != null)
		{
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);

			this.count = dis.readInt();
			this.names = new String[this.count];
			this.monsters = new byte[this.count];
			this.floors = new byte[this.count];
			this.scores = new int[this.count];

			for (int i = 0; i < this.count; i++)
			{
				this.names[i] = dis.readUTF();
				this.monsters[i] = dis.readByte();
				this.floors[i] = dis.readByte();
				this.scores[i] = dis.readInt();
			}
		}
		else
		{
			this.names = new String[0];
			this.monsters = new byte[0];
			this.floors = new byte[0];
			this.scores = new int[0];
		}
	}

	public int addScore(String name, byte monster, byte floor, int score) throws IOException
	{
		int i;
		int c = this.count;

		// Finds the first entry with a lower score, so ties go after existing entries. For scores
		// 90, 50, 20, adding 50 gives i = 2. Adding 10 reaches the last entry and gives i = 3.
		// With no entries the loop is skipped and i stays 0.
		for (i = 0; c > 0; i++)
		{
			if (score > this.scores[i])
			{
				break;
			}
			else if (i + 1 >= c)
			{
				i++;
				break;
			}
		}

		String[] newNames = new String[c + 1];
		byte[] newMonsters = new byte[c + 1];
		byte[] newFloors = new byte[c + 1];
		int[] newScores = new int[c + 1];

		if (c > 0)
		{
			System.arraycopy(this.names, i, newNames, i + 1, c - i);
			System.arraycopy(this.monsters, i, newMonsters, i + 1, c - i);
			System.arraycopy(this.floors, i, newFloors, i + 1, c - i);
			System.arraycopy(this.scores, i, newScores, i + 1, c - i);
		}

		newNames[i] = name;
		newMonsters[i] = monster;
		newFloors[i] = floor;
		newScores[i] = score;

		System.arraycopy(this.names, 0, newNames, 0, i);
		System.arraycopy(this.monsters, 0, newMonsters, 0, i);
		System.arraycopy(this.floors, 0, newFloors, 0, i);
		System.arraycopy(this.scores, 0, newScores, 0, i);

		this.names = newNames;
		this.monsters = newMonsters;
		this.floors = newFloors;
		this.scores = newScores;

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		this.count = this.names.length;

		// Only the first 20 entries are stored.
		if (this.count > 20)
		{
			this.count = 20;
		}

		dos.writeInt(this.count);

		for (int j = 0; j < this.count; j++)
		{
			dos.writeUTF(this.names[j]);
			dos.writeByte(this.monsters[j]);
			dos.writeByte(this.floors[j]);
			dos.writeInt(this.scores[j]);
		}

		ResourceStore.writeRecord("highscores", baos.toByteArray());

		// Returns the zero-based rank of the new entry, which is 20 or more when it falls past the
		// stored entries.
		return i;
	}
}

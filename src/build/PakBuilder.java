import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Packs the readable sources into the .pak files that ResourceStore.loadPak reads: an int
 * 0x12345678, a short count, then per entry a short group, a short index and a type byte, 0 for a
 * PNG image (a 24-bit size, then its bytes) and 1 for a string (writeUTF).
 * Usage: java PakBuilder.java OUT_DIR IMAGES STRINGS STRINGS_PAK STRINGS_GROUP
 */
public class PakBuilder
{
	public static void main(String[] args) throws IOException
	{
		File out = new File(args[0]);
		out.mkdirs();
		Map<Integer, ByteArrayOutputStream> paks = new TreeMap<>();
		Map<Integer, Integer> counts = new TreeMap<>();

		for (String line : entries(args[1]))
		{
			String[] f = line.trim().split("\\s+");
			if (f.length == 4)
			{
				Files.write(new File(out, f[0]).toPath(), png(f[1], f[2], f[3]));
				continue;
			}
			byte[] data = png(f[3], f[4], f[5]);
			DataOutputStream dos = entry(paks, counts, Integer.parseInt(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2]), 0);
			dos.writeByte(data.length >> 16);
			dos.writeShort(data.length & 0xFFFF);
			dos.write(data);
		}

		int stringsPak = Integer.parseInt(args[3]);
		int stringsGroup = Integer.parseInt(args[4]);
		for (String line : entries(args[2]))
		{
			int tab = line.indexOf('\t');
			entry(paks, counts, stringsPak, stringsGroup, Integer.parseInt(line.substring(0, tab)), 1)
				.writeUTF(line.substring(tab + 1).replace("\\n", "\n"));
		}

		for (Map.Entry<Integer, ByteArrayOutputStream> pak : paks.entrySet())
		{
			try (DataOutputStream dos = new DataOutputStream(new FileOutputStream(new File(out, pak.getKey() + ".pak"))))
			{
				dos.writeInt(0x12345678);
				dos.writeShort(counts.get(pak.getKey()));
				pak.getValue().writeTo(dos);
			}
		}
	}

	/**
	 * The lines of a source file, less blank lines and comments (#).
	 */
	private static List<String> entries(String path) throws IOException
	{
		List<String> lines = new ArrayList<>();
		for (String line : Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8))
		{
			if (!line.startsWith("#") && !line.trim().isEmpty())
			{
				lines.add(line);
			}
		}
		return lines;
	}

	private static DataOutputStream entry(Map<Integer, ByteArrayOutputStream> paks, Map<Integer, Integer> counts, int pak, int group, int index, int type) throws IOException
	{
		counts.merge(pak, 1, Integer::sum);
		DataOutputStream dos = new DataOutputStream(paks.computeIfAbsent(pak, k -> new ByteArrayOutputStream()));
		dos.writeShort(group);
		dos.writeShort(index);
		dos.writeByte(type);
		return dos;
	}

	/**
	 * A blank placeholder: one flat colour, given as rrggbb.
	 */
	private static byte[] png(String width, String height, String colour) throws IOException
	{
		BufferedImage image = new BufferedImage(Integer.parseInt(width), Integer.parseInt(height), BufferedImage.TYPE_INT_RGB);
		int rgb = Integer.parseInt(colour, 16);
		for (int y = 0; y < image.getHeight(); y++)
		{
			for (int x = 0; x < image.getWidth(); x++)
			{
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "png", bytes);
		return bytes.toByteArray();
	}
}

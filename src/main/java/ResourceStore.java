/*
 * Keeps every loaded image and string in a static table of groups filled from .pak resources, and
 * reads and writes single-record RMS stores. loadPak fills group arrays entry by entry, and the
 * getters read them back, giving null or 0 for anything not loaded. unload drops a whole group.
 * initStrings must run before getString, which reads the string group's array as captured at that
 * time.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class ResourceStore implements GameTables
{
	/**
	 * Indexed by group; each slot holds an Object[] sized from resourceCounts, or null when that
	 * group is not loaded.
	 */
	public static Object[] resources;
	/**
	 * Holds its own reference, so unloading the string group does not clear it.
	 */
	private static Object[] strings;
	
	public static final void loadPak( int id )
	{
		DataInputStream dataInputStream = null;

		try
		{
			// Any failure, including a missing file, ends in the empty catch, and entries already
			// stored stay loaded.
			dataInputStream = new DataInputStream( "".getClass().getResourceAsStream( "/" + id + ".pak" ) );

			// Files without this magic number load nothing.
			if( dataInputStream.readInt() == 0x12345678 )
			{
				int count = dataInputStream.readShort();

				for( int i = 0; i < count; i++ )
				{
					int group = dataInputStream.readShort();
					int index = dataInputStream.readShort();
					Object obj = null;
			
					// Type codes other than 0 and 1 store null at the index.
					switch( dataInputStream.readByte() )
					{
							//image
						case 0:
							// The size is 24 bits, a high byte followed by a 16-bit low part: 0x01
							// and 0x0002 give 65538.
							int size = dataInputStream.readUnsignedByte() << 16 | dataInputStream.readUnsignedShort();
							byte[] data = new byte[size];
							
							// read may return fewer bytes than asked for, so this loops until the
							// buffer is full.
							for( int pos = 0; pos < size; pos += dataInputStream.read( data, pos, size - pos ) ) {}
							
							obj = Image.createImage( data, 0, size );
							data = null;
							break;
							
							//string
						case 1:
							obj = dataInputStream.readUTF();
							break;
					}
					
					// Each group's array is created on first use, sized from resourceCounts for that
					// group. Later paks add to it rather than replace it.
					if( resources[group] == null ) resources[group] = new Object[resourceCounts[group]];
					
					( ( Object[] )resources[group] )[index] = obj;
				}				
				
				System.gc();
			}
		}
		catch( Throwable e )
		{
		}
		finally
		{
			try
			{
				dataInputStream.close();
			}
			catch( Throwable e )
			{
			}
		}
	}
	
	public static final void unload( int group )
	{
		resources[group] = null;
		System.gc();
	}
	
	public static final void unloadRange( int first, int last )
	{
		for( int i = first; i <= last; i++ ) unload( i );
	}
	
	private static final Image getImage( int group, int index )
	{
		try
		{
			// A missing group, an out-of-range index or a non-image entry all throw here and give
			// null, so callers draw nothing and report a size of 0.
			return ( ( Image )( ( Object[] )resources[group] )[index] );
		}
		catch( Exception e )
		{
			return null;
		}
	}
	
	public static final int getImageWidth( int group, int index )
	{
		Image image = getImage( group, index );
		if( image != null ) return image.getWidth();

		return 0;
	}
	
	public static int getImageHeight( int group, int index )
	{
		Image image = getImage( group, index );
		if( image != null ) return image.getHeight();

		return 0;
	}
	
	public static void drawImage( int group, int index, Graphics g, int x, int y )
	{
		Image image = getImage( group, index );
		if( image != null ) g.drawImage( image, x, y, Graphics.TOP | Graphics.LEFT );
	}
	
	public static void drawImageMirrored( int group, int index, Graphics g, int x, int y )
	{
		DirectGraphics dg = DirectUtils.getDirectGraphics( g );
		Image image = getImage( group, index );		
		if( image != null ) dg.drawImage( image, x, y, Graphics.TOP | Graphics.LEFT, 0x2000 );
	}
	
	public static final void initStrings()
	{
		loadPak( stringPaks[0] );
		strings = ( Object[] )resources[stringGroups[0]];
	}
	
	public static final String getString( int id )
	{
		return ( String )strings[id];
	}
	
	public static byte[] readRecord( String recordName ) throws IOException
	{
		try
		{
			RecordStore recordStore;
			RecordEnumeration recordEnumeration;
			byte[] record = null;

			// Opening with true creates the store if it is absent, in which case null is returned.
			recordStore = RecordStore.openRecordStore( recordName, true );
			recordEnumeration = recordStore.enumerateRecords( null, null, false );

			// Only the first enumerated record is read, matching writeRecord, which adds a record
			// only to an empty store.
			if( recordStore.getNumRecords() >= 1 ) record = recordEnumeration.nextRecord();

			recordEnumeration.destroy();
			recordStore.closeRecordStore();

			return record;
		}
		catch( Exception e )
		{
			throw new IOException( "read('" + recordName + "')" );
		}
	}

	public static void writeRecord( String recordName, byte[] record ) throws IOException
	{
		RecordStore recordStore = null;
		RecordEnumeration recordEnumeration = null;

		try
		{
			recordStore = RecordStore.openRecordStore( recordName, true );

			// An empty store gets a new record; otherwise the first enumerated record is
			// overwritten, so each store keeps a single record.
			if( recordStore.getNumRecords() == 0 )
			{
				recordStore.getNextRecordID();
				recordStore.addRecord( record, 0, record.length );
			}
			else
			{
				recordEnumeration = recordStore.enumerateRecords( null, null, false );
				recordStore.setRecord( recordEnumeration.nextRecordId(), record, 0, record.length );
			}
		}
		catch( Exception e )
		{
			throw new IOException( "write('" + recordName + "')" );
		}
		finally
		{
			// Also after a failed add or set, so the store is not left open.
			try
			{
				if( recordEnumeration != null ) recordEnumeration.destroy();
				recordStore.closeRecordStore();
			}
			catch( Exception e )
			{
			}
		}
	}

	public static void deleteRecord( String recordName ) throws IOException
	{
		try
		{
			// Removes the whole store; a later readRecord or writeRecord creates it again empty.
			RecordStore.deleteRecordStore( recordName );
		}
		catch( Exception e )
		{
			throw new IOException( "write('" + recordName + "')" );
		}
	}
	static
	{
		// Fixes the group count: every group index used by the load, unload and get methods must
		// be below 17.
		resources = new Object[17];
	}
}

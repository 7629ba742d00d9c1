import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class RecordStoreHelper
{
	short col;
	short row;
	byte kind;

	public RecordStoreHelper(BitmapFont f, int x, int y, int d)
	{
		col = (short) x;
		row = (short) y;
		kind = (byte) d;
	}

	public RecordStoreHelper() { }

	/**
	 * Save data to a specific record store.
	 */
	public static boolean saveRecord(String strRecStore, byte[] saveData)
	{
		boolean saved = false;
		RecordStore recStore = null;

		try
		{
			// Open record store.
			recStore = RecordStore.openRecordStore(strRecStore, true);

			// If the store has no records yet.
			if (recStore.getNumRecords() < 1)
			{
				// If we have enough space...
				if (recStore.getSizeAvailable() >= saveData.length)
				{
					// Save data.
					recStore.addRecord(saveData, 0, saveData.length);
					saved = true;
				}
			}
			else
			{
				// Check space available against record to be overwritten.
				RecordEnumeration re = recStore.enumerateRecords(null, null, false);
				int recordId = re.nextRecordId();

				if ( ( Integer.MAX_VALUE - recStore.getRecordSize(recordId) <= recStore.getSizeAvailable()) ||
						( recStore.getSizeAvailable() + recStore.getRecordSize(recordId) >= saveData.length ) )
				{
					// Overwrite the record.
					recStore.setRecord(recordId, saveData, 0, saveData.length);
					saved = true;
				}
			}
		}
		catch (Exception ex)
		{
		}

		// Close record store.
		if (recStore != null)
		{
			try
			{
				recStore.closeRecordStore();
			}
			catch (Exception ex)
			{
			}
		}

		return saved;
	}

	/**
	 * Read data from a specific record store.
	 */
	public static byte[] loadRecord(String strRecStore)
	{
		RecordStore recStore = null;

		byte[] loadData = null;

		try
		{
			// Open record store and read the first record.
			recStore = RecordStore.openRecordStore(strRecStore, false);
			RecordEnumeration re = recStore.enumerateRecords(null, null, false);

			// Load record.
			loadData = re.nextRecord();
		}
		catch (Exception ex)
		{
		}

		// Close record store.
		if (recStore != null)
		{
			try
			{
				recStore.closeRecordStore();
			}
			catch (Exception ex)
			{
			}
		}

		return loadData;
	}

	/**
	 * Delete all records of the specified record store, then the store itself.
	 */
	public static boolean deleteRecordStore(String strRecStore)
	{
		boolean deleted = false;
		RecordStore recStore = null;

		try
		{
			recStore = RecordStore.openRecordStore(strRecStore, false);
			if (recStore.getNumRecords() > 0)
			{
				RecordEnumeration re = recStore.enumerateRecords(null, null, false);

				while (re.hasNextElement())
				{
					recStore.deleteRecord(re.nextRecordId());
				}

			}
		}
		catch (Throwable eIgnore)
		{
		}

		// Close record store.
		if (recStore != null)
		{
			try
			{
				recStore.closeRecordStore();
			}
			catch (Throwable eIgnore)
			{
			}
		}

		try
		{
			RecordStore.deleteRecordStore(strRecStore);
			deleted = true;
		}
		catch (Throwable eIgnore)
		{
		}

		return deleted;
	}
}

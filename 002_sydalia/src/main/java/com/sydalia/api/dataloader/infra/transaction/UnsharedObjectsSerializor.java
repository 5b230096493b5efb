package com.sydalia.api.dataloader.infra.transaction;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;
import java.util.Map;

/**
 * Writes the items of lists and maps unshared (writeUnshared), so that an object saved with a
 * transaction is written whole each time and not as a back-reference to an earlier copy; read
 * reads them back in the same order.
 */
public class UnsharedObjectsSerializor
{
	public static void writeList(List<?> list, ObjectOutputStream out) throws IOException
	{
		// The count is written first so readList knows how many items to read. Both sides must
		// keep this layout.
		out.writeInt(list.size());
		for (Object item : list)
		{
			// Only the item itself is unshared; objects the item refers to can still be written as
			// back-references.
			out.writeUnshared(item);
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> void readList(List<T> list, ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		int size = in.readInt();
		for (int i = 0; i < size; i++)
		{
			// Items are appended, and the list is never cleared, so callers pass an empty list.
			list.add((T) in.readUnshared());
		}
	}

	public static void writeMap(Map<?, ?> map, ObjectOutputStream out) throws IOException
	{
		out.writeInt(map.size());
		for (Map.Entry<?, ?> entry : map.entrySet())
		{
			// The key is written before its value; readMap reads them in the same order.
			out.writeUnshared(entry.getKey());
			out.writeUnshared(entry.getValue());
		}
	}

	@SuppressWarnings("unchecked")
	public static <K, V> void readMap(Map<K, V> map, ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		int size = in.readInt();
		for (int i = 0; i < size; i++)
		{
			K key = (K) in.readUnshared();
			// The map is never cleared. A key read twice keeps the later value.
			map.put(key, (V) in.readUnshared());
		}
	}
}

/*
 * A HashMap whose serialized form leaves out entries that cannot be serialized. writeExternal
 * trial-writes each value and key to a discarding stream, keeps only the pairs that succeed, and
 * writes them as a plain HashMap, which readExternal reads back and merges into this map.
 */
package com.sydalia.shared.util.collection;

import com.sydalia.shared.util.streams.NullOutputStream;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Iterator;

public class SafeSerializedHashMap<MyKey,MyValue>  extends HashMap<MyKey,MyValue> implements Externalizable
{
	

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		HashMap<MyKey,MyValue> map =  (HashMap<MyKey,MyValue>) in.readObject(); 
		putAll(map);
	}


	public void writeExternal(ObjectOutput out) throws IOException
	{
		NullOutputStream nullStream = new NullOutputStream();
		ObjectOutput objectBuffer = new ObjectOutputStream(nullStream);
		HashMap<MyKey,MyValue> keysToSerialize = new HashMap<MyKey,MyValue>(); 
		
		Iterator<MyKey> keys = this.keySet().iterator();
		while(keys.hasNext())
		{
			MyKey key = keys.next();
			MyValue object = this.get(key);
			try
			{
				//see if this object can be serialized
				objectBuffer.writeObject(object);
				objectBuffer.writeObject(key);
				keysToSerialize.put(key, object);
			}
			catch(Exception e)
			{
				CollectionLogger.getLogger().config("1002040","serialize failed",null,e);
			}
		}
		
		objectBuffer.close();
		out.writeObject(keysToSerialize);
	}
}

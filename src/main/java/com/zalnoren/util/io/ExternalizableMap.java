package com.zalnoren.util.io;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Serialized form is an int count, then for each entry the key as a UTF string and the value via
 * ExternalizableUtil. Keys must be Strings, since writeObject casts every key.
 */
public class ExternalizableMap extends HashMap implements Externalizable {

	private static final long serialVersionUID = 1L;

	/** class loader to load classes of deserialized custom Java objects **/
	private ClassLoader loader;


	public ExternalizableMap(){
		super();
	}

	public ExternalizableMap(int capacity){
		super(capacity);
	}

	public ExternalizableMap(int initialCapacity, float loadFactor){
		super(initialCapacity,loadFactor);
	}

	public ExternalizableMap(Map map){
		super(map);
	}

	/**
	 * This method reads the contents of the given input stream
	 * and fill the object with them.
	 * @param is - the input stream from which the data is read
	 * @throws Exception if there is a problem
	 */
	public void readObject(InputStream is) throws Exception{
		// Entries are added to whatever the map already holds and nothing is cleared first. Values
		// are read with the loader from setClassLoader, which is null until that is called.
		int size = PDataStream.readInt(is);
		
		for(int i = 0;i < size;i++)
			put(PDataStream.readUTF(is),ExternalizableUtil.readValue(is,loader));
	}

	/**
	 * This method writes the object content in the given output stream.
	 * @param os - the output stream where the object will be written
	 * @throws Exception if there is a problem
	 */
	public void writeObject(OutputStream os) throws Exception{
		Set keys = keySet();
		Iterator iter = keys.iterator();
		String key = null;
		
		// The count goes first, and readObject reads exactly that many key/value pairs back.
		PDataStream.writeInt(size(),os);
		
		while(iter.hasNext()){
			key = (String)iter.next();
			PDataStream.writeUTF(key,os);
			ExternalizableUtil.writeValue(get(key),os);
		}
	}

	/**
	 * Sets the class loader to be used by readObject method.
	 * @param loader the class loader which is to be used by readObject method
	 * @return the previousely set class loader (can be null)
	 */
	public ClassLoader setClassLoader(ClassLoader loader){
		ClassLoader tmp = this.loader;
		this.loader = loader;
		return tmp;
	}
}

package com.valvonex.extstorage;

import java.util.StringTokenizer;

/**
 * The StorageUtils class provides a set of additional static methods for
 * storage location objects or storage manager objects.
 *
 */
public class StorageUtils
{
	/**
	 * Finds the specified child location, creating one if necessary, on a
	 * supplied storage location.
	 * @param location The parent file system location
	 * @param path The relative path to the required child location
	 * @return The requested child storage location
	 */
	public static StorageLocation findOrCreateSubLocation(StorageLocation location, String path)
		throws StorageException
	{
		StorageLocation cur = location; 
		StringTokenizer st = new StringTokenizer(path, "/");
		
		while (st.hasMoreTokens()) {
			
			String name = st.nextToken();
			
			// Empty tokens are skipped, so leading, trailing or doubled slashes are harmless.
			if (name.equals(""))
				continue;
			
			StorageLocation sub = cur.findSubLocation(name);

			// If the location can be created neither way, the next step dereferences null.
			if (sub == null)
				sub = cur.createSubLocation(name);
			
			cur = sub;
		}
		
		return cur;
	}

	/**
	 * Class is not instantiable.
	 */
	private StorageUtils()
	{
	}

}

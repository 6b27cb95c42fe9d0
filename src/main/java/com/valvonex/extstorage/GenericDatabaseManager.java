package com.valvonex.extstorage;

/**
 * The generic database manager provides a standard implementation for the
 * database manager interface based on a storage manager and an externalization
 * manager. The generic implementation treats the storage manager as an
 * abstract entity, which it uses as a potentially hierarchical file system,
 * presenting a base data location and accepting sub location requests. The
 * externalization manager performs the reading and writing of database files.
 *
 * This method is really the combination of a storage manager and an
 * externalization manager.
 *
 */
public class GenericDatabaseManager
	implements DatabaseManager
{
	private StorageManager _storman;
	private ExternalizationManager _extman;

	public GenericDatabaseManager(StorageManager storman, ExternalizationManager extman)
	{
		_storman = storman;
		_extman  = extman;
	}

	/**
	* Returns a data location object for the base location represented by
	* this database manager.
	 *
	 * @return A data location object for base of the database storage system.
	 *
	 * @exception StorageException General storage layer problem
	*/
	public DataLocation findBaseLocation()
		throws StorageException
	{
		// A null base storage location yields a null data location instead of an exception.
		StorageLocation storloc = _storman.findBaseLocation();
		if (storloc == null)
			return null;
		// The data location shares this manager's externalization manager.
		return new GenericDataLocation(storloc, _extman);
	}
}

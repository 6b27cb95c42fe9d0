/*
 * Immutable record of one database, filled entirely through the constructor. It holds the name,
 * the type and creator codes, version, modification number, index, card, three dates and two
 * bit-field flag words. Each is... method tests one bit of the flags or miscflags word. toString()
 * lists every field, printing "unknown" for a null type or date and for an index equal to
 * UNKNOWN_DB_INDEX.
 */
package com.valvonex.storage;

import com.valvonex.internal.core.constants;

import java.util.Date;

/**
*	DBInfo is a class to maintain Palm OS database information.
*	This can be used to request the database by creator id and
*	other fields if the database name is not known.
*<br/>
*/
public class DBInfo
{
    /**
     * Bit masks for the flags word, taken from the constants class so they keep its values.
     */
    public static final int FLAG_READONLY           = constants.dlpDBFlagReadOnly;
    public static final int FLAG_RESOURCE           = constants.dlpDBFlagResource;
    public static final int FLAG_OPEN               = constants.dlpDBFlagOpen;
    public static final int FLAG_BACKUP             = constants.dlpDBFlagBackup;
    public static final int FLAG_APPINFO_DIRTY      = constants.dlpDBFlagAppInfoDirty;
    public static final int FLAG_NEWER              = constants.dlpDBFlagNewer;
    public static final int FLAG_RESET              = constants.dlpDBFlagReset;
    /**
     * Unlike its neighbours, this mask is a literal rather than a constants value.
     */
    public static final int FLAG_COPY_PREVENTION    = 0x40;

    /**
     * Masks for the separate miscflags word; these bits are tested on their own word, even where a
     * mask value equals one used for flags.
     */
    public static final int MISCFLAG_EXCLUDE_FROM_SYNC = constants.dlpDBMiscFlagExcludeFromSync;
    public static final int MISCFLAG_RAM_BASED          = 0x40;

    /**
     * An index with this value is shown as "unknown" by toString() instead of as a number.
     */
    public static final int UNKNOWN_DB_INDEX = 0xFFFF;

    private String  _name;
    private Char4   _creator;
    private Char4   _type;

    private Date _create_date;
    private Date _modify_date;
    private Date _backup_date;

    /**
     * Stored as given; the constructor checks no range or null, so every object field may be null.
     */
    private int _version;
    private int _modnum;
    private int _index;
    private int _card;
    private int _flags;
    private int _miscflags;


    /**
     * The parameters put type before creator, the reverse of the field order, so callers must pass
     * them in this order.
     */
    public DBInfo(String name,
                  Char4  type,
                  Char4  creator,
                  int    flags,
                  int    miscflags,
                  int    version,
                  int    modnum,
                  int    index,
                  int    card,
                  Date   create_date,
                  Date   modify_date,
                  Date   backup_date)
    {
        _name           = name;
        _type           = type;
        _creator        = creator;
        _flags          = flags;
        _miscflags      = miscflags;
        _version        = version;
        _modnum         = modnum;
        _index          = index;
        _card           = card;
        _create_date    = create_date;
        _modify_date    = modify_date;
        _backup_date    = backup_date;
    }


    public String getName()
    {
        return _name;
    }


    public Char4 getType()
    {
        return _type;
    }


    public Char4 getCreator()
    {
        return _creator;
    }


    public int getVersion()
    {
        return _version;
    }


    public int getModificationNumber()
    {
        return _modnum;
    }


    public int getIndex()
    {
        return _index;
    }


    public int getCard()
    {
        return _card;
    }


    public int getFlags()
    {
        return _flags;
    }


    public int getMiscFlags()
    {
        return _miscflags;
    }


    public Date getCreationDate()
    {
        return _create_date;
    }


    public Date getModificationDate()
    {
        return _modify_date;
    }


    public Date getBackupDate()
    {
        return _backup_date;
    }


    public boolean isReadOnly()
    {
        // Each test is true when the masked bits are non-zero; with flags 0x40, isCopyPrevention()
        // is true, while isRamBased() depends on miscflags alone.
        return (_flags & FLAG_READONLY) != 0;
    }


    public boolean isResource()
    {
        return (_flags & FLAG_RESOURCE) != 0;
    }


    public boolean isOpen()
    {
        return (_flags & FLAG_OPEN) != 0;
    }


    public boolean isBackup()
    {
        return (_flags & FLAG_BACKUP) != 0;
    }


    public boolean isAppInfoDirty()
    {
        return (_flags & FLAG_APPINFO_DIRTY) != 0;
    }


    public boolean isNewer()
    {
        return (_flags & FLAG_NEWER) != 0;
    }


    public boolean isReset()
    {
        return (_flags & FLAG_RESET) != 0;
    }


    public boolean isCopyPrevention()
    {
        return (_flags & FLAG_COPY_PREVENTION) != 0;
    }


    public boolean isExcludeFromSync()
    {
        return (_miscflags & MISCFLAG_EXCLUDE_FROM_SYNC) != 0;
    }


    /**
     * Reads miscflags, not flags, although its mask value equals FLAG_COPY_PREVENTION.
     */
    public boolean isRamBased()
    {
        return (_miscflags & MISCFLAG_RAM_BASED) != 0;
    }


    public String toString()
    {
        // Flag tests are printed by their labels, dates use Date.toString(), and the index is
        // printed as a decimal number unless it equals UNKNOWN_DB_INDEX.
        return new StringBuffer()
            .append("<com.valvonex.storage.DBInfo ")
            .append("Name '").append(_name).append("', ")
            .append("Version ").append(_version).append(", ")
            .append("Read Only=").append(isReadOnly()).append(", ")
            .append("Resource=").append(isResource()).append(", ")
            .append("Open=").append(isOpen()).append(", ")
            .append("Backup=").append(isBackup()).append(", ")
            .append("AppInfo Dirty=").append(isAppInfoDirty()).append(", ")
            .append("Newer=").append(isNewer()).append(", ")
            .append("Reset=").append(isReset()).append(", ")
            .append("Exclude from Sync=").append(isExcludeFromSync()).append(", ")
            .append("RAM Based=").append(isRamBased()).append(", ")
            .append("Creator ").append(_creator.toString()).append(", ")
            .append("Type ").append((_type == null) ? "unknown" : _type.toString()).append(", ")
            .append("Modification# ").append(_modnum).append(", ")
            .append("Create Date ").append(_create_date == null ? "unknown" : _create_date.toString()).append(", ")
            .append("Modify Date ").append(_modify_date == null ? "unknown" : _modify_date.toString()).append(", ")
            .append("Backup Date ").append(_backup_date == null ? "unknown" : _backup_date.toString()).append(", ")
            .append("Index ").append(_index == UNKNOWN_DB_INDEX ? "unknown" : Integer.toString(_index)).append(", ")
            .append("Card ").append(_card).append(">")
            .toString();
    }


}

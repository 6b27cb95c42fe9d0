package com.valvonex.storage;

/**
 * A resource of a Palm resource database: the packed contents plus the resource's type and id.
 */
public abstract class Resource extends Block {

    private Char4 _type;
    private int _id;

    public Resource() {
        super();
    }

    /**
     * The index is the resource's position in the database and is not kept.
     */
    public Resource(byte[] data, Char4 type, int id, int index) {
        // Unpacked through Block(byte[]) before type and id are set, so unpack cannot see them.
        super(data);
        _type = type;
        _id = id;
    }

    public Char4 getType() {
        return _type;
    }

    public int getID() {
        return _id;
    }
}

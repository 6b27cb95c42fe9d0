package com.valvonex.storage;

/**
 * An application preference of the handheld, kept per creator and id. backed_up tells the saved
 * preferences (true) from the unsaved ones.
 */
public abstract class Pref extends Block {

    public Char4 creator;
    public int id;
    public int version;
    public boolean backed_up;

    /**
     * Fields stay null, 0 and false unless a subclass sets them, as expense.Pref does.
     */
    public Pref() {
        super();
    }

    /**
     * Unpacks the data through Block(byte[]), so fill() is not run.
     */
    public Pref(byte[] data, Char4 creator, int id, int version, boolean backedUp) {
        super(data);
        this.creator = creator;
        this.id = id;
        this.version = version;
        this.backed_up = backedUp;
    }

    /**
     * Only the key fields; the data bytes are not shown.
     */
    public String describe() {
        return "creator=" + creator + ", id=" + id + ", version=" + version + ", backed_up=" + backed_up;
    }
}

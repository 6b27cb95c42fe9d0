/*
 * Abstract sort info block whose constructors pass optional raw bytes to Block, and whose toString
 * shows those bytes.
 */
package com.valvonex.storage;

import com.valvonex.util.Util;

/**
 * Representation of a Palm database sort info block.
 */
public abstract class SortBlock extends Block {
    public SortBlock() {
        super();
    }

    public SortBlock(byte[] raw) {
        super(raw);
    }

    public String toString() {
        // Wraps the inherited raw bytes, formatted by Util.prettyPrint, in single quotes.
        return new StringBuffer("<com.valvonex.storage.SortBlock: content:\n'")
                .append(Util.prettyPrint(raw)).append("\n'>")
                .toString();
    }
}

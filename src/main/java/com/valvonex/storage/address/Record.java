/*
 * Decodes and encodes one address record. A 9-byte header packs five 4-bit phone-label indexes and
 * the show_phone index into its first four bytes, then a 4-byte mask of which of the 19 entry
 * fields are present, then byte 8. The present entries follow as zero-terminated strings in field
 * order. fill allocates the entry and phone_label arrays that unpack writes into, and describe can
 * turn label indexes into names through an AppBlock.
 */
package com.valvonex.storage.address;

import com.valvonex.storage.RecordID;
import com.valvonex.util.Index;
import com.valvonex.util.PackUtils;

public class Record extends com.valvonex.storage.Record
{
	public int show_phone;
	public int[] phone_label;
	public String[] entry;

	public Record() {
		super();
	}

	public Record(byte[] data, RecordID id, int length, int attributes, int category) {
		super(data, id, length, attributes, category);
	}

	public void unpack(byte[] data) {
		if (data.length < 9) throw new IllegalArgumentException("data-array too short!");
		// Byte 0 is not read. Byte 1 holds show_phone in its high nibble and label 4 in its low
		// nibble, and bytes 2 and 3 hold labels 3..0, matching the shifts in pack.
		show_phone = _hi(data[1]);
		phone_label[4] = _lo(data[1]);
		phone_label[3] = _hi(data[2]);
		phone_label[2] = _lo(data[2]);
		phone_label[1] = _hi(data[3]);
		phone_label[0] = _lo(data[3]);
		int ebits = PackUtils.getLong(data, 4);
        int i = 9;
        // plen counts the undecoded bytes, so a mask bit set after the data runs out stops the
        // loop, and later entries keep whatever values they had.
        int plen = data.length - 9;
		for (int n=0; n<19; n++) {
			if ((ebits & (1<<n)) != 0) {
				if (plen < 1) break;
				Index ind = new Index();
				entry[n] = PackUtils.getZeroTermString(data, i, ind);
				i = ind.getValue();
				// Each entry consumes its characters plus one terminator byte.
				plen -= entry[n].length()+1;
			} else {
				entry[n] = null;
			}
		}
	}

	public byte[] pack() {
		// The size is 9 header bytes plus length+1 for each non-null entry; for example, entries
		// "Ann" and "Lee" give 9+4+4 = 17.
		int entlen = 9;	// start of data
		for (int i=0; i<19; i++) {
			if (entry[i] != null) entlen+=entry[i].length()+1;
		}
    	int i = 9;
    	int ebits = 0;
    	byte lead = 0;
    	byte[] data = new byte[entlen];
		for (int n=0; n<19; n++) {
			if (entry[n] != null && entry[n].length() > 0) {
				// Byte 8 stores where entry 2 begins, counted from byte 8; if entry 2 is the first
				// one written, it starts at 9 and byte 8 becomes 1.
				if (n == 2) lead = (byte) (i-8);
				ebits |= (1<<n);
				i = PackUtils.setZeroTermString(data, i, entry[n]);
			}
		}
		i = 0;
		// Each value gets 4 bits: label 0 in bits 0-3 up to show_phone in bits 20-23, so values
		// above 15 run into the neighbouring field.
		PackUtils.setLong(data, i, phone_label[0] |
									(phone_label[1]<<4) |
									(phone_label[2]<<8) |
									(phone_label[3]<<12) |
									(phone_label[4]<<16) |
									(show_phone<<20));

		i += 4;
		PackUtils.setLong(data, i, ebits);
		data[8] = (byte) lead;
        return data;
	}

	public void fill() {
		super.fill();
		entry = new String[19];
		phone_label = new int[5];
		show_phone = 0;
	}

	public String describe() {
		return (describe(null));
	}

	public String describe(AppBlock ab) {
		StringBuffer buf = new StringBuffer(super.describe(ab));
		if (isDeleted()) {
			buf.append("  !!!DELETED!!!");
		} else {
			buf.append(  ", \nphone_label = [");
			for (int i=0; i<phone_label.length; i++) {
				if (i>0) buf.append(", ");
				if (ab == null) {
					buf.append(phone_label[i]);
				} else {
					// Given an AppBlock, each stored index is shown as the matching name from its
					// eight-entry phone_label array.
					buf.append(ab.phone_label[phone_label[i]]);
				}
			}
			buf.append(  "], \nentry = [");
			for (int i=0; i<entry.length; i++) {
				if (i>0) buf.append(", ");
				buf.append(entry[i] == null ? "(null)" : entry[i]);
			}
			buf.append("]");
			if (ab == null) {
				buf.append(", \nshow_phone = " + show_phone);
			} else {
				buf.append(", \nshow_phone = " + ab.phone_label[show_phone]);
			}
		}
		return (buf.toString());
	}

	public boolean equals(Object o) {
		if (o==null) return (false);
		if (!(o instanceof Record)) return (false);
		if (!super.equals(o)) return (false);
		Record r = (Record) o;
		if (show_phone != r.show_phone) return (false);
		for (int i=0; i<5; i++) {
			if (phone_label[i] != r.phone_label[i]) return (false);
		}
		for (int i=0; i<19; i++) {
			if (entry[i]==null && r.entry[i]!=null) return (false);
			if (entry[i]!=null && !entry[i].equals(r.entry[i])) return (false);
		}
		return (true);
	}

	// splits a byte into its two nibbles (high = >> 4, low = & 0x0f)
	private static final int _hi(byte b) {
		return ((b >> 4) & 0x0f);
	}
	private static final int _lo(byte b) {
		return (b & 0x0f);
	}
}

/*
 * Unpacks and packs the address database's application-info block. The superclass handles the
 * category section in the first 278 bytes, and this class handles a 360-byte tail that follows it.
 * The tail holds a 4-byte renamed-label bitmask, 22 labels of 16 bytes each, a 2-byte country and
 * a sort flag. unpack stores into the arrays that fill creates, so those arrays must exist before
 * unpack runs.
 */
package com.valvonex.storage.address;

import com.valvonex.storage.CategoryAppBlock;
import com.valvonex.util.PackUtils;

public class AppBlock extends CategoryAppBlock
{
	public boolean sort_by_company;
	public int country;
	public String[] label;	// ranges from label[0] to label[21]
	public String[] phone_label;	// ranges from [0] to [7]
	public boolean[] label_renamed;	// ranges from 0 to 21

	public AppBlock() {
		super();
	}

	public AppBlock(byte[] data) {
		super(data);
	}

	public void unpack(byte[] data) {
		// The minimum is 278 category bytes plus the 360-byte tail, of which 4 + 22*16 + 2 + 1 =
		// 359 bytes are used.
		if (data.length < 278 + 360) throw new IllegalArgumentException("data-array too short!");
		super.unpack(data);
		int i=278;
		int lbits = PackUtils.getLong(data, i);
		i+=4;
		for (int n=0; n<22; n++) {
			// Bit n of the mask marks label n as renamed; for example, a mask of 0x5 sets entries
			// 0 and 2.
			label_renamed[n] = (lbits & (1<<n)) != 0;
		}
		for (int n=0; n<22; n++) {
			label[n] = PackUtils.getZeroTermString(data, i+n*16, null);
		}
		i+=22*16;
		country=PackUtils.getShort(data, i);
		i+=2;
		sort_by_company = data[i]!=0;

		// phone_label collects labels 3..7 into slots 0..4 and labels 19..21 into slots 5..7,
		// giving eight names that Record's phone label indexes point into.
		for (int n=3; n<8; n++) phone_label[n-3] = label[n];	// copy labels 3..7
		for (int n=19; n<22; n++) phone_label[n-19+5] = label[n];	// copy labels 19..21
	}

	public byte[] pack() {
    	byte[] data = new byte[278 + 360];
    	super.packCategories(data);
    	final int offset = 278;
    	for (int i=offset; i<(offset+360); i++) data[i] = 0;
    	int lbits = 0;
		for (int i=0; i<22; i++) {
			if (label_renamed[i]) lbits |= (1<<i);
		}
    	int i = offset;
    	PackUtils.setLong(data, i, lbits);
    	i+=4;
		for (int n=0; n<22; n++) {
			PackUtils.setZeroTermString(data, i+n*16, label[n]);
		}
		i+=22*16;
		PackUtils.setShort(data, i, country);
		i+=2;
		// True is written as 0xff, while unpack treats any non-zero byte as true.
		data[i] = (byte) (sort_by_company ? 0xff : 0);
        return data;
	}

	public void fill() {
		super.fill();
		sort_by_company = false;
		country = 0;
		label = new String[22];
		label_renamed = new boolean[22];
		phone_label = new String[8];
	}

	public String describe() {
		StringBuffer buf = new StringBuffer("labels=[");
		for (int i=0; i<label.length; i++) {
			if (i>0) buf.append(", ");
			buf.append(label[i]);
		}
		buf.append("], phone_label=[");
		for (int i=0; i<phone_label.length; i++) {
			if (i>0) buf.append(", ");
			buf.append(phone_label[i]);
		}
		buf.append("], label_renamed=[");
		for (int i=0; i<label_renamed.length; i++) {
			if (i>0) buf.append(", ");
			buf.append(label_renamed[i]);
		}
		buf.append("], sort_by_company=" + sort_by_company + ", country=" + country);
		buf.append(   ", " + super.describe());
		return buf.toString();
	}
}

package com.valvonex.storage;

import com.valvonex.util.PackUtils;

/**
 * App block that starts with the standard Palm category block (278 bytes): a 16-bit mask of
 * renamed categories, 16 names of 16 bytes, 16 one-byte category ids, the last unique id and 3
 * bytes of padding. Subclasses keep their own data from byte 278 on; bytes past 278 that a
 * subclass does not unpack are written back unchanged by pack().
 */
public abstract class CategoryAppBlock extends AppBlock {

    /**
     * 2 bytes mask + 16 x 16 names + 16 ids + 1 last id + 3 padding = 278.
     */
    private static final int _SIZE = 278;

    /**
     * Never null after fill(); an unused category has an empty name.
     */
    public String[] categoryName;
    public int[] categoryID;
    public boolean[] categoryRenamed;
    public int lastUniqueID;

    public CategoryAppBlock() {
        super();
    }

    /**
     * Not super(data): Block(byte[]) would skip fill(), and unpack() needs the arrays.
     */
    public CategoryAppBlock(byte[] data) {
        super();
        unpack(data);
    }

    public void fill() {
        categoryName = new String[16];
        categoryID = new int[16];
        categoryRenamed = new boolean[16];
        for (int i = 0; i < 16; i++)
            categoryName[i] = "";
        lastUniqueID = 0;
    }

    public void unpack(byte[] data) {
        // Checked first, so super.unpack is never called with short data.
        if (data.length < _SIZE) throw new IllegalArgumentException("data-array too short!");
        super.unpack(data);
        int renamed = PackUtils.getShort(data, 0);
        for (int i = 0; i < 16; i++) {
            // Bit i of the mask marks category i, e.g. a mask of 0x0005 marks categories 0 and 2.
            categoryRenamed[i] = (renamed & (1 << i)) != 0;
            categoryName[i] = PackUtils.getZeroTermString(data, 2 + i * 16, null);
            // Ids are read as unsigned bytes, 0 to 255.
            categoryID[i] = data[258 + i] & 0xFF;
        }
        lastUniqueID = data[274] & 0xFF;
    }

    public byte[] pack() {
        int len = _SIZE;
        // A raw array longer than 278 bytes keeps its tail; with a shorter or null raw the result
        // is exactly 278 bytes.
        if (raw != null && raw.length > len)
            len = raw.length;
        byte[] data = new byte[len];
        if (len > _SIZE)
            System.arraycopy(raw, _SIZE, data, _SIZE, len - _SIZE);
        packCategories(data);
        return data;
    }

    /**
     * Writes the category block into bytes 0-277 of data. Names are cut to 15 chars so that each
     * keeps its zero byte inside its 16.
     */
    public void packCategories(byte[] data) {
        int renamed = 0;
        for (int i = 0; i < 16; i++) {
            if (categoryRenamed[i]) renamed |= (1 << i);
            // The whole 16-byte slot is cleared, so a shorter name leaves no old bytes behind it.
            for (int n = 0; n < 16; n++) data[2 + i * 16 + n] = 0;
            String name = categoryName[i];
            if (name != null && name.length() > 15) name = name.substring(0, 15);
            PackUtils.setZeroTermString(data, 2 + i * 16, name);
            // Only the low 8 bits are written, e.g. 300 is stored as 44.
            data[258 + i] = (byte) categoryID[i];
        }
        // Written after the loop, which builds the mask.
        PackUtils.setShort(data, 0, renamed);
        // Same 8-bit cut as the ids.
        data[274] = (byte) lastUniqueID;
        data[275] = 0;
        data[276] = 0;
        data[277] = 0;
    }

    public String describe() {
        StringBuffer buf = new StringBuffer("categories=[");
        for (int i = 0; i < 16; i++) {
            if (i > 0) buf.append(", ");
            buf.append(categoryID[i]).append(":").append(categoryName[i]);
            if (categoryRenamed[i]) buf.append("*");
        }
        buf.append("], lastUniqueID=").append(lastUniqueID);
        return buf.toString();
    }
}

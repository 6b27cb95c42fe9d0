/*
 * Plain holder of contact search criteria, with public fields that callers set and read. It
 * carries a text, up to two dates, field and comparison indexes, an owner list, a category, and
 * created and modified dates, each with its own comparison code.
 */
import java.util.Date;
import java.util.Vector;

public class ContactSearchParams {
	public String searchString;
	public Date searchDate;
	public Date searchDate2;
	public int fieldNum;
	public int compareIndex;

	public Vector ownerList;

	public int categoryID;

	public Date createdOn;
	public int createdDateCompare;

	public Date modifiedOn;
	public int modifiedDateCompare;

	// numeric compare fields
	public final static int dateField    = (1 << 1) + (1 << 2) + (1 << 4);
	/**
	 * Sum of distinct powers of two, 2 + 8 + 16 = 26; it shares bits 1 and 4 with dateField, which
	 * is 2 + 4 + 16 = 22.
	 */
	public final static int numberField  = (1 << 1) + (1 << 3) + (1 << 4);

}

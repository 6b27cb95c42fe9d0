package palm;

import com.valvonex.storage.appointment.repeat;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN FOR A PALM HANDHELD. Not part of the server: a test and try-out tool only.
 *
 * It plays the device's side of a network HotSync: it connects to 127.0.0.1:14238, sends the
 * NetSync handshake packets and then answers each DLP request of the server from in-memory
 * databases ("DatebookDB", "AddressDB") that its caller fills. After the sync it holds what the
 * server left on it and can print that. Everything on the other side of the socket (the server's
 * listener, sync handler and the sync library) is the real code.
 *
 * By hand (test classpath): java palm.Handheld FILE | LINE...   with lines such as
 *   user|alice
 *   event|2024-05-02 10:00|11:00|Lunch with Bob|private,weekly
 *   contact|Smith|Ann|Acme|555-1234|ann@example.com|1
 *   category|1|Business
 *   label|14|Birthday
 */
public class Handheld
{
	public static final int kPort = 14238;
	public static final int kDeleted = 0x80, kDirty = 0x40, kSecret = 0x10, kArchived = 0x08;

	/** One record as the device keeps it: id, attribute byte, category, packed data. */
	public static class Rec
	{
		public int id, attr, cat;
		public byte[] data;
		public String toString() { return "id=" + id + " attr=0x" + Integer.toHexString(attr) + " cat=" + cat; }
	}

	/** One database: its app info block and records in device order. */
	public static class Db
	{
		public final String name;
		public byte[] appInfo;
		public final List<Rec> recs = new ArrayList<Rec>();
		Db(String name) { this.name = name; }

		public Rec find(int id)
		{
			for (Rec r : recs)
				if (r.id == id)
					return r;
			return null;
		}
	}

	public String userName;
	public int userID = 4711, viewerID = 0, lastSyncPC = 0;
	public Date lastSyncDate;
	public Date clock;				// the handheld's clock; null = now
	public int endStatus = -1;		// status of EndOfSync, -1 until the server sent it
	public final Map<String, Db> dbs = new LinkedHashMap<String, Db>();
	public final List<String> log = new ArrayList<String>();
	private int fNextID = 0x100001;
	private final List<Db> fOpen = new ArrayList<Db>();

	public Handheld(String user)
	{
		userName = user;
		dbs.put("DatebookDB", new Db("DatebookDB"));
		dbs.put("AddressDB", new Db("AddressDB"));
		com.valvonex.storage.address.AppBlock ab = new com.valvonex.storage.address.AppBlock();
		String[] labels = { "Last name", "First name", "Company", "Work", "Home", "Fax", "Other", "E-mail",
			"Address", "City", "State", "Zip Code", "Country", "Title", "Custom 1", "Custom 2", "Custom 3",
			"Custom 4", "Note", "Main", "Pager", "Mobile" };
		ab.label = labels;
		String[] cats = { "Unfiled", "Business", "Personal", "QuickList" };
		for (int i = 0; i < cats.length; i++)
		{
			ab.categoryName[i] = cats[i];
			ab.categoryID[i] = i;
		}
		ab.lastUniqueID = 15;
		address().appInfo = ab.pack();
	}

	public Db datebook() { return dbs.get("DatebookDB"); }
	public Db address() { return dbs.get("AddressDB"); }

	/** Adds a record as a user would on the device: a new id, marked modified. */
	public Rec add(Db db, com.valvonex.storage.Record r)
	{
		Rec rec = new Rec();
		rec.id = fNextID++;
		rec.attr = (r.getFlags() & 0xF8) | kDirty;
		rec.cat = r.getCategory();
		rec.data = r.pack();
		db.recs.add(rec);
		return rec;
	}

	/** Changes a record as a user would: new contents, marked modified. */
	public void change(Rec rec, com.valvonex.storage.Record r)
	{
		rec.data = r.pack();
		rec.cat = r.getCategory();
		rec.attr = (rec.attr & ~kSecret) | (r.getFlags() & kSecret) | kDirty;
	}

	/** Deletes a record as a user would: kept without data, marked deleted, until the next sync. */
	public void delete(Rec rec)
	{
		rec.attr |= kDeleted | kDirty;
		rec.data = new byte[0];
	}

	public com.valvonex.storage.appointment.Record event(Rec r)
	{
		return new com.valvonex.storage.appointment.Record(r.data, new com.valvonex.storage.RecordID(r.id), 0, r.attr, r.cat);
	}

	public com.valvonex.storage.address.Record contact(Rec r)
	{
		return new com.valvonex.storage.address.Record(r.data, new com.valvonex.storage.RecordID(r.id), 0, r.attr, r.cat);
	}

	public com.valvonex.storage.address.AppBlock addressInfo()
	{
		return new com.valvonex.storage.address.AppBlock(address().appInfo);
	}

	public void setAddressInfo(com.valvonex.storage.address.AppBlock ab)
	{
		address().appInfo = ab.pack();
	}

	//--------------------------------------------------------------------------
	// The HotSync: NetSync framing and handshake, then one DLP reply per request
	//--------------------------------------------------------------------------
	/** Presses HotSync: syncs with the server on 127.0.0.1 and returns the end status (-1 if none came). */
	public int sync() throws IOException
	{
		endStatus = -1;
		fOpen.clear();
		Socket s = new Socket("127.0.0.1", kPort);
		s.setSoTimeout(60 * 1000);
		try
		{
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			// This stub sends zero-filled handshake packets of the expected lengths and never
			// checks the server's answers, whereas a real handheld fills them with its handshake
			// data.
			send(out, new byte[22]);		// handshake: the device's opening packet
			receive(in);						// the server's 50-byte answer
			send(out, new byte[50]);
			receive(in);						// the server's 46 bytes
			send(out, new byte[8]);
			while (true)
			{
				byte[] req = receive(in);
				if (req == null)
					break;
				send(out, process(req));
				if ((req[0] & 0xFF) == 0x2F)
					break;
			}
			while (in.read() >= 0)				// the server closes the link after EndOfSync
				;
		}
		finally
		{
			s.close();
		}
		return endStatus;
	}

	/** One NetSync packet: [1][transaction id][length BE32] + data. */
	private static void send(OutputStream out, byte[] data) throws IOException
	{
		byte[] packet = new byte[6 + data.length];
		packet[0] = 1;
		setLong(packet, 2, data.length);
		System.arraycopy(data, 0, packet, 6, data.length);
		out.write(packet);
		out.flush();
	}

	private static byte[] receive(DataInputStream in) throws IOException
	{
		byte[] head = new byte[6];
		try
		{
			in.readFully(head);
		}
		catch (java.io.EOFException e)
		{
			return null;
		}
		byte[] data = new byte[getLong(head, 2)];
		in.readFully(data);
		return data;
	}

	/** Answers one DLP request: [func][argc] then args [id][..][len]; the reply is [func|0x80][argc][err] + args. */
	public byte[] process(byte[] req)
	{
		int func = req[0] & 0xFF;
		int argId = 0;
		byte[] a = new byte[0];
		if ((req[1] & 0xFF) > 0)
		{
			argId = req[2] & 0x3F;
			int hdr = (req[2] & 0xC0) == 0xC0 ? 6 : (req[2] & 0x80) != 0 ? 4 : 2;
			int len = hdr == 6 ? getLong(req, 4) : hdr == 4 ? getShort(req, 4) : req[3] & 0xFF;
			a = Arrays.copyOfRange(req, 2 + hdr, 2 + hdr + len);
		}
		log.add(Integer.toHexString(func));
		boolean onDb = Arrays.asList(0x19, 0x1B, 0x1C, 0x20, 0x21, 0x22, 0x26, 0x27, 0x2B).contains(func);
		Db db = onDb && a.length > 0 ? open(a[0]) : null;
		switch (func)
		{
			case 0x10:	// ReadUserInfo
			{
				int n = userName == null ? 0 : userName.length() + 1;
				byte[] r = new byte[30 + n];
				setLong(r, 0, userID);
				setLong(r, 4, viewerID);
				setLong(r, 8, lastSyncPC);
				setDate(r, 12, lastSyncDate);
				setDate(r, 20, lastSyncDate);
				r[28] = (byte)n;
				for (int i = 0; i < n - 1; i++)
					r[30 + i] = (byte)userName.charAt(i);
				return reply(func, 0, r);
			}
			case 0x11:	// WriteUserInfo
				userID = getLong(a, 0);
				viewerID = getLong(a, 4);
				lastSyncPC = getLong(a, 8);
				lastSyncDate = getDate(a, 12);
				userName = string(a, 22);
				return reply(func, 0);
			case 0x12:	// ReadSysInfo: DLP version 1.2 at offset 10 of the first block
			{
				byte[] r0 = new byte[14], r1 = new byte[12];
				setLong(r0, 0, 0x03503000);
				setLong(r0, 10, 0x00000102);
				setLong(r1, 0, 0xFFFF);
				return reply(func, 0, r0, r1);
			}
			case 0x13:	// GetSysDateTime
			{
				byte[] r = new byte[8];
				setDate(r, 0, clock != null ? clock : new Date());
				return reply(func, 0, r);
			}
			case 0x17:	// OpenDB: mode card name
			{
				Db d = dbs.get(string(a, 2));
				if (d == null)
					return reply(func, 5);
				fOpen.add(d);
				return reply(func, 0, new byte[] { (byte)fOpen.size() });
			}
			case 0x2E:	// OpenConduit
				return reply(func, 0);
			case 0x2F:	// EndOfSync
				endStatus = getShort(a, 0);
				return reply(func, 0);
		}
		if (db == null)
			return reply(func, onDb ? 4 : 2);	// no such open database, or a request it does not know
		switch (func)
		{
			case 0x19:	// CloseDB
				return reply(func, 0);
			case 0x2B:	// ReadOpenDBInfo: record count
			{
				byte[] r = new byte[2];
				setShort(r, 0, db.recs.size());
				return reply(func, 0, r);
			}
			case 0x1B:	// ReadAppBlock
			{
				if (db.appInfo == null)
					return reply(func, 5);
				byte[] r = new byte[2 + db.appInfo.length];
				setShort(r, 0, db.appInfo.length);
				System.arraycopy(db.appInfo, 0, r, 2, db.appInfo.length);
				return reply(func, 0, r);
			}
			case 0x1C:	// WriteAppBlock
				db.appInfo = Arrays.copyOfRange(a, 4, 4 + getShort(a, 2));
				return reply(func, 0);
			case 0x20:	// ReadRecord, by index (arg 0x21) or by id (arg 0x20)
			{
				Rec rec = null;
				if (argId == 0x21)
					rec = getShort(a, 2) < db.recs.size() ? db.recs.get(getShort(a, 2)) : null;
				else
					rec = db.find(getLong(a, 2));
				if (rec == null)
					return reply(func, 5);
				boolean gone = (rec.attr & kDeleted) != 0 && (rec.attr & kArchived) == 0;
				byte[] data = gone ? new byte[0] : rec.data;
				byte[] r = new byte[10 + data.length];
				setLong(r, 0, rec.id);
				setShort(r, 4, db.recs.indexOf(rec));
				setShort(r, 6, data.length);
				r[8] = (byte)rec.attr;
				r[9] = (byte)rec.cat;
				System.arraycopy(data, 0, r, 10, data.length);
				return reply(func, 0, r);
			}
			case 0x21:	// WriteRecord: h 0 id attr cat data
			{
				int id = getLong(a, 2);
				Rec rec = id == 0 ? null : db.find(id);
				if (rec == null)
				{
					rec = new Rec();
					rec.id = id != 0 ? id : fNextID++;
					db.recs.add(rec);
				}
				rec.attr = a[6] & 0xFF & ~kDeleted;
				rec.cat = a[7] & 0x0F;
				rec.data = Arrays.copyOfRange(a, 8, a.length);
				byte[] r = new byte[4];
				setLong(r, 0, rec.id);
				return reply(func, 0, r);
			}
			case 0x22:	// DeleteRecord: h flags x (0x80 all, 0x40 category x, else the id x)
			{
				int flags = a[1] & 0xFF, x = getLong(a, 2);
				int before = db.recs.size();
				for (Rec rec : new ArrayList<Rec>(db.recs))
					if ((flags & 0x80) != 0 || ((flags & 0x40) != 0 ? rec.cat == (x & 0xFF) : rec.id == x))
						db.recs.remove(rec);
				return reply(func, flags == 0 && before == db.recs.size() ? 5 : 0);
			}
			case 0x26:	// CleanUpDatabase: drop deleted and archived records
				db.recs.removeIf(r -> (r.attr & (kDeleted | kArchived)) != 0);
				return reply(func, 0);
			case 0x27:	// ResetSyncFlags
				for (Rec rec : db.recs)
					rec.attr &= ~kDirty;
				return reply(func, 0);
		}
		return reply(func, 2);
	}

	private Db open(byte handle)
	{
		int h = handle & 0xFF;
		return h >= 1 && h <= fOpen.size() ? fOpen.get(h - 1) : null;
	}

	private static byte[] reply(int func, int err, byte[]... args)
	{
		int len = 4;
		for (byte[] arg : args)
			len += 4 + arg.length;
		byte[] r = new byte[len];
		r[0] = (byte)(func | 0x80);
		r[1] = (byte)args.length;
		setShort(r, 2, err);
		int off = 4;
		for (int i = 0; i < args.length; i++)
		{
			r[off] = (byte)(0x80 | (0x20 + i));
			setShort(r, off + 2, args[i].length);
			System.arraycopy(args[i], 0, r, off + 4, args[i].length);
			off += 4 + args[i].length;
		}
		return r;
	}

	private static int getShort(byte[] b, int o) { return ((b[o] & 0xFF) << 8) | (b[o + 1] & 0xFF); }
	private static int getLong(byte[] b, int o) { return (getShort(b, o) << 16) | getShort(b, o + 2); }
	private static void setShort(byte[] b, int o, int v) { b[o] = (byte)(v >> 8); b[o + 1] = (byte)v; }
	private static void setLong(byte[] b, int o, int v) { setShort(b, o, v >>> 16); setShort(b, o + 2, v); }

	private static String string(byte[] b, int o)
	{
		StringBuffer s = new StringBuffer();
		while (o < b.length && b[o] != 0)
			s.append((char)(b[o++] & 0xFF));
		return s.toString();
	}

	private static void setDate(byte[] b, int o, Date d)
	{
		if (d == null)
			return;
		setShort(b, o, d.getYear() + 1900);
		b[o + 2] = (byte)(d.getMonth() + 1);
		b[o + 3] = (byte)d.getDate();
		b[o + 4] = (byte)d.getHours();
		b[o + 5] = (byte)d.getMinutes();
		b[o + 6] = (byte)d.getSeconds();
	}

	private static Date getDate(byte[] b, int o)
	{
		int year = getShort(b, o);
		return year == 0 ? null : new Date(year - 1900, b[o + 2] - 1, b[o + 3], b[o + 4], b[o + 5], b[o + 6]);
	}

	//--------------------------------------------------------------------------
	// What it holds, and the by-hand use
	//--------------------------------------------------------------------------
	public void print(PrintStream out)
	{
		out.println("Handheld user " + userName + " (id " + userID + "), last synced with PC " + lastSyncPC
			+ ", end status " + endStatus);
		com.valvonex.storage.address.AppBlock ab = addressInfo();
		for (Rec r : datebook().recs)
		{
			if (r.data.length == 0)
			{
				out.println("  event " + r + " (deleted)");
				continue;
			}
			com.valvonex.storage.appointment.Record e = event(r);
			out.println("  event " + r + ": " + e.begin + " - " + (e.end == null ? "" : e.end) + " \"" + e.description + "\""
				+ (e.repeatType != repeat.None ? " " + e.repeatType + " every " + e.repeatFrequency : "")
				+ (e.isSecret() ? " private" : "") + (e.note != null ? " note \"" + e.note + "\"" : ""));
		}
		for (Rec r : address().recs)
		{
			if (r.data.length == 0)
			{
				out.println("  contact " + r + " (deleted)");
				continue;
			}
			com.valvonex.storage.address.Record c = contact(r);
			StringBuffer s = new StringBuffer("  contact " + r + " (" + ab.categoryName[r.cat] + "):");
			for (int i = 0; i < c.entry.length; i++)
				if (c.entry[i] != null)
					s.append(" ").append(ab.label[i]).append("=").append(c.entry[i]);
			out.println(s);
		}
	}

	/** Reads one line of the by-hand format (see the top comment). */
	public void read(String line) throws Exception
	{
		String[] f = line.split("\\|", -1);
		if (f[0].equals("user"))
			userName = f[1];
		else if (f[0].equals("event"))
		{
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			com.valvonex.storage.appointment.Record e = new com.valvonex.storage.appointment.Record();
			e.begin = fmt.parse(f[1]);
			e.end = fmt.parse(f[1].substring(0, 11) + f[2]);
			e.description = f[3];
			String kinds = f.length > 4 ? f[4] : "";
			e.setSecret(kinds.contains("private"));
			String[] names = { "daily", "weekly", "monthly", "yearly" };
			repeat[] types = { repeat.Daily, repeat.Weekly, repeat.MonthlyByDate, repeat.Yearly };
			for (int i = 0; i < names.length; i++)
				if (kinds.contains(names[i]))
					e.repeatType = types[i];
			if (e.repeatType == repeat.Weekly)
				e.repeatWeekdays[e.begin.getDay()] = true;
			add(datebook(), e);
		}
		else if (f[0].equals("contact"))
		{
			com.valvonex.storage.address.Record c = new com.valvonex.storage.address.Record();
			int[] at = { 0, 1, 2, 3, 7 };
			for (int i = 0; i < at.length && i + 1 < f.length; i++)
				c.entry[at[i]] = f[i + 1].length() > 0 ? f[i + 1] : null;
			c.phone_label = new int[] { 0, 1, 2, 3, 4 };
			if (f.length > 6)
				c.setCategory(Integer.parseInt(f[6]));
			add(address(), c);
		}
		else if (f[0].equals("category") || f[0].equals("label"))
		{
			com.valvonex.storage.address.AppBlock ab = addressInfo();
			if (f[0].equals("category"))
				ab.categoryName[Integer.parseInt(f[1])] = f[2];
			else
				ab.label[Integer.parseInt(f[1])] = f[2];
			setAddressInfo(ab);
		}
		else if (line.trim().length() > 0 && !line.startsWith("#"))
			throw new IllegalArgumentException("unknown line: " + line);
	}

	public static void main(String[] args) throws Exception
	{
		Handheld h = new Handheld(null);
		List<String> lines = args.length == 1 && new File(args[0]).isFile()
			? Files.readAllLines(new File(args[0]).toPath()) : Arrays.asList(args);
		for (String line : lines)
			h.read(line);
		System.out.println("HotSync with 127.0.0.1:" + kPort + " ...");
		h.sync();
		h.print(System.out);
	}
}

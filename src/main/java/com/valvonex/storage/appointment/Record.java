/*
 * Decodes and encodes one datebook appointment. An 8-byte header holds the start and end hour and
 * minute (all 0xff for an untimed event), a packed 16-bit date, and a flag byte at offset 6. The
 * flags say which optional sections follow, always in this order: alarm (2 bytes), repeat (8
 * bytes), exception dates, description and note. unpack and pack walk that order with a running
 * index, so the two must be changed together. readObject replaces deserialized time and repeat
 * values with the instances returned by time.get and repeat.get, because equals and pack compare
 * them by identity.
 */
package com.valvonex.storage.appointment;

import com.valvonex.storage.RecordID;
import com.valvonex.util.Index;
import com.valvonex.util.PackUtils;
import com.valvonex.util.Util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Date;

public class Record extends com.valvonex.storage.Record
{
	// public properties
	public String description;
	public String note;
	/**
	 * Holds both the date and the start time, with the year counted as java.util.Date does, from
	 * 1900.
	 */
	public Date begin;
	/**
	 * Null marks an untimed event, which pack writes as 0xff hours and minutes.
	 */
	public Date end;
	public boolean alarm;
	public int advance;
	public time advanceUnits;
	public repeat repeatType;
	public Date repeatEnd;
	public int repeatFrequency;
	public boolean[] repeatWeekdays;
	/**
	 * Used only when repeatType is MonthlyByDay.
	 */
	public int repeatDay;
	public int repeatWeekStart;
	public Date[] exceptions;

	// private constants
	private final int alarmFlag = 0x40;
	/**
	 * These are bits of the flag byte at offset 6; each one marks an optional section as present.
	 */
	private final int repeatFlag = 0x20;
	private final int noteFlag = 0x10;
	private final int exceptFlag = 0x08;
	private final int descFlag = 0x04;

	public Record() {
		super();
	}

	public Record(byte[] data, RecordID id, int length, int attributes, int category) {
		super(data, id, length, attributes, category);
	}

	public void unpack(byte[] data) {
		if (data.length < 8) {
			throw new IllegalArgumentException("data-array too short!");
		}
		int h1=data[0] & 0xff;
		int m1=data[1] & 0xff;
		int h2=data[2] & 0xff;
		int m2=data[3] & 0xff;
		// The packed date uses bits 9-15 for the year, bits 5-8 for the month 1..12 and bits 0-4
		// for the day. Adding 4 converts the stored year to Date's count from 1900; for example,
		// 0xE86F gives stored year 116, Date year 120, month index 2 and day 15.
		int t=((data[4] & 0xff) << 8) + (data[5] & 0xff);
		int year=(t >> 9) + 4;
		int mon=((t >> 5) & 15) - 1;
		int day=t & 31;
		// When both start bytes are 0xff, the event is untimed: begin is set to midnight and end
		// to null.
		if (h1 == 0xff && m1 == 0xff) {
			begin=new Date(year, mon, day, 0, 0, 0);
			end=null;
		} else {
			begin=new Date(year, mon, day, h1, m1, 0);
			end=new Date(year, mon, day, h2, m2, 0);
		}
		int flags=data[6] & 0xff;
		int i = 8;
		// The optional sections start at offset 8, and i moves past each section that is present.
		if ((flags & alarmFlag) != 0) {
			alarm=true;
			advance=data[i++] & 0xff;
			advanceUnits=time.get(data[i++] & 0xff);
		} else {
			alarm=false;
			advance=0;
			advanceUnits=time.get(0);
		}
		if ((flags & repeatFlag) != 0) {
			// The 8-byte repeat section holds the type, a pad byte, the end date (0xffff for no
			// end), the frequency, a day byte, the week start and another pad byte.
			repeatType=repeat.get(data[i] & 0xff);
			i+=2;
			t=((data[i++] & 0xff) << 8) + (data[i++] & 0xff);
			if (t == 0xffff) {
				repeatEnd=null;
			} else {
				year=(t >> 9) + 4;
				mon=((t >> 5) & 15) - 1;
				day=t & 31;
				repeatEnd=new Date(year, mon, day, 0, 0, 0);
			}
			repeatFrequency=data[i++] & 0xff;
			// The day byte becomes repeatDay for MonthlyByDay, or a weekday mask for Weekly, where
			// 0x05 sets weekdays 0 and 2; for other types it is ignored.
			t=data[i++] & 0xff;
			repeatDay=0;
			repeatWeekdays = new boolean[7];
			for (int n=0; n<7; n++) repeatWeekdays[n] = false;
			if (repeatType == repeat.MonthlyByDay) {
				repeatDay=t;
			} else if (repeatType == repeat.Weekly) {
				for (int n=0; n<7; n++) repeatWeekdays[n] = ((t & (1<<n)) != 0);
			}
			repeatWeekStart=data[i] & 0xff;
			i+=2;
		} else {
			repeatType=repeat.get(0);
			repeatEnd=null;
			repeatFrequency=0;
			repeatDay=0;
			// This branch writes into the existing repeatWeekdays array rather than creating one,
			// so fill must have allocated it.
			for (int n=0; n<7; n++) repeatWeekdays[n] = false;
			repeatWeekStart=0;
		}
		if ((flags & exceptFlag) != 0) {
			// The count is a big-endian 16-bit value, followed by that many packed dates of 2
			// bytes each.
			int exnum=((data[i++] & 0xff) << 8) + (data[i++] & 0xff);
			exceptions=new Date[exnum];
			for (int n=0; n<exnum; n++) {
				t=((data[i++] & 0xff) << 8) + (data[i++] & 0xff);
				year=(t >> 9)+4;
				mon=((t >> 5) & 15) - 1;
				day=t & 31;
				exceptions[n]=new Date(year, mon, day, 0, 0, 0);
			}
		} else {
			exceptions=null;
		}
        if ((flags & descFlag) != 0) {
            Index ret = new Index();
            // ret receives the position after the terminator, so the note is read starting right
            // after the description.
            description=PackUtils.getZeroTermString(data, i, ret);
            i = ret.getValue();
        } else {
        	description="";		// never null
        }
		if ((flags & noteFlag) != 0) {
			note=PackUtils.getZeroTermString(data, i, null);
		} else {
			note=null;
		}
	}

	public byte[] pack() {
		// The length mirrors the sections: 8 header bytes, 2 for the alarm, 8 for the repeat, 2
		// plus 2 per exception, and each text plus its terminator. For example, an alarm, one
		// exception and the description "Lunch" give 8+2+4+6 = 20.
		int datalen = 8;
		if (alarm) datalen+=2;
		if (repeatType != repeat.None) datalen+=8;
		if (exceptions != null) datalen+=2+2*exceptions.length;
		if (note != null) datalen+= note.length() + 1;
		// description must not be null, because it is always written with its flag.
		datalen += description.length() + 1;
    	byte[] data = new byte[datalen];
    	int h1;
    	int m1;
    	int h2;
    	int m2;
        // Times are read only when end exists; otherwise all four bytes become 0xff, which unpack
        // reads back as untimed.
        if (end != null) {
            h1 = begin.getHours();
            m1 = begin.getMinutes();
            h2 = end.getHours();
            m2 = end.getMinutes();
        } else {
            h1 = 0xff;
            m1 = h1;
            m2 = h1;
            h2 = h1;
        }
        data[0] = (byte) h1;
        data[1] = (byte) m1;
        data[2] = (byte) h2;
        data[3] = (byte) m2;
        // This reverses unpack's date decode; for example, Date year 120, month index 2 and day 15
        // give ((116<<4)|3)<<5|15 = 0xE86F.
        int t = begin.getYear() - 4;
        t = (t << 4) | (begin.getMonth() + 1);
        t = (t << 5) | begin.getDate();
        data[4] = (byte) ((t >> 8) & 0xff);
        data[5] = (byte) (t & 0xff);
        int i = 8;
        int flags = 0;
        if (alarm) {
            flags |= alarmFlag;
            data[i++] = (byte) advance;
            data[i++] = (byte) advanceUnits.getValue();
        }
    	if (repeatType != repeat.None) {
	    	flags |= repeatFlag;
	    	int day;
            if (repeatType == repeat.MonthlyByDay) {
                day = repeatDay;
            } else if (repeatType == repeat.Weekly) {
                day = 0;
                for (int n=0; n<7; n++) if (repeatWeekdays[n]) day |= (1<<n);
            } else {
                day=0;
            }
            data[i++] = (byte) repeatType.getValue();
            // This pad byte is skipped by unpack's i+=2.
            data[i++] = 0;
            if (repeatEnd==null) {
                data[i++] = (byte) 0xff;
                data[i++] = (byte) 0xff;
            } else {
                int d = repeatEnd.getYear() - 4;
                d = (d << 4) | (repeatEnd.getMonth() + 1);
                d = (d << 5) | repeatEnd.getDate();
                data[i++] = (byte) ((d >> 8) & 0xff);
                data[i++] = (byte) (d & 0xff);
            }
            data[i++] = (byte) repeatFrequency;
            data[i++] = (byte) day;
            data[i++] = (byte) repeatWeekStart;
            data[i++] = 0;
		}
    	if (exceptions != null) {
	    	flags |= exceptFlag;
	        final int len = exceptions.length;
            data[i++] = (byte) ((len >> 8) & 0xff);
            data[i++] = (byte) (len & 0xff);
            for (int n=0; n<len; n++) {
	            Date d = exceptions[n];
                t = d.getYear() - 4;
                t = (t << 4) | (d.getMonth() + 1);
                t = (t << 5) | d.getDate();
                data[i++] = (byte) ((t & 0xff00) >> 8);
                data[i++] = (byte) (t & 0x00ff);
            }
		}
		flags |= descFlag;
		i = PackUtils.setZeroTermString(data, i, description);
		if (note != null) {
			flags |= noteFlag;
			i = PackUtils.setZeroTermString(data, i, note);
		}
        // The flag byte is written last, once it is known which sections were written.
        data[6] = (byte) flags;
        data[7] = 0;
        // The packed bytes are kept in the inherited raw field as well as being returned.
        raw = data;
        return (data);
	}

	public void fill() {
		super.fill();
		exceptions = null;
		description = "";
		note = null;

		alarm = false;
		advance = 0;
		advanceUnits = time.Minutes;

		repeatType = repeat.None;
		repeatEnd = null;
		repeatFrequency = 1;
		repeatDay = 0;
		repeatWeekdays = new boolean[7];
		for (int n=0; n<7; n++) repeatWeekdays[n] = false;
		// A new record defaults to a timed event, because end is non-null.
		begin = new Date();
		end = new Date();
	}

	public String describe() {
		StringBuffer s = new StringBuffer(super.describe());
		if (isDeleted()) {
			s.append("  !!!DELETED!!!");
		} else {
			s.append("start=");
			s.append(begin.toString());
			s.append(", end=" + Util.prettyPrint(end));
			s.append(", note=" + ((note == null) ? "(null)" : note));
			s.append(", description=" + description);
			s.append(", exceptions=[");
			if (exceptions != null) {
				for (int i=0; i<exceptions.length; i++) {
					if (i>0) s.append(",");
					s.append(exceptions[i].toString());
				}
			}
			s.append("], advance=" + advance + ", advanceUnits=" + advanceUnits);
			s.append(", repeatType=" + repeatType + ", repeatEnd=" + ((repeatEnd==null) ? "(null)" : repeatEnd.toString()));
			s.append(", repeatFrequency=" + repeatFrequency + ", repeatWeekStart=" + repeatWeekStart);
			s.append(", repeatDay=" + repeatDay + ", repeatWeekdays=[");
			for (int i=0; i<repeatWeekdays.length; i++) {
				if (i>0) s.append(",");
				s.append(repeatWeekdays[i]);
			}
			s.append("]");
		}
		return (s.toString());
	}

	public boolean equals(Object o) {
		if (o==null) return (false);
		if (!(o instanceof Record)) return (false);
		if (!super.equals(o)) return (false);
		Record r = (Record) o;
		if (!description.equals(r.description)) return (false);
		if (note==null && r.note!=null) return (false);
		if (note!=null && !note.equals(r.note)) return (false);
		if (!begin.equals(r.begin)) return (false);
		if (end==null && r.end!=null) return (false);
		if (end!=null && !end.equals(r.end)) return (false);
		if (alarm != r.alarm) return (false);
		if (advance != r.advance) return (false);
		if (advanceUnits != r.advanceUnits) return (false);
		if (repeatType != r.repeatType) return (false);
		if (repeatEnd==null && r.repeatEnd!=null) return (false);
		if (repeatEnd!=null && !repeatEnd.equals(r.repeatEnd)) return (false);
		if (repeatFrequency != r.repeatFrequency) return (false);
		if (repeatDay != r.repeatDay) return (false);
		if (repeatWeekStart != r.repeatWeekStart) return (false);
		// Arrays are compared element by element, and a null array equals only another null array.
		if (repeatWeekdays==null && r.repeatWeekdays!=null) return (false);
		if (repeatWeekdays!=null) {
			if (r.repeatWeekdays==null) return (false);
			if (repeatWeekdays.length != r.repeatWeekdays.length) return (false);
			for (int i=0; i<repeatWeekdays.length; i++) {
				if (repeatWeekdays[i] != r.repeatWeekdays[i]) return (false);
			}
		}
		if (exceptions==null && r.exceptions!=null) return (false);
		if (exceptions!=null) {
			if (r.exceptions==null) return (false);
			if (exceptions.length != r.exceptions.length) return (false);
			for (int i=0; i<exceptions.length; i++) {
				if (!exceptions[i].equals(r.exceptions[i])) return (false);
			}
		}
		return (true);
	}

	/**
	 * After default deserialization, advanceUnits and repeatType are swapped for the instances
	 * looked up by value, because equals and pack compare them with == and !=.
	 */
	private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException{
        in.defaultReadObject();	// read must be in the same order as written
		advanceUnits = time.get(advanceUnits.getValue());
		repeatType = repeat.get(repeatType.getValue());
	}
}

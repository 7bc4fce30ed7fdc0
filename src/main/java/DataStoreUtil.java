/*
 * Static helpers for a MIDP application: two-digit padding, form clearing, percent-encoding and
 * decoding of a small set of characters, key=value lookup, comma splitting, UTF-8 encoding and
 * font-based line wrapping. The rest persists state in the record store "QQDB", opening and
 * closing it on every call and ignoring every exception. Record 1 holds the login name, password
 * and flag, which are also cached in static fields. Record 2 holds four ints, and records 3, 4 and
 * 6 hold lists tagged with the owner's uin. Each save returns without writing when the store has
 * fewer records than its target ID, so ensureRecords has to run before the first save.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

final public class DataStoreUtil { //各种对象和字符串方法
	/**
	 * Marker character: urlEncode percent-encodes it and the character right after it, and
	 * wrapText callers can pass it so the pair is measured as one unit.
	 */
	static public char escapeChar = 0x14;
	
	/**
	 * For example, 7 gives "07" and 12 gives "12".
	 */
	static public String padTwoDigits(int value) {
		if (value < 10) {
			return "0" + value;
		}
		return "" + value;
	}
	/**
	 * 删除form中的所有项
	 */
	public static void clearForm(Form form) {
		// Deleting from the last index down keeps the indexes still to be visited valid as items
		// shift.
		for (int i = form.size() - 1; i >= 0; i--) {
			form.delete(i);
		}
	}
	
	/**
	 * Lowercase hex, padded to at least two digits: '\n' (10) gives "%0a" and ',' (44) gives
	 * "%2c".
	 */
	private static String percentEncodeChar(char c) {
		String hex = Integer.toHexString(c);
		if (hex.length() == 1) {
			return "%0" + hex;
		}
		return "%" + hex;
	}
	//字符串编码
	public static String urlEncode(String text) {
		StringBuffer result = new StringBuffer();
		if (text == null) {
			return "";
		}
		char[] cs = text.toCharArray();
		int len = cs.length;
		if (len == 0) {
			return "";
		}
		for (int i = 0; i < len; i++) {
			//必须要转义的符号
			if (cs[i] == ' ' || cs[i] == '\t' || cs[i] == '\r' || cs[i] == '\n' 
					|| cs[i] == '&' || cs[i] == '=' || cs[i] == '%'|| cs[i] == ',') {
				result.append(percentEncodeChar(cs[i]));
			} else if (cs[i] == escapeChar) {
				result.append(percentEncodeChar(cs[i]));
			} else if (i > 0 && cs[i - 1] == escapeChar) {
				result.append(percentEncodeChar(cs[i]));
			} else {
				result.append(cs[i]);
			}
		}
		return result.toString();
	}

	//解码
	public static String urlDecode(String text) {
		StringBuffer result = new StringBuffer();
		if (text == null) {
			return "";
		}
		char[] cs = text.toCharArray();
		int len = cs.length;
		if (len == 0) {
			return "";
		}
		int index = 0;
		while (index < len) {
			if (cs[index] == '%') {
				char c;
				try {
					String hex = String.valueOf(cs, index + 1, 2);
					// Exactly two hex digits are read after each '%', and bad or missing hex
					// decodes as a space. Example: "a%2cb" becomes "a,b".
					c = (char) Integer.parseInt(hex, 16);
				} catch (Exception ex) {
					c = ' ';
				}
				result.append(c);
				// Skips the '%' and both digit positions even when parsing failed, so a trailing
				// "%a" yields one space and ends the loop.
				index += 3;
				continue;
			} else {
				result.append(cs[index]);
			}
			index++;
		}
		return result.toString();
	}

	//取key=value&key2=value2&key3=value3 
	public static String getParamValue(String key, String params) {
		int start = 0;
		int end = 0;
		int keyLen = 0;
		int paramsLen = 0;
		if (key == null || params == null) {
			return "";
		}
		// Matching on "key=" rather than the bare key stops key "a" from matching "ab=1".
		String newKey = key + "=";
		keyLen = newKey.length();
		paramsLen = params.length();
		if (paramsLen == 0) {
			return "";
		}
		if (keyLen == 0) {
			return "";
		}
		// Takes the first "key=" at the start of params or just after a '&', up to the next '&' or
		// the end. Example: key "b" in "a=1&b=2" gives "2", and key "DESC" in "RESPDESC=1&DESC=2"
		// gives "2".
		start = params.indexOf(newKey);
		// A match at index 0 is accepted as is, and a match not preceded by '&' is skipped by
		// searching again one position further on, until none is left (-1).
		while (start > 0 && params.charAt(start - 1) != '&') {
			start = params.indexOf(newKey, start + 1);
		}
		if (start == -1) {
			return "";
		}
		// The value runs to the next '&' after the match and may itself contain '='; with no
		// further '&' it runs to the end of params.
		end = params.indexOf('&', start);
		if (end == -1) {
			return params.substring(start + keyLen);
		}
		return params.substring(start + keyLen, end);
	}
	/**
	 * 取csv格式的数据
	 * @param container 存放分出的各项,最多分container.length项
	 * @param csv
	 * @return 分成的项数,参数为null或csv过长时返回-1
	 */
	public static int splitCsv(String[] container, String csv) {
		int csvLen = 0;
		int end = 0;
		int pos = 0;
		int count = 0;
		if (container == null || csv == null) {
			return -1;
		}
		csvLen = csv.length();
		//如果串太长根本没有必要分
		if (csvLen >= 2560) {
			return -1;
		}
		// With no comma, the whole string is the single item.
		pos = csv.indexOf(',');
		if (pos == -1) {
			container[count] = csv;
			return 1;
		} else {
			container[count] = csv.substring(0, pos);
			count++;
			if (1 == container.length) {
				return 1;
			}
			end = pos;
		}
		String rest;
		// Each pass cuts the text after the previous comma into rest, and end is reset to the
		// comma's index inside rest so the next cut is relative to it. Empty fields are kept: with
		// room for five, "a,,b" gives "a", "" and "b" and returns 3.
		while (true) {
			rest = csv.substring(end + 1);
			pos = rest.indexOf(',');
			if (pos != -1) {
				end = pos;
			} else {
				break;
			}
			container[count] = rest.substring(0, pos);
			csv = rest;
			count++;
			// Stops once the container is full and drops the remainder: with length 3, "a,b,c,d"
			// fills "a", "b", "c" and returns 3.
			if (count == container.length) {
				return count;
			}
		}
		// The text after the last comma becomes the final item.
		container[count] = rest;
		count++;
		return count;
	}
	/*
	 * convert Unicode string to UTF-8 byte array.
	 * @param text Unicode string for converting.
	 * @return Converted UTF-8 byte array.
	 */	
    public static byte[] toUtf8Bytes(String text){
        int i, len = text.length();
        int ch, uv, mask;
        // Four bytes per char is enough for every branch below; the trimmed copy is made at the
        // end.
        byte[] buf = new byte[len << 2];
        int cur = 0;
        for (i = 0; i < len; i++) {
            ch = text.charAt(i);
            if (ch < 128) {
                buf[cur++] = (byte) ch;
            } else if (ch < 2048) {
                // Two-byte form: 'é' (233) gives 0xC0|3 = 0xC3, then 0x80|41 = 0xA9.
                uv = (ch >> 6) & 0x001F;
                mask = 0x00C0;
                buf[cur++] = (byte) (mask | uv);

                uv = ch & 0x003F;
                mask = 0x0080;
                buf[cur++] = (byte) (mask | uv);
            } else if (ch < 65536) {
                // Three-byte form: 0x4E2D gives 0xE4, then 0xB8, then 0xAD.
                uv = (ch >> 12) & 0x000F;
                mask = 0x00E0;
                buf[cur++] = (byte) (mask | uv);

                uv = (ch >> 6) & 0x003F;
                mask = 0x0080;
                buf[cur++] = (byte) (mask | uv);

                uv = ch & 0x003F;
                mask = 0x0080;
                buf[cur++] = (byte) (mask | uv);
            } else if (ch < 2097152) {
                uv = (ch >> 18) & 0x0007;
                mask = 0x00F0;
                buf[cur++] = (byte) (mask | uv);

                uv = (ch >> 12) & 0x003F;
                mask = 0x0080;
                buf[cur++] = (byte) (mask | uv);

                uv = (ch >> 6) & 0x003F;
                mask = 0x0080;
                buf[cur++] = (byte) (mask | uv);

                uv = ch & 0x003F;
                mask = 0x0080;
                buf[cur++] = (byte) (mask | uv);
            }
        }
        byte[] ret = new byte[cur];
        for(int j=0; j<cur; j++){
        	ret[j] = buf[j];
        }
        return ret;
    }
	
	// 按maxWidth折行,escapeChar及其后一个字符当成宽度为escapeWidth的整体
	public static Vector wrapText(String text, Font font, int maxWidth,char escapeChar, int escapeWidth) {
		// Each element is a char[] holding one line without its '\n'. Empty text yields an empty
		// Vector, and a trailing '\n' adds no empty line after it.
		Vector lines = new Vector(5);
		char[] chars;
		char[] lineChars;
		int width = 0;
		int startIndex = 0;
		int lineLen = 0;
		char c;
		int len = (chars = text.toCharArray()).length;
		int nextWidth = 0;
		for (int i = 0; i < len; i++) {
			if (chars[i] == '\n') {
				width = 0;
				lineLen = i - startIndex;
				lineChars = new char[lineLen];
				System.arraycopy(chars, startIndex, lineChars, 0, lineLen);
				lines.addElement(lineChars);
				startIndex = i + 1;
				continue;
			} else {
				c = chars[i];
				// An escape char and the char after it count as one unit of width escapeWidth and
				// are never split across lines.
				if (escapeWidth > 0 && c == escapeChar) {
					if (i + 1 == len) { //最后一个字符是转义符,不再添加
						// Only the escape char is dropped; the text before it still ends the last line.
						if (i > startIndex) {
							lineChars = new char[i - startIndex];
							System.arraycopy(chars, startIndex, lineChars, 0, i - startIndex);
							lines.addElement(lineChars);
						}
						break;
					}
					// When the unit will not fit, the i-- cancels the i++ below, so i stays on the
					// escape char. The width then exceeds maxWidth, the line is cut before the
					// pair, and the pair is measured again on the next line.
					if (width + escapeWidth > maxWidth) {
						i--;
					}
					width += escapeWidth;
					i++; //直接到下一个字符
				} else {
					nextWidth = font.charWidth(c);
					//需要折行
					if (width + nextWidth > maxWidth && c > 32 && c < 127) {
						// Searches back for a space, control or non-ASCII char, or a char after an
						// escape char, and moves i just past it so the partial word goes to the
						// next line. Example with 6-pixel chars and maxWidth 30, "ab cdef": 'e'
						// reaches 36, j finds the space at 2, i becomes 3, and the lines are "ab "
						// and "cdef".
						for (int j = i - 1; j > startIndex; j--) { //找个分隔点
							if (chars[j] <= 32 || chars[j] >= 127 || (j - 1 > 0 && chars[j - 1] == escapeChar)) {
								i = j + 1;
								break;
							}
						}
					}
					// Adds the overflowing char's width even after i moved back, which makes the
					// check below true and flushes the line up to i.
					width += nextWidth;
				}
				if (width > maxWidth) {
					width = 0;
					lineLen = i - startIndex;
					lineChars = new char[lineLen];
					System.arraycopy(chars, startIndex, lineChars, 0, lineLen);
					lines.addElement(lineChars);
					// The char at i starts the next line, and the i-- makes the loop re-measure it
					// from width 0.
					startIndex = i;
					i--; // 下轮把这个加上
				} else if (i == len - 1) { //最后一个字
					lineLen = i + 1 - startIndex;
					lineChars = new char[lineLen];
					System.arraycopy(chars, startIndex, lineChars, 0, lineLen);
					lines.addElement(lineChars);
					break;
				} //否则继续看看
			}
		}
		return lines;
	}

	//把from开始的srcStr替换为destStr
	public static String replaceAll(String str, int from, String srcStr,
			String destStr) {
		int srcLen = 0;
		int pos = 0;
		pos = str.indexOf(srcStr, from);
		if (pos == -1) {
			return str.substring(from);
		} else {
			srcLen = srcStr.length();
		}
		StringBuffer buf = new StringBuffer();
		buf.append(str.substring(from, pos)).append(destStr)
				.append(replaceAll(str, pos + srcLen, srcStr, destStr));
		return buf.toString();
	}
	/*
	 * 保证RMS数据库的record记录面至少6个以上
	 */
	public static void ensureRecords() {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("QQDB", true);
			int num = recordStore.getNumRecords();
			// Adds empty records until there are six. The loop bound uses the count read once, and
			// a store already holding six or more gets nothing added.
			for (int i = 0; i < (6 - num); i++) { //补足六个记录
				recordStore.addRecord(null, 0, 0);
			}
		} catch (Exception e) {
		} finally {
			try {
				if (recordStore != null) {
					recordStore.closeRecordStore();
				}
			} catch (Exception ex) {
			}
		}
	}
	/*
	 * 保存用户名、密码
	 */
	private static void saveSettings() {
		RecordStore recordStore = null;
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream dataStream = new DataOutputStream(byteStream);
		byte[] writeInfo = null;
		try {
			recordStore = RecordStore.openRecordStore("QQDB", true);
			// Returning here still runs the finally block, so the store is closed.
			if (recordStore.getNumRecords() < 1) {
				return;
			}
			// Record 1 layout is name, password, flag. loadSettings reads in the same order. A null
			// name or password makes writeUTF throw, and the record is left unchanged.
			dataStream.writeUTF(userName);
			dataStream.writeUTF(password);
			dataStream.writeBoolean(rememberLogin);
			writeInfo = byteStream.toByteArray();
			// setRecord is the last step, so a failure while encoding leaves record 1 as it was.
			recordStore.setRecord(1, writeInfo, 0, writeInfo.length);
		} catch (Exception e) {
		} finally {
			try {
				dataStream.close();
				if (recordStore != null) {
					recordStore.closeRecordStore();
				}
			} catch (Exception ex) {
			}
		}
	}

	/*
	 * 读取上次保存的登录信息
	 */
	public static void loadSettings() {
		RecordStore recordStore = null;
		byte[] info = null;
		ByteArrayInputStream byteIn = null;
		DataInputStream dis = null;
		try {
			recordStore = RecordStore.openRecordStore("QQDB", true);
			if (recordStore.getNumRecords() <= 0) {
				return;
			}
			// Padding records from ensureRecords have no data and come back as null, leaving the
			// cached defaults in place.
			info = recordStore.getRecord(1);
			if (info != null) {
				byteIn = new ByteArrayInputStream(info);
				dis = new DataInputStream(byteIn);
				userName = dis.readUTF();
				password = dis.readUTF();
				// A read that fails partway keeps the fields already read, because each assignment
				// happens as it is read.
				rememberLogin = dis.readBoolean();
			}
		} catch (RecordStoreNotFoundException e) {
		} catch (Exception e) {
		} finally {
			try {
				if (dis != null) {
					dis.close();
				}
				if (recordStore != null) {
					recordStore.closeRecordStore();
				}
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * In-memory copy of record 1, filled by loadSettings and saveCredentials.
	 */
	private static String userName = "";
	private static String password = "";
	private static boolean rememberLogin = false;

	public static void saveCredentials(String name, String pass, boolean remember) {
		// The cached values change even if the write in saveSettings fails.
		userName = name;
		password = pass;
		rememberLogin = remember;
		saveSettings();
	}

	public static String getUserName() {
		// Only the returned copy is trimmed; the stored name keeps any spaces.
		return userName.trim();
	}

	public static String getPassword() {
		return password;
	}

	public static boolean isRememberLogin() {
		return rememberLogin;
	}
	/*
	 * 把四个int值保存到RMS数据库的第二个record
	 */
	public static void saveIntRecord(int[] values) {
		RecordStore recordStore = null;
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream dataStream = new DataOutputStream(byteStream);
		byte[] writeInfo = null;
		// Only the first four values are written, as four big-endian ints (16 bytes); shorter
		// arrays write nothing.
		if (values.length < 4) {
			return;
		}
		try {
			recordStore = RecordStore.openRecordStore("QQDB", true);
			if (recordStore.getNumRecords() < 2) {
				return;
			}
			for (int i = 0; i < 4; i++) {
				dataStream.writeInt(values[i]);
			}
			writeInfo = byteStream.toByteArray();
			recordStore.setRecord(2, writeInfo, 0, writeInfo.length);
		} catch (Exception e) {
		} finally {
			try {
				dataStream.close();
				if (recordStore != null) {
					recordStore.closeRecordStore();
				}
			} catch (Exception ex) {
			}
		}
	}

	/*
	 * 从database第二个record读取四个int值
	 */
	public static int[] loadIntRecord() {
		RecordStore recordStore = null;
		byte[] info = null;
		DataInputStream dis = null;
		// Starts as zeros, so a missing, empty or short record 2 yields zeros for every value not
		// read.
		int[] result = new int[4];
		try {
			recordStore = RecordStore.openRecordStore("QQDB", true);
			if (recordStore.getNumRecords() < 2) {
				return result;
			}
			info = recordStore.getRecord(2);
			if (info != null) {
				dis = new DataInputStream(new ByteArrayInputStream(info));
				for (int i = 0; i < 4; i++) {
					result[i] = dis.readInt();
				}
			}
		} catch (RecordStoreNotFoundException e) {
		} catch (Exception e) {
		} finally {
			try {
				if (dis != null) {
					dis.close();
				}
				if (recordStore != null) {
					recordStore.closeRecordStore();
				}
			} catch (Exception ex2) {
			}
		}
		return result;
	}

	/*
	 * recordID为3、4或6时读取对应record,uin相同时恢复其中保存的列表
	 */
	public static void loadListRecord(int recordID) {
		if (recordID != 3 && recordID != 4 && recordID != 6) {
			return;
		}
		RecordStore recordStore = null;
		byte[] info = null;
		DataInputStream dis = null;
		long uin = 0;
		try {
			recordStore = RecordStore.openRecordStore("QQDB", true);
			if (recordStore.getNumRecords() < recordID) {
				return;
			}
			info = recordStore.getRecord(recordID);
			if (info == null) {
				return;
			}
			dis = new DataInputStream(new ByteArrayInputStream(info));
			// Each list record begins with the owner's uin. A record written under a different uin
			// is ignored, so one account never loads another's lists.
			String ownerUin = dis.readUTF();
			if (!ownerUin.equals(KQQMIDlet.connectionManager.uin)) {
				return;
			}
			if (recordID == 6) {
				// Entries are read until a zero long. A truncated record ends in an EOFException,
				// which is caught, and entries applied before it are kept.
				while ((uin = dis.readLong()) != 0) {
					KQQMIDlet.friendList.addRecent(uin);
				}
			} else {
				while ((uin = dis.readLong()) != 0) {
					String nick = dis.readUTF();
					short face = dis.readShort();
					if (recordID == 3) {
						int[] position = null;
						// Record 3 only updates entries already present; uins that findPosition
						// does not locate are skipped.
						if ((position = KQQMIDlet.friendList.findPosition(uin)) != null) {
							KQQMIDlet.friendList.applyEntry(position[0], position[1], true, nick, face);
						}
					} else if (recordID == 4) {
						QqNumber number = new QqNumber(uin);
						number.nick = nick;
						number.face = face;
						number.level = 20;
						KQQMIDlet.friendList.insertEntry(number, 3);
					}
				}
			}
		} catch (RecordStoreNotFoundException e) {
		} catch (Exception e) {
		} finally {
			try {
				if (dis != null) {
					dis.close();
				}
				if (recordStore != null) {
					recordStore.closeRecordStore();
				}
			} catch (Exception ex2) {
			}
		}
	}

	public static void saveListRecord(Vector list, int recordID) {
		if (recordID != 3 && recordID != 4 && recordID != 6) {
			return;
		}
		RecordStore recordStore = null;
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream dataStream = new DataOutputStream(byteStream);
		byte[] writeInfo = null;
		try {
			recordStore = RecordStore.openRecordStore("QQDB", true);
			if (recordStore.getNumRecords() < recordID) {
				return;
			}
			// Layout is owner uin, entries, then a zero long as terminator, which is the layout
			// loadListRecord reads back.
			dataStream.writeUTF(KQQMIDlet.connectionManager.uin);
			if (recordID == 6) {
				for (int i = 0; i < list.size(); i++) {
					long uin = ((Long) list.elementAt(i)).longValue();
					int[] position = null;
					// Only numbers found in a list other than strangers (2) are kept.
					if ((position = KQQMIDlet.friendList.findPosition(uin)) != null && position[0] != 2) {
						dataStream.writeLong(uin);
					}
				}
			} else {
				for (int i = 0; i < list.size(); i++) {
					QqNumber number = (QqNumber) list.elementAt(i);
					// Entries with level 0 are left out of records 3 and 4.
					if (number.level == 0) {
						continue; 
					}
					dataStream.writeLong(number.uin);
					dataStream.writeUTF(number.nick);
					dataStream.writeShort(number.face);
				}
			}
			dataStream.writeLong(0);
			writeInfo = byteStream.toByteArray();
			// Written only after the whole list is encoded, so a failure partway leaves the stored
			// record unchanged.
			recordStore.setRecord(recordID, writeInfo, 0, writeInfo.length);
		} catch (Exception e) {
		} finally {
			try {
				dataStream.close();
				if (recordStore != null) {
					recordStore.closeRecordStore();
				}
			} catch (Exception ex) {
			}
		}
	}

}

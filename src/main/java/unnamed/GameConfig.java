/*
 * Loads a key=value text resource into static fields and builds an SMS billing code from them.
 * parseConfig reads the file once through readTextFile, and findValue with its splitting, byte and
 * short helpers pulls out each field. A missing file or key leaves a field null, or 0 for mode.
 * loadExtraText fills extraText separately. getConsumCode reads these fields together with
 * GameUtil.mapSize, so both loaders must run before it for the code to include every part.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public final class GameConfig {

	public static String addMenu;
	public static String addMenuLink;
	public static String[] logo;
	public static short[] logoTime;
	public static String aboutus;
	/**
	 * Selects the billing code form. A value of 1 builds a code in getConsumCode; any other value
	 * uses the first smsCommand entry, and a missing or unparsable key gives 0.
	 */
	public static byte mode;
	public static String[] smsCommand;
	public static String smsPrefix;
	public static String smsPhoneNum;
	public static String smsMsg;
	public static String gameId;
	public static String channelId;
	public static String extraText;

	/** 解析配置文件 */
	public static void parseConfig(String path) {
		// A null text, from an empty path or a missing resource, makes every finder below return
		// null, so each field ends up null and mode ends up 0.
		String context = readTextFile(path);
		addMenu = findValue(context, "addMenu");
		addMenuLink = findValue(context, "addMenuLink");
		logo = findValues(context, "logo");
		logoTime = findShortArray(context, "logoTime");
		// Unlike the other keys, aboutus is cut from the whole text between the two markers, so it
		// may span several lines: 'aboutus:Hi\r\nthere aboutusEnd' gives 'Hi\r\nthere '.
		aboutus = findBetween(context, "aboutus:", "aboutusEnd");
		mode = findByte(context, "mode");
		smsCommand = findValues(context, "smsCommand");
		smsPrefix = findValue(context, "smsPrefix");
		smsPhoneNum = findValue(context, "smsPhoneNum");
		smsMsg = findValue(context, "smsMsg");
		gameId = findValue(context, "gameId");
		channelId = findValue(context, "channelId");
		System.out.println("addMenu=" + addMenu);
		System.out.println("addMenuLink=" + addMenuLink);
		System.out.println("logo=" + logo);
		System.out.println("logoTime=" + logoTime);
		System.out.println("aboutus=" + aboutus);
		System.out.println("mode=" + mode);
		System.out.println("smsCommand=" + smsCommand);
		System.out.println("smsPhoneNum=" + smsPhoneNum);
	}

	/** 读取短接文字 */
	public static void loadExtraText(String path) {
		try {
			// The whole resource text, line breaks included, is kept and later appended as it is
			// to the mode 1 code. A missing resource leaves it null.
			extraText = readTextFile(path);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**计费短信代码*/
	public static String getConsumCode(int cost){
		// Mode 1 yields smsPrefix + 'D' + gameId + channelId + mapSize + 'S' + cost + '00' +
		// extraText. mapSize and cost get a leading zero below 10, so mapSize 3 and cost 5 give
		// '03S0500' in the middle; values of 100 or more widen their field to three characters.
		// Other modes return smsCommand[0], or null when no smsCommand key was read.
		String result=null;
		if(mode ==1){
			StringBuffer sb=new StringBuffer();
			sb.append(GameConfig.smsPrefix);
			sb.append("D");
			sb.append(GameConfig.gameId);
			sb.append(GameConfig.channelId);
			if(GameUtil.mapSize<10){
				sb.append("0"+GameUtil.mapSize);
			}else{
				sb.append(GameUtil.mapSize);
			}
			sb.append("S");
			if(cost<10){
				sb.append("0"+cost);
			}else{
				sb.append(cost);
			}
			sb.append("00");
			if(GameConfig.extraText!=null){
				sb.append(GameConfig.extraText);
			}
			result= sb.toString();
		}else{
			if(GameConfig.smsCommand!=null){
				result= GameConfig.smsCommand[0];
			}
		}
		return result;
	}

	
	// 辅助函数-----------------------------------------------------------------------------------------
	/**
	 * 取得文本文件全部内容
	 * 
	 * @param resource
	 * @return
	 */
	private static String readTextFile(String resource) {
		// Returns null for an empty path or a missing resource. Text that starts with the UTF-8
		// byte order mark EF BB BF is decoded as UTF-8 with the mark dropped. Anything else is
		// decoded as ISO8859-1, which maps each byte to one char.
		if (resource == null || resource.equals("")) {
			return null;
		}
		String result = null;
		byte[] bytes;
		if ((bytes = readResourceBytes(resource)) == null) {
			System.out.println(resource + "文件不存在");
			return null;
		}
		/* 文本文件是否带有标识 */
		if (bytes.length > 3 && bytes[0] == (byte) 0xEF
				&& bytes[1] == (byte) 0xBB && bytes[2] == (byte) 0xBF) {
			try {
				result = new String(bytes, 3, bytes.length - 3, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				result = new String(bytes, "ISO8859-1");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * 以字节获取资源
	 * 
	 * @param resource
	 *            资源文件名
	 * @return 二进制流数据
	 */
	private static byte[] readResourceBytes(String resource) {
		if (resource == null || resource.equals("")) {
			return null;
		}

		byte[] result = null;
		InputStream is = null;
		// Class.getResourceAsStream resolves a name that starts with '/' from the classpath root
		// and any other name relative to this class's package. A null stream means there is no
		// such resource.
		try {
			is = new GameConfig().getClass().getResourceAsStream(resource);
			if (is == null) {
				return null;
			}
			/** 是否可以快速读取 */
			int avail;
			// When available() reports a positive count, exactly that many bytes are read in one
			// readFully call. Otherwise the stream is drained in 4 KiB chunks until read returns
			// -1.
			if ((avail = is.available()) > 0) {
				result = new byte[avail];
				new DataInputStream(is).readFully(result);
			} else {
				/* 如果不能就慢速读取 */
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buff = new byte[4096]; // 4k
				int len;
				while ((len = is.read(buff)) != -1) {
					baos.write(buff, 0, len);
				}
				result = baos.toByteArray();
			}
		} catch (IOException e) {
			// An I/O failure is only printed, and the caller gets whatever result held at that
			// point, which is null if nothing was allocated yet.
			e.printStackTrace();
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * 从text中，找出第一个以key开头的字符串，直接获取其后面的内容（不包括key本身）
	 * 
	 * @param text
	 * @param key
	 * @return
	 */
	private static String findValue(String text, String key) {
		// Lines are split only on CRLF pairs, and the first line that starts with key directly
		// followed by '=' wins. The value is the rest of that line, unchanged: 'gameId=123' gives
		// '123', while 'gameId = 123' does not match.
		if (text == null || key == null || text.equals("") || key.equals("")) {
			return null;
		}
		String seperator = "\r\n";
		String value = null;
		String[] sets = splitString(text, seperator);
		if (sets != null) {
			for (int i = 0; sets != null && i < sets.length; i++) {
				if (sets[i] == null || sets[i].equals("")) {
					continue;
				}
				if (sets[i].startsWith(key + "=")) {
					value = sets[i].substring((key + "=").length());
					break;
				}
			}
		}
		return value;
	}

	/**
	 * 从整个文件中解析逗号分隔的字符数组<br>
	 * 类似：key = value1,value2,value3...
	 * 
	 * @param text
	 * @param key
	 * @return
	 */
	private static String[] findValues(String text, String key) {
		String value = findValue(text, key);
		// Empty pieces are dropped, so 'a,,b' gives {'a','b'}. A missing key, or a value of only
		// commas, gives null.
		String[] values = splitString(value, ",");
		return values;
	}

	/**
	 * 分隔字符串
	 * 
	 * @param text
	 *            字符串
	 * @param seperator
	 *            分隔符
	 * @return
	 */
	private static String[] splitString(String text, String seperator) {
		// Collects the non-empty pieces between separators and grows the result by one slot per
		// piece. It returns null, not an empty array, when text is empty or holds only separators,
		// so callers must null-check. Example: 'x\r\n\r\ny' split on CRLF gives {'x','y'}.
		if (text == null || seperator == null) {
			return null;
		}
		int offset = 0;

		String[] sets = null;

		while (offset < text.length()) {
			int nextIndex;
			if ((nextIndex = text.indexOf(seperator, offset)) != -1) {
				String value = text.substring(offset, nextIndex);
				if (!value.equals("")) {
					if (sets == null) {
						sets = new String[1];
					} else {
						String[] temp = new String[sets.length + 1];
						System.arraycopy(sets, 0, temp, 0, sets.length);
						sets = temp;
					}
					sets[sets.length - 1] = text.substring(offset, nextIndex);
				}
				// Skipping the whole separator lets multi-char separators such as CRLF work. A
				// separator at the very end stops the loop without adding a trailing empty piece.
				offset = nextIndex + seperator.length();
			} else {
				String value = text.substring(offset);
				if (!value.equals("")) {
					if (sets == null) {
						sets = new String[1];
					} else {
						String[] temp = new String[sets.length + 1];
						System.arraycopy(sets, 0, temp, 0, sets.length);
						sets = temp;
					}
					sets[sets.length - 1] = text.substring(offset);
				}
				break;
			}
		}
		return sets;
	}

	/**
	 * 从整个文件中解析逗号分隔的字符数组<br>
	 * 类似：key = value1,value2,value3...
	 * 
	 * @param text
	 * @param key
	 * @return
	 */
	private static short[] findShortArray(String text, String key) {
		String value = findValue(text, key);
		short[] shorts = toShortArray(value, ",");
		return shorts;
	}

	/**
	 * 把字符串转化为短整型数组
	 * 
	 * @param text
	 * @param seperator
	 * @return
	 */
	private static short[] toShortArray(String text, String seperator) {
		short[] ns = null;
		int[] ni;
		if ((ni = findIntArray(text, seperator)) != null) {
			ns = new short[ni.length];
			for (int i = 0; i < ni.length; i++) {
				// The cast keeps only the low 16 bits, so 70000 becomes 4464 and 40000 becomes
				// -25536.
				ns[i] = (short) ni[i];
			}
		}
		return ns;
	}

	/**
	 * 找到在start与end中间的语句，如果start和end为null，则被忽略<br>
	 * <br>
	 * 比如：<br>
	 * text=<str: <b>填写内容</b>></str>，start=<str>，end=</str> 则结果为： <b>填写内容</b><br>
	 * text=<str: <b>填写内容</b>></str>，start=null，end=</str> 则结果为：: <b>填写内容</b><br>
	 * 
	 * @param text
	 * @param start
	 * @param end
	 * @return
	 */
	private static String findBetween(String text, String start, String end) {
		// If start is given but absent, or end is not found, the result is null. The end marker is
		// searched from where start begins, and the text returned excludes both markers.
		if (text == null || text.equals(""))
			return null;
		String result = null;
		int startIndex = 0, endIndex = 0;
		if (start != null) {
			startIndex = text.indexOf(start);
		}
		if (startIndex > -1) {
			if (end == null) {
				if (start != null)
					result = text.substring(startIndex + start.length());
				else
					result = text;
			} else {
				if ((endIndex = text.indexOf(end, startIndex)) > -1) {
					if (start != null)
						result = text.substring(startIndex + start.length(),
								endIndex);
					else
						result = text.substring(0, endIndex);
				}
			}
		}
		return result;
	}

	/**
	 * 从整个文件中解析字符
	 * 
	 * @param text
	 * @param key
	 * @return
	 */
	private static byte findByte(String text, String key) {
		String value = findValue(text, key);
		byte b = parseByte(value);
		return b;
	}

	/**
	 * 找到所有使用特定间隔符分隔的字符串序列，并把它变成整数
	 * 
	 * @param text
	 * @param seperator
	 * @return
	 */
	private static int[] findIntArray(String text, String seperator) {
		if (text == null || text.equals(""))
			return null;
		String[] sets = splitString(text, seperator);
		int[] values = null;
		if (sets != null) {
			values = new int[sets.length];
			for (int i = 0; i < sets.length; i++) {
				values[i] = parseIntValue(sets[i]);
			}
		}
		return values;
	}

	/**
	 * 把字符串转换成字节，可以解析十六进制数据
	 * 
	 * @param text
	 * @return
	 */
	private static byte parseByte(String text) {
		// Hex needs a 0x or 0X prefix and must fit a signed byte: '0x7F' gives 127. '0x80' throws
		// inside, and the method then quietly returns 0, as it also does for null, empty or
		// non-numeric text.
		if (text == null || text.equals(""))
			return 0;
		byte value = 0;
		try {
			if (text.startsWith("0x") || text.startsWith("0X")) {
				value = Byte.parseByte(text.substring(2), 16);
			} else
				value = Byte.parseByte(text);
		} catch (Exception e) {
		}
		return value;
	}

	/**
	 * 把字符串转换成整数，可以解析十六进制
	 * 
	 * @param text
	 * @return
	 */
	private static int parseIntValue(String text) {
		// Follows the same rules as parseByte but over the int range, and a failure's stack trace
		// is printed. '0x1F' gives 31, while '-0x1F' goes to the decimal branch and returns 0.
		if (text == null || text.equals(""))
			return 0;
		int value = 0;
		try {
			if (text.startsWith("0x") || text.startsWith("0X")) {
				value = Integer.parseInt(text.substring(2), 16);
			} else
				value = Integer.parseInt(text);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}
}

/*
 * Reads a classpath text resource and fills public static settings from it. load decodes the bytes
 * as UTF-8 when they open with a UTF-8 byte order mark and as ISO8859-1 otherwise, then looks up
 * each key= line in that text. Lists split on commas, and numbers parse as decimal or 0x hex; bad
 * or missing values give null or 0 rather than an exception. loadExtra keeps a second file's raw
 * text, which buildSmsText appends in mode 1, so both loads must run before that text is built.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * 游戏配置文件的读取与解析
 */
public final class GameConfig 
{
	/**
	 * Null when the key is missing. MainMenuScreen adds a fifth selectable entry when this is
	 * non-blank and draws the text itself as that entry.
	 */
	public static String  addMenuUrl;
	public static String  addMenuLinkUrl;
	
	/**
	 * Both come from comma lists; logoTimes entries are parsed as int and then narrowed to short.
	 */
	public static String[] logoFiles;
	public static short[] logoTimes;
	
	/** main menu's about text **/
	public static String  aboutUs;
	
	/**
	 * 1 makes buildSmsText compose the text; a missing or unparsable value reads as 0.
	 */
	public static byte    mode;
	
	public static String[] smsCommands;
	public static String  smsPrefix;
	public static String  smsPhoneNum;
	public static String  smsMsg;
	public static String  gameId;
	public static String  channelId;
	
	/**
	 * Stays null unless loadExtra found the file; appended unchanged at the end of the mode 1 SMS
	 * text.
	 */
	public static String extraConfig; //附加配置文件的内容
	
	/**
	 * 加载字符串配置文件
	 * @param fileName 文件名或路径
	 */
	public static void load(String fileName)
	{
		String content = null;
		
		// Null when the file is missing. Every lookup below then yields null, and mode 0, so load
		// leaves empty settings instead of failing.
		content = readTextFile(fileName);
		// 为 addMenu url赋值
		addMenuUrl     = findValue(content, "addMenu");
		// Keys match with their '=' attached, so the line addMenuLink=x is not taken for addMenu.
		addMenuLinkUrl = findValue(content, "addMenuLink");
		
		logoFiles = findList(content, "logo");
		logoTimes = findShortList(content, "logoTime");
		
		// Unlike findValue, these markers are found anywhere in the text, not only at line starts,
		// and the first occurrence wins.
		aboutUs = findBetween(content, "aboutus:", "aboutusEnd");
		// Empty pieces are dropped, so "aboutus:\r\nA\r\nB\r\nC\r\naboutusEnd" gives
		// {"A","B","C"}. At most the first three non-empty lines are kept; with no section or no
		// lines in it the text is empty.
		String results[] = splitItems(aboutUs, "\r\n");
		aboutUs = "";
		for (int i = 0; results != null && i < results.length && i < 3; i++)
			aboutUs += (i == 0 ? "" : "\n") + results[i];
		
		mode = findByte(content, "mode");
		smsCommands = findList(content, "smsCommand");
		
		smsPrefix   = findValue(content, "smsPrefix");
		smsPhoneNum = findValue(content, "smsPhoneNum");
		smsMsg      = findValue(content, "smsMsg");
		gameId      = findValue(content, "gameId");
		channelId   = findValue(content, "channelId");
		
		System.out.println("addMenu="  + addMenuUrl);
		System.out.println("addMenuLink="  + addMenuLinkUrl);
		System.out.println("logo="     + logoFiles);
		System.out.println("logoTime=" + logoTimes);
		System.out.println("aboutus="  + aboutUs);
		System.out.println("mode="     + mode);
		System.out.println("smsCommand=" + smsCommands);
		System.out.println("smsPhoneNum=" + smsPhoneNum);
	}
	
	public static void loadExtra(String fileName){
		try {
			extraConfig = readTextFile(fileName);
		} catch (Exception ex) { 
			ex.printStackTrace();
		}
	}
	
	/**
	 * In mode 1, with smsPrefix P, gameId G, channelId C and need 2, the result is PDGC15S0200
	 * followed by extraConfig. need values other than 1, 2 or 3 add no code, and a null field is
	 * appended as the word null by StringBuffer. Other modes return the first smsCommand, or null
	 * when there is none.
	 */
	public static String buildSmsText(byte need) {
		String result = null;
		StringBuffer sb = null;
		if (mode == 1) {
			sb = new StringBuffer();
			sb.append(smsPrefix);
			sb.append("D");
			sb.append(gameId);
			sb.append(channelId);
			sb.append("15");
			sb.append("S");
			if (need == 1)
				sb.append("01");
			if (need == 2)
				sb.append("02");
			if (need == 3){
				sb.append("06");
			}
			sb.append("00");
			if (extraConfig != null) {
				sb.append(extraConfig);
			}
			
			result = sb.toString();
		} else {
			//其他模式直接返回smsCommand[0]
			if (smsCommands != null) 
				result = smsCommands[0];
		}
		return result;
	}
	
	/**
	 * 加载字符串内容，带BOM的按utf8解码，否则按ISO8859-1解码
	 */
	private static String readTextFile(String fileName)
	{
		// A null or empty name gives null, as does a missing resource; load treats both as empty
		// content.
		if(fileName == null || fileName.equals(""))
			return null;
		
		String data = null;
		byte[] _data_ = null;
		
		_data_ = GameConfig.readResourceBytes(fileName);
		if (_data_ == null) {
			System.out.println(fileName+"文件不存在");
			return null;
		}
		
		
		// The length test needs more than the three mark bytes, so a file holding only the mark is
		// read as ISO8859-1.
		if (_data_.length > 3 && _data_[0] == (byte)0xEF && _data_[1] == (byte)0xBB && _data_[2] == (byte)0xBF) {
			//utf-8
			try {
				data = new String(_data_, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		} else {
			try {
				data = new String(_data_, "ISO8859-1");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		_data_ = null;
		return data;
	}
	
	/**
	 * 把资源文件的数据读进byte数组中。
	 */
	static byte[] readResourceBytes(String path)
	{

		if (path == null || path.equals(""))
			return null;

		InputStream is = null;
		byte[] data = null;
		try {
			is = new GameConfig().getClass().getResourceAsStream(path);
			// A missing resource gives no stream: null, which readTextFile reports.
			if (is == null) return null;
			int length = 0;
			// When available() reports a size, one read fills an array of that size; when it
			// reports 0, the stream is copied in 4096-byte chunks until read returns -1.
			if ((length=is.available()) > 0) {
				data = new byte[length];
				is.read(data);
			} else {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] temp = new byte[4096];
				while((length=is.read(temp)) != -1){
					baos.write(temp, 0, length);
				}
				data = baos.toByteArray();
				baos = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The stream is closed on every path; an IOException while reading is only printed,
			// and whatever data holds then is returned.
			try {
				if(is != null){
					is.close();
					is = null;
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		
		return data;
	}
	
	/**
	 * 查找目标文本，key必须在某一行的开头才行
	 */
	private static String findValue(String content, String key)
	{
		// Splits on CRLF and returns everything after the first key= at a line start, untrimmed:
		// the line gameId=12 gives 12. Lines ending in a bare LF are not split apart.
		if(content == null || key == null || content.equals("") || key.equals(""))
		{
			return null;
		}

		String value = null;
		int index = 0;
		String tmp[] = GameConfig.splitItems(content, "\r\n");
		while(tmp != null && index < tmp.length) {
			if(tmp[index] == null || tmp[index].equals("")) {
				index ++;
				continue;
			}
			if(tmp[index].startsWith(key+"="))
			{
				value = tmp[index].substring((key+"=").length());
				break;
			}
			index ++;
		}
		
		return value;
	}
	
	private static String[] findList(String content, String key)
	{
		return GameConfig.splitItems(findValue(content, key), ",");
	}
	
	/**
	 * Returns null, not an empty array, when no non-empty piece exists. Adjacent and trailing
	 * separators produce nothing: "a,,b," yields {"a","b"}, since the empty piece is skipped and
	 * the loop ends once startPos reaches the length. The array grows by one copy per piece.
	 */
	private static String[] splitItems(String content, String flag) {
		if (content == null || flag == null) {
			return null;
		}
		int startPos = 0;
		int currPos = 0;
		String[] items = null;
		while (startPos < content.length() && (currPos=content.indexOf(flag, startPos)) != -1) {
			if (!content.substring(startPos, currPos).equals("")) {
				if(items == null){
					items = new String[1];
				}
				else{
					String tmp[] = new String[items.length+1];
					System.arraycopy(items, 0, tmp, 0, items.length);
					items = tmp;
					tmp = null;
				}
				items[items.length-1] = content.substring(startPos, currPos);
			}
			startPos = currPos + flag.length();
		}
		if (startPos < content.length()
				&& !content.substring(startPos).equals("")) {
			if(items == null){
				items = new String[1];
			}
			else{
				String tmp[] = new String[items.length+1];
				System.arraycopy(items, 0, tmp, 0, items.length);
				items = tmp;
				tmp = null;
			}
			items[items.length-1] = content.substring(startPos);
		}
		return items;
	}
	
	private static short[] findShortList(String content, String key)
	{
		// Items are not trimmed, so "1, 2" gives 1 and 0, because " 2" fails to parse. The cast
		// keeps the low 16 bits: 70000 becomes 4464.
		int arr[] = splitInts(findValue(content, key), ",");
		if(arr == null)
			return null;
		short result[] = new short[arr.length];
		for(int i=0; i<arr.length; i++){
			result[i] = (short)arr[i];
		}
		
		return result;
	}
	
	/**
	 * A null beforeKey starts at the beginning and a null afterKey takes the rest. afterKey is
	 * searched from beforePos; if it is absent, or beforeKey is not found, the result is null.
	 */
	private static String findBetween(String content, String beforeKey,
			String afterKey) {
		if (content == null || content.equals("")) {
			return null;
		}

		int beforePos = 0;
		int afterPos = 0;
		int pos = 0;
		String result = null;
		beforePos = beforeKey != null ? content.indexOf(beforeKey) : 0;
		if (beforePos > -1) {
			if (afterKey == null) {
				result = beforeKey != null ? content.substring(beforePos
						+ beforeKey.length()) : content;
			} else if ((afterPos = content.indexOf(afterKey, beforePos)) >-1) {
				result = beforeKey != null ? content.substring(beforePos
						+ beforeKey.length(), afterPos) : content.substring(0,
						afterPos);
			}
		}
		return result;
	}
	private static byte findByte(String content, String key)
	{
		return (byte)parseByte(findValue(content, key));
	}
	
	private static int[] splitInts(String content, String flag){
		if(content == null || content.equals(""))
		{
			return null;
		}
		
		String items[] = splitItems(content, flag);
		if(items != null){
			int result[] = new int[items.length];
			for(int i=0; i<items.length; i++){
				result[i] = parseInt(items[i]);
			}
			return result;
		}
		return null;
	}
	
	/**
	 * "0x7F" gives 127, but "0x80" is 128, out of byte range, so the exception is swallowed and 0
	 * is returned; unlike parseInt, nothing is printed.
	 */
	private static byte parseByte(String str)
	{
		if (str == null || str.equals(""))
			return 0;
		
		byte i = 0;
		try {
			if(str.startsWith("0x") || str.startsWith("0X"))
				i = Byte.parseByte(str.substring(2), 0x10);
			else
				i = Byte.parseByte(str);
		} catch (Exception ex) {}

		return i;
	}
	
	/**
	 * "0x10" gives 16; text that fails to parse, such as "abc", returns 0 after the stack trace is
	 * printed.
	 */
	private static int parseInt(String str)
	{
		if (str == null || str.equals(""))
			return 0;
		
		int i = 0;
		try {
			if(str.startsWith("0x") || str.startsWith("0X"))
				i = Integer.parseInt(str.substring(2), 0x10);
			else
				i = Integer.parseInt(str);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return i;
	}
}

/*
 * Persists a small settings buffer in a MIDP record store and loads bundled resources as images,
 * text and key/value tables. Settings move between static fields, GameState and SoundManager
 * through saveSettings and loadSettings, which use fixed byte offsets in the shared data buffer.
 * loadData reads the store only on its first call, and saveData writes to the store only when
 * savePending is set. Resource reads go through toResourcePath and readResource, after which
 * loadImage and readTextDecoded undo the XOR scheme when the raw bytes need it. The instance
 * readers need create() to have run first, because loadImage reaches them through the static
 * instance.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * 游戏数据存储与资源装载管理类。
 * 负责处理本地记录库(RecordStore)的读写，
 * 封装数据的异或加密(XOR)，并提供图片、文本的解析读取及编码字符串的解析。
 */
public final class ResourceStore
{
	// ==========================================================
	// 存储配置与状态标志
	// ==========================================================
	/** 存档记录库名称 */
	private static String storeName;

	/** 存档缓冲区字节数 */
	static int dataSize;

	/** 存档字节 0 对应的状态值 */
	static int version;

	/** 存档字节 2 对应的开关状态 */
	static boolean enabled;

	/** 存档字节 4 对应的状态值，仅在大于 0 时写回 */
	static int variant;

	/** 存档字节 9 对应的状态值 */
	static int extra;

	/** 存档字节 8 对应的状态值 */
	static int slot;

	/** 存档字节 6 对应的开关状态 */
	static boolean autoSave;

	/** 初始为 false，本类中未再使用 */
	static boolean dirty;

	/** 存档数据缓冲区 */
	static byte[] data;

	/** 异或(XOR)解密使用的起始密钥 */
	static int xorKey = 100;

	/** 为 true 时 saveData 会写入记录库 */
	static boolean savePending;

	/** 为 true 时 loadData 会先从记录库读取 */
	static boolean loadPending;

	// ==========================================================
	// 编码字符串表
	// ==========================================================
	/** 编码后的类名，用于 Class.forName 探测 */
	static int[] keys;

	/** 无扩展名路径追加的编码后缀 */
	static int[]   suffixKeys;

	// 全局单例实例句柄
	public static ResourceStore instance;

	// ================== 数据重置与读取模块 ==================

	/** 将状态恢复为默认值 */
	private static final void resetState()
	{
		// Restores defaults for the fields saved at offsets 0, 2, 4, 8 and 9, plus the GameState
		// level, difficulty and completion flag. autoSave, progress, volume and vibration keep
		// their current values, so readRecordOrInit serializes whatever those fields hold.
		version = 1;
		enabled = true;
		variant = 1;
		GameState.level = GameState.maxLevel;
		GameState.difficulty = 1;
		slot = 0;
		extra = 0;
		GameState.completed = false;
	}

	/**
	 * 读取资源并转换为系统图像(Image)
	 * 若常规解析失败，依次尝试异或解密、递增异或解密后再加载。
	 * @param path 图片资源路径
	 * @return 解包完成的系统 Image 图像对象
	 */
	static final Image loadImage(String path)
	{
		// Passing -1 makes readResource measure the file before reading it.
		byte[] rawBytes = instance.readResource(path, -1);
		try {
			return Image.createImage(rawBytes, 0, rawBytes.length);
		} catch (Exception e1) {
			try {
				// The first fallback XORs the array in place with the keys xorKey, xorKey+1 and so
				// on, wrapping after 255.
				rawBytes = xorCipher(rawBytes, xorKey);
				return Image.createImage(rawBytes, 0, rawBytes.length);
			} catch (Exception e2) {
				// Applying xorCipher again with the same key undoes the first fallback, because
				// XOR with an identical key sequence cancels out. The incrementing key then starts
				// at the original byte 2 minus 3, and the image is read from offset 3, skipping
				// three header bytes.
				rawBytes = xorCipher(rawBytes, xorKey);
				rawBytes = xorIncrementing(rawBytes, rawBytes[2] - 3);
				return Image.createImage(rawBytes, 3, rawBytes.length - 3);
			}
		}
	}

	/**
	 * 从指定的本地记录库中读取二进制数据
	 * @param storeName 记录库名称
	 * @param buffer 接受读取数据的缓冲区
	 * @param createIfEmpty 读取失败时是否将缓冲区内容写入记录库
	 * @return 传入的缓冲区
	 */
	static final byte[] readRecord(String storeName, byte[] buffer, boolean createIfEmpty)
	{
		boolean success = false;
		try {
			RecordStore rs = RecordStore.openRecordStore(storeName, true);
			// Only a store holding exactly one record is read, always as record ID 1. If the
			// buffer is shorter than that record, getRecord throws, which is swallowed and counts
			// as a failure.
			if (rs.getNumRecords() == 1) {
				rs.getRecord(1, buffer, 0);
				success = true;
			}
			rs.closeRecordStore();
		} catch (Exception e) {
		}
		// On a failed read, the buffer's current contents, not defaults, are written as the new
		// record.
		if (!success && createIfEmpty) {
			writeRecord(storeName, buffer);
		}
		return buffer;
	}

	/**
	 * 从记录库读取数据。若读取失败，则进行状态初始化并自动写入新存档。
	 * @param storeName 记录库名称
	 * @param buffer 读写缓冲区
	 * @return 处理后的有效缓冲区
	 */
	private static byte[] readRecordOrInit(String storeName, byte[] buffer)
	{
		boolean success = false;
		try {
			RecordStore rs = RecordStore.openRecordStore(storeName, true);
			if (rs.getNumRecords() == 1) {
				rs.getRecord(1, buffer, 0);
				success = true;
			}
			rs.closeRecordStore();
		} catch (Exception e) {
		}
		// Failure covers a missing, empty or multi-record store and any exception. The defaults
		// from resetState are then serialized into the buffer and persisted, so the next read
		// finds exactly one record.
		if (!success) {
			resetState();
			buffer = saveSettings(buffer);
			writeRecord(storeName, buffer);
		}
		return buffer;
	}

	/**
	 * 将字节数据写入本地记录库，若已有记录则删除后重建
	 * @param storeName 记录库名称
	 * @param data 待写入的字节数据
	 */
	private static void writeRecord(String storeName, byte[] data)
	{
		try {
			RecordStore rs = RecordStore.openRecordStore(storeName, true);
			// A store that already holds one record is deleted and recreated rather than updated,
			// so the new record gets ID 1 again, which is the ID the readers ask for. MIDP does
			// not reuse record IDs within a store.
			if (rs.getNumRecords() == 1) {
				rs.closeRecordStore();
				if (RecordStore.listRecordStores() != null) {
					RecordStore.deleteRecordStore(storeName);
				}
				rs = RecordStore.openRecordStore(storeName, true);
			}
			rs.addRecord(data, 0, data.length);
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	// ================== 二进制运算 ==================

	/**
	 * 循环递增序列的异或解密工具
	 * @param data 原始二进制数据
	 * @param startValue 递增密钥的起始值
	 * @return 处理后的数据
	 */
	private static final byte[] xorIncrementing(byte[] data, int startValue)
	{
		int len = data.length;
		// seed is a byte, so it wraps from 127 to -128, but its low eight bits still climb
		// cyclically through 0..255. This matches xorCipher's key sequence from a different start.
		byte seed = (byte) startValue;
		for (int i = 0; i < len; i++) {
			data[i] ^= seed;
			seed++;
		}
		return data;
	}

	/**
	 * 循环递增密钥的异或 (XOR) 算法，密钥超过 255 后回到 0。
	 * @param data 原始二进制字节数组
	 * @param key 起始密钥
	 * @return 经过运算后的二进制数组
	 */
	public static final byte[] xorCipher(byte[] data, int key)
	{
		int len = data.length;
		for (int i = 0; i < len; i++) {
			// Only the low eight bits of key affect the XOR. For key 100 the bytes are XORed with
			// 100, 101, … 255, then 0, 1, and so on.
			data[i] ^= key;
			if (++key > 255) key = 0;
		}
		return data;
	}

	// ================== 资源与字符串控制 ==================

	/**
	 * 规范化资源路径：补上前导 '/'，路径中没有 '.' 时追加默认后缀。
	 * @param rawPath 原始文件名或相对路径
	 * @return 格式化完成的资源访问路径
	 */
	static final String toResourcePath(String rawPath)
	{
		try {
			String path;
			// An empty or relative path gets a leading slash so getResourceAsStream resolves it
			// from the resource root. For example, "img/a" becomes "/img/a".
			if (rawPath.length() > 0) {
				if (rawPath.charAt(0) != '/') {
					path = new String(new StringBuffer().append('/').append(rawPath).toString());
				} else {
					path = new String(rawPath);
				}
			} else {
				path = new String(new StringBuffer().append('/').append(rawPath).toString());
			}
			// A dot anywhere, including in a directory name, counts as an extension, so
			// "dir.v/file" gets no suffix. An empty path ends as the slash plus the decoded
			// suffix.
			boolean hasNoDot = true;
			for (int i = 0; i < path.length(); i++) {
				if (path.charAt(i) == '.') hasNoDot = false;
			}
			if (hasNoDot) {
				path = new StringBuffer().append(path).append(decodeInts(suffixKeys)).toString();
			}
			return path;
		} catch (Exception e) {
			// Any exception, such as a null rawPath, returns the input unchanged.
			return rawPath;
		}
	}

	/** 读取并初始化游戏主数据存档流 */
	static final void loadData()
	{
		// loadPending starts true, so only the first call reads the store. Later calls just
		// reparse the in-memory buffer into the fields.
		if (loadPending) {
			data = readRecordOrInit(storeName, data);
		}
		loadPending = false;
		data = loadSettings(data);
	}

	/** 序列化并写入游戏内存状态保存到本地存档 */
	static final void saveData()
	{
		// The buffer is always refreshed from the fields, but the store is written only when
		// savePending was set, and only once per request.
		data = saveSettings(data);
		if (savePending) {
			writeRecord(storeName, data);
		}
		savePending = false;
	}

	/**
	 * 计算指定内部资源文件的字节大小
	 * @param path 资源相对路径
	 * @return 字节大小，-1代表未找到或加载失败
	 */
	protected final int getResourceSize(String path)
	{
		String resolved;
		int bytesRead = 0;
		// size starts at -1 and counts every read, including the final one that returns -1. A
		// 3-byte file therefore takes four reads and gives size 3.
		int size = -1;
		resolved = toResourcePath(path);
		try {
			InputStream is = getClass().getResourceAsStream(resolved);
			if (is == null) return -1;
			while (bytesRead != -1) {
				bytesRead = is.read();
				size++;
			}
			is.close();
		} catch (Exception e) {
			return -1;
		}
		return size;
	}

	// ================== 编码字符串解析 ==================

	/**
	 * 将每个整数按大端顺序拆成字节并拼接为字符串，遇到 0 字节即结束。
	 * @param encodedInts 编码后的整型数组
	 * @return 解析出来的字符串
	 */
	public static final String decodeInts(int[] encodedInts)
	{
		String result = new String();
		for (int idx = 0; idx < encodedInts.length; idx++) {
			long signedVal;
			byte secondByte, thirdByte, lowByte;
			signedVal = encodedInts[idx];
			// Adding 2^32 turns a negative int into its unsigned value, so the top byte shifts out
			// as 0..255. For example, 0x41420000 yields 'A' then 'B', then stops at the zero third
			// byte.
			if (signedVal < 0) signedVal += 0x100000000L;
			// 提取最高 8 位字符
			result = new StringBuffer().append(result)
					.append((char)((signedVal & 0xFF000000L) >> 24)).toString();
			secondByte = (byte)((signedVal & 0xFF0000L) >> 16);
			// A zero in the second, third or fourth byte ends the whole decoding, not just this
			// int. The first byte of each int is appended even when it is zero.
			if (secondByte == 0) break;
			result = new StringBuffer().append(result).append((char) secondByte).toString();
			thirdByte = (byte)((signedVal & 0xFF00L) >> 8);
			if (thirdByte == 0) break;
			result = new StringBuffer().append(result).append((char) thirdByte).toString();
			lowByte = (byte)(signedVal & 0xFFL);
			if (lowByte == 0) break;
			result = new StringBuffer().append(result).append((char) lowByte).toString();
		}
		return result;
	}

	// ================== 文本解析算法 ==================

	/**
	 * 内部解析引擎：读取文本资源，按照换行符拆分，然后在每一行内部按照指定分隔符进行字段拆分
	 * @param path 文本资源路径
	 * @param delimiter 内部的字段分隔符
	 * @return 二维字符串数组 `[行数][列数]`
	 */
	private String[][] splitFields(String path, int delimiter)
	{
		String text = readText(path);
		// Called with no font and widecheck false, lines break only at "\n", "\r" or a pair of
		// them, never by width. Trailing spaces are kept.
		String[] lines = wrapTextTrim(text, null, 0, false, false);
		String[][] result = new String[lines.length][];
		for (int i = 0; i < result.length; i++) {
			if (lines[i] != null) {
				String line = lines[i];
				int maxCols = line.length();
				// The column count can't exceed the line length or 256, so an empty line yields an
				// empty array.
				if (maxCols > 256) maxCols = 256;
				String[] temp = new String[maxCols];
				int colIdx = 0;
				int marker = 0;
				for (int j = 0; j <= line.length(); j++) {
					// Reading past the last character counts as a delimiter, so the text after the
					// last separator becomes the final field. "a=b" gives {"a","b"} and "a=" gives
					// {"a",""}.
					int ch = delimiter;
					if (j < line.length()) ch = line.charAt(j);
					if (ch == delimiter && colIdx < maxCols) {
						temp[colIdx] = line.substring(marker, j);
						marker = j + 1;
						colIdx++;
					}
				}
				String[] trimmed = new String[colIdx];
				System.arraycopy(temp, 0, trimmed, 0, colIdx);
				result[i] = trimmed;
			}
		}
		return result;
	}

	/**
	 * 键值对拆解器：读取文本资源，并以 '=' 拆分每一行
	 */
	public final String[][] parseKeyValues(String path)
	{
		return splitFields(path, '=');
	}

	/**
	 * 读入内部单文件的原始二进制。
	 * @param rawPath 文件访问相对路径
	 * @param sizeHint 文件字节长度，小于 0 时先计算文件大小
	 * @return 读取到的二进制数据，文件大小不大于 0 时返回 null
	 */
	protected final byte[] readResource(String rawPath, int sizeHint)
	{
		// A size that is not positive, whether passed in or measured, returns null before any
		// read.
		if (sizeHint < 0)
			sizeHint = getResourceSize(rawPath);
		String cleanPath = toResourcePath(rawPath);
		if (sizeHint <= 0)
			return null;
		try {
			// Whether the decoded class name loads decides the reader. If it resolves, readStream
			// is used; otherwise the exception leads to the fallback below.
			Class.forName(decodeInts(keys));
			return readStream(cleanPath, sizeHint);
		} catch (Exception e) {
			// The fallback loops because read may return fewer bytes than asked for. If the stream
			// is missing or fails, the array comes back zero-filled at the requested length.
			byte[] data = new byte[sizeHint];
			try {
				InputStream is = getClass().getResourceAsStream(cleanPath);
				int total = 0, read;
				while (total < data.length && (read = is.read(data, total, data.length - total)) > 0)
					total += read;
				is.close();
			} catch (Exception ioe) {
			}
			return data;
		}
	}

	/**
	 * 缓冲直读流解析函数
	 */
	private final byte[] readStream(String path, int length)
	{
		// A missing resource yields a zero-filled array of the requested length rather than null.
		byte[] data = new byte[length];
		try {
			InputStream is = getClass().getResourceAsStream(path);
			if (is == null) return data;
			DataInputStream dis = new DataInputStream(is);
			int total = 0, read;
			do {
				read = dis.read(data, total, data.length - total);
				total += read;
			} while (read != -1 && total < data.length);
			dis.close();
		} catch (Exception e) {
		}
		return data;
	}

	/**
	 * 文件的高级读取控制模块
	 * 根据文件头标识判定是否需要异或解密，或按 UTF-16LE 解码。
	 * @param rawPath 相对路径
	 * @param divider 需替换为空格的字符
	 * @return 文件文本内容，读取不到数据时返回 null
	 */
	private String readTextDecoded(String rawPath, char divider)
	{
		// The measured size also serves as the default end of the text when no zero byte is found.
		int totalSize = getResourceSize(rawPath);
		String result = new String();
		byte[] rawData = readResource(rawPath, totalSize);
		if (rawData == null || rawData.length <= 0) return null;

		// 以特定文件头标识的数据需先异或解密
		if (rawData.length > 1 && rawData[0] == 59 && rawData[1] == 67)
			rawData = xorCipher(rawData, xorKey);
		else if (rawData.length > 1 && rawData[0] == (byte)0x9b && rawData[1] == (byte)0x9b)
			rawData = xorCipher(rawData, xorKey);

		int pos = 0;
		// A leading byte 95 makes the first two bytes be skipped. The FF FE check runs after any
		// XOR, so an encrypted UTF-16LE file is still recognized.
		if (rawData.length >= 1 && rawData[0] == 95) pos = 2; // '_'
		if (rawData.length >= 2 && rawData[0] == (byte)0xFF && rawData[1] == (byte)0xFE)
			return decodeUtf16(rawData);

		// 计算有效字符数与终点（遇到 0 字节截止）
		int count = rawData.length - pos;
		int limit = count + pos;
		int curEnd = totalSize;
		// The text ends at the first zero byte after pos, and count and curEnd shrink to it. For
		// example, with pos 2 and a zero at index 7, count is 5.
		for (int p = pos; p < limit; p++) {
			if (rawData[p] == 0) {
				count = p - pos;
				curEnd = p;
				break;
			}
		}

		char[] sc = new char[count];
		for (int i = 0; i < count; i++) {
			// Bytes are widened as unsigned, so each byte first becomes the char with the same
			// value 0..255, before the remapping pass.
			int ch = rawData[i + pos];
			if (ch < 0) ch += 256;
			sc[i] = (char)ch;
		}

		// 分隔符与控制字符替换为空格，高位字节重新映射
		for (int p = pos; p < curEnd; p++) {
			int ch = rawData[p];
			if (ch < 0) ch += 256;
			if (ch == 0) break;
			if (ch == divider) sc[p - pos] = ' ';
			// Codes below 10, tab included, become spaces, but newline 10 and carriage return 13
			// survive, so wrapTextTrim can still split lines. readText passes a space as the
			// divider, which makes that replacement a no-op there.
			if (ch < 10) sc[p - pos] = ' ';
			// 0xC0-0xFF 映射到 Unicode 西里尔字母区（自 U+0410 起）
			if (ch >= 192 && ch <= 255)
				sc[p - pos] = (char)(ch + 848);
		}
		try {
			result = new String(sc);
		} catch (Exception e) {
		}
		return result;
	}

	public final String readText(String rawPath)
	{
		return readTextDecoded(rawPath, ' ');
	}

	// ================== 数据持久化封装工具 ==================

	/** 字节缓冲转换为应用内部状态配置 */
	private static final byte[] loadSettings(byte[] buffer)
	{
		// While a session is active, offsets 0, 3, 4, 6, 8, 9 and 11 are not reloaded. The level,
		// flags, volume and vibration are always reloaded. Bytes are signed, so stored values
		// above 127 read back negative.
		if (!GameState.sessionActive) {
			version = buffer[0];
			variant = buffer[4];
			slot  = buffer[8];
			extra  = buffer[9];
			GameState.progress = buffer[3];
			GameState.difficulty = buffer[11];
		}
		enabled = buffer[2] > 0;
		GameState.level  = buffer[5];
		if (GameState.level < 0) GameState.level = 0;
		if (GameState.level > GameState.maxLevel) GameState.level = GameState.maxLevel;
		if (!GameState.sessionActive) {
			autoSave = buffer[6] > 0;
		}
		GameState.completed = buffer[10] > 0;
		SoundManager.volume = buffer[13];
		GameState.vibration = buffer[14] > 0;
		return buffer;
	}

	/**
	 * 按换行符和最大宽度将文本拆成多行
	 * @param content 待排版的完整字符串
	 * @param font 用于测量字符宽度的位图字体
	 * @param maxWidth 一行的最大像素宽度
	 * @param widecheck 是否按宽度自动折行
	 * @param trimSpaces 是否去掉行末尾的空格
	 * @return 拆分后的各行文本
	 */
	private static String[] wrapTextTrim(String content, BitmapFont font, int maxWidth, boolean widecheck, boolean trimSpaces)
	{
		int lastBreak, nextLine, nPos, lineOffset, curX, nextBreak, acc, lineStart;
		// lastBreak is the start of the current line, and curX is the candidate break: just past
		// the last space, or the newline index. nPos is the width since that candidate, lineStart
		// the first index after a newline run, and acc the number of characters on the line so
		// far.
		int len = content.length();
		String[] segments = new String[len];
		lastBreak = 0;
		nextLine = 0;
		nPos = 0;
		lineOffset = 0;
		curX = 1;
		lineStart = 0;
		acc = 0;
		char ch;
		for (nextBreak = 0; nextBreak < len + 1; nextBreak++) {
			if (nextBreak >= len) ch = '\n';
			else ch = content.charAt(nextBreak);
			// Without width checking, every character counts as 5 and the font is not consulted
			// here.
			int advance = widecheck ? font.advance(ch) : 5;
			if (ch != '\n' && ch != '\r') {
				lineOffset += advance;
				nPos += advance;
			}
			switch (ch) {
			case '\n': // fall
			case '\r':
				curX = nextBreak;
				lineOffset = maxWidth + 1;
				nPos = 0;
				if (nextBreak < len) {
					nextBreak++;
					if (nextBreak < len) {
						char following = content.charAt(nextBreak);
						// "\r\n" 或 "\n\r" 视为一次换行
						if ((following == '\n' || following == '\r') && following != ch)
							nextBreak++;
					}
					lineStart = nextBreak;
					// nextBreak steps back one because the loop increment will move it onto
					// lineStart.
					nextBreak--;
				} else {
					lineStart = len;
				}
				ch = '\n';
				break;
			case ' ':
				curX = nextBreak + 1;
				nPos = 0;
				break;
			}
			// Suppose every character advanced 5 and maxWidth were 12. In "ab cd" the width
			// reaches 15 at the space, which sets curX to 3, so "ab " is emitted and trimmed to
			// "ab", and "cd" follows at the end.
			if (lineOffset > maxWidth && widecheck || ch == '\n') {
				// A line with no space to break at is cut hard after acc characters, and the width
				// of the carried-over part is remeasured with the font.
				if (curX == lastBreak && acc > 0) {
					curX += acc;
					nPos = 0;
					if (nextBreak < len && nextBreak + 1 > curX) {
						String sub = content.substring(curX, nextBreak + 1);
						nPos = font.measure(sub);
					}
				}
				if (curX > lastBreak) {
					String line = content.substring(lastBreak, curX);
					segments[nextLine] = line;
				} else {
					segments[nextLine] = "";
				}
				lastBreak = curX;
				// After a newline, the next line starts past the whole break sequence, not at the
				// newline itself.
				if (curX < lineStart) lastBreak = lineStart;
				curX = lastBreak;
				lineOffset = nPos;
				acc = nextBreak - curX + 1;
				if (trimSpaces && segments[nextLine] != null && segments[nextLine].length() > 0) {
					for (; segments[nextLine].length() > 0
							&& segments[nextLine].charAt(segments[nextLine].length() - 1) == ' ';
							segments[nextLine] = segments[nextLine].substring(0,
									segments[nextLine].length() - 1));
				}
				nextLine++;
			} else {
				acc++;
			}
		}
		// segments is sized by the content length, and only the filled lines are copied out.
		String[] finalArr = new String[nextLine];
		System.arraycopy(segments, 0, finalArr, 0, nextLine);
		return finalArr;
	}

	final String[] wrapText(String content, BitmapFont font, int maxWidth, boolean widecheck)
	{
		// Public wrapping always trims trailing spaces from each line.
		return wrapTextTrim(content, font, maxWidth, widecheck, true);
	}

	/** 针对 UTF-16LE 编码内容的读取转换处理 */
	private static String decodeUtf16(byte[] bytes)
	{
		int len = 0;
		int pos = 0;
		if (bytes.length >= 2 && bytes[0] == (byte)0xFF && bytes[1] == (byte)0xFE)
			pos = 2;
		int i = pos;
		// Counts two-byte units until one whose bytes are both zero, or until the data ends.
		while (i < bytes.length && bytes[i] != 0 || (i + 1 < bytes.length && bytes[i + 1] != 0)) {
			len++;
			i += 2;
		}
		char[] chars = new char[len];
		int idx = pos;
		for (int j = 0; j < len; j++) {
			int lo = bytes[idx]; if (lo < 0) lo += 256; idx++;
			int hi = bytes[idx]; if (hi < 0) hi += 256; idx++;
			// Each char is assembled little-endian as the low byte plus the high byte times 256.
			// For example, 41 00 gives 0x0041.
			chars[j] = (char)(lo + hi * 256);
		}
		return new String(chars);
	}

	/**
	 * loadImage reaches the readers through instance, so after release it fails until create runs
	 * again.
	 */
	public static final void release() { instance = null; }

	public static final void create() { instance = new ResourceStore(); }

	/** 将系统当下的状态写回存档缓冲区 */
	private static final byte[] saveSettings(byte[] buf)
	{
		if (!GameState.sessionActive) {
			// While a session is active, offsets 0, 8, 9 and 11 keep their stored bytes. Offset 4
			// is written only for a positive variant, so a zero or negative variant keeps the old
			// byte.
			buf[0] = (byte) version;
			if (variant > 0) buf[4] = (byte) variant;
			buf[8] = (byte) slot;
			buf[9] = (byte) extra;
			buf[11] = GameState.difficulty;
		}
		// Indices up to 14 are written, so the buffer needs at least 15 bytes. Offsets 1, 7 and 12
		// are never touched and keep whatever the store held.
		buf[2] = 0;
		if (enabled) buf[2] = 1;
		buf[3] = (byte) GameState.progress;
		buf[5] = GameState.level;
		// Offset 6 is cleared only outside a session but set whenever autoSave is true, so during
		// a session a stored 1 stays even when autoSave is false.
		if (!GameState.sessionActive) buf[6] = 0;
		if (autoSave) buf[6] = 1;
		buf[10] = 0;
		if (GameState.completed) buf[10] = 1;
		buf[13] = (byte) SoundManager.volume;
		buf[14] = 0;
		if (GameState.vibration) buf[14] = 1;
		return buf;
	}


	/** 静态初始化默认状态与编码字符串表 */
	static
	{
		// dataSize and storeName are copied from GameState when this class is initialized, and
		// data is sized from that copy.
		dataSize       = GameState.saveSize;
		storeName      = GameState.saveName;

		version         = 1;
		dirty     = false;
		enabled  = true;
		autoSave      = true;
		variant       = 1;
		extra = 0;
		slot    = 0;

		data = new byte[dataSize];
		savePending    = false;
		// With these flags, the first loadData reads the store, and saveData writes nothing until
		// savePending is set.
		loadPending    = true;

		// Both tables are turned into strings by decodeInts: keys gives the class name probed in
		// readResource, and suffixKeys gives the text appended to extension-less paths.
		keys = new int[] {
			1668246830, 1852795753, 1630432617, 1680766313,
			776369516, 1816355182, 1986097920
		};

		suffixKeys = new int[] {
			779120231
		};
	}
}

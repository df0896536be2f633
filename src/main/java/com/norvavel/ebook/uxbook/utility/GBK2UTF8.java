/*
 * Decodes double-byte encoded text into a Java String using a table of 16-bit code units, loaded
 * once from the classpath resource /unicode.map. The static initializer fills unicodeChars before
 * gb2utf8 can run. gb2utf8 then maps each two-byte sequence to a table index chosen by the range
 * of its lead byte.
 */
package com.norvavel.ebook.uxbook.utility;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class GBK2UTF8 {
	private static byte[] unicodeBytes;
	public static char[] unicodeChars;
	static {
		try (InputStream in = GBK2UTF8.class.getResourceAsStream(
					"/unicode.map")) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) != -1;)
				out.write(buf, 0, n);
			unicodeBytes = out.toByteArray();
			int i = unicodeBytes.length;
			Log.d("utils", i + "");
			unicodeChars = new char[unicodeBytes.length];
			i = 0;
			int j = 0;
			while (j < unicodeBytes.length / 2) {
				// Each pair of map bytes is read big-endian, so the bytes 0x12 0x34 become the
				// char 0x1234.
				unicodeChars[i++] = (char) ((0xff & unicodeBytes[j * 2]) << 8 | (0xff & unicodeBytes[j * 2 + 1]));
				j++;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public GBK2UTF8() throws Exception {
	}

	public static final String gb2utf8(byte[] c) {
		if (c == null || c.length == 0) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		int i = 0;
		while (i < c.length) {
			// A negative byte is a lead byte of 0x80 or above and also consumes the byte after it.
			// Non-negative bytes are copied as single characters.
			if (c[i] < 0) {
				int j = 0;
				int b = 0xff & c[i];
				i++;
				if (i >= c.length) {
					// A lead byte at the end of the input with no second byte becomes one space.
					sb.append(" ");
					break;
				}
				int a = 0xff & c[i];
				if (b >= 0xa1 && b <= 0xa9 && a >= 0xa1) {
					j = (b - 0xa1) * 94 + (a - 0xa1) + 0;
					if (j > -1 && j < unicodeChars.length)
						sb.append(unicodeChars[j]);
					else
						sb.append("  ");
				} else if (b >= 0xb0 && b <= 0xf7 && a >= 0xa1) {
					// The table is laid out contiguously. Rows 0xA1 to 0xA9 take 9 × 94 = 846
					// slots, so this range starts at 846, and its 72 rows end at 846 + 6768 =
					// 7614, where the next range begins. For example, 0xB0 0xA1 gives index 846.
					j = (b - 0xb0) * 94 + (a - 0xa1) + 846;
					if (j > -1 && j < unicodeChars.length)
						sb.append(unicodeChars[j]);
					else
						sb.append("  ");
				} else {
					// The later ranges continue the same layout: 32 rows of 191 starting at 7614
					// end at 13726, and 85 rows of 97 starting at 13726 end at 21971. A lead byte
					// outside every range gives -1, and any index outside the table appends two
					// spaces.
					if (b >= 0x81 && b <= 0xa0)
						j = (b - 0x81) * 191 + (a - 0x40) + 7614;
					else if (b >= 0xaa && b <= 0xfe)
						j = (b - 0xaa) * 97 + (a - 0x40) + 13726;
					else if (b >= 0xa8 && b <= 0xa9)
						j = (b - 0xa8) * 97 + (a - 0x40) + 21971;
					else
						j = -1;
					if (j > -1 && j < unicodeChars.length)
						sb.append(unicodeChars[j]);
					else
						sb.append("  ");
				}
			} else {
				sb.append((char) c[i]);
			}
			i++;
		}
		return sb.toString();
	}
}

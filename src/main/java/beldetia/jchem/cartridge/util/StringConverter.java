/*
 * Turns the marker-wrapped text from JccCmdUtil.encrypt back into its original by subtracting each
 * key byte modulo 96.
 */
package beldetia.jchem.cartridge.util;

import beldetia.jchem.base.persist.ByteArrayConverterUtil;

public class StringConverter {

	private StringConverter() {

	}

	/**
	 * Decodes passwords encoded by {@link JccCmdUtil#encrypt(String)}.
	 * 
	 * @param string
	 *            encoded password
	 * @return decoded password
	 */
	public static String megfejt(String string) {
		if (string == null) {
			return null;
		}
		// Text not wrapped in "$CxCr$" or shorter than 32 characters (two 6-character markers plus
		// the 20-character key) is returned unchanged, so plain values pass through.
		if (!string.startsWith("$CxCr$") || !string.endsWith("$CxCr$")
				|| string.length() < 32)
			return string;
		byte[] key = ByteArrayConverterUtil.convertToByteArray(string.substring(6,
				26));
		byte[] code = ByteArrayConverterUtil.convertToByteArray(string.substring(26,
				string.length() - 6));
		for (int x = 0; x < code.length; x++) {
			// Code 35 with key byte 66 gives 35-32-66 = -63, raised by 96 to 33, plus 32 gives 65
			// ('A'). A loop is used because nn can reach -126 (code 32, key 126), which needs two
			// additions.
			int nn = (int) code[x] - 32 - (int) key[x % key.length];
			while (nn < 0) {
				nn += 96;
			}
			nn += 32;
			code[x] = (byte) nn;
		}

		return ByteArrayConverterUtil.convertToString(code);
	}
}

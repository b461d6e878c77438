/*
 * Command-line tool and helper that turn a text into the "$CxCr$"-wrapped form kept in
 * configuration files, which StringConverter.megfejt reverses. Each output is a 20-character
 * random key followed by the text shifted character by character by that key. main reads the text
 * twice from System.in through MaskingCmdLinePasswdReader and prints the result to standard error,
 * optionally escaped for pasting into a properties file.
 */
package beldetia.jchem.cartridge.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class JccCmdUtil {

    /**
     * Loops until both entries have the same length and characters; a mismatch prints a message
     * and asks again.
     */
    private static void encrypt(boolean forPropertyFile) throws Exception {
        char[] p = null;
        while (true) {
            boolean ok = true;
            char[] pw = MaskingCmdLinePasswdReader.getPassword(System.in, "Text to encrypt: ");
            char[] pw1 = MaskingCmdLinePasswdReader.getPassword(System.in, "Please, repeat the text: ");
            if (pw.length != pw1.length) {
                ok = false;
            }
            for (int i = 0; i < pw.length && ok; i++) {
                char c = pw[i];
                char c1 = pw1[i];
                if (c != c1) {
                    ok = false;
                }
            }
            if (ok) {
                p = pw;
                break;
            } else {
                System.err.println("Texts don't match");
            }
        }
        String e = null;
        if (forPropertyFile) {
            e = encryptForPropertiesFile(p);
        } else {
            e = encrypt(new String(p));
        }
        System.err.println(e);
    }

    /**
     * Escapes the encoded text as Properties.store would, by storing it under a one-letter key and
     * reading the written form back. The first line written is the date comment that store always
     * emits, so the second line holds "a=<value>" and everything after the first '=' is returned.
     */
    public static String encryptForPropertiesFile(char[] password)throws IOException{
    	String ep = encrypt(new String(password));
    	Properties props = new Properties();
    	props.setProperty("a", ep);
    	ByteArrayOutputStream os = new ByteArrayOutputStream();
    	try (ByteArrayOutputStream stream = os) {
			props.store(os, null);
		} 
    	byte[] buff = os.toByteArray();
        BufferedReader br = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(buff)));
        br.readLine();
        String line = br.readLine();
        int eqPos = line.indexOf('=');
        return line.substring(eqPos + 1).trim();
    }

    /**
     * @param string
     *            string to be encrypted
     * @return encrypted string
     */
    public static String encrypt(String string) {
        StringBuilder result = new StringBuilder("$CxCr$");

        // Each key byte is 32 plus a random fraction of 95, truncated, so it falls in 32..126 and
        // the key is printable ASCII.
        byte[] key = new byte[20];
        for (int x = 0; x < key.length; x++) {
            key[x] = (byte) (32f + Math.random() * 95f);
        }

        final byte[] original = string.getBytes(StandardCharsets.US_ASCII);
        final int size = original.length;
        byte[] encrypted = new byte[size];
        for (int x = 0; x < size; x++) {
            // Shifts by the key byte, cycling every 20 positions, and wraps modulo 96 into
            // 32..127: 'A' (65) with key byte 'B' (66) gives 65+66-32 = 99, 99 % 96 = 3, output 35
            // ('#').
            int nn = (int) original[x] + key[x % key.length] - 32;
            encrypted[x] = (byte) (32 + nn % 96);
        }

        result.append(new String(key, StandardCharsets.US_ASCII));
        result.append(new String(encrypted, StandardCharsets.US_ASCII));
        result.append("$CxCr$");
        return result.toString();
    }

    public static void main(String[] args) throws Exception {
        // Arguments are handled in order; unknown ones are ignored, and "encrypt" given twice
        // prompts twice.
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (arg.equals("encrypt")) {
                encrypt(true);
            } else if (arg.equals("encrypt-plain")) {
                encrypt(false);
            }
        }
    }
}

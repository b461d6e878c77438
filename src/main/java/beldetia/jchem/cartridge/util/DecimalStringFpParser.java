/*
 * Turns each line from a reader into an int array. readLine pulls the next line, and getIntArray
 * splits it on tabs and parses each token with a DecimalFormat taken from CFParameters. setReader
 * must be called before readLine. The format is created once, on the first token parsed, and then
 * reused by this instance.
 */
package beldetia.jchem.cartridge.util;

import beldetia.descriptors.CFParameters;
import beldetia.descriptors.InHouseGeneratorParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Parses a BufferedReader that
 * contains a single fingerprint per line,
 * given as decimal numbers separated by TABs.
 * 
 * Every token of a line is parsed into an integer.
 */
public class DecimalStringFpParser implements InHouseGeneratorParser<int[]> {

	private static final Logger logger = Logger.getLogger(DecimalStringFpParser.class.getName());

	private BufferedReader br;

	private DecimalFormat decForm;

	public void setReader(BufferedReader b) {
		this.br = b;

	}

	@Override
	public int[] readLine() throws IOException, ParseException {
		String line = br.readLine();

		if (logger.isLoggable(Level.FINER)) {
			logger.finer("line=" + line);
		}

		// Null marks the end of the reader's input and is passed straight on to the caller.
		if (line == null)
			return null;

		return getIntArray(line);
	}

	
	public int[] getIntArray(String line) throws ParseException {
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("line=" + line);
		}

		ArrayList<Integer> l = new ArrayList<Integer>();

		
		String prevToken = null;
		// StringTokenizer merges consecutive tabs and drops empty tokens, so an empty line gives
		// an empty array.
		StringTokenizer stringTokenizer = new StringTokenizer(line, "\t");
		while (stringTokenizer.hasMoreTokens()) {
			String no = stringTokenizer.nextToken();

			if (decForm == null) {
				CFParameters cfParams = new CFParameters();
				decForm = cfParams.getDecForm();
				if (logger.isLoggable(Level.FINER)) {
					logger.finer("decForm=" + decForm);
				}
			}

			try {
				// DecimalFormat parses from the start of the token and intValue truncates, so a
				// token such as 3.7 becomes 3.
				l.add(decForm.parse(no).intValue());
				// Kept only so that a failure can be logged together with the last token that
				// parsed.
				prevToken=no;
			} catch (NumberFormatException | ParseException nfe) {
				if (logger.isLoggable(Level.SEVERE)) {
					logger.severe("NFE in " + line + " with " + no + " after " + prevToken);
				}
				throw nfe;
			}
		}

		// Saves to ints
		StringBuilder debugBuffer = null; 
		if (logger.isLoggable(Level.FINER)) {
			debugBuffer = new StringBuilder();
		}
		
		// Copying into a primitive array unboxes each value; the debug text is built in the same
		// pass only when FINER logging is on.
		int[] intArr = new int[l.size()];
		for (int i = 0; i < intArr.length; i++) {
			intArr[i] = l.get(i);

			if (logger.isLoggable(Level.FINER)) {
				if (debugBuffer.length() > 0) {
					debugBuffer.append(", ");
				}
				debugBuffer.append(intArr[i]);
			}

		}

		if (logger.isLoggable(Level.FINER)) {
			logger.finer("Returning " + debugBuffer.toString());
		}

		return intArr;
	}

	public String getLastLine() {

		// Always returns null, because this parser keeps no record of the last line read.
		return null;
	}
}

/*
 * Turns one query input into a list of query objects. Each object pairs a source text with either
 * a parsed Molecule or a fingerprint int array. getQueriesWithSource is the entry point. For a
 * fingerprint index it splits the text into lines and parses each line into an int array.
 * Otherwise it reads every molecule from the input bytes with a MolImporter, in query mode when
 * the search counts as a SMARTS query. Null or empty input yields a single placeholder entry with
 * a null source text and a new empty Molecule.
 */
package beldetia.jchem.cartridge.servlets.search;

import beldetia.descriptors.InHouseDefaultParser;
import beldetia.formats.MolImporter;
import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.cartridge.sharedorajcsrv.JCartBasicSqlFunctions;
import beldetia.jchem.db.TableType;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.SearchOptions;
import beldetia.sss.search.SearchUtil;
import beldetia.struc.Molecule;

import com.google.common.collect.Lists;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A single search query (structure or fingerprint) together with its source
 * text.
 * <p>
 * Used in {@linkplain SingleQueryHandler}
 */
public class QueryWithSource {
	private static final Logger LOGGER = Logger.getLogger(QueryWithSource.class
			.getName());

	/**
	 * Holds one fingerprint line, the grabbed text of one molecule, or null for the empty-input
	 * placeholder.
	 */
	private final String queryString;
	/**
	 * non-null if not fingerprint search
	 */
	private final Molecule queryMolecule;
	/**
	 * non-null if fingerprint search
	 */
	private final int[] queryFp;

	/**
	 * The fingerprint form leaves the molecule null, and SingleQueryHandler.setQuery uses that
	 * null to pick the fingerprint path.
	 */
	private QueryWithSource(String queryFingerprint, int[] queryFp) {
		queryString = queryFingerprint;
		queryMolecule = null;
		this.queryFp = queryFp;
	}

	private QueryWithSource(String querySrc, Molecule queryMolecule) {
		queryString = querySrc;
		this.queryMolecule = queryMolecule;
		this.queryFp = null;
	}

	public String getQueryString() {
		return queryString;
	}

	/**
	 * 
	 * @return non-null if not fingerprint search
	 */
	public Molecule getQueryMolecule() {
		return queryMolecule;
	}

	/**
	 * 
	 * @return non-null if fingerprint search
	 */
	public int[] getQueryFp() {
		return queryFp;
	}

	public static List<QueryWithSource> getQueriesWithSource(InputData query,
			boolean isFingerprints, SearchOptions searchOptions, int tableType)
			throws Exception {
		// Null, SQL-null, empty or empty-SMILES input all fall through to the placeholder branch
		// below.
		if (query != null && !query.isNull() && !query.isEmpty()  && ! JCartBasicSqlFunctions.isEmptySmiles(query)) {
			if (isFingerprints) {
				// A fingerprint index rejects any non-similarity search type before any parsing is
				// done.
				if (searchOptions.getSearchType() != SearchConstants.SIMILARITY) {
					throw new IllegalArgumentException(
							"Only similarity search is supported with the fingerprint index subtype.");
				}

				return extractQueryFingerprints(query.getAsString());
			} else {
				// Query mode depends on the search options and on whether the target table type is
				// the query-structures table.
				boolean isSmartsQuery = SearchUtil.isSmartsQuery(
						searchOptions, tableType == TableType.QUERY_STRUCTURES
								.getLegacyCode());
				return extractQueryMols(query, isSmartsQuery);
			}
		} else {
			// Callers still get a one-element list, so exactly one search runs, against an empty
			// molecule.
			return Lists.newArrayList(new QueryWithSource(null, new Molecule()));
		}
	}

	private static List<QueryWithSource> extractQueryFingerprints(
			String queryFingerprints) throws Exception {

		List<QueryWithSource> queryWithSources = new ArrayList<>();
		// CR and LF are separate delimiters, so "a\r\nb" gives two tokens and blank lines give no
		// token at all.
		StringTokenizer t = new StringTokenizer(queryFingerprints, "\r\n");
		while (t.hasMoreTokens()) {
			String nextToken = t.nextToken();
			if (LOGGER.isLoggable(Level.FINER)) {
				LOGGER.finer("query fp=" + nextToken);
			}
			QueryWithSource queryWithSource = new QueryWithSource(nextToken,
					getFingerPrint(nextToken));
			queryWithSources.add(queryWithSource);
		}
		return queryWithSources;
	}

	private static int[] getFingerPrint(String queryFingerprint)
			throws ParseException {
		// A malformed line throws ParseException, which aborts the whole list.
		return InHouseDefaultParser.string2IntArray(queryFingerprint);
	}

	private static List<QueryWithSource> extractQueryMols(InputData queryStructure,
			boolean isSmartsQuery) throws IOException {
		List<QueryWithSource> queriesWithSource = new ArrayList<>();
		// Try-with-resources closes both the stream and the importer, even when reading fails.
		try (ByteArrayInputStream bis = new ByteArrayInputStream(queryStructure
				.getAsByteArray());
				MolImporter molimp = new MolImporter(bis);) {
			// This is set before the first read, so every molecule in the input is parsed in the
			// same mode.
			molimp.setQueryMode(isSmartsQuery);
			// Reading stops at the first null; input with no readable molecule yields an empty
			// list, unlike the placeholder branch.
			for (Molecule mol = molimp.read(); mol != null; mol = molimp.read()) {
				// The text the importer consumed for this molecule becomes the query's source text
				// for logging and getDescription.
				String structure = molimp.getGrabbedMoleculeString();
				if (LOGGER.isLoggable(Level.FINER)) {
					LOGGER.finer("query=" + structure);
				}
				QueryWithSource queryWithSource = new QueryWithSource(
						structure, mol);
				queriesWithSource.add(queryWithSource);
			}
		}
		return queriesWithSource;
	}

}

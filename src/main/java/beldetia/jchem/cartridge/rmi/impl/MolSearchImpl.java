/*
 * Answers remote structure-search requests by deciding whether a query matches one target and by
 * counting matches. Each call builds search options from the request's type and option string. It
 * parses the query into one or more molecules and the target into a chemical structure, then
 * screens and matches each query molecule in turn. Matching borrows a standardizer from a shared
 * pool when query or target standardization is requested, and returns it in a finally block. A
 * static Markush handler cache and a counter for debug file names are shared by all instances.
 * Failures in the public methods are handed to RmiExceptionHandler.
 */
package beldetia.jchem.cartridge.rmi.impl;

import beldetia.descriptors.MarkushDescriptor;
import beldetia.enumeration.MarkushChecker;
import beldetia.enumeration.supergraph.MarkushAromata;
import beldetia.enumeration.supergraph.Supergraph;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.cartridge.adapters.MolSearchOptionsAdapter;
import beldetia.jchem.cartridge.interop.MolChangerUtil;
import beldetia.jchem.cartridge.interop.Pools;
import beldetia.jchem.cartridge.servlets.search.QueryWithSource;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.IllegalOptionException;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.MolSearch;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.StructureFormatException;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.MdMetaData;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.MolSearchParams;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.ScreenParams;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.SearchStandardizationParams;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.TautomerSearchParams;
import beldetia.jchem.cartridge.util.probe.CountProbe;
import beldetia.jchem.db.cdmarkush.CDMarkushFromDB;
import beldetia.jchem.db.cdmarkush.CDMarkushHandlerCache;
import beldetia.sss.SearchConstants;
import beldetia.sss.SearchTypeUtils;
import beldetia.sss.screen.DefaultMarkushScreenOptions;
import beldetia.sss.screen.MarkushScreenOptions;
import beldetia.sss.search.DataSgroupComparator;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchOptions;
import beldetia.sss.search.extended.util.StandardizerUtil;
import beldetia.sss.search.options.TautomerEqualityMode;
import beldetia.standardizer.Standardizer;
import beldetia.struc.Molecule;

import com.beldetia.search.model.ChemicalStructure;
import com.beldetia.search.model.MoleculeGraphWrapper;
import com.beldetia.search.model.SupergraphWrapper;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MolSearchImpl implements MolSearch {
    private static final Logger logger = Logger.getLogger(MolSearchImpl.class.getName());
    /**
     * Counts query molecules that pass the screen in search, only while the probe is active.
     */
    private static final CountProbe screenCountProbe = new CountProbe(MolSearchImpl.class, "screen.count");
    /**
     * Shared by all requests and built synchronized and cache-first; targetStringToMol uses it to
     * parse raw target bytes for structure type 3.
     */
    private static final CDMarkushHandlerCache markushHandlerCache = new CDMarkushHandlerCache(CDMarkushHandlerCache.ThreadSafety.SYNCHRONIZED, CDMarkushHandlerCache.CacheBehavior.CACHEFIRST);

    /**
     * Numbers the debug files written by printMol, so each dump gets a distinct name even across
     * threads.
     */
    private static final AtomicInteger counter = new AtomicInteger();

    protected MolSearchImpl() throws RemoteException {
    }
    
    /**
     * Returns true as soon as a query molecule passes the screen and then either the search is a
     * similarity search or match finds at least one hit. A missing or null-valued target gives
     * false. Query molecules are tried in order, and the loop stops at the first success.
     */
    public boolean search(MolSearchParams molSearchInfo) throws RemoteException {
        try {
            if (logger.isLoggable(Level.FINER)) {
                logger.finer(molSearchInfo.toString());
            }

            // Kept outside the try so the MolFormatException handler can tell which parse failed:
            // if this is still null the query was bad, otherwise the target was.
            List<Molecule> queryMolecules = null;
            ChemicalStructure targetMolecule = null;
            try {
                MolSearchOptionsAdapter opt = createSearchOptions(molSearchInfo);
                queryMolecules = queryToMol(molSearchInfo, opt);
                targetMolecule = targetStringToMol(molSearchInfo, opt);
                if (targetMolecule == null)
                    return false;

                for (Molecule queryMolecule : queryMolecules) {
                    if (screen(molSearchInfo, queryMolecule, opt)) {
                        if (screenCountProbe.isActive()) {
                            screenCountProbe.count();
                        }
                        // For similarity searches the fingerprint comparison inside screen is the
                        // whole test, so no atom-level match is run.
                        if (opt.getSearchType() == SearchConstants.SIMILARITY) {
                            return true;
                        }
                        if (match(molSearchInfo, opt, queryMolecule, targetMolecule, false) > 0) {
                            return true;
                        }
                    }
                }
                return false;
            } catch (MolFormatException mfe) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, mfe.getMessage(), mfe);
                }
                if (queryMolecules == null) {
                    throw new StructureFormatException("Invalid query", mfe);
                } else {
                    throw new StructureFormatException("Invalid target", mfe);
                }
            }
        } catch (Throwable tbl) {
            // Every error, including the StructureFormatException thrown above, goes to the shared
            // handler; false is returned only if the handler does not throw.
            RmiExceptionHandler.handleError(logger, tbl);
            return false;
        }
    }

    /**
     * With no explicit search type the option string alone configures the adapter. Otherwise the
     * type name is first resolved to its SearchConstants value, and the options are applied on
     * top. An IllegalArgumentException raised while building the adapter becomes an
     * IllegalOptionException carrying its message.
     */
    private MolSearchOptionsAdapter createSearchOptions(MolSearchParams molSearchInfo) throws IllegalOptionException {
        String searchType = molSearchInfo.getSearchType();
        String options = molSearchInfo.getOptions();
        MolSearchOptionsAdapter opt;
        try {
            if (searchType == null) {
                opt = new MolSearchOptionsAdapter(options);
            } else {
                int jcbSearchType = convertSearchType(searchType);
                opt = new MolSearchOptionsAdapter(jcbSearchType);
                opt.setOptions(options);
            }
        } catch (IllegalArgumentException iae) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, iae.getMessage(), iae);
            }
            throw new IllegalOptionException("Invalid search option: " + iae.getMessage());
        }
        return opt;
    }

    /**
     * Reads, by reflection, the public static field of SearchConstants whose name equals the
     * string, e.g. "SUBSTRUCTURE" yields the value of SearchConstants.SUBSTRUCTURE. Any lookup or
     * access failure is wrapped in a RuntimeException.
     */
    private int convertSearchType(String searchType) {
        try {
            return SearchConstants.class.getField(searchType).getInt(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Sums match counts over all query molecules, always as a substructure search whatever type
     * the request names, with the request's options applied on top. Unlike search, no screening is
     * done here; an absent target gives 0.
     */
    public int matchCount(MolSearchParams molSearchInfo) throws RemoteException {
        try {
            MolSearchOptionsAdapter opt = new MolSearchOptionsAdapter(SearchConstants.SUBSTRUCTURE);
            opt.setOptions(molSearchInfo.getOptions());
            List<Molecule> queryMolecules = queryToMol(molSearchInfo, opt);
            ChemicalStructure targetMolecule = targetStringToMol(molSearchInfo, opt);
            if (targetMolecule == null)
                return 0;
            int match = 0;
            for (Molecule queryMolecule : queryMolecules) {
                // With reportMatchCount true, match returns the hit count rather than 0 or 1; e.g.
                // two query molecules hitting 2 and 3 times give 5.
                match += match(molSearchInfo, opt, queryMolecule, targetMolecule, true);
            }
            return match;
        } catch (Throwable tbl) {
            RmiExceptionHandler.handleError(logger, tbl);
            return 0;
        }
    }

    /**
     * Matches queryMolecule against targetMolecule
     *
     * @return 0 or 1 when isMatching is called or the count of the matches when matchCount is called
     */
    private int match(MolSearchParams molSearchInfo, MolSearchOptionsAdapter searchOptions, Molecule queryMolecule,
        ChemicalStructure targetMolecule, boolean reportMatchCount) throws Exception {

        // One standardizer serves both sides, but each side gets it only when its own flag is set,
        // so it may serve the query only, the target only, or both.
        SearchStandardizationParams standardizationInfo = molSearchInfo.getStandardizationInfo();
        Standardizer standardizer = createStandardizer(molSearchInfo.getStructureType(), standardizationInfo);
        try {
            beldetia.sss.search.MolSearch molSearch = createMolSearch(molSearchInfo.getStructureType(), queryMolecule,
                standardizationInfo.isQueryStandardizationNeeded() ? standardizer : null,
                searchOptions,
                molSearchInfo.isAbsoluteStereo(),
                molSearchInfo.getTautomerGenInfo());
            return search(molSearchInfo.getStructureType(), molSearch, reportMatchCount, targetMolecule,
                standardizationInfo.isTargetStandardizationNeeded() ? standardizer : null,
                molSearchInfo.getTautomerGenInfo());
        } finally {
            // Returned to the pool under the same configuration key it was taken with, even when
            // the search throws, so pooled standardizers are not lost.
            if (standardizer != null) {
                Pools.recycleStandardizer(getStdrConfig(molSearchInfo.getStructureType(), standardizationInfo), standardizer);
            }
        }
    }

    /**
     * Borrows from the pool only when at least one side needs standardization; otherwise it
     * returns null, and match then passes null for both sides.
     */
    private Standardizer createStandardizer(
        int structureType,
        SearchStandardizationParams standardizationInfo) throws Exception {

        Standardizer standardizer = null;
        if (standardizationInfo.isQueryStandardizationNeeded() || standardizationInfo.isTargetStandardizationNeeded()) {
            standardizer = Pools.getCreateStandardizer(getStdrConfig(structureType, standardizationInfo));
        }
        return standardizer;
    }

    /**
     * Uses the request's configuration when given. Otherwise structure type 4 gets plain
     * aromatization, and every other type also removes explicit hydrogens. The resulting string is
     * the pool key for both borrowing and recycling.
     */
    private static String getStdrConfig(int structureType, SearchStandardizationParams standardizationInfo) {
        String stdrConfig = standardizationInfo.getStandardizerConfiguration();
        if (stdrConfig == null) {
            if (structureType == 4) {
                stdrConfig = "aromatize";
            } else {
                stdrConfig = "aromatize..removeexplicitH";
            }
        }
        return stdrConfig;
    }

    /**
     * Returns true when the caller already asks for the generic tautomer, when the options have
     * the tdf flag, or for a duplicate search whose tautomer-search setting is 1 or 3. Any other
     * combination gives false.
     */
    private boolean isGenTautCalcNeededYet(
        boolean calcGenericTautomer,
        MolSearchOptionsAdapter searchOptions) {
        if (calcGenericTautomer) {
            return true;
        }
        if (searchOptions.isTdf()) {
            return true;
        }
        if (searchOptions.getSearchType() == SearchConstants.DUPLICATE
            && (searchOptions.getTautomerSearch() == 1
                || searchOptions.getTautomerSearch() == 3)) {
            return true;
        }
        return false;
    }

    /**
     * Returns null for a missing or null-valued target, which callers treat as no match. With
     * target standardization off and structure type 3, the raw bytes are parsed through the
     * handler cache. The result is wrapped as the full Markush molecule for duplicate searches, or
     * as its supergraph otherwise. Every other case goes through MolChangerUtil.
     */
    private ChemicalStructure targetStringToMol(MolSearchParams molSearchInfo, MolSearchOptionsAdapter searchOptions) throws Exception {
        InputData target = molSearchInfo.getTarget();
        if (target == null || target.isNull()) {
            return null;
        }
        int structureType = molSearchInfo.getStructureType();
        boolean targetStdrNeeded = molSearchInfo.getStandardizationInfo().isTargetStandardizationNeeded();
        String flags = molSearchInfo.getTargetFlags();
        try {
            if (!targetStdrNeeded && structureType == 3) {
                if (logger.isLoggable(Level.FINER)) {
                    logger.finer("About to read markush data of " + target.getAsByteArray().length + " bytes length...");
                }
                CDMarkushFromDB cdMarkushFromDB = markushHandlerCache.parseWithCompatibleHandler(target.getAsByteArray());
                if (isDuplicateSearch(searchOptions)) {
                    return new MoleculeGraphWrapper(cdMarkushFromDB.getMarkush());
                } else {
                    return new SupergraphWrapper(cdMarkushFromDB.getSupergraph());
                }
            } else { // Not markush.
                return MolChangerUtil.getChemicalStructure(target, flags, !targetStdrNeeded);
            }
        } catch (MolFormatException | IllegalArgumentException ex) {
            // The offending input is logged at SEVERE and the same exception is rethrown, so
            // search can still report it as an invalid target.
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "Offending structure: '" + target + "'", ex);
            }
            throw ex;
        }
    }
                            
    /**
     * Configures and returns a new search object for one query molecule. It mutates the options
     * adapter passed in, and search and matchCount pass the same adapter for every query molecule,
     * so these changes carry over to later molecules of the same request.
     */
    private beldetia.sss.search.MolSearch createMolSearch(
        int targetType,
        Molecule queryMolecule,
        Standardizer standardizer, 
        MolSearchOptionsAdapter molSearchOptions,
        boolean absStereo,
        TautomerSearchParams tautomerSearchParams) throws Exception {
        
        boolean isDuplicateSearch = isDuplicateSearch(molSearchOptions);
        // An empty query is never treated as Markush, so the Markush check is skipped for it.
        boolean isMarkushQuery = queryMolecule.getAtomCount() == 0 ? false : Supergraph.isMarkushMolecule(queryMolecule); 
        // Markush queries in duplicate searches are aromatized in place. For non-duplicate
        // searches, a given standardizer is instead replaced by a query standardizer derived from
        // it. A duplicate search with a non-Markush query keeps the standardizer unchanged.
        if (isMarkushQuery && isDuplicateSearch) {
            if (logger.isLoggable(Level.FINER)) {
                logger.finer("markush aromatization");
            }
            MarkushAromata ma = new MarkushAromata();
            ma.aromatize(queryMolecule);
        } else if (standardizer != null && !isDuplicateSearch) {
            standardizer = StandardizerUtil.createQueryStandardizer(standardizer);
        }
        // At FINEST each query is dumped to a numbered file through printMol.
        if (logger.isLoggable(Level.FINEST)) {
            printMol(counter.getAndIncrement(), "inq", queryMolecule);
        }
        // Structure type 3 turns Markush matching on in the options; it is not reset here for
        // other types.
        boolean markushTarget = targetType == 3;
        if (markushTarget) {
            molSearchOptions.setMarkushEnabled(true);
        }
        // A tautomer-search setting of 2 is switched to 1 when the request asks for the query's
        // generic tautomer.
        if ((molSearchOptions.getTautomerSearch() == 2)
                && tautomerSearchParams.isCalcQueryGenericTautomer()) {
            molSearchOptions.setTautomerSearch(1);
        }
        // The requested tautomer equality mode applies only to equality search types. Every other
        // search type, or a request with no mode, falls back to the default.
        if (SearchTypeUtils.isEqualitySearch(molSearchOptions.getSearchType())
                && tautomerSearchParams.getTautomerEqualityMode() != null) {
            molSearchOptions.setTautomerEqualityMode(TautomerEqualityMode.getType(
                tautomerSearchParams.getTautomerEqualityMode()));
        } else {
            molSearchOptions.setTautomerEqualityMode(TautomerEqualityMode.getDefault());
        }
        // Runs after the search type and target type are settled, since the stereo model is
        // resolved from both.
        setStereoModel(molSearchOptions, targetType);
        beldetia.sss.search.MolSearch msearch = new beldetia.sss.search.MolSearch();
        // The same absolute-stereo flag is applied to both the query and the target.
        molSearchOptions.setQueryAbsoluteStereo(absStereo);
        molSearchOptions.setTargetAbsoluteStereo(absStereo);
        msearch.setSearchOptions(molSearchOptions);
        msearch.setQuery(queryMolecule);
        msearch.setStandardizer(standardizer);
        return msearch;
    }
                            

    /**
     * Resolves only stereo model 3; any other model is left as it is. With model 3 the checks run
     * in order: target type 3 gives 0, then substructure or superstructure gives 1, then target
     * type 4 gives 0, and everything else gives 2. For example, a substructure search on type 4
     * yields 1, because the search-type test comes first.
     */
    private void setStereoModel(MolSearchOptions searchOptions, int targetType) {
        int model = searchOptions.getStereoModel();
        int searchType = searchOptions.getSearchType();
        if (model == 3) {
            if (targetType == 3) {
                searchOptions.setStereoModel(0);
            } else if (searchType == SearchConstants.SUBSTRUCTURE || searchType == SearchConstants.SUPERSTRUCTURE) {
                searchOptions.setStereoModel(1);
            } else if (targetType == 4) {
                searchOptions.setStereoModel(0);
            } else {
                searchOptions.setStereoModel(2);
            }
        }

    }

    /**
     * Sets the target, then returns the match count when isMatchCount is set; otherwise it returns
     * 1 for a match and 0 for none.
     */
    private int search(
        int structureType,
        beldetia.sss.search.MolSearch molSearch,
        boolean isMatchCount,
        ChemicalStructure targetMol,
        Standardizer standardizer,
        TautomerSearchParams tautomerGenInfo) throws Exception {
        
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("isMatching: target=" + targetMol + ", calcTargetGenericTautomer=" + tautomerGenInfo.isCalcTargetGenericTautomer());
        }
        // For duplicate searches that compute the target's generic tautomer, the search is told
        // whether the target is Markush. When the equality mode's transformation supports
        // regionalized matching, a data S-group comparator is also added to the options before the
        // target is set.
        if (isDuplicateSearch(molSearch.getSearchOptions()) && tautomerGenInfo.isCalcTargetGenericTautomer()) {
            molSearch.setOrigTargetMayBeMarkush(MarkushChecker.isMarkushMolecule(targetMol.asMolecule()));
            TautomerEqualityMode tautomerEqualityMode = molSearch.getSearchOptions().getTautomerEqualityMode();
            if (tautomerEqualityMode.getTautomerTransformationMode().isRegionalizedMatchingCompatible()) {
                MolSearchOptions mso = molSearch.getSearchOptions();
                mso.addUserComparator(new DataSgroupComparator(2, "BEC"));
                molSearch.setSearchOptions(mso);
            }
        }
        molSearch.setTarget(targetMol.asMolecule());
        try {
            if (isMatchCount) {
                int matchCount = calcMatchCount(molSearch);
                if (logger.isLoggable(Level.FINER)) {
                    logger.finer("returning matchCount=" + matchCount);
                }
                return matchCount;
            } else {
                if (molSearch.isMatching()) {
                    if (logger.isLoggable(Level.FINER)) {
                        logger.finer("returning isMatching=1");
                    }
                    return 1;
                }
            }
        } catch (SearchException ex) {
            throw ex;
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("returning matchCount=0");
        }
        return 0;
    }

    /**
     * Cheap pre-check before matching. Duplicate searches always pass. Similarity searches compute
     * a fingerprint dissimilarity between the raw query and target inputs. Otherwise only
     * structure type 3 with screen data is filtered, by comparing descriptors; every other case
     * passes.
     */
    private boolean screen(MolSearchParams molSearchInfo, Molecule queryMolecule, MolSearchOptionsAdapter searchOptions) throws Exception {
        if (searchOptions.getSearchType() == SearchConstants.DUPLICATE) {
            return true;
        }
        if (searchOptions.getSearchType() == SearchConstants.SIMILARITY) {
            int[] fpProps = molSearchInfo.getFingerPrintProps();
            if (fpProps == null) {
                // A missing fingerprint property array becomes three -1 entries before it is
                // validated.
                fpProps = new int[] {-1, -1, -1};
            }
            MiscellaniousImpl.checkFpProps(fpProps, molSearchInfo.getStructureType());
            double dissimilarity = MiscellaniousImpl.calcDefaultDissimilarity(
                searchOptions.getDisSimilarityMetric(),
                molSearchInfo.getTarget(),
                molSearchInfo.getStandardizationInfo().isTargetStandardizationNeeded(),
                null,
                molSearchInfo.getQuery(),
                molSearchInfo.getStandardizationInfo().isQueryStandardizationNeeded(),
                fpProps, 
                molSearchInfo.getStandardizationInfo().getStandardizerConfiguration(),
                true);
            double similarity = 1.0 - dissimilarity;
            if (logger.isLoggable(Level.FINER)) {
                logger.finer("similarity " + similarity);
                logger.finer("threshold " + searchOptions.getDisSimilarityThreshold());
            }
            // Example: a dissimilarity of 0.2 gives a similarity of 0.8, which passes a threshold
            // of 0.3 because 0.8 >= 0.7, but fails a threshold of 0.1.
            return similarity >= 1.0f - searchOptions.getDisSimilarityThreshold();
        }
        // Without screen data nothing can be filtered, so the query passes.
        ScreenParams screenInfo = molSearchInfo.getScreenInfo();
        if (screenInfo == null) {
            return true;
        }
        
        if (molSearchInfo.getStructureType() == 3) {
            byte[] targetFp = screenInfo.getTargetFp();
            MdMetaData mdmeta = screenInfo.getMdScreenInfo().getMdmeta();
            String mdScreenConfig = screenInfo.getMdScreenInfo().getScreenConfiguration();
            // Query and target descriptors are built from the same metadata type, settings and
            // screen configuration, so the two can be compared. The query side is generated from
            // the molecule with screen options taken from the search options. The target side is
            // loaded from the stored fingerprint bytes.
            MarkushDescriptor queryDesc = (MarkushDescriptor) MolChangerUtil.createMd(mdmeta.type, mdmeta.settings, mdScreenConfig);
            MarkushScreenOptions screenOptions = new DefaultMarkushScreenOptions(searchOptions);
            queryDesc.generateQueryDescriptor(queryMolecule, screenOptions);
            MarkushDescriptor targetDesc = (MarkushDescriptor) MolChangerUtil.createMd(mdmeta.type, mdmeta.settings, mdScreenConfig);
            targetDesc.fromData(targetFp);
            return queryDesc.acceptTarget(targetDesc);
        }
        return true;
    }

    /**
     * Writes the molecule in MRV format to a file in the working directory named from name and
     * count, e.g. "inq_7.mrv" for name inq and count 7. Any failure is rethrown as an unchecked
     * exception.
     */
    public static void printMol(long count, String name, Molecule mol) {
        String format = "mrv";
        String fileName = name + "_" + count + ".mrv";
        logger.finest("Writing " + fileName);
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(fileName);
            try (Writer writer = new OutputStreamWriter(fileOutputStream)) { // flush and close on exit of try statement block
                String s = MolExporter.exportToFormat(mol, format);
                writer.write(s);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Used only on the counting path of search.
     */
    private int calcMatchCount(beldetia.sss.search.MolSearch msearch) throws Exception {
        return msearch.getMatchCount();
    }

    /**
     * One query input may yield several query molecules. They are returned in the order given by
     * QueryWithSource, which is the order search and matchCount try them.
     */
    private List<Molecule> queryToMol(MolSearchParams molSearchParams, MolSearchOptionsAdapter searchOptions) throws Exception {
        List<Molecule> queryList = new ArrayList<>();
        InputData query = molSearchParams.getQuery();

        List<QueryWithSource> queriesWithSource = QueryWithSource.getQueriesWithSource(query, false, searchOptions, molSearchParams.getStructureType());
        for (QueryWithSource queryWithSource : queriesWithSource) {
            queryList.add(queryWithSource.getQueryMolecule());
        }

        return queryList;
    }

    /**
     * Shared test that decides target wrapping, query aromatization, screening and tautomer setup.
     */
    private boolean isDuplicateSearch(SearchOptions searchOptions) {
        return searchOptions.getSearchType() == SearchConstants.DUPLICATE;
    }

}

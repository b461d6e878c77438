/*
 * Standardizes, fingerprints and format-converts molecules for the cartridge interop layer.
 * Standardizers come from the shared pool in Pools, and combined fingerprint generators come from
 * a private pool keyed by query parameters; every borrowed standardizer is handed back in a
 * finally block under the same key. The standardize overloads funnel into the boolean overload,
 * which switches between target and query standardization. Conversion requests tokenize the option
 * string, run a MolConverter over the input bytes, and then optionally strip trailing newlines
 * from the output.
 */
package beldetia.jchem.cartridge.interop;

import beldetia.descriptors.MolecularDescriptor;
import beldetia.descriptors.RFParameters;
import beldetia.descriptors.ReactionFingerprint;
import beldetia.formats.MolConverter;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.jchem.base.persist.ByteArrayConverterUtil;
import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.base.persister.MoleculePersister;
import beldetia.jchem.base.storage.StructureFlagSet;
import beldetia.sss.screen.CombinedFingerprintGenerator;
import beldetia.sss.search.extended.util.StandardizerUtil;
import beldetia.standardizer.Standardizer;
import beldetia.struc.Molecule;
import beldetia.util.MolHandler;
import beldetia.util.cache.CachedPools;

import com.beldetia.search.model.ChemicalStructure;
import com.beldetia.search.model.MoleculeGraphWrapper;
import com.beldetia.search.screen.util.BinaryDataUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.StringJoiner;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility class.
 * Converts InputData value into Molecule object.
 */

public class MolChangerUtil {

    /**
     * Records FINE and FINEST traces of conversion inputs and tokenized options, and records
     * exceptions that are then replaced by a RuntimeException or handled by a fallback parse.
     */
    public static final Logger logger = Logger.getLogger(MolChangerUtil.class.getName());

    /**
     * Pool of combined fingerprint generators keyed by query parameters. It is filled on demand
     * through createPoolItem, and callers reach it only through getCreateCombinedFPMaker and
     * recycleFpMaker.
     */
    private static final CombinedFpMakerCache fpMakerCache = new CombinedFpMakerCache();

    private MolChangerUtil() {
        // noop
    }

    /**
     * Standardizes the molecule in place with a pooled standardizer for the configuration. The
     * boolean is passed on as the isTarget flag, so false applies the query variant of the
     * standardizer.
     */
    public static void standardize(Molecule mol, String stdrConfig, boolean stdrOptionals) throws Exception {

        // A null, empty or "null" configuration yields a null standardizer from the pool, and the
        // delegated overload then uses the default configuration instead.
        Standardizer standardizer = Pools.getCreateStandardizer(stdrConfig);
        try {
            standardize(standardizer, mol, stdrOptionals);
        } finally {
            // Runs even when standardization throws, so the standardizer always goes back under
            // the key it was borrowed with.
            Pools.recycleStandardizer(stdrConfig, standardizer);
        }
    }

    public static void standardize(InteropMiscellanious.MolPropQueryParams molPropQueryParams, Molecule mol) throws Exception {

        String stdrConfig = molPropQueryParams.getStdrConfig();
        String stdrParam = molPropQueryParams.getStdrConfigParam();
        Standardizer standardizer = Pools.getCreateStandardizer(stdrConfig);
        try {
            // stdrParam must not be null because it is tested with startsWith. With a null output
            // format the exported string is only the input format, and the result is discarded;
            // only the in-place change to mol matters.
            standardize(standardizer, mol, stdrParam, null);
        } finally {
            Pools.recycleStandardizer(stdrConfig, standardizer);
        }
    }

    /**
     * Parses the target text, standardizes it and exports it again, by default in the format it
     * was read in.
     */
    public static String standardize(String target, String stdrConfig,
                                   String outFormat) throws Exception {

        Molecule mol = new MolHandler(target).getMolecule();
       
        Standardizer standardizer = Pools.getCreateStandardizer(stdrConfig);
        try {
            standardizer.standardize(mol);

            if (outFormat == null) {
                outFormat = mol.getInputFormat();
            }
    
            return MolExporter.exportToFormat(mol, outFormat);
        } finally {
            Pools.recycleStandardizer(stdrConfig, standardizer);
        }
    }

    /**
     * Standardizes every element in place with one borrowed standardizer and returns the same
     * array object. An exception on one element stops the loop, and earlier elements stay
     * modified.
     */
    public static Molecule[] batchStandardize(Molecule[] inMols, String stdrConfig,
                                        String outFormat) throws Exception {

        Standardizer standardizer = Pools.getCreateStandardizer(stdrConfig);
        try {
            for (int ix = 0; ix < inMols.length; ix++) {
                standardizer.standardize(inMols[ix]);
            }
        } finally {
            Pools.recycleStandardizer(stdrConfig, standardizer);
        }

        return inMols;
    }

    public static String standardize(Standardizer standardizer, Molecule mol, String param,
    		String outFormat) throws Exception {
        // The prefix test is case-sensitive: "true" or "truthy" selects target standardization,
        // while "TRUE", "false" or "" select query standardization.
        return standardize(standardizer, mol, param.startsWith("tru"), outFormat);
    }
    
    /**
     * Applies the given standardizer directly, with no null check, no configuration check and no
     * conversion to a query standardizer.
     */
    public static String standardize(Standardizer standardizer, Molecule mol,
                                     String outFormat) throws Exception {
        standardizer.standardize(mol);

        if (outFormat == null) {
            outFormat = mol.getInputFormat();
        }

        return MolExporter.exportToFormat(mol, outFormat);
    }


    public static String standardize(Standardizer standardizer, Molecule mol,
    		boolean optionals, String outFormat) throws Exception {
    	standardize(standardizer, mol, optionals);

        if (outFormat == null) {
            outFormat = mol.getInputFormat();
        }
    	return MolExporter.exportToFormat(mol, outFormat);
    }

    /**
     * Core overload that most of the others reach. A null standardizer is replaced by one built
     * from the default configuration, and a given one is first validated. When isTarget is false,
     * a query standardizer derived from it is used instead.
     */
    public static void standardize(Standardizer standardizer, Molecule mol,
    		boolean isTarget) throws Exception {

        if (standardizer == null) {
            standardizer = new Standardizer(StandardizerUtil.DEFAULT_STANDARDIZER_CONFIG);
        } else {
            StandardizerUtil.checkStandardizer(standardizer);
        }

        if (!isTarget) {
      	  standardizer = StandardizerUtil.createQueryStandardizer(standardizer);
        }

         standardizer.standardize(mol);
    }

    /**
     * Creates a descriptor of the given type, or from the xml descriptor settings if given.
     *
     * @param mdType descriptor type, used when no settings are given
     * @param mdSettings xml descriptor settings
     * @param mdScreenConfig screening configuration, or null
     * @return MolecularDescriptor
     * @throws Exception
     */
    public static MolecularDescriptor createMd(String mdType, String mdSettings,
        String mdScreenConfig) throws Exception {

        // Builds a descriptor either from its type with default parameters or, when XML settings
        // are given, entirely from the XML, in which case mdType is ignored. The screening
        // configuration is applied afterwards in both cases.
        MolecularDescriptor md = null;
        
        if (mdSettings == null) {
            md = MolecularDescriptor.newInstance(mdType);
            md.setParameters((String) null);
        } else {
            md = MolecularDescriptor.newInstanceFromXML(mdSettings);
        }

        if (mdScreenConfig != null) {
            md.setScreeningConfiguration(mdScreenConfig);
        }
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("returning " + md + "...");
        }

        return md;
    }

    /**
     * Fills the descriptor either by generating it from the parsed, standardized structure or,
     * when stored descriptor bytes are supplied, by loading them directly without touching the
     * structure.
     */
    public static void setMdContent(InputData struct, byte[] structFp, String stdrConfig, 
                    MolecularDescriptor md) throws Exception {
        
        if (structFp == null) {
            md.generate(unmarshallStandardize(struct, stdrConfig));
        } else {
            md.fromData(structFp);
        }
    }

    /**
     * Parses the stored structure bytes and standardizes them as a target. A configuration that is
     * null, empty or the literal "null" skips the pool, so the default standardizer is used.
     */
    private static Molecule unmarshallStandardize(InputData struct, String stdrConfig)
        throws Exception {

        Standardizer standardizer = null;

        MolHandler molHandler = new MolHandler(struct.getAsByteArray());

        if (stdrConfig != null && stdrConfig.length() > 0 && !stdrConfig.equals("null")) {
            standardizer = Pools.getCreateStandardizer(stdrConfig);
        }

        try {
            MolChangerUtil.standardize(standardizer, molHandler.getMolecule(), true);
        } finally {
            // Only a standardizer actually borrowed from the pool is returned to it.
            if (standardizer != null) {
                Pools.recycleStandardizer(stdrConfig, standardizer);
            }
        }

        return molHandler.getMolecule();
    }

    /**
     * Computes the dissimilarity between a query reaction and a target reaction. The query
     * fingerprint is always generated from the query structure. The target fingerprint is either
     * generated the same way or rebuilt from the stored int fingerprint. fpProps holds the length,
     * the bit count and the bond count, in that order.
     */
    public static double getReactionDissimilarity(int[] fpTarget, InputData target, InputData query, 
    							int[] fpProps, String stdrConfig, boolean stdrOptionals, String dissimilarityMetric)
    							throws Exception 
    {
		ReactionFingerprint queryRf = new ReactionFingerprint();
		
		RFParameters params = new RFParameters();
		params.setBitCount(fpProps[1]);
		params.setBondCount(fpProps[2]);
		params.setLength(fpProps[0]);
		queryRf.setParameters(params);
		
		MolHandler mhQuery = new MolHandler(query.getAsByteArray());
		MolChangerUtil.standardize(mhQuery.getMolecule(), stdrConfig, stdrOptionals);
		
		queryRf.generate(mhQuery.getMolecule());
		
		// The target starts as a clone of the query fingerprint, so it shares the parameter set
		// before it is regenerated or loaded.
		ReactionFingerprint targetRf = queryRf.clone();
		
		if (fpTarget == null) 
		{
			targetRf.setParameters(params);
			MolHandler mhTarget = new MolHandler(target.getAsByteArray());
			MolChangerUtil.standardize(mhTarget.getMolecule(), stdrConfig, stdrOptionals);

	        targetRf.generate(mhTarget.getMolecule());
        } 
		else 
		{
            // The stored fingerprint ints are converted to bytes before loading, so the target is
            // never standardized or regenerated on this path.
            targetRf.fromData(BinaryDataUtil.getFingerprintInBytes(fpTarget));
        }
		
		int metricIndex = queryRf.getDefaultMetricIndex();
		// Blank, null or "null" (any case) metric names keep the fingerprint's default metric
		// index.
		if (dissimilarityMetric != null
				&& dissimilarityMetric.length() > 0
				&& !dissimilarityMetric.equalsIgnoreCase("null"))
		{
			metricIndex = queryRf.getMetricIndex(dissimilarityMetric);
		}
		
		return queryRf.getDissimilarity(targetRf, metricIndex);
    }
    
    /**
     * Parses the target and, if asked, standardizes it before generating a chemical fingerprint as
     * an int array.
     */
    public static int[] getFp(String target, boolean targetStdrNeeded, String stdrConfig,
    		boolean stdrOptionals, int[] fpProps) throws Exception
    {
    	MolHandler mhTarget = new MolHandler(target);
    	
    	if (targetStdrNeeded)
    		MolChangerUtil.standardize(mhTarget.getMolecule(), stdrConfig, stdrOptionals);

        // The length is given in bits but passed as a count of 32-bit ints, using integer
        // division: 512 bits gives 16 ints, while 500 bits gives 15.
        return mhTarget.generateFingerprintInInts(fpProps[0] / 32, fpProps[1], fpProps[2]);
    }

    
    /**
     * Borrows a generator for the given query parameters. The caller must pass it back to
     * recycleFpMaker with the same parameters object as the key.
     */
    static CombinedFingerprintGenerator getCreateCombinedFPMaker(InteropMiscellanious.MolPropQueryParams molPropQueryParams)
	    	throws Exception 
    {
    	return fpMakerCache.getCreatePoolItem(molPropQueryParams);
    }
    
    static void recycleFpMaker(InteropMiscellanious.MolPropQueryParams key, CombinedFingerprintGenerator obj) 
    {
    	fpMakerCache.recyclePoolItem(key, obj);
    }

    /**
     * Pool whose items are built on first demand from the query parameters. Each generator holds a
     * standardizer taken from the shared standardizer pool for the same configuration.
     */
    private static class CombinedFpMakerCache
	    	extends CachedPools<InteropMiscellanious.MolPropQueryParams, CombinedFingerprintGenerator> 
    {

		@Override
		public CombinedFingerprintGenerator createPoolItem(InteropMiscellanious.MolPropQueryParams molPropQueryParams)
				throws Exception 
		{
			String structFPConfig = molPropQueryParams.getStructFPConfig();
			String stdrConfig = molPropQueryParams.getStdrConfig();
			int numBits = molPropQueryParams.getFpProps()[0];
			int intCount = BinaryDataUtil.translateBitCountToIntCount(numBits);
			int tableType = molPropQueryParams.getTableType();
			int reactionTableType = 1;
			// A table type of 1 marks a reaction table; any other value builds a generator for
			// ordinary structures.
			boolean reactionTable = (tableType == reactionTableType);
					
			// fpProps index 2 is passed before index 1 here, matching the constructor's parameter
			// order, and the bit length from index 0 is converted to an int count.
			return new CombinedFingerprintGenerator(
					molPropQueryParams.getNrStructFPCols()
					, structFPConfig
					, Pools.getCreateStandardizer(stdrConfig)
					, intCount 
					, molPropQueryParams.getFpProps()[2] 
					, molPropQueryParams.getFpProps()[1] 
					, reactionTable);
		}
    	
    }

    /**
     * molconvert function implementation (calling the MolConverter class)
     * 
     * @param query inputdata 
     * @param inputFormat format info 
     * @param options additional molconvert options
     * @return molconvert result converted to byte[]
     * @throws java.io.IOException 
     */
    public static byte[] molconvert(InputData query, String inputFormat, String options) throws IOException {
        // A null newLineAtEnd lets the options decide whether trailing newlines are stripped.
        return molconvert(query, inputFormat, options, null);
    }
    
    /**
     * molconvert function implementation (calling the MolConverter class)
     * 
     * @param query      inputdata 
     * @param inputFormat format info 
     * @param options    additional molconvert options
     * @param newLineAtEnd result will be ended with new line character
     * @return molconvert result converted to byte[]
     * @throws IOException 
     */
    public static byte[] molconvert(InputData query, String inputFormat, String options,
                                    Boolean newLineAtEnd) throws IOException {
        if(logger.isLoggable(Level.FINE)) {
            logger.fine("query = " + query + ", inputFormat = " + inputFormat
                + ", options = " + options + ", newLineAtEnd = " + newLineAtEnd);
        }
        // Converts only what one convert call reads from the input, unlike batchMolConvert, which
        // loops over the whole input.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ByteArrayInputStream bais = new ByteArrayInputStream(query.getAsByteArray());
        String[] args = tokenizeOptions(options);
        if(logger.isLoggable(Level.FINE)) {
            logger.fine("Tokenized options: " + Arrays.toString(args));
        }

        try(MolInputStream molInStream = new MolInputStream(bais, inputFormat)) {
            convertBytes(molInStream, baos, args, false);
        }

        // The option string is checked a second time for trimming, so it must not be null here or
        // in tokenizeOptions.
        return postProcessByteArrayResult(options, baos, newLineAtEnd);
    }

    /**
     * molconvert function implementation (calling the MolConverter class) for batchMolConverter. 
     * This implementation handles results with multiple molecules and concatenate them.
     * ATTENTION! only the image conversion is different from the molconvert, in case of image conversion
     * the batchImageMolConvert is used.
     * 
     * @param query inputdata
     * @param inputFormat the format of the input molecule package
     * @param options extra options
     * @return molconvert result with multiple molecules in it.
     * @throws MolFormatException, IOException 
     */
    public static byte[] batchMolConvert(byte[] query, String inputFormat, String options) throws MolFormatException, IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ByteArrayInputStream bais = new ByteArrayInputStream(query);
        String[] conversionOptions = tokenizeOptions(options);

        try(MolInputStream molInStream = new MolInputStream(bais, inputFormat)) {
            // convertAll is true, so every molecule in the input is written into one buffer in
            // sequence.
            convertBytes(molInStream, baos, conversionOptions, true);
        }

        return postProcessByteArrayResult(options, baos);
    }
    
    /**
     * molconvert to image function implementation (calling the MolConverter class)
     * for batchMolConverter. This will generate a separate image for each molecule
     * of the input.
     * 
     * @param query inputdata
     * @param inputFormat the format of the input molecule package
     * @param options extra options
     * @return molconvert results, one per molecule.
     * @throws IOException 
     */
    public static byte[][] batchImageMolConvert(byte[] query, String inputFormat, String options) throws IOException {
        ByteArrayInputStream bais = new ByteArrayInputStream(query);
        String[] conversionOptions = tokenizeOptions(options);
        ArrayList<byte[]> byteArrayList = new ArrayList<byte[]>();
        
        MolInputStream molInStream = new MolInputStream(bais, inputFormat);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // One converter is kept open across all molecules, so each convert call reads the next
        // molecule from the same stream.
        MolConverter mc = MolConverter.createMolConverter(molInStream, baos, conversionOptions, null);
        
        try {
            boolean ableToReadMolecule = true;

            while (true) {
                // Each successful call has written exactly one molecule's output into baos, which
                // is post-processed and then reset so the next image starts from an empty buffer.
                ableToReadMolecule = convertBytes(mc, false);
                if(ableToReadMolecule) {
                    byte[] tempResult = postProcessByteArrayResult(options, baos);
                    baos.reset();

                    byteArrayList.add(tempResult);
                }
                else {
                    break;
                }
            }
        }
        finally {
            // The converter is closed before the input stream it reads from.
            if(mc != null) {
                mc.close();
            }
            if(molInStream != null) {
                molInStream.close();
            }
        }

        byte[][] result = new byte[byteArrayList.size()][];
        
        for(int i=0; i<byteArrayList.size(); i++) {
            result[i] = byteArrayList.get(i);
        }
        
        return result;
    }
    
    private static byte[] postProcessByteArrayResult(String options, ByteArrayOutputStream baos) {
        return postProcessByteArrayResult(options, baos, null);
    }
    
    /**
     * Decides whether trailing CR and LF bytes are removed. An explicit flag wins; otherwise
     * output is trimmed when the options mention smiles or smarts in any case. For example,
     * "smiles:u" is trimmed, while "mol" keeps its line endings.
     */
    private static byte[] postProcessByteArrayResult(String options, ByteArrayOutputStream baos,
                                                     Boolean newLineAtEnd) {
        boolean trimResult;

        if(newLineAtEnd == null) {
            trimResult = options.toLowerCase().contains("smiles") || options.toLowerCase().contains("smarts");
        }
        else {
            trimResult = !newLineAtEnd;
        }

        byte[] tempResult;

        if(trimResult) {
            tempResult = trimByteArray(baos);
        }
        else {
            tempResult = baos.toByteArray(); // trailing newline characters are kept
        }
        
        return tempResult;
    }

    /**
     * Wraps the stream in a converter that is closed even when conversion fails, and returns
     * whether the last read found a molecule.
     */
    private static boolean convertBytes(MolInputStream molInStream, ByteArrayOutputStream baos,
                                        String[] conversionOptions, boolean convertAll) 
                                            throws IOException {

        MolConverter mc = MolConverter.createMolConverter(molInStream, baos, conversionOptions, null);

        try {
            return convertBytes(mc, convertAll);
        } finally {
            mc.close();
        }
    }
    
    /**
     * Returns the result of the last convert call, which tells whether a molecule was read. With
     * convertAll the loop runs until that call returns false, so the method then returns false. A
     * null converter also gives false.
     */
    private static boolean convertBytes(MolConverter mc, boolean convertAll) throws IOException {
        boolean ableToReadMolecule = false;

        try {
            if(mc != null){
                ableToReadMolecule = mc.convert();
            }

            if(convertAll) {
                while (ableToReadMolecule) {
                    ableToReadMolecule = mc.convert();
                }
            }

            return ableToReadMolecule;
        }
        catch(InternalError ie) {
            // An InternalError whose message mentions X11 is turned into a RuntimeException that
            // explains how to enable headless image generation; any other InternalError is
            // rethrown unchanged.
            if(ie.getMessage() != null && ie.getMessage().contains("X11")) {
                // can happen when the graphical version is not supported
                logger.throwing(MolChangerUtil.class.getName(), "convertBytes", ie);
                throw new RuntimeException("To enable image generation, restart Tomcat with "
                        + "the system property 'java.awt.headless' set to 'true'");
            }
            else {
                throw ie;
            }
        }
    }

    /**
     * Splits options on whitespace, and a token ending in a backslash is joined to the next token
     * with one space. For example, "-s a\ b\ c d" gives "-s", "a b c" and "d". Runs of spaces
     * inside an escaped value shrink to one space, and a trailing backslash on the last token is
     * simply dropped.
     */
    private static String[] tokenizeOptions(String options) {
        boolean lastTokenEndedWithBackSlash = false;
        StringTokenizer st = new StringTokenizer(options);
        ArrayList<String> optionList = new ArrayList<String>();

        while(st.hasMoreTokens()) {
            final String nextToken = st.nextToken();
            logger.fine(() -> "next token: " + nextToken);

            final boolean nextTokenEndsWithBackSlash = nextToken.endsWith("\\");
            final String normalizedNextToken = normalizeToken(nextToken, nextTokenEndsWithBackSlash);
            logger.fine(() -> "normalized next token: " + normalizedNextToken);
            
            // The previous token ended with a backslash, so this token extends the last list entry
            // instead of starting a new one.
            if(lastTokenEndedWithBackSlash) {
                optionList.set(optionList.size() -1, 
                            optionList.get(optionList.size() -1).concat(" " + normalizedNextToken));
            }
            else {
                optionList.add(normalizedNextToken);
            }

            // init flag for the new iteration
            lastTokenEndedWithBackSlash = nextTokenEndsWithBackSlash;
            logger.fine(() -> "lastTokenEndedWithBackSlash is set to: " + nextTokenEndsWithBackSlash);
        }

        // The joined list is built only when FINE is enabled, since building it walks the whole
        // list.
        if(logger.isLoggable(Level.FINE)) {
            StringJoiner sj = new StringJoiner("\", \"", "[\"", "\"]");
            sj.setEmptyValue("[]");
            optionList.forEach(sj::add);

            logger.fine(() -> "option list: " + sj);
        }

        return optionList.toArray(new String[optionList.size()]);
    }

    /**
     * Removes exactly one trailing backslash; the flag must reflect whether the token really ends
     * with one.
     */
    private static String normalizeToken(String nextToken, boolean nextTokenEndsWithBackSlash) {
        final String normalizedNextToken;
        if(nextTokenEndsWithBackSlash) {
            normalizedNextToken = nextToken.substring(0, nextToken.length() - 1);
        }
        else {
            normalizedNextToken = nextToken;
        }
        return normalizedNextToken;
    }

    /**
     * Drops trailing CR and LF bytes only; bytes inside the output are kept. For example,
     * "CCO\r\n" becomes "CCO", and an output made only of newlines becomes an empty array.
     */
    private static byte[] trimByteArray(ByteArrayOutputStream baos) {
        byte[] ba = baos.toByteArray();
        int arrayLength = ba.length;
        int tempIndexAtEnd = arrayLength -1;

        // searching for the index of the last character that is not \n or \r
        while(tempIndexAtEnd > -1) {
            if(ba[tempIndexAtEnd] == '\n' || ba[tempIndexAtEnd] == '\r') {
                tempIndexAtEnd--;
            }
            else {
                break;
            }
        }

        // recreating the result bytearray without the trailing new line chars
        ByteArrayOutputStream trimmedBaos = new ByteArrayOutputStream();
        // The index stops at -1 when every byte is a newline, so the copy length is 0.
        trimmedBaos.write(ba, 0 , tempIndexAtEnd + 1);

        return trimmedBaos.toByteArray();
    }

    /**
     * Accepts a single Molecule or a Molecule array. Any other type gives null, and null elements
     * of an array are skipped, so the result can be shorter than the input.
     */
    public static String[] exportMoleculesToArray(Object molecules, String outFormat) 
                throws Exception {
        if (molecules == null) {
            return null;
        }

        ArrayList<String> l = new ArrayList<String>();

        if (molecules instanceof Molecule[]) {
            Molecule[] mols = (Molecule[]) molecules;

            for (int ix = 0; ix < mols.length; ix++) {
                if (mols[ix] == null) {
                    continue;
                }
                String s = MolExporter.exportToFormat(mols[ix], outFormat);
                l.add(s);
            }

            String[] r = new String[l.size()];
            l.toArray(r);

            return r;
        } else if (molecules instanceof Molecule) {
            Molecule mol = (Molecule) molecules;

            return new String[]{MolExporter.exportToFormat(mol, outFormat)};
        }

        return null;
    }

    public static byte[] fuse(InputData firstMolecule, InputData secondMolecule, String inputFormat) throws IOException {
        // If one side is absent or SQL-null, the other side's bytes are returned unparsed.
        if(firstMolecule == null || firstMolecule.isNull()) {
            return secondMolecule.getAsByteArray();
        }
        if(secondMolecule == null || secondMolecule.isNull()) {
            return firstMolecule.getAsByteArray();
        }
        Molecule resultMolecule = MolImporter.importMol(firstMolecule.getAsByteArray(), inputFormat, null);
        Molecule otherMolecule = MolImporter.importMol(secondMolecule.getAsByteArray(), inputFormat, null);
        resultMolecule.fuse(otherMolecule);
        // The fused result is exported in the format the first molecule was read in.
        return ByteArrayConverterUtil.convertToByteArray(MolExporter.exportToFormat(resultMolecule, resultMolecule.getInputFormat()));
    }

    /**
     * Builds a searchable structure either by parsing the raw source or, for persisted data, by
     * decoding it with the stored flags.
     */
    public static ChemicalStructure getChemicalStructure(InputData source, String flags, boolean isPersistedDataRead) throws Exception {
        if(!isPersistedDataRead) {
            Molecule mol = new MolHandler(source.getAsByteArray(), false).getMolecule();
            return new MoleculeGraphWrapper(mol);
        }

        final StructureFlagSet flagSet = StructureFlagSet.fromString(flags);
        ChemicalStructure chemicalStructure;
        try {
            chemicalStructure = new MoleculePersister(source.getAsString(), flagSet).getChemicalStructure();
        } catch (Exception e) {
            logger.throwing(MolChangerUtil.class.getName(), "getChemicalStructure", e);
            // If decoding the persisted form fails for any reason, the raw source is parsed
            // instead, honoring the flag for SMILES that hold CXSMARTS.
            boolean smilesContainsSmarts = flagSet.isCdSmilesContainsCxsmarts();
            Molecule mol = new MolHandler(source.getAsByteArray(), smilesContainsSmarts).getMolecule();
            chemicalStructure = new MoleculeGraphWrapper(mol);
        }
        return chemicalStructure;
    }
}

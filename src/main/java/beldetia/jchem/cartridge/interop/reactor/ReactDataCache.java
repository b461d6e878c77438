/*
 * Builds and pools prepared reaction runs, each a Reactor configured from a reaction input plus an
 * option set, so that calls with the same reaction and options can reuse one. popReactData looks
 * up a key made of the reaction text and option values, and builds a new CachedReactData on a
 * miss. On every call it refreshes the reactant id tags from the current options. pushReactData
 * hands the object back under that key, and the parsing helpers below turn each option into a
 * reactor setting.
 */
package beldetia.jchem.cartridge.interop.reactor;

import beldetia.common.util.CxOptions;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.cartridge.interop.InteropUtil;
import beldetia.reaction.ReactionException;
import beldetia.reaction.ReactionUtil;
import beldetia.reaction.Reactor;
import beldetia.standardizer.Standardizer;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.cache.CachedPools;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ReactDataCache extends CachedPools<String, CachedReactData> implements InteropReactorConsts {
    private static final Logger logger = Logger.getLogger(ReactDataCache.class.getName());

	@Override
    protected CachedReactData createPoolItem(String key) throws Exception {
	    return null;
    }

	public interface StandardizerFactory {

	    public Standardizer createStandardizer(InteropReactOption standardizerOption, CxOptions options) throws Exception;

	}

	public static class DefaultStandardizerFactory implements StandardizerFactory {
		@Override
        public Standardizer createStandardizer(InteropReactOption standardizerOption, CxOptions options) {
        	String stdrString = standardizerOption.getStringValue(options);
       	 	if (stdrString == null) {
       	 		return null;
       	 	}
	        String cfgPrefix = "config:";
	        if (stdrString.toLowerCase().startsWith("config:")) {
	        	String cfg = stdrString.substring(cfgPrefix.length());
	        	return new Standardizer(cfg);
	        }
	        throw new IllegalArgumentException("Standardizer option with invalid prefix: '" + stdrString + "'. ");
        }
		
	}
	
	/**
	 * One process-wide cache, created eagerly with the class.
	 */
	private static final ReactDataCache instance = new ReactDataCache();
	
	public static ReactDataCache getInstance() {
		return instance;
	}

	public CachedReactData popReactData(InputData reaction, CxOptions options) throws Exception {
		return popReactData(reaction, options, new DefaultStandardizerFactory());
	}
	
	public CachedReactData popReactData(InputData reaction, CxOptions options, StandardizerFactory standardizerFactory) throws Exception {
		// A null factory falls back to the default, which reads the standardizer option.
		if (standardizerFactory == null) {
			standardizerFactory = new DefaultStandardizerFactory();
		}
		String key = createReactDataKey(reaction, options);
		CachedReactData rData = getCreatePoolItem(key);
		if (rData == null) {
			if (logger.isLoggable(Level.FINER)) {
				logger.finer("Creating cached data for reaction: " + reaction + ": (" + key + ")");
			}
			rData = createCachedReactData(reaction, options, standardizerFactory);
			rData.setKey(key);
		} else {
			if (logger.isLoggable(Level.FINER)) {
				logger.finer("Found cached data for reaction: " + reaction);
			}
		}
		
		// Runs on hits as well as misses, so the tags come from this call's options even when the
		// reactor was built for an earlier call.
		rData.getSynthCodeInfo().setReactantIdTags(options);
		return rData;
	}
	
	public void pushReactData(CachedReactData rData) {
		// The object is recycled under the key stored when it was built, so callers should push
		// back exactly the object popReactData gave them.
		recyclePoolItem(rData.getKey(), rData);
	}

	/**
	 * Creates some string value for caching.  This string describes all the variables
	 * which affect reaction process excluding those which are handled elsewhere.
	 */
	private String createReactDataKey(InputData reaction, CxOptions jcOptions) {
		// The key is the reaction text followed by "~name:value" for each set option, in getAll
		// order; for example, C>>CO with ratio 1:2 and permuteReactants true gives
		// "C>>CO~permuteReactants:true~ratio:1:2". reactantIds and outFormat are skipped, so calls
		// that differ only in them share one entry.
		StringBuilder buffer =
			new StringBuilder(reaction.getAsString());
		InteropReactOption[] allOptions =
			InteropReactOption.getAll();

		for (int i = 0; i < allOptions.length; i++) {
			InteropReactOption opt = allOptions[i];
			if (opt == InteropReactOption.REACTANT_IDS
					|| opt == InteropReactOption.OUTFORMAT) {
				continue;
			}

			String strValue =
				opt.getStringValue(jcOptions);

			if (strValue != null) {
				buffer.append("~");
				buffer.append(opt.getName()).append(":").append(strValue);
			}
		}
		return buffer.toString();
	}

	/**
	 * Creates Reactor object from the reaction SMARTS and sets other parameters of reaction.
	 *
	 * @throws Exception if unable to create the reactor.
	 */
	private CachedReactData createCachedReactData(InputData reaction, CxOptions options, StandardizerFactory standardizerFactory) throws Exception {
		String prodIdxList =
			InteropReactOption.EXTRACT.getStringValue(options);
		int[] prodIdxArr =
			InteropUtil.parseIntList(prodIdxList, ",");

		// Read before getMethod, which rejects this flag together with the fuse method.
		boolean permuteReactants =
			InteropReactOption.PERMUTE_REACTANTS.getBooleanValue(options, false);
		int method = getMethod(options, permuteReactants);
		Reactor reactor = new Reactor();
		reactor.setProductIndexes(prodIdxArr);

		// Set Standardization via a Standardizer
		Standardizer reactantStandardizer = standardizerFactory.createStandardizer(InteropReactOption.STANDARDIZER, options);
		if (reactantStandardizer != null) {
			reactor.setStandardizer(reactantStandardizer);
		}
		
		boolean allowDuplProducts =
			InteropReactOption.ALLOW_DUPL_PRODUCTS.getBooleanValue(options, false);
		// 0: no filtering, 1: filter duplicate products
		reactor.setDuplicateFiltering(allowDuplProducts ?
			0 :
			1);
		reactor.setOutputReactionMappingStyle(
			getOutputReactionMappingStyle(options));

		// First tries to parse the input as a reaction molecule; only when that import throws
		// IOException is the raw text given to the reactor as a reaction string, with the reaction
		// id from the options if one is set.
		if (! setReactionWithoutSmartsRules(
					reactor, reaction, options, reactantStandardizer, method)) {
			String reactionId = SynthCodeInfo.getReactionId(null, options);
			if (reactionId == null) {
				reactor.setReactionString(reaction.getAsString());
			} else {
				reactor.setReactionString(reaction.getAsString(), reactionId);
			}
		}
		reactor.setReverse(InteropReactOption.REVERSE.getBooleanValue(options,
			false));
		reactor.setSingle(InteropReactOption.UNAMBIGUOUS_REACTIONS.getBooleanValue(
			options, false));
		reactor.setIgnoreRules(getIgnoreRules(options));
		reactor.setResultType(getOutputType(options));
		setRatio(reactor, options);
		// Built after the reaction is set, because it takes the reactant count that the reactor
		// reports for that reaction.
		SynthCodeInfo synthCodeInfo =
			new SynthCodeInfo(options, reactor.getReactantCount());
		synthCodeInfo.setComponentIDPropertyNames(reactor);
		CachedReactData rData = new CachedReactData();
		rData.setReaction(reaction);
		rData.setReactor(reactor);
		rData.setSynthCodeInfo(synthCodeInfo);
		rData.setPermuteReactants(permuteReactants);
		rData.setMethod(method);
		rData.setIgnoreErrors(InteropReactOption.IGNORE_ERRORS.getBooleanValue(options, false));
		return rData;
	}
	
	protected int getMethod(CxOptions options, boolean permuteReactants) {
		int method = METHOD_NORMAL;
		char[] methodChar = InteropReactOption.METHOD.getValue(options);

		// An absent option keeps METHOD_NORMAL; a value must be one character, N or F in either
		// case. For example, "f" with permuteReactants true throws IllegalArgumentException, while
		// "x" or "nf" goes to throwBadOptionValueException.
		if (methodChar != null) {
			if (methodChar.length > 1) {
				CxOptions.throwBadOptionValueException(
					methodChar, InteropReactOption.METHOD.getName());
			}

			switch (methodChar[0]) {
			case 'N':
			case 'n':
				method = METHOD_NORMAL;
				break;
			case 'F':
			case 'f':
				if (permuteReactants) {
					throw new IllegalArgumentException(
						"The " + InteropReactOption.PERMUTE_REACTANTS.getName()
							+ " option cannot be turned on with method \"fuse reactants\"");
				}

				method = METHOD_FUSEREACTANTS;
				break;
			default:
				CxOptions.throwBadOptionValueException(
					methodChar, InteropReactOption.METHOD.getName());
			}
		}
		return method;
	}

	/**
	 * Sets reaction to reactor without using SMARTS-interpreter.
	 * @param reactor The reactor to set reaction.
	 * @param reaction The reaction SMARTS in InputData object.
	 * @param options The Jchem options.
	 * @param standardizer The standardizer to be used in standardization.
	 * @param method The reaction method; reactants are fused for METHOD_FUSEREACTANTS.
	 * @return true if reaction molecule is successfully set to reactor
	 */
	protected boolean setReactionWithoutSmartsRules(
		             Reactor reactor,
					 InputData reaction,
		             CxOptions options,
					 Standardizer standardizer,
		             int method)
		             throws Exception
	{
    	Molecule mol = null;

    	try {
    		// An IOException returns false so the caller falls back to setReactionString; other
    		// import failures propagate.
    		mol = importReaction(reaction);
    	} catch (IOException io) {
    		return false;
    	}
		
		RxnMolecule rxn = RxnMolecule.getReaction(mol);

		// Input that parses but is not a reaction is an error rather than a fallback.
		if (rxn == null) {
			throw new Exception("Not a reaction molecule: " + reaction);
		}
		
		String reactionId = SynthCodeInfo.getReactionId(rxn, options);
		
		// Fusing replaces the reaction before it is set, so for this method the reactor only sees
		// the fused form.
		if (method == METHOD_FUSEREACTANTS) {
			rxn = ReactionUtil.fuseReactionMolecule(rxn);
		}

		reactor.setReaction(rxn, reactionId);
		return true;
	}
 
	protected static Molecule importReaction(InputData reaction) throws Exception {
		// Reads only the first record with query mode on; the three streams close in reverse order
		// on exit.
		try (InputStream is = new ByteArrayInputStream(reaction.getAsByteArray())) {
			try (MolInputStream mis = new MolInputStream(is)) {
				try (MolImporter mi = new MolImporter(mis)) {
					mi.setQueryMode(true);
					return mi.read();
				}
			}
		}
	}

   /**
    * Sets the ratio array for the Reactor object.
    *
    * @param reactor    the Reactor object where the the array is set
    * @param options    JChem option object
    */
    private void setRatio(Reactor reactor, CxOptions options)
                 throws ReactionException
    {
      	final String RATIO_SEPARATOR = ":";
		String value = InteropReactOption.RATIO.getStringValue(options);
		
		// An absent option leaves the reactor's ratio untouched. For example, "1:2:1" gives [1, 2,
		// 1]; StringTokenizer drops empty tokens, so "1::2" gives [1, 2], and a non-numeric part
		// throws NumberFormatException.
		if (value != null)
		{
			final ArrayList<String> sList = new ArrayList<String>();
			final StringTokenizer t = new StringTokenizer(value, RATIO_SEPARATOR);
			
			while (t.hasMoreTokens())
			{
				sList.add(t.nextToken());
			}
			final int[] ratio = new int[sList.size()];
			for(int i = 0; i < ratio.length; i++)
			{
				ratio[i] = Integer.parseInt(sList.get(i));
			}
			reactor.setRatio(ratio);
		}
    }

	/**
	 *  Gets a value which shows what kind of reactions
	 * will be ignored
	 * @return the value to set reactor with beforehand
	 */
	protected int  getIgnoreRules(CxOptions options)
	{

		int rulesToIgnore = 0;
		String str =
			InteropReactOption.IGNORE_RULES.getStringValue(options);
		// Each of r, s and t anywhere in the value sets one bit, matched case-sensitively, and
		// other characters are ignored; for example, "rt" gives 1 | 4 = 5.
		if (str != null)
		{
			// bit flags combined for Reactor.setIgnoreRules()
			if (str.contains("r")) {
				rulesToIgnore |= 1;
			}
			if (str.contains("s")) {
				rulesToIgnore |= 2;
			}
			if (str.contains("t")) {
				rulesToIgnore |= 4;
			}
		}  
		
		return rulesToIgnore;
	}
	/**
	 *  Gets a value which shows what (reactor)result type
	 * will be sent
	 * @return the value to set reactor with beforehand
	 */
	protected int  getOutputType(CxOptions options)
	{

		int outputType = OUTPUT_TYPE_PRODUCTS;
		final InteropReactOption outputTypeOpt = InteropReactOption.OUTPUT_TYPE;
		final String typeString = outputTypeOpt.getStringValue(options);
		
		// Matching is case-insensitive: null or "products" gives 0, "reaction" gives 1,
		// "fusedreaction" gives 4, and anything else throws IllegalArgumentException.
		if (typeString != null && typeString.compareToIgnoreCase("products") != 0)
		{
			if (typeString.compareToIgnoreCase("reaction") == 0) {
				outputType = OUTPUT_TYPE_REACTION;
			} else if (typeString.compareToIgnoreCase("fusedreaction") == 0) {
				// fused reaction result type
				outputType = 4;
			} else {
				throw new IllegalArgumentException("Invalid value for "
					+ outputTypeOpt.getName() + ": " + typeString);
			}
		}		
		if (logger.isLoggable(Level.FINER)) logger.finer("Returning " + outputType);
		return outputType;
	}

	/**
	 * Gets the output reaction mapping style from the options.
	 * @return The reaction mapping style code; 0 if not specified or not recognized
	 */
	protected int  getOutputReactionMappingStyle(CxOptions options)
	{
		int mappingStyle = 0;
		String mapStyleString =
			InteropReactOption.OUT_REACTION_MAPSTYLE.getStringValue(options);

		if (mapStyleString == null) {
			return mappingStyle;
		}

		// Matching is case-insensitive; an unrecognized value yields 0, the same as an absent
		// option, whereas getOutputType throws on unknown values.
		if (mapStyleString.equalsIgnoreCase("changing")) {
			mappingStyle = 1;
		} else if (mapStyleString.equalsIgnoreCase("complete")) {
			mappingStyle = 2;
		} else if (mapStyleString.equalsIgnoreCase("matching")) {
			mappingStyle = 3;
		}
		return mappingStyle;
	}
}

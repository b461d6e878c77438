/*
 * Collects the property names (tags) under which reactant, product and reaction ids are stored on
 * molecules for a reactor run. Reactant tags come from a comma-separated option or, lacking one,
 * start as one null slot per reactant and are filled lazily with generated property names the
 * molecule does not already use. Callers hand the tags to a Reactor either per reactant or,
 * through setComponentIDPropertyNamesUnified, as one shared tag copied onto every reactant. After
 * the reaction getProductIds reads each product's id back through the product tags. The reaction
 * id comes either directly from an option or from a molecule property named by another option,
 * never both.
 */
package beldetia.jchem.cartridge.interop.reactor;

import beldetia.common.util.CxOptions;
import beldetia.jchem.cartridge.interop.InteropUtil;
import beldetia.marvin.io.MPropHandler;
import beldetia.reaction.Reactor;
import beldetia.struc.Molecule;

import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SynthCodeInfo {
    private static final Logger logger = Logger.getLogger(SynthCodeInfo.class.getName());
    private final String reactionId;
    private final String reactionIdTag;
    private final int reactantCount;

    // the tags specified to acquire the reactant id-s
    private String[] reactantIdTags;

    /**
     * Set by unifyReactantIdTags to the one tag carrying every reactant's id; left unchanged when
     * no reactant tags are set.
     */
    private String unifiedReactantIdTag;
    /**
     * product id tag-s to be used in the reactor activity
     */
    private String[] myProductIdTags;
    
    // the tag-s specified to acquire the product id-s
    private String[] productIdTags;

    /**
     * Seeded with the current time; supplies the random suffixes that keep generated tag names
     * distinct.
     */
    private final Random random = new Random(System.currentTimeMillis());

    /**
     * All options are parsed before the mutual-exclusion check, so giving both reaction id and
     * reaction id tag fails only after that parsing.
     */
    public SynthCodeInfo(CxOptions opts, int reactantCount) {
        this.reactantCount = reactantCount;
        this.reactionId = getReactionId(opts);
        this.reactionIdTag = getReactionIdTag(opts);
        setReactantIdTags(opts);
        initProductIdTags(opts);

        if (reactionId != null && reactionIdTag != null) {
            throw new IllegalArgumentException("Specify either " + 
                        InteropReactOption.REACTION_ID.getName() + " or " +
                        InteropReactOption.REACTION_ID_TAG.getName() + ", not both.");
        }
    }

    /**
     * product id tags in order of reactants;
     * defaults to a single "myproductid" tag if none is specified
     */
    private void initProductIdTags(CxOptions opts) {
        productIdTags = InteropUtil.parseStringList(InteropReactOption.PRODUCT_ID_TAG.getStringValue(opts), ",");
        // From the constructor myProductIdTags is still null, so this branch always runs there; a
        // null parse result yields the single default tag, otherwise the parsed list is copied
        // element by element.
        if (myProductIdTags == null) {
            if (productIdTags == null) {
                myProductIdTags = new String[1];
                myProductIdTags[0] = "myproductid";
            }
            else {
                myProductIdTags = new String[productIdTags.length];
                for (int i = 0; i < productIdTags.length; i++) {
                    String productIdTag = productIdTags[i];
                    myProductIdTags[i] = productIdTag;
                }
            }
        }
    }
    
    /**
     * An absent or empty option keeps existing tags and, only when there are none, creates
     * reactantCount null slots for getCreateReactantIdTag to fill; a given list replaces the tags,
     * so its length, not reactantCount, then sets the number of slots, e.g. "a,b" gives two slots.
     */
    public synchronized void setReactantIdTags(CxOptions jcOptions) {
        final String newReactantIdTagList = InteropReactOption.REACTANT_ID_TAGS.getStringValue(jcOptions);
        if (newReactantIdTagList == null || newReactantIdTagList.isEmpty()) {
            if (reactantIdTags == null) {
                reactantIdTags = new String[reactantCount];
            }
        } else {
            reactantIdTags = InteropUtil.parseStringList(newReactantIdTagList, ",");
        }
        
    }

    /**
     * reactants must be at least as long as reactantIds; each reactant gets its id under its own
     * tag, generated first if that slot is empty, and a null reactantIds does nothing.
     */
    public void setReactantIdsAsTags(Molecule[] reactants, String[] reactantIds) throws Exception {
        if (reactantIds != null) {
            for (int ix = 0; ix < reactantIds.length; ix++) {
                final Molecule mol = reactants[ix];
                getCreateReactantIdTag(ix,mol);
                mol.setProperty(reactantIdTags[ix], reactantIds[ix]);
            }
        }
    }

    /**
     * Returns the reactant id tag of the given reactant, generating an
     * unused property name if none is set yet.
     */
    public String getCreateReactantIdTag(int rtantIndex, Molecule reactant) throws Exception {
        // A tag already chosen, from the options or an earlier call, is reused as is.
        if (reactantIdTags[rtantIndex] != null) {
            return reactantIdTags[rtantIndex];
        }
        
        // A candidate is free when this reactant has no property of that name; each clash retries
        // with a random suffix below 100000 added to the same timestamp.
        final String myStamp = String.valueOf(System.currentTimeMillis());
        String tag = "__genreactanttagid_" + myStamp;
        String myPropVal = MPropHandler.getPropertyString(reactant, tag);
        int count = 0;
        while (myPropVal != null) {
            // Throws once the plain timestamp name and 1001 suffixed names have all clashed.
            if (count++ > 1000) {
                throw new Exception("No free mol property for reactant id tag after the 1000th trial.");
            }
            tag = "__genreactanttagid_" + myStamp + "_" + random.nextInt(100000);
            myPropVal = MPropHandler.getPropertyString(reactant, tag);
        } 
        
        // Cached in the slot, so later calls for this index return it without checking any
        // molecule.
        reactantIdTags[rtantIndex] = tag;
        return tag;
    }

    // Unify the reactant ID tags
    // If we have the same tag for all reactants we don't have to do anything
    // If we have different tags for the reactants, get a tag that is not used
    // for any of the reactants and set the same id tag to all reactants
    private void unifyReactantIdTags(Molecule[] reactants) {
        String tmpIdTag = null;
        // Only the first slot is tested: null there is taken to mean no tags are set.
        if (reactantIdTags[0] == null) { // no reactant id tags set
            return;
        }
        // Compares case-insensitively; any difference clears tmpIdTag and stops the scan, so the
        // loop below must generate a shared name, e.g. [id, ID] counts as one tag while [id, rid]
        // does not.
        for (int i  = 0; i < reactantIdTags.length; i++) {
            String rtantIdTag = reactantIdTags[i];
            if (i == 0) {
                tmpIdTag = rtantIdTag;
            } else if (!tmpIdTag.equalsIgnoreCase(rtantIdTag)) { //Tags are different
                tmpIdTag = null;
                break;
            }
        }
        if(tmpIdTag != null) {//Tags are same
            unifiedReactantIdTag = tmpIdTag;
        }
        String genIdTag = "__genunifiedRtantIdTag";
        // Starts from a fixed base name; a clash on the first reactant appends the stamp until
        // that reactant lacks the property, while a clash on a later reactant stores the
        // lengthened name as the new base and nulls the candidate so the outer loop tries again
        // with a fresh stamp.
        while (tmpIdTag == null) {
            tmpIdTag = genIdTag;
            String myStamp = ""+System.currentTimeMillis()+random.nextInt(100000);
            for (int i  = 0; i < reactants.length; i++) {
                Molecule rtant = reactants[i];
                while (MPropHandler.getPropertyString(rtant, tmpIdTag) != null) {
                    if(i>0) {
                        genIdTag = tmpIdTag + myStamp;
                        tmpIdTag = null;
                        break;
                    }
                    tmpIdTag = tmpIdTag + myStamp;
                }
            }
        }
        unifiedReactantIdTag = tmpIdTag; 
        // Copies each reactant's id from its own tag to the shared tag, so the Reactor reads every
        // reactant id under one name.
        for (int i  = 0; i < reactants.length; i++) {
            Molecule rtant = reactants[i];
            String rtantId = MPropHandler.getPropertyString(rtant, reactantIdTags[i]);
            rtant.setProperty(unifiedReactantIdTag, rtantId);
        }
    }

    /**
     * called after the reaction happened and the generated products
     * are returned to get their myproductid tag values
     */
    public String[] getProductIds(Molecule[] products) {
        String[] productIds = new String[products.length]; 
        for (int i = 0; i < products.length; i++) {
            final Molecule product = products[i];
            // Tries the tags in order and keeps the first one the product has a value for, falling
            // back to the last tag; with tags [a, b], a product carrying only b yields b's value,
            // and one carrying neither yields null.
            String productIdTag = myProductIdTags[0];
            // the tag of the product's place in its own product list: the one it carries
            for (int t = 1; t < myProductIdTags.length
                    && MPropHandler.getPropertyString(product, productIdTag) == null; t++) {
                productIdTag = myProductIdTags[t];
            }
            productIds[i] = MPropHandler.getPropertyString(product, productIdTag);
            if (logger.isLoggable(Level.FINEST)) {
                logger.finest("product id '" + productIds[i] + "' is returned for " + productIdTag);
            }
        }
        return productIds;
    }

    public void setComponentIDPropertyNames(Reactor reactor) {
        // Passes the per-reactant tags, which may still hold null slots that
        // getCreateReactantIdTag was never called for.
        reactor.setComponentIDPropertyNames(reactantIdTags, myProductIdTags);
    }

    public void setComponentIDPropertyNamesUnified(Reactor reactor, Molecule[] reactants) {
        // Unifying writes the shared tag property onto each reactant, so this must run on the
        // reactants before they are reacted.
        unifyReactantIdTags(reactants);
        if (logger.isLoggable(Level.FINEST)) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < myProductIdTags.length; i++) {
                String tag = myProductIdTags[i];
                if (sb.length() > 0) {
                    sb.append(";");
                }
                sb.append(tag);
            }
            logger.finest("Setting " + unifiedReactantIdTag + ", " + sb);
        }
        reactor.setComponentIDPropertyNames(
                new String[]{unifiedReactantIdTag},
                myProductIdTags);                    
    }

    public synchronized String getReactionId() {
        return reactionId;
    }

    public synchronized String getReactionIdTag() {
        return reactionIdTag;
    }

    private static String getReactionId(CxOptions options) {
        return InteropReactOption.REACTION_ID.getStringValue(options);
    }

    private static String getReactionIdTag(CxOptions options) {
        return InteropReactOption.REACTION_ID_TAG.getStringValue(options);
    }

    /**
     * The tag option wins when a molecule is given: the id is then that molecule's property value,
     * possibly null; otherwise the plain reaction id option is returned.
     */
    public static String getReactionId(Molecule mol, CxOptions options) {
        String reactionId = getReactionId(options);
        final String reactionIdTag = getReactionIdTag(options);
        if (reactionIdTag != null && mol != null) {
            reactionId = MPropHandler.getPropertyString(mol, reactionIdTag);
        }
        return reactionId;
    }

    public String[] getReactantIdTags() {
        return reactantIdTags;
    }

    public String[] getMyProductIdTags() {
        return myProductIdTags;
    }

    
}

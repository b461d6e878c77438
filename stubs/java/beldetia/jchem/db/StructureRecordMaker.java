/*
 * Stand-in for the vendor's structure record maker (JChem library, not served by any registry): computes the row
 * values and the cache record of a structure as the settings of its table say, with the chemistry stand-in.
 */
package beldetia.jchem.db;

import beldetia.descriptors.MarkushDescriptor;
import beldetia.jchem.base.search.structurerecord.StructureRecordMakerException;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.impl.StructureRecordImpl;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jep.ChemJEP;
import beldetia.jep.context.MolContext;
import beldetia.nfunk.jep.ParseException;
import beldetia.struc.Molecule;
import beldetia.util.MolHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The row of a structure in a table with the given properties (see DatabaseProperties and DbJccSupport): the values
 * UpdateHandler computes for structure tables, the fingerprint followed by the structural-key words (bit i set if
 * structural key i is a substructure), the Markush screening descriptor in Markush tables (type 3) and the Chemical
 * Terms column values.
 */
public class StructureRecordMaker {

    private static final String KEY_SEPARATOR = "\n$$$$\n";

    private final boolean jchemTable;

    private final boolean ignoreCTErrors;

    private final UpdateHandler.TableSettings settings;

    private final boolean markush;

    private final List<Molecule> keys = new ArrayList<>();

    private final Map<String, ChemJEP<MolContext>> chemTerms = new LinkedHashMap<>();

    /**
     * @param props the table's properties by key
     * @param jchemTable whether the rows keep the structure as given (JChem tables)
     * @param ctCalc whether Chemical Terms values are computed
     */
    StructureRecordMaker(Map<String, String> props, String table, boolean jchemTable, boolean ignoreCTErrors,
                         boolean ctCalc) throws PersistenceException {
        if (props.get("tableType") == null) {
            throw new PersistenceException("Not a structure table or index table: " + table);
        }
        this.jchemTable = jchemTable;
        this.ignoreCTErrors = ignoreCTErrors;
        this.settings = new UpdateHandler.TableSettings(props);
        this.markush = settings.tableType == 3;
        try {
            String keyTexts = props.get("structuralKeys");
            if (keyTexts != null && !keyTexts.isEmpty()) {
                for (String key : keyTexts.split(KEY_SEPARATOR.replace("$", "\\$"))) {
                    keys.add(new MolHandler(key.getBytes(StandardCharsets.UTF_8),
                            "y".equals(props.get("structuralKeysAsQueries"))).getMolecule());
                }
            }
            if (ctCalc) {
                chemTerms.putAll(UpdateHandler.TableSettings.compileChemTerms(props, (key, e) -> e));
            }
        } catch (IOException | ParseException e) {
            throw new PersistenceException("Settings of " + table + ": " + e.getMessage());
        }
    }

    /**
     * @return the stored form of structural keys (see StrucFPConfig), for the property {@code structuralKeys}
     */
    static String joinKeys(List<String> keys) {
        return String.join(KEY_SEPARATOR, keys);
    }

    boolean isJChemTable() {
        return jchemTable;
    }

    boolean isQuery() {
        return settings.isQuery();
    }

    /**
     * Makes the row of a molecule (standardized in place).
     *
     * @param molString the structure as given, kept in the row of a JChem table
     * @throws StructureRecordMakerException if a Chemical Terms value fails and such errors are not ignored
     */
    RowDataCreator.RowDataWithStructureRecord make(Molecule mol, String molString)
            throws IOException, StructureRecordMakerException {
        UpdateHandler.RowData rd = UpdateHandler.createRowData(mol, settings);
        int ints = settings.ints;
        rd.fingerprint = Arrays.copyOf(rd.fingerprint, ints + (keys.size() + 31) / 32);
        for (int i = 0; i < keys.size(); i++) {
            if (keys.get(i).getMatchCount(mol, false, true) > 0) {
                rd.fingerprint[ints + i / 32] |= 1 << (i % 32);
            }
        }
        rd.molString = jchemTable ? molString : null;
        if (markush) {
            MarkushDescriptor md = new MarkushDescriptor();
            md.generate(mol);
            rd.screenDescriptor = md.toData();
        }
        StructureRecord sr = new StructureRecordImpl();
        sr.setStructure(rd.smiles);
        sr.setFlags(rd.flags);
        sr.setFingerPrints(rd.fingerprint);
        if (!chemTerms.isEmpty()) {
            MolContext context = new MolContext(mol);
            Map<String, Throwable> errors = new LinkedHashMap<>();
            rd.chemTermColValues = new LinkedHashMap<>();
            for (Map.Entry<String, ChemJEP<MolContext>> ct : chemTerms.entrySet()) {
                Object value = null;
                try {
                    value = UpdateHandler.checkChemTermColValue(ct.getValue().evaluate(context));
                } catch (ParseException | RuntimeException e) {
                    if (!ignoreCTErrors) {
                        errors.put(ct.getKey(), e);
                    }
                }
                rd.chemTermColValues.put(ct.getKey(), value);
            }
            if (!errors.isEmpty()) {
                throw new StructureRecordMakerException("Chemical Terms failed for " + errors.keySet(), sr, errors,
                        Collections.<String, Throwable>emptyMap());
            }
        }
        return new RowDataCreator.RowDataWithStructureRecord(rd, sr);
    }
}

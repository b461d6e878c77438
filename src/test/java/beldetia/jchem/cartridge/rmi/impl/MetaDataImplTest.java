/*
 * Tests MetaDataImpl lookups on the index METAIDX, created on a one-row table with table type 3
 * and one chemical-terms column. Each lookup is also made with the index name NOIDX, which does
 * not exist and yields an empty result or -1. The compatibility test rewrites the index's stored
 * version property, which changes state that the other tests of the class also read.
 */
package beldetia.jchem.cartridge.rmi.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.MdMetaData;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.TableOpInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexCreateInfo;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MetaDataImplTest {

    private final MetaDataImpl metaData = new MetaDataImpl();

    private final TableOpInfo info = IndexImplTest.info(new TableOpInfo(), "META", "METAIDX");

    private final TableOpInfo unknown = IndexImplTest.info(new TableOpInfo(), "META", "NOIDX");

    @BeforeAll
    static void setUp() throws Exception {
        // Reuses IndexImplTest's setup for the user and database before creating this class's
        // table and index.
        IndexImplTest.setUp();
        IndexImplTest.baseTable("META", "CCO");
        IndexCreateInfo create = IndexImplTest.info(new IndexCreateInfo(), "META", "METAIDX");
        create.tableType = 3;
        // The entry is column name, SQL type and expression, separated by semicolons;
        // getChemTermsMap reads it back as mass() -> MW.
        create.autoCalcCtsWcn = new String[] {"MW;NUMBER;mass()"};
        new IndexImpl().createIndex(create);
    }

    @Test
    void molecularDescriptorsOfAnIndex() throws Exception {
        MdMetaData[] mds = metaData.getMdMetaData(info, false);
        // The count, name, type and table name are compared as one string, so all four values show
        // up on failure.
        assertEquals("1 MSCR beldetia.descriptors.MarkushDescriptor IDX_USER.METAIDX_JCX_MSCR", mds.length + " "
                + mds[0].name + " " + mds[0].type + " " + mds[0].tableName);
        assertEquals(0, metaData.getMdMetaData(unknown, false).length);
    }

    @Test
    void compatibilityFollowsTheVersionOfTheIndexData() throws Exception {
        assertEquals(0, metaData.idxCompatibility(info, false));
        assertEquals(-1, metaData.idxCompatibility(unknown, false));
        // Raising the stored version of the index data changes the answer from 0 to 1.
        IndexImplTest.sql("UPDATE idx_user.jchemproperties SET prop_value = '99999999'"
                + " WHERE prop_name = 'IDX_USER.METAIDX_JCX.version'");
        assertEquals(1, metaData.idxCompatibility(info, false));
    }

    @Test
    void chemicalTermsMapGivesTheColumnOfEachExpression() throws Exception {
        assertEquals(Map.of("mass()", "MW"), metaData.getChemTermsMap(info));
        assertEquals(Map.of(), metaData.getChemTermsMap(unknown));
    }
}

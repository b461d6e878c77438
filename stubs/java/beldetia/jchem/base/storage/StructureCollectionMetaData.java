/*
 * Stand-in for the vendor's StructureCollectionMetaData (JChem library, not served by any registry): the settings
 * of a structure table or index table, as its JChem property table records them.
 */
package beldetia.jchem.base.storage;

import beldetia.jchem.db.DatabaseProperties;

import java.io.Serializable;
import java.util.Map;

/**
 * The table type, standardizer configuration and Chemical Terms columns of a table.
 */
public class StructureCollectionMetaData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, String> properties;

    private String tableName;

    private String repositoryId;

    /**
     * @param properties the table's properties by key (see DatabaseProperties)
     */
    public StructureCollectionMetaData(Map<String, String> properties) {
        this.properties = properties;
    }

    /**
     * @param repositoryId the identifier of the table's JChem property table
     */
    StructureCollectionMetaData(Map<String, String> properties, String tableName, String repositoryId) {
        this(properties);
        this.tableName = tableName;
        this.repositoryId = repositoryId;
    }

    /**
     * @return the table's properties by key
     */
    public Map<String, String> getProperties() {
        return properties;
    }

    public String getTableName() {
        return tableName;
    }

    public String getRepositoryId() {
        return repositoryId;
    }

    /**
     * @return the table type: molecules (0), reactions (1), any structures (2), Markush libraries (3), queries (4)
     */
    public int getCollectionType() {
        return Integer.parseInt(properties.get("tableType"));
    }

    public String getStandardizerConfig() {
        return properties.get("standardizerConfig");
    }

    /**
     * @return the Chemical Terms expression of a column, or null
     */
    public String getChemTermForColumn(String column) {
        return properties.get(DatabaseProperties.CHEM_TERM_PREFIX + column.toUpperCase());
    }
}

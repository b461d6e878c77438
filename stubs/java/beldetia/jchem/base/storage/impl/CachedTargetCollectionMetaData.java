/*
 * Stand-in for the vendor's CachedTargetCollectionMetaData (JChem library, not served by any registry): the
 * metadata of a table cached on a search node.
 */
package beldetia.jchem.base.storage.impl;

import beldetia.jchem.base.storage.StructureCollectionMetaData;
import beldetia.jchem.base.storage.acceptor.IdAcceptor;
import beldetia.jchem.base.storage.cache.CacheUpdaterType;
import beldetia.jchem.base.storage.search.TargetCollectionMetaData;

import java.io.Serializable;
import java.util.Map;

/**
 * A table's metadata, with how its node cache is updated and which of its rows the node holds.
 */
public class CachedTargetCollectionMetaData implements TargetCollectionMetaData, Serializable {

    private static final long serialVersionUID = 1L;

    private final StructureCollectionMetaData structureCollectionMetaData;

    private IdAcceptor idAcceptor;

    public CachedTargetCollectionMetaData(StructureCollectionMetaData structureCollectionMetaData) {
        this.structureCollectionMetaData = structureCollectionMetaData;
    }

    /**
     * Stand-in: no effect.
     */
    public void setCacheUpdaterType(CacheUpdaterType cacheUpdaterType) {
    }

    public void setIdAcceptor(IdAcceptor idAcceptor) {
        this.idAcceptor = idAcceptor;
    }

    public IdAcceptor getIdAcceptor() {
        return idAcceptor;
    }

    /**
     * @return the table's properties by key
     */
    public Map<String, String> getProperties() {
        return structureCollectionMetaData.getProperties();
    }

    @Override
    public String getValidityTimestamp() {
        return structureCollectionMetaData.getProperties().get("validityTimestamp");
    }

    @Override
    public String getRepositoryMetaDataUUID() {
        return structureCollectionMetaData.getRepositoryId();
    }

    @Override
    public String getQualifiedCollectionName() {
        return structureCollectionMetaData.getTableName();
    }
}

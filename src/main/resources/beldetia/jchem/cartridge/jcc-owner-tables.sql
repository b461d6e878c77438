-- The tables of the JChem Cartridge owner that the JChem Server reads and writes, run as the owner.
-- JC_IDX_PROPERTY: the master properties (structure.cache.id, rmi.server.<n>, and <SCHEMA.INDEX>.idxTable and
-- <SCHEMA.INDEX>.JChemProperties of each index); the server reaches it by its unqualified name, through the
-- public synonym JC_IDX_PROPERTY made for it.
CREATE TABLE JC_IDX_PROPERTY (prop_name VARCHAR2(400) PRIMARY KEY, prop_value VARCHAR2(4000));

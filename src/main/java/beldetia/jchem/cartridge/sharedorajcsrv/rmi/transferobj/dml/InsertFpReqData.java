package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.dml;

import java.io.Serializable;

/**
 * A row insert into an index with external fingerprint columns: the fingerprint as a bit string.
 */
public class InsertFpReqData implements Serializable {

    private static final long serialVersionUID = 1L;

    public String fpAsBitString;
}

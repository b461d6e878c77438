/*
 * Pairs a descriptor's MdMetaData with a screen configuration string in an immutable, Serializable
 * holder; ScreenParams carries one beside the target's descriptor bytes.
 */
package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search;

import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.MdMetaData;

import java.io.Serializable;

/**
 * The molecular descriptor a Markush target is screened with, and the screen configuration.
 */
public class MdScreenInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * MdMetaData has public fields, so this final reference does not stop its contents from
     * changing.
     */
    private final MdMetaData mdmeta;

    private final String screenConfiguration;

    public MdScreenInfo(MdMetaData mdmeta, String screenConfiguration) {
        this.mdmeta = mdmeta;
        this.screenConfiguration = screenConfiguration;
    }

    public MdMetaData getMdmeta() {
        return mdmeta;
    }

    public String getScreenConfiguration() {
        return screenConfiguration;
    }
}

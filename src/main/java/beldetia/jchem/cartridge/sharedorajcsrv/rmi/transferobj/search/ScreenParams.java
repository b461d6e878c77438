package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search;

import java.io.Serializable;

/**
 * Screening data of a one-to-one match: the target's stored descriptor and how to screen with it.
 */
public class ScreenParams implements Serializable {

    private static final long serialVersionUID = 1L;

    private final byte[] targetFp;

    private final MdScreenInfo mdScreenInfo;

    public ScreenParams(byte[] targetFp, MdScreenInfo mdScreenInfo) {
        this.targetFp = targetFp;
        this.mdScreenInfo = mdScreenInfo;
    }

    public byte[] getTargetFp() {
        return targetFp;
    }

    public MdScreenInfo getMdScreenInfo() {
        return mdScreenInfo;
    }
}

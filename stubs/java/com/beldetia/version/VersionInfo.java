/*
 * Stand-in for the vendor's VersionInfo (JChem library, not served by any registry): the version of the
 * vendor's software, the same as the JChem library's.
 */
package com.beldetia.version;

import beldetia.jchem.version.JChemVersionInfo;

/**
 * Version of the vendor's software.
 */
public class VersionInfo {

    private VersionInfo() {
    }

    public static String getVersion() {
        return JChemVersionInfo.getVersion();
    }
}

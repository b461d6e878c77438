/*
 * Stand-in for the vendor's License (JChem library, not served by any registry): one licence and its fields (the
 * stand-in has none, see LicenseProvider).
 */
package beldetia.license;

import java.util.Set;

/**
 * A licence: its fields by name and its restrictions.
 */
public interface License {

    Set<String> getFieldNames();

    String getFieldValue(String fieldName);

    String getRestrictions();
}

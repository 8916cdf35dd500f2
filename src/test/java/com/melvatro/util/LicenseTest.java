/*
 * Feeds made-up, empty and null licence text to LicenseSupport.License and expects every grant to
 * be off.
 */
package com.melvatro.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** No licence text is accepted, so the library stays in demo mode. */
class LicenseTest {

    @Test
    void madeUpLicenceTextIsRefused() {
        // Null and empty input must be refused just like malformed text.
        for (String text : new String[] {"ABCD-1234-EFGH-5678", "licensee=Test\nkey=0123456789abcdef", "", null}) {
            LicenseSupport.License license = new LicenseSupport.License(text);
            assertTrue(license.invalid);
            assertNull(license.registeredTo);
            // Every feature flag must be false, not only the full-licence check.
            assertFalse(license.isFullLicense() || license.isPro() || license.allowsImages() || license.allowsRtf()
                || license.hasPdfa() || license.hasPdfua());
        }
        // no subclass can answer otherwise
        assertTrue(java.lang.reflect.Modifier.isFinal(LicenseSupport.License.class.getModifiers()));
    }
}

/*
 * Checks GGA sentences built from decimal degrees: 31.5 becomes 3130.0000, negatives give S or W
 * with zero-padded degrees, and the sentence ends in a checksum.
 */
package com.cytanor.supersurvey.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GGAUtilTest {
    @Test
    public void ggaCarriesHemispheresZeroPaddedDegreesAndChecksum() {
        assertEquals("$GPGGA,000001,3130.0000,N,12115.0000,E,1,8,1,0,M,-32,M,3,0*4C",
                GGAUtil.GenerateGGAFromLatLon(31.5, 121.25));
        assertEquals("$GPGGA,000001,0530.0000,S,00045.0000,W,1,8,1,0,M,-32,M,3,0*43",
                GGAUtil.GenerateGGAFromLatLon(-5.5, -0.75));
    }
}

/*
 * Pins the CRC16 result for a fixed ASCII string and shows that the two-argument form continues a
 * running CRC.
 */
package com.jieli.audio.base;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class JL_CryptoTest {

    @Test
    public void crc16IsXmodemAndChains() {
        byte[] check = "123456789".getBytes(StandardCharsets.US_ASCII);
        assertEquals(0x31C3, JL_Crypto.CRC16(check));
        // CRC of "1234" is used as the seed for "56789"; the result must equal the CRC of
        // "123456789" computed in one pass.
        int first = JL_Crypto.CRC16("1234".getBytes(StandardCharsets.US_ASCII));
        assertEquals(0x31C3, JL_Crypto.CRC16("56789".getBytes(StandardCharsets.US_ASCII), first));
    }
}

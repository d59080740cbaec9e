/*
 * Checks three helpers of mtp_alt_utils under Robolectric: SHA-1 hashing, listing USB interface
 * addresses, and toasts.
 */
package com.lordemex.mtp_alternative;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.math.BigInteger;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class mtp_alt_utils_test {
    @Test
    public void get_sha_gives_the_sha1_digest() {
        // BigInteger with signum 1 reads the digest as positive, and %040x pads to 40 hex digits,
        // keeping leading zero bytes.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", String.format("%040x", new BigInteger(1, mtp_alt_utils.get_sha("abc"))));
    }

    @Test
    public void get_direct_ip_list_takes_only_usb_interfaces() {
        ArrayList<net_ip> ip_list = new ArrayList<net_ip>();
        mtp_alt_utils.get_direct_ip_list(ip_list);
        // On a machine with no such interface the list stays empty and nothing is asserted.
        for (net_ip ni : ip_list)
            assertTrue(ni.interface_name, ni.interface_name.equals("rndis0") || ni.interface_name.equals("usb0"));
    }

    @Test
    public void toast_shows_its_text() {
        mtp_alt_utils.toast(RuntimeEnvironment.getApplication(), "hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }
}

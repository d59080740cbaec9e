/*
 * Helpers for the app: a long toast, a scan of network interfaces that keeps only addresses on
 * interfaces named rndis0 or usb0, and a password hash built with a lazily created, shared
 * MessageDigest.
 */
package com.lordemex.mtp_alternative;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;

public class mtp_alt_utils {
    public static void toast(Context c, String msg) {
        Toast.makeText(c, msg, Toast.LENGTH_LONG).show();
    }
    
    static final String TAG = "mtp_alt_utils";
    
    public static void get_direct_ip_list(ArrayList<net_ip> ip_list) {
        try{
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                if (intf.isUp())
                    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        // Loopback and link-local addresses are skipped, so an interface that has
                        // only an fe80 address adds nothing.
                        if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress()) {
                            net_ip ni = new net_ip();
                            // Falls back to the interface's system name when the display name is
                            // empty or the literal text null; both names are lowercased before the
                            // name match.
                            ni.interface_name = intf.getDisplayName().toLowerCase();
                            if (ni.interface_name.length() == 0 || ni.interface_name.equals("null"))
                                ni.interface_name = intf.getName().toLowerCase();
                            ni.ip = inetAddress.getHostAddress();
                            if (ni.interface_name.equals("rndis0") || ni.interface_name.equals("usb0")) {
                                ip_list.add(ni);
                            }
                        }
                    }
            }
        } catch (Exception e) {
            // An exception stops the whole scan; entries already added stay in ip_list.
            Log.d(TAG, "newgetip: exception: "+Log.getStackTraceString(e));
        }
    }
    
    /**
     * Created on first use and reused for every later call.
     */
    static MessageDigest md;
    
    public static byte[] get_sha(String pwd) {
        // Prefers SHA1 and falls back to MD5; if neither is available, the method returns null.
        // digest also resets md for the next call.
        if (md == null) {
            try {
                md = MessageDigest.getInstance("SHA1");
            } catch (Exception e) {}
            if (md == null) {
                try {
                    md = MessageDigest.getInstance("MD5");
                } catch (Exception e) {}
            }
        }
        
        if (md != null) {
            try {
                // Uses the platform default charset; a null pwd throws inside the try and yields
                // null.
                return md.digest(pwd.getBytes());
            } catch (Exception e) {}
        }
        return null;
    }
}

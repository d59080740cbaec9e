/*
 * A single never-ending test that builds the service with a start intent made from system
 * properties and runs its start command once.
 */
package com.lordemex.mtp_alternative;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;

// The start (README): starts the service as `adb shell am startservice` would on a phone,
// with -Dbind_ip, -Dstart_user, -Dstart_pwd and -Dallowed_interface_ip_list=IP,IP, and serves until Ctrl-C.
@RunWith(RobolectricTestRunner.class)
public class mtp_alt_server_start {
    @Test
    public void serve() throws Exception {
        // Sends the service's android.util.Log output to the console.
        ShadowLog.stream = System.out;
        // An unset property gives a null extra, and without bind_ip the server stays stopped.
        Intent intent = new Intent(mtp_alt_server_service.ACTION_START_SERVER)
                .putExtra("bind_ip", System.getProperty("bind_ip"))
                .putExtra(mtp_alt_server_service.START_USER, System.getProperty("start_user"))
                .putExtra(mtp_alt_server_service.START_PWD, System.getProperty("start_pwd"));
        String allowed_ips = System.getProperty("allowed_interface_ip_list");
        if (allowed_ips != null)
            intent.putStringArrayListExtra("allowed_interface_ip_list", new ArrayList<String>(Arrays.asList(allowed_ips.split(","))));
        Robolectric.buildService(mtp_alt_server_service.class, intent).create().startCommand(0, 1);
        // Holds the test, and with it the process serving requests, until the process is killed.
        Thread.sleep(Long.MAX_VALUE);
    }
}

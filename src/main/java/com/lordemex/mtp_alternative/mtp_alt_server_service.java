/*
 * Runs a WebDAV file server on the device inside an Android service that is driven by start, state
 * and stop intents. onStartCommand stores the credentials and allowed client networks taken from
 * the start intent. start then builds a milton HttpManager over the file system and hands it to a
 * SimpletonServer bound to port 8081. Every request first passes the anonymous security manager,
 * which filters by client subnet and then, unless auth is off, checks the shared users map, while
 * the basic handler compares against auth_user and auth_pwd. Completed PUT and DELETE responses
 * trigger a media scan of the touched file.
 */
package com.lordemex.mtp_alternative;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import io.milton.config.HttpManagerBuilder;
import io.milton.event.Event;
import io.milton.event.EventListener;
import io.milton.event.ResponseEvent;
import io.milton.http.Auth;
import io.milton.http.HttpManager;
import io.milton.http.Request;
import io.milton.http.fs.FileSystemResourceFactory;
import io.milton.http.fs.FsMemoryLockManager;
import io.milton.http.fs.SimpleSecurityManager;
import io.milton.http.http11.Http11ResponseHandler;
import io.milton.http.http11.auth.BasicAuthHandler;
import io.milton.http.http11.auth.DigestGenerator;
import io.milton.http.http_transaction_callback;
import io.milton.resource.Resource;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class mtp_alt_server_service extends Service implements http_transaction_callback {
    private DigestGenerator digestGenerator = new DigestGenerator(); 
    public static final String TAG = "mtp_alt_server_service";
    
    SimpletonServer simpletonServer;
    
    private static final String ACTION_STOP_SERVER = "com.lordemex.mtp_alt.action.STOP_SERVER";
    
    public static final String 
        ACTION_START_SERVER = "com.lordemex.mtp_alt.action.START_SERVER",
        ACTION_GET_SERVER_STATE = "com.lordemex.mtp_alt.action.GET_SERVER_STATE",
        
        START_USER = "com.lordemex.mtp_alt.extra.USER",
        START_PWD = "com.lordemex.mtp_alt.extra.PWD",
        
        STATE_RUNNING = "com.lordemex.mtp_alt.extra.STATE_RUNNING",
        STATE_PORT = "com.lordemex.mtp_alt.extra.STATE_SERVER_PORT",
        STATE_USER = "com.lordemex.mtp_alt.extra.STATE_USER",
        STATE_PWD = "com.lordemex.mtp_alt.extra.STATE_PWD"
        ;
    
    /**
     * volatile so the authentication callbacks see the latest values written by set_auth; while
     * either is null, every basic login and every authorise check fails.
     */
    volatile String auth_user = null;
    volatile String auth_pwd = null;
    /**
     * Credentials that SimpleSecurityManager's own authorise checks; set_auth keeps the current
     * user here, and getSecurityManager adds one more fixed entry.
     */
    Map<String, String> users = new HashMap<String, String>() ;
    
    /**
     * Client networks allowed to connect; null turns the subnet filter off, while an empty list
     * rejects every request.
     */
    ArrayList<String> m_allowed_interface_ips;
    
    public final int auth_mode_none = 0,
                     auth_mode_plain = 1,
                     auth_mode_digest = 2;
    /**
     * start reads this once to pick the auth handlers, but the security manager reads it again on
     * every request.
     */
    int g_auth_mode = auth_mode_plain;
    
    /**
     * Installed only when g_auth_mode is plain; it accepts a login only when the sent and the
     * stored user and password are all non-null and equal.
     */
    BasicAuthHandler basicAuthHandler = new BasicAuthHandler() {
        @Override
        public Object authenticate(Resource resource, Request request) {
            String u = request.getAuthorization().getUser();
            String p = request.getAuthorization().getPassword();
            if (u == null || p == null || auth_user == null || auth_pwd == null) {
                Log.d(TAG, "bah authenticate vars has null - ret false");
                return null; 
            }
            
            Log.d(TAG, "bah authenticate u: "+u);
            if (u.equals(auth_user) && p.equals(auth_pwd)) {
                Log.d(TAG, "bah authenticate pass for user"+u);
                // With no resource, the user name itself is returned as the auth tag; otherwise
                // the resource's own authenticate decides.
                if (resource == null)
                    return u;
                return resource.authenticate(u, p);
            } else {
                Log.d(TAG, "bah authenticate failed for user"+u);
                return null;
            }
        }

        // Repeats the credential comparison from authenticate; a null Auth, which means the client
        // sent no login, is refused.
        public boolean authorise(Request request, Request.Method method, Auth auth, Resource resource) {
            Log.d(TAG, "authorise start0");
            if (auth != null) {
                Log.d(TAG, "authorise start1");
                String u = auth.getUser();
                String p = auth.getPassword();
                if (u == null || p == null || auth_user == null || auth_pwd == null) {
                    Log.d(TAG, "authenticate vars has null - ret false");
                    return false; 
                }
                
                Log.d(TAG, "authenticate u: "+u);
                if (u.equals(auth_user) && p.equals(auth_pwd)) {
                    Log.d(TAG, "authenticate pass for user"+u);
                    return true;
                }
            }
            Log.d(TAG, "authorise ret false");
            return false;
        }
    };
    
    //root of the shared filesystem
    String mRootSharePath = "";

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    /**
     * synchronized so the running check and the start happen as one step; a second start intent
     * while running keeps the old bind address, but credentials already changed by set_auth still
     * apply.
     */
    synchronized void start_server_if_not_running(String bind_ip) {
        if (simpletonServer != null && simpletonServer.isRunning()) {
            Log.d(TAG, "server already running");
            return;
        }
        
        Log.d(TAG, "starting server");
        try {
            // Points SAX lookups at the XmlPull SAX2 driver before the server is built; a failure
            // here is ignored and startup continues.
            System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");		
        } catch (Exception e1) {
        }

        try {
            // Any startup exception is only logged, and the next start intent checks isRunning
            // again.
            start("/", 8081, Environment.getExternalStorageDirectory().getPath(), bind_ip);
        } catch (Exception e) {
            Log.d(TAG, "start_server failed exception: "+Log.getStackTraceString(e));
        }

    }
    
    void set_auth(String u, String p) {
        // Drops the previous user's entry first so that an old login stops working; HashMap
        // accepts the null key when no user was set yet.
        users.remove(auth_user);
        auth_user = u;
        auth_pwd = p;
        // If either value is null, only the fields are cleared and nothing is added to users.
        if (u != null && p != null)
            users.put(u, p);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "on_start: "+intent);
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_START_SERVER.equals(action)) {
                String bind_ip = intent.getStringExtra("bind_ip");
                m_allowed_interface_ips = intent.getStringArrayListExtra("allowed_interface_ip_list");
                String u = intent.getStringExtra(START_USER);
                String ps = intent.getStringExtra(START_PWD);
                set_auth(u, ps);
                // Without a bind_ip extra, the credentials and allowed list are still updated but
                // the server is not started.
                if (bind_ip != null) {
                    Log.d(TAG, "try start_server_if_not_running: bind_ip"+bind_ip);
                    start_server_if_not_running(bind_ip);
                }
            } else if (ACTION_GET_SERVER_STATE.equals(action)) {
                Intent state = new Intent(ACTION_GET_SERVER_STATE);
                // Replies over the local broadcast bus because onBind returns null; the port is
                // the same constant that start is given.
                state.putExtra(STATE_RUNNING, simpletonServer != null && simpletonServer.isRunning());
                state.putExtra(STATE_PORT, 8081);
                state.putExtra(STATE_USER, auth_user);
                state.putExtra(STATE_PWD, auth_pwd);
                publish_intent(state);
            } else if (ACTION_STOP_SERVER.equals(action)) {
                stop();
            }
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service, so
        // the server stays down until another start intent arrives.
        return START_NOT_STICKY;
    }
    
    public void set_auth_mode(int new_auth_mode) {
        g_auth_mode = new_auth_mode;
    }
    
    
    private SimpleSecurityManager getSecurityManager() {
        users.put("mtp_alt", "mtp_alt");
        return new SimpleSecurityManager("admin", users) {
            
            
            String auth_ip = null;
            final String local_subnet_mask = "255.255.255.0";
            public boolean sameNetwork(String address1, String address2, String subnetmask)
            {

                boolean result = false;

                try {

                    byte[] a1 = InetAddress.getByName(address1).getAddress();
                    byte[] a2 = InetAddress.getByName(address2).getAddress();
                    byte[] m = InetAddress.getByName(subnetmask).getAddress();

                    for (int i = 0; i < a1.length; i++)
                    if ((a1[i] & m[i]) != (a2[i] & m[i]))
                    return result;

                    result = true;

                } catch (Exception ee) {
                }

                return result;

            }

            
            @Override
            public boolean authorise(Request request, Request.Method method, Auth auth, Resource resource) {
                // Reads the field once so a start intent that replaces the list cannot change it
                // mid-loop; the client must share the masked network with at least one listed ip.
                ArrayList<String> allowed_ips = m_allowed_interface_ips;
                if (allowed_ips != null) {
                    boolean allowed = false;
                    for (String ip : allowed_ips)
                        allowed = allowed || sameNetwork(request.getRemoteAddr(), ip, local_subnet_mask);
                    if (!allowed)
                        return false;
                }
                // Once the subnet check passes, auth mode none lets every request through; any
                // other mode defers to SimpleSecurityManager's check against users.
                return g_auth_mode == auth_mode_none || super.authorise(request, method, auth, resource);
            }
        };
    }

    void stop() {
        Log.d(TAG, "cleanup start");
        if (simpletonServer != null) {
            try {
                // Exceptions from stopping are swallowed so the reference is always cleared and a
                // later start builds a new server.
                simpletonServer.stop();
            } catch (Exception e) {
            }
            simpletonServer = null;
        }
        Log.d(TAG, "cleanup done");
    }
    
    @Override
    public void on_http_transaction_completed(String method, String http_encoded_path, String status, long content_len) {
        Log.d(TAG, "on_http_transaction_completed: method:"+method+" path:"+http_encoded_path+" status: "+status+" len:"+content_len);
        // Only PUT and DELETE trigger a media scan, and only of the one file named by the request
        // path.
        if (method.equals("PUT") || method.equals("DELETE")) {
            try {
                Uri path_uri = Uri.parse(http_encoded_path);
                // Uri.getPath drops the scheme, host and query and percent-decodes the rest, so
                // the request's URL path is appended to the shared root to name the file.
                File file = new File(mRootSharePath+path_uri.getPath());
                Log.d(TAG, "http_transaction_completed put or delete for file: "+file.getAbsolutePath()+"file_exists: "+file.exists());
                //scan the file for android so it shows up
                try {
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE); 
                    Uri contentUri = Uri.fromFile(file); 
                    mediaScanIntent.setData(contentUri);
                    sendBroadcast(mediaScanIntent);
                } catch (Exception e) {
                    Log.d(TAG, "start media scan exception: "+Log.getStackTraceString(e));
                }
            } catch (Exception e) {
                Log.d(TAG, "exception in trying to refresh media: "+Log.getStackTraceString(e));
            }
        } else if (method.equals("MOVE")) {
        }
    }
    
    /**
     * Returns true when any of three fixed mount directories exists as a directory, checked in
     * order; an exception during the checks leaves it false.
     */
    public static boolean is_mnt_sdcard_exists() {
        boolean ret = false;
        try {
            File mnt_sdcard_file = new File("/mnt/sdcard/");
            File mnt_extsdcard_file = new File("/mnt/extSdCard/");
            File mnt_extsdcard2_file = new File("/mnt/extsdcard/");
            ret = mnt_sdcard_file.exists() && mnt_sdcard_file.isDirectory();
            if (!ret)
                ret = mnt_extsdcard_file.exists() && mnt_extsdcard_file.isDirectory();
            if (!ret)
                ret = mnt_extsdcard2_file.exists() && mnt_extsdcard2_file.isDirectory();
        } catch (Exception e) {
            
        }
        
        return ret;
    }
    
    void start(String contextPath, int port, String fileSystemRootPath, String bind_ip) {
        boolean mnt_sdcard_exists = is_mnt_sdcard_exists();
        File rootpath = new File("/");
        String context = contextPath;
        // When none of those mount points exists, tries to serve the parent of rootpath and
        // exposes rootpath's name as the context path instead.
        if (!mnt_sdcard_exists) {
            File rootpath_parent = null;
            try {
                rootpath_parent = rootpath.getParentFile();
            } catch (Exception e) {}
            if (rootpath_parent != null && rootpath_parent.isDirectory()) {
                context = "/"+rootpath.getName(); //exposing in the share path the foldername incl "/" in front
                rootpath = rootpath_parent;
            }
            
        }
        
        // Kept for on_http_transaction_completed, which joins it with request paths.
        mRootSharePath = rootpath.getAbsolutePath();
        Log.d(TAG, "starting milton server with rootpath: "+rootpath+" context:"+context);
        FileSystemResourceFactory fileSystemResourceFactory = new FileSystemResourceFactory(rootpath, getSecurityManager(), context);
        fileSystemResourceFactory.setLockManager(new FsMemoryLockManager());
    
        HttpManagerBuilder b = new HttpManagerBuilder();
        // All built-in auth handlers are switched off so that only the mode in g_auth_mode
        // applies: the custom basic handler for plain, digest for digest, and none otherwise.
        b.setEnableFormAuth(false);
       
        b.setResourceFactory(fileSystemResourceFactory);
        b.setEnabledJson(false);
        b.setEnableOptionsAuth(false);
        b.setEnableBasicAuth(false);
        if (g_auth_mode == auth_mode_plain)
            b.setBasicHandler(basicAuthHandler);
        b.setEnableDigestAuth(g_auth_mode == auth_mode_digest);
        HttpManager httpManager = b.buildHttpManager(); 
        httpManager.getEventManager().registerEventListener(new EventListener() {
            @Override
            public void onEvent(Event e) {
                // The cast holds because the listener is registered for ResponseEvent only; a
                // missing content length is passed on as -1.
                ResponseEvent re = (ResponseEvent) e;
                Long len = re.getResponse().getContentLength();
                on_http_transaction_completed(re.getRequest().getMethod().code, re.getRequest().getAbsoluteUrl(), String.valueOf(re.getResponse().getStatus()), len == null ? -1 : len);
            }
        }, ResponseEvent.class);

        Http11ResponseHandler responseHandler = httpManager.getResponseHandler();
        simpletonServer = new SimpletonServer(httpManager, responseHandler, 50, 10);
        simpletonServer.setHttpPort(port);
        Log.d(TAG, "bind_ip: "+bind_ip);
        InetSocketAddress bind_addr; 
        // A null bind_ip listens on all interfaces, but start_server_if_not_running always passes
        // one, so the server binds to that single address.
        if (bind_ip == null) {
            bind_addr = new InetSocketAddress(port);
        } else {
            bind_addr = new InetSocketAddress(bind_ip, port);
        }
        simpletonServer.start(bind_addr);
    
    }

    void publish_intent(Intent i) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Stops the server so it does not outlive the service.
        stop();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
}

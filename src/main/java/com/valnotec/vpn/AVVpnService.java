/*
 * Runs the device VPN, with Java handling Android plumbing while a native library named vpncore
 * holds the tunnel status and does the connecting. onCreate copies the bundled CA certificate to a
 * file and hands its path to native init, and onStartCommand passes the user id and token from the
 * application component to native connect. startVPN asks the web service for servers, reads the
 * reply with SAX and starts native connectToIpAddress on its own thread for the first server.
 * Bound clients use a Messenger to register for status, info and error messages and to request a
 * stop or restart.
 */
package com.valnotec.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;
import android.util.Xml;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class AVVpnService extends VpnService {

    BroadcastReceiver connectivityBroadcastReceiver;
    ConnectivityManager connectivityManager;

    //IPC callbacks
    public static final int REGISTER_CALLBACK = 1;
    public static final int UNREGISTER_CALLBACK = 2;
    public static final int GET_CURRENT_STATUS = 3;
    /**
     * STATUS_UPDATE and VPN_ERROR carry their value in arg1; VPN_INFO carries a Bundle in obj with
     * ipAddress, dataSent and dataReceived.
     */
    public static final int STATUS_UPDATE = 4;
    public static final int STOP_VPN = 5;
    public static final int RESTART_VPN = 6;
    public static final int VPN_ERROR = 7;
    public static final int VPN_INFO = 8;
    public static final int GET_VPN_INFO = 9;

    public static final int VPN_ERROR_OUT_OF_DATA = 1;

    //VPN status
    public static final int VPN_STATUS_RUNNING = 4;
    public static final int VPN_STATUS_RUNNING_STOP_REQUESTED = 5;
    public static final int VPN_STATUS_STOPPED = 0;
    public static final int VPN_STATUS_STARTING = 1;
    public static final int VPN_STATUS_STARTING_STOP_REQUESTED = 2;

    /**
     * Set by onStartCommand and cleared by STOP_VPN; startVPN checks it first, so clearing it ends
     * the retry loop on the next attempt.
     */
    boolean vpnRunning = false;

    /**
     * Client reply Messengers; loops over it run from the end so removing a dead client at index i
     * does not skip the next one.
     */
    ArrayList<Messenger> mClients = new ArrayList<Messenger>();
    /**
     * Last status passed to vpnStatusUpdated, compared with the new one to register or unregister
     * the connectivity receiver once per transition.
     */
    private int oldStatus = VPN_STATUS_STOPPED;

    RequestQueue queue;

    private native void init(String caPath);

    private native int connect(String userId, String token);

    private native void connectToIpAddress(String serverPath);

    /**
     * Callers use it as a compare-and-set from the first status to the second, and on a false
     * result they try the other status pair.
     */
    private native boolean setVpnStatus(int origStatus, int newStatus);

    private native int getVpnStatus();

    private native int getVpnInfo();

    static {
        // Loaded when the class is initialised, before any native method can run.
        System.loadLibrary("vpncore");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        //RequestQueue used for sending voley web rest calls
        queue = Volley.newRequestQueue(this.getApplicationContext());

        //Get ca.cert.pem file and copy over to local file folder
        String caPath = getFilesDir() + "/ca.cert.pem";
        // Native init takes a file path, so the raw resource is copied out, overwriting any
        // earlier copy; copy errors are ignored and init still gets the path.
        InputStream is = getResources().openRawResource(R.raw.ca_cert);
        try {
            OutputStream os = new FileOutputStream(caPath, false);
            try {
                byte[] buf = new byte[65536];
                int len;
                while ((len = is.read(buf)) > 0)
                    os.write(buf, 0, len);
            } catch (IOException e) {
            } finally {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
        } catch (FileNotFoundException e) {
        } finally {
            try {
                is.close();
            } catch (IOException e) {
            }
        }

        init(caPath);

        //Connectivity updates and reconnection
        connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        connectivityBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // On every connectivity broadcast a running session is marked stop-requested, and
                // only if that does not apply is a starting one marked.
                if (!setVpnStatus(VPN_STATUS_RUNNING, VPN_STATUS_RUNNING_STOP_REQUESTED))
                    setVpnStatus(VPN_STATUS_STARTING, VPN_STATUS_STARTING_STOP_REQUESTED);
            }
        };
    }

    /*
     * Various UI call backs and status updates
     */
    private synchronized void vpnStatusUpdated(int status) {
        for (int i = mClients.size() - 1; i >= 0; i--) {
            try {
                // Each client gets the status in arg1; a RemoteException means its process is
                // gone, so it is dropped.
                mClients.get(i).send(Message.obtain(null, STATUS_UPDATE, status, 0));
            } catch (RemoteException e) {
                mClients.remove(i);
            }

        }

        // Example: statuses STARTING, RUNNING, RUNNING, STOPPED register the receiver at the first
        // RUNNING only, since oldStatus is RUNNING at the second, and unregister it at STOPPED.
        if (status == VPN_STATUS_RUNNING && oldStatus != VPN_STATUS_RUNNING) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(connectivityBroadcastReceiver, intentFilter);
        } else if (status != VPN_STATUS_RUNNING) {
            if (oldStatus == VPN_STATUS_RUNNING) {
                unregisterReceiver(connectivityBroadcastReceiver);
            }
        }
        oldStatus = status;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The same Messenger is returned to every binding client, so all requests land in one
        // IncomingHandler.
        return mMessenger.getBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        connectivityBroadcastReceiver = null;
        super.onDestroy();
    }

    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REGISTER_CALLBACK:
                    Log.d("avvpnservice", "received callback registration");
                    // Registering twice adds the Messenger twice, so that client then gets each
                    // update twice; the immediate reply gives a new client the current status
                    // without waiting for a change.
                    mClients.add(msg.replyTo);
                    Message m = Message.obtain(null, STATUS_UPDATE, getVpnStatus(), 0);
                    try {
                        msg.replyTo.send(m);
                    } catch (RemoteException e) {
                    }
                    break;
                case UNREGISTER_CALLBACK:
                    // Removal relies on Messenger equality, which compares the underlying binders.
                    // With no break, control falls into GET_CURRENT_STATUS, so the leaving client
                    // still receives one status reply.
                    mClients.remove(msg.replyTo);
                    Log.d("avvpnservice", "received callback de-registration");
                case GET_CURRENT_STATUS:
                    m = Message.obtain(null, STATUS_UPDATE, getVpnStatus(), 0);
                    try {
                        msg.replyTo.send(m);
                    } catch (RemoteException e) {
                    }
                    break;
                case STOP_VPN:
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Cleared first so a startVPN retry in progress stops at its next check; then
                    // a starting session, or failing that a running one, is marked stop-requested
                    // and the resulting status is broadcast.
                    vpnRunning = false;
                    if (!setVpnStatus(VPN_STATUS_STARTING, VPN_STATUS_STARTING_STOP_REQUESTED))
                        setVpnStatus(VPN_STATUS_RUNNING, VPN_STATUS_RUNNING_STOP_REQUESTED);
                    vpnStatusUpdated(getVpnStatus());
                    break;
                case RESTART_VPN:
                    setVpnStatus(VPN_STATUS_RUNNING, VPN_STATUS_RUNNING_STOP_REQUESTED);
                    vpnStatusUpdated(getVpnStatus());
                    break;
                case GET_VPN_INFO:
                    getVpnInfo();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Built while the service object is constructed, so the handler is bound to the main thread,
     * where Android creates services.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    /**
     * Flags written inside the SAX callbacks and read after parsing: handled means a VPNServer
     * element was acted on, failed means an Error element or a server without ipAddress.
     */
    private class ServerState {
        boolean handled;
        boolean failed;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Set before anything else; startVPN refuses to work while it is false.
        vpnRunning = true;
        Log.d("avvpnservice", "Received start command");

        final String token = AVVPNApplication.getApp().getComponent().getToken();
        final String userId = AVVPNApplication.getApp().getComponent().getUserId();

        if (token == null || userId == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        int res = connect(userId, token);
        // A zero result from native connect keeps the service alive, and START_REDELIVER_INTENT
        // makes Android restart it with the same intent if the process is killed; any other result
        // stops it.
        if (res == 0)
            return START_REDELIVER_INTENT;
        else {
            stopSelf();
            return START_NOT_STICKY;
        }
    }

    private void writeLog(String str) {
        Log.d("vpncore", str);
    }

    private void updateVpnInfo(String realIp, double sent, double received) {

        for (int i = mClients.size() - 1; i >= 0; i--) {
            try {
                Bundle bundle = new Bundle();
                bundle.putString("ipAddress", realIp);
                bundle.putDouble("dataSent", sent);
                bundle.putDouble("dataReceived", received);
                mClients.get(i).send(Message.obtain(null, VPN_INFO, bundle));
            } catch (RemoteException e) {
                mClients.remove(i);
            }
        }
    }

    private boolean hasInternet() {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    int startVPN(final int delayMs) {

        // Checked on every attempt, including retries, so STOP_VPN ends the loop: the status is
        // forced to STOPPED, clients are told and the service stops.
        if (!vpnRunning) {
            setVpnStatus(-1, VPN_STATUS_STOPPED);
            vpnStatusUpdated(VPN_STATUS_STOPPED);
            stopSelf();
            return -1;
        }

        try {
            // The delay blocks whatever thread called startVPN; an interrupt just cuts it short.
            Thread.sleep(delayMs);
        } catch (InterruptedException ie) {

        }

        String tmpUserId = "";
        String tmpToken = "";
        try {
            // A null user id or token makes URLEncoder.encode throw, which lands in the catch
            // below and stops the service.
            tmpUserId = URLEncoder.encode(AVVPNApplication.getApp().getComponent().getUserId(), "utf-8");
            tmpToken = URLEncoder.encode(AVVPNApplication.getApp().getComponent().getToken(), "utf-8");
        } catch (Exception e) {
            Log.d("avvpn", "error starting vpn because userId or token is invalid");
            setVpnStatus(-1, VPN_STATUS_STOPPED);
            stopSelf();

            return -1;
        }

        if (!hasInternet()) {
            // While offline, checks again every two seconds through a recursive call, passing 2000
            // instead of the caller's delay.
            return startVPN(2000);
        }

        final ServerState state = new ServerState();
        state.handled = false;
        state.failed = false;
        Log.d("avvpnservice", "getting server");
        String url = VpnManager.getBaseUrl() + "/getAvailableVPNServers?startedFromApp=true&userId=" + tmpUserId + "&token=" + tmpToken;
        // A plain StringRequest, so Volley's default retry policy applies before the error
        // listener below runs.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override

                    public void onResponse(String response) {
                        try {
                            Xml.parse(response, new ContentHandler() {
                                @Override
                                public void startDocument() {

                                }

                                @Override
                                public void endDocument() {

                                }

                                @Override
                                public void startPrefixMapping(String prefix, String uri) {

                                }

                                @Override
                                public void endPrefixMapping(String prefix) {

                                }

                                @Override
                                public void startElement(String uri, String localName, String qName, Attributes attributes) {
                                    // Matches on the local name. An Error element stops the
                                    // service, and an out-of-data error is also reported to every
                                    // client.
                                    if (localName.equals("Error")) {
                                        state.failed = true;
                                        String errorCode = attributes.getValue("name");
                                        Log.d("avvpn", "server returned error - " + errorCode);
                                        setVpnStatus(-1, VPN_STATUS_STOPPED);
                                        vpnStatusUpdated(getVpnStatus());
                                        if (errorCode != null && errorCode.equals("VPN_OUT_OF_DATA")) {
                                            for (int i = mClients.size() - 1; i >= 0; i--) {
                                                try {
                                                    mClients.get(i).send(Message.obtain(null, VPN_ERROR, VPN_ERROR_OUT_OF_DATA, 0));
                                                } catch (RemoteException e) {
                                                    mClients.remove(i);
                                                }

                                            }
                                        }
                                        stopSelf();
                                        return;
                                    }
                                    if (localName.equals("VPNServer")) {
                                        // Only the first VPNServer element is used; later ones are
                                        // skipped once handled is set.
                                        if (!state.handled) {
                                            state.handled = true;
                                            final String serverPath = attributes.getValue("ipAddress");
                                            // A VPNServer without ipAddress counts as a failure
                                            // and stops the service.
                                            if (serverPath == null) {
                                                state.failed = true;
                                                Log.d("avvpn", "unexpected server return");
                                                setVpnStatus(-1, VPN_STATUS_STOPPED);
                                                vpnStatusUpdated(getVpnStatus());
                                                stopSelf();
                                                return;
                                            }

                                            // connectToIpAddress runs on its own thread so this
                                            // callback, which Volley delivers on the main thread
                                            // by default, returns while the native call works.
                                            Thread t = new Thread(new Runnable() {
                                                public void run() {
                                                    connectToIpAddress(serverPath);
                                                }
                                            });
                                            t.setName("Network thread");
                                            t.start();
                                        }
                                    }
                                }

                                @Override
                                public void endElement(String uri, String localName, String qName) {

                                }

                                @Override
                                public void characters(char[] ch, int start, int length) {

                                }

                                @Override
                                public void ignorableWhitespace(char[] ch, int start, int length) {

                                }

                                @Override
                                public void processingInstruction(String target, String data) {

                                }

                                @Override
                                public void setDocumentLocator(Locator locator) {

                                }

                                @Override
                                public void skippedEntity(String name) {

                                }
                            });
                        } catch (SAXException e) {
                            // A parse error after a server was chosen or an error handled is
                            // ignored, so a truncated reply whose first VPNServer was read still
                            // connects.
                            if (!(state.handled || state.failed)) {
                                Log.d("avvpn", "error in server xml response, try again - " + e.getMessage());
                                setVpnStatus(-1, VPN_STATUS_STOPPED);
                                vpnStatusUpdated(getVpnStatus());
                                stopSelf();
                                return;
                            }
                        }

                        // A well-formed reply with neither an Error nor a VPNServer element also
                        // stops the service.
                        if (!(state.handled || state.failed)) {
                            Log.d("avvpn", "xml structure unexpected");
                            setVpnStatus(-1, VPN_STATUS_STOPPED);
                            vpnStatusUpdated(getVpnStatus());
                            stopSelf();
                            return;
                        }

                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("avvpn", "getServerRequest:" + error.getMessage());
                        Log.d("avvpn", "trying again");

                        // Retries with the same delay, re-entering startVPN on Volley's delivery
                        // thread, where the sleep and the vpnRunning and network checks repeat.
                        startVPN(delayMs);
                    }

                }
        );

        queue.add(stringRequest);

        // Zero means only that the request was queued; the outcome arrives through the listeners
        // above.
        return 0;
    }

    /*
     * Keeps the given socket out of the vpn tunnel
     */
    private void protectSocket(int fd) {
        protect(fd);
    }

    /* Builds the vpn tunnel interface and returns its file descriptor, or -1 */
    private int getVPNInterface() {
        Builder builder;

        builder = new Builder();
        builder.addDnsServer("8.8.8.8");
        builder.addDnsServer("8.8.4.4");
        builder.addAddress("192.168.2.2", 32);
        builder.addRoute("0.0.0.0", 0);
        builder.setSession("AI VPN");
        try {
            // This app's own package is left out of the tunnel, so its traffic, such as the server
            // list request, uses the normal network; the exception is only logged.
            builder.addDisallowedApplication("com.valnotec.vpn");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // establish returns null when the app is not prepared for VPN use or its permission was
        // revoked, mapped here to -1.
        ParcelFileDescriptor tunFd = builder.establish();
        if (tunFd == null)
            return -1;
        // detachFd hands the raw descriptor to the caller, who must close it; the
        // ParcelFileDescriptor no longer owns it.
        return tunFd.detachFd();
    }

}

/*
 * Stand-in for the cloud API (not the real service, which is neither rebuilt nor reached): starts
 * the HTTPS API on port 443 of this machine for every name in stubs/cloud/hosts (certificate
 * stubs/cloud/standin-keystore.p12) and the plain-HTTP control interface on port 8088. Tests use
 * CloudStandIn.start(); a person runs main, e.g.
 *   --account user@example.com:secret123:us:+1[:nickname]  (repeatable)  --device-limit 2
 * The device websocket address served by /dispatch/app is {region}-pconnect.vendor-{cn|cc}.example
 * port WS_PORT, served by DeviceSocket (wss, same certificate).
 */
package standin.cloud;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import standin.cloud.CloudState.Account;
import standin.cloud.CloudState.Code;
import standin.cloud.CloudState.Device;

public class CloudStandIn {

    public static final int HTTPS_PORT = 443;
    public static final int CONTROL_PORT = 8088;
    /** Port of the device websocket that /dispatch/app names (DeviceSocket). */
    public static final int WS_PORT = 8443;
    public static final String PASSWORD = "changeit";

    private final CloudState state = new CloudState();
    private HttpsServer https;
    private HttpServer control;
    private ExecutorService executor;
    private DeviceSocket socket;
    private standin.kvs.KvsStandIn kvs;

    /** Starts the API on 443 and the control interface on 8088. */
    public static CloudStandIn start() throws Exception {
        return start(HTTPS_PORT, CONTROL_PORT);
    }

    public static CloudStandIn start(int httpsPort, int controlPort) throws Exception {
        CloudStandIn cloud = new CloudStandIn();
        cloud.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "cloud-standin");
            t.setDaemon(true);
            return t;
        });
        InetAddress loopback = InetAddress.getLoopbackAddress();
        cloud.https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 0);
        cloud.https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        cloud.https.createContext("/", new ApiHandler(cloud.state, WS_PORT));
        cloud.https.setExecutor(cloud.executor);
        cloud.control = HttpServer.create(new InetSocketAddress(loopback, controlPort), 0);
        cloud.socket = new DeviceSocket(cloud.state, new InetSocketAddress(loopback, WS_PORT));
        cloud.socket.setWebSocketFactory(new org.java_websocket.server.DefaultSSLWebSocketServerFactory(sslContext()));
        cloud.socket.start();
        cloud.control.createContext("/", new ControlHandler(cloud.state, cloud.socket));
        cloud.kvs = standin.kvs.KvsStandIn.start(cloud.https, cloud.control, sslContext(), cloud);
        cloud.control.setExecutor(cloud.executor);
        cloud.https.start();
        cloud.control.start();
        System.out.println("[cloud] API on https port " + httpsPort + ", control on http://localhost:" + controlPort);
        return cloud;
    }

    /** The folder of the keystore: -Dstandin.cloud.dir, else stubs/cloud under the working directory. */
    static File dir() {
        return new File(System.getProperty("standin.cloud.dir", "stubs/cloud"));
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(dir(), "standin-keystore.p12"))) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    public void stop() {
        https.stop(0);
        control.stop(0);
        executor.shutdownNow();
        kvs.stop();
        try {
            socket.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The device websocket: commands to connected devices, their replies and reports. */
    public DeviceSocket socket() {
        return socket;
    }

    public CloudState state() {
        return state;
    }

    /** The Kinesis Video signalling stand-in and its remote viewers (standin.kvs). */
    public standin.kvs.KvsStandIn kvs() {
        return kvs;
    }

    /** account: e-mail, or phone digits (with or without "+prefix"); region cn, as, us or eu; countryCode "+1". */
    public Account addAccount(String account, String password, String region, String countryCode) {
        return state.addAccount(account, password, region, countryCode);
    }

    /** The last verification code sent to account (either type), or null. */
    public String lastCode(String account) {
        Code c = state.lastCode(CloudState.canonical(account, null), -1);
        return c == null ? null : c.code;
    }

    public void setDeviceLimit(String account, int limit) {
        synchronized (state) {
            state.findAccount(account, null).deviceLimit = limit;
        }
    }

    public List<Device> devicesOf(String account) {
        synchronized (state) {
            return state.devicesOf(state.findAccount(account, null));
        }
    }

    public void setLatestVersion(String version) {
        synchronized (state) {
            state.latestVersion = version;
        }
    }

    public static void main(String[] args) throws Exception {
        int httpsPort = HTTPS_PORT;
        int controlPort = CONTROL_PORT;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--https-port")) {
                httpsPort = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("--control-port")) {
                controlPort = Integer.parseInt(args[i + 1]);
            }
        }
        CloudStandIn cloud = start(httpsPort, controlPort);
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--device-limit")) {
                cloud.state.defaultDeviceLimit = Integer.parseInt(args[i + 1]);
            }
        }
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--account")) {
                String[] f = args[i + 1].split(":");
                Account a = cloud.addAccount(f[0], f[1], f[2], f.length > 3 ? f[3] : null);
                if (f.length > 4) {
                    a.nickname = f[4];
                }
            }
        }
        System.out.print(ControlHandler.HELP);
        new CountDownLatch(1).await();
    }
}

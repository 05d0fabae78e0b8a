// Stand-in for the API server of the mobile-data SDK (001_sdk, NetworkTask and
// SocketNotificationService): the REST API under /api/, the VPN CA certificate at /download/android
// and the socket.io notification channel, on 127.0.0.1, with all state in memory. The methods below
// let a test play the server's operator and read what the server holds.
package stub.gartania;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ApiServer {

    public static final String EXAMPLE_CLIENT = "example-client";
    public static final String EXAMPLE_SECRET = "example-secret";
    public static final int HTTP_PORT = 8089;
    public static final int SOCKET_PORT = 8090;

    /** app_id -> app_secret */
    final Map<String, String> apps = new HashMap<>();
    final Map<String, Account> accounts = new LinkedHashMap<>();
    /** token -> phone of the account it was issued for */
    final Map<String, String> tokens = new HashMap<>();
    final Map<String, Device> devices = new HashMap<>();
    final List<Offer> offers = new ArrayList<>();
    /** The Parse installations the app saved at /parse/, by installationId. */
    final Map<String, JsonObject> installations = new HashMap<>();
    /** The price per MB that new accounts get. */
    double defaultRate = 0.01;

    private final SecureRandom random = new SecureRandom();
    private final NotificationChannel channel = new NotificationChannel(this::knownDevice);
    private HttpServer http;
    private ExecutorService executor;
    private CaCertificate ca;

    /** A server that knows the example credentials and holds a few offers. */
    public ApiServer() {
        addApp(EXAMPLE_CLIENT, EXAMPLE_SECRET);
        addOffer("Night Owl", 0.005);
        addOffer("Weekend Saver", 0.007);
        addOffer("Happy Hour", 0.008);
        addOffer("Anytime Plus", 0.012);
    }

    public static void main(String[] args) throws IOException {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : HTTP_PORT;
        int socketPort = args.length > 1 ? Integer.parseInt(args[1]) : SOCKET_PORT;
        ApiServer server = new ApiServer();
        server.start(httpPort, socketPort);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("API stand-in: http://127.0.0.1:" + server.httpPort() + "/api/, socket.io on port "
                + socketPort);
    }

    /** Makes a new CA certificate and starts the HTTP server and the socket.io channel. */
    public void start(int httpPort, int socketPort) throws IOException {
        try {
            ca = new CaCertificate("Stand-in VPN CA", "Stand-in");
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot make the CA certificate", e);
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/", new RestApi(this));
        executor = Executors.newCachedThreadPool();
        http.setExecutor(executor);
        http.start();
        try {
            channel.start(socketPort);
        } catch (RuntimeException e) {
            stop();
            throw new IOException("Cannot start socket.io on port " + socketPort, e);
        }
    }

    public void stop() {
        channel.stop();
        if (http != null) {
            http.stop(0);
            http = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    /** The port the HTTP server listens on. */
    public int httpPort() {
        return http.getAddress().getPort();
    }

    /** Lets an app id with this secret in (X-GartaNia-Authorization app_id and app_secret). */
    public synchronized void addApp(String appId, String appSecret) {
        apps.put(appId, appSecret);
    }

    /** Adds an offer with a price per MB; returns its id. */
    public synchronized String addOffer(String eventName, double unitPrice) {
        Offer offer = new Offer(newId(), eventName, unitPrice);
        offers.add(offer);
        return offer.id;
    }

    /** Sets the price per MB of an account (and, with a null phone, of accounts made from now on). */
    public synchronized void setDefaultRate(String phone, double rate) {
        if (phone == null) {
            defaultRate = rate;
        } else {
            account(phone).defaultRate = rate;
        }
    }

    /** Gives an account a data plan of limitMb MB for validDays days; returns the plan's id. */
    public synchronized String giveDataPlan(String phone, String planName, int limitMb, int validDays) {
        Instant now = Instant.now();
        DataPlan plan = new DataPlan(newId(), planName, (long) (limitMb * DataSession.MB), now,
                now.plus(Duration.ofDays(validDays)));
        account(phone).plan = plan;
        return plan.id;
    }

    /** The account registered with this phone number, or null. */
    public synchronized Account accountByPhone(String phone) {
        return accounts.get(phone);
    }

    /** True once the Parse client saved an installation that carries this device id ("UUID"). */
    public synchronized boolean hasInstallation(String deviceId) {
        for (JsonObject i : installations.values()) {
            if (i.has("UUID") && i.get("UUID").getAsString().equals(deviceId)) {
                return true;
            }
        }
        return false;
    }

    /** Makes every token issued so far invalid, so the next call that needs an account gets 401. */
    public synchronized void expireTokens() {
        tokens.clear();
    }

    /** The DER bytes served at /download/android. */
    public byte[] certificate() {
        return ca.der.clone();
    }

    /**
     * Sends "notification" {"type":type,"data":{"type":type,"message":message,"ackID":..}} to the
     * device (now if its socket has sent "init", else when it does); returns the ackID.
     */
    public String pushNotification(String deviceId, String type, String message) {
        return channel.push(deviceId, type, type, message);
    }

    /** As above with a different inner type (null for none, as for "stop_session"). */
    public String pushNotification(String deviceId, String type, String dataType, String message) {
        return channel.push(deviceId, type, dataType, message);
    }

    /** True once the device answered "notification_ack" with this ackID. */
    public boolean acked(String ackID) {
        return channel.acked(ackID);
    }

    /** True while a socket of this device that sent "init" is connected. */
    public boolean socketReady(String deviceId) {
        return channel.connected(deviceId);
    }

    synchronized boolean knownDevice(String deviceId) {
        return devices.containsKey(deviceId);
    }

    private Account account(String phone) {
        Account a = accounts.get(phone);
        if (a == null) {
            throw new IllegalArgumentException("No account for " + phone);
        }
        return a;
    }

    /** A new random id of 24 hex digits. */
    String newId() {
        return hex(12);
    }

    String newToken() {
        return hex(20);
    }

    String newReferralCode() {
        String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        while (true) {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < 6; i++) {
                b.append(letters.charAt(random.nextInt(letters.length())));
            }
            String code = b.toString();
            boolean used = false;
            for (Account a : accounts.values()) {
                used |= a.referralCode.equals(code);
            }
            if (!used) {
                return code;
            }
        }
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }
}

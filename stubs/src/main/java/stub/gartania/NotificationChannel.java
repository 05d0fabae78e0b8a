// Stand-in for the socket.io notification channel of the mobile-data SDK's server (001_sdk,
// SocketNotificationService), on netty-socketio: the client sends "init" {"deviceID"} and gets
// "init_ack" (or "init_error" for a device the server has never seen); the server sends
// "notification" {"type","data":{"type","message","ackID"}} and the client answers
// "notification_ack" {"ackID"}. A notification stays pending until acknowledged and is sent again
// whenever its device sends "init".
package stub.gartania;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

final class NotificationChannel {

    private final Predicate<String> knownDevice;
    private final Map<UUID, String> deviceOfClient = new ConcurrentHashMap<>();
    /** ackID -> the notification not yet acknowledged, in the order they were pushed. */
    private final Map<String, Pending> pending = new LinkedHashMap<>();
    private final Set<String> acked = ConcurrentHashMap.newKeySet();
    private SocketIOServer io;

    private static final class Pending {
        final String deviceId;
        final Map<String, Object> payload;

        Pending(String deviceId, Map<String, Object> payload) {
            this.deviceId = deviceId;
            this.payload = payload;
        }
    }

    NotificationChannel(Predicate<String> knownDevice) {
        this.knownDevice = knownDevice;
    }

    void start(int port) {
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        config.getSocketConfig().setReuseAddress(true);
        io = new SocketIOServer(config);
        io.addEventListener("init", Map.class, (client, data, ack) -> init(client, data));
        io.addEventListener("notification_ack", Map.class, (client, data, ack) -> {
            Object id = data == null ? null : data.get("ackID");
            if (id != null) {
                synchronized (pending) {
                    if (pending.remove(String.valueOf(id)) != null) {
                        acked.add(String.valueOf(id));
                    }
                }
            }
        });
        io.addDisconnectListener(client -> deviceOfClient.remove(client.getSessionId()));
        io.start();
    }

    void stop() {
        if (io != null) {
            io.stop();
            io = null;
        }
        deviceOfClient.clear();
    }

    private void init(SocketIOClient client, Map<?, ?> data) {
        Object id = data == null ? null : data.get("deviceID");
        if (id == null || !knownDevice.test(String.valueOf(id))) {
            Map<String, Object> error = new LinkedHashMap<>();
            error.put("message", "Unknown device");
            client.sendEvent("init_error", error);
            return;
        }
        String deviceId = String.valueOf(id);
        deviceOfClient.put(client.getSessionId(), deviceId);
        Map<String, Object> ok = new LinkedHashMap<>();
        ok.put("deviceID", deviceId);
        client.sendEvent("init_ack", ok);
        List<Map<String, Object>> waiting = new ArrayList<>();
        synchronized (pending) {
            for (Pending p : pending.values()) {
                if (p.deviceId.equals(deviceId)) {
                    waiting.add(p.payload);
                }
            }
        }
        for (Map<String, Object> payload : waiting) {
            client.sendEvent("notification", payload);
        }
    }

    /** Sends a notification to every connection of the device that sent "init"; returns its ackID. */
    String push(String deviceId, String type, String dataType, String message) {
        String ackID = UUID.randomUUID().toString();
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("type", dataType);
        data.put("message", message);
        data.put("ackID", ackID);
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("type", type);
        payload.put("data", data);
        synchronized (pending) {
            pending.put(ackID, new Pending(deviceId, payload));
        }
        for (Map.Entry<UUID, String> e : deviceOfClient.entrySet()) {
            SocketIOClient client = io == null ? null : io.getClient(e.getKey());
            if (e.getValue().equals(deviceId) && client != null) {
                client.sendEvent("notification", payload);
            }
        }
        return ackID;
    }

    boolean acked(String ackID) {
        return acked.contains(ackID);
    }

    boolean connected(String deviceId) {
        return deviceOfClient.containsValue(deviceId);
    }
}

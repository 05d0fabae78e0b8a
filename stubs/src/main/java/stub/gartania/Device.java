// Stand-in for a device record of the mobile-data SDK's API server (001_sdk, the device_id of the
// X-GartaNia-Authorization header): a device the server has seen, and the token it was last given.
package stub.gartania;

import java.time.Instant;

final class Device {

    final String id;
    final Instant firstSeen;
    /** The token the device got from its last device/register or device/login, or null. */
    String token;

    Device(String id, Instant firstSeen) {
        this.id = id;
        this.firstSeen = firstSeen;
    }
}

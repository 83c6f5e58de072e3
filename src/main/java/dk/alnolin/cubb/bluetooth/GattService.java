package dk.alnolin.cubb.bluetooth;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A GATT service the bridge works with, and the characteristics of it that it uses. Initialize
 * gives them as {@code <serviceUUID>:<charUUID>,<charUUID>;<serviceUUID>:<charUUID>}: ';' between
 * services, ':' before a service's characteristics, ',' between them.
 */
public class GattService {
    public final UUID uuid;
    public final List<UUID> characteristics = new ArrayList<>();

    private GattService(UUID uuid) {
        this.uuid = uuid;
    }

    /**
     * Parses the Initialize list; an empty text gives no services.
     *
     * @throws IllegalArgumentException on a malformed UUID
     */
    public static List<GattService> create(String description) {
        List<GattService> services = new ArrayList<>();
        for (String serviceText : description.split(";")) {
            if (serviceText.isEmpty()) {
                continue;
            }
            String[] parts = serviceText.split(":", 2);
            GattService service = new GattService(UUID.fromString(parts[0].trim()));
            if (parts.length > 1) {
                for (String characteristic : parts[1].split(",")) {
                    if (!characteristic.trim().isEmpty()) {
                        service.characteristics.add(UUID.fromString(characteristic.trim()));
                    }
                }
            }
            services.add(service);
        }
        return services;
    }
}

package dk.alnolin.cubb.bluetooth;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The services and characteristics that Initialize named: scan results advertising another service
 * are ignored, and only these characteristics are used once connected.
 */
public class DiscoveryFilters {
    private static List<GattService> services = new ArrayList<>();

    public static synchronized void setServices(List<GattService> newServices) {
        services = new ArrayList<>(newServices);
    }

    public static synchronized boolean isRecognizedService(UUID uuid) {
        for (GattService service : services) {
            if (service.uuid.equals(uuid)) {
                return true;
            }
        }
        return false;
    }

    public static synchronized boolean isRecognizedCharacteristic(UUID uuid) {
        for (GattService service : services) {
            if (service.characteristics.contains(uuid)) {
                return true;
            }
        }
        return false;
    }
}

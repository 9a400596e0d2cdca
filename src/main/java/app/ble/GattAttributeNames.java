/*
 * Turns GATT codes into names for logging: a service type by value, and permissions and properties
 * as their set bits joined with |.
 */
package app.ble;

/**
 * Names of GATT service types, permissions and properties, for the service-tree log.
 */
public class GattAttributeNames {

    public static String serviceTypeName(int type) {
        return type == 0 ? "PRIMARY" : type == 1 ? "SECONDARY" : "UNKNOWN(" + type + ")";
    }

    public static String characteristicPermissionName(int permission) {
        return flagNames(permission, new String[] {"READ", "READ_ENCRYPTED", "READ_ENCRYPTED_MITM", null,
                "WRITE", "WRITE_ENCRYPTED", "WRITE_ENCRYPTED_MITM", "WRITE_SIGNED", "WRITE_SIGNED_MITM"});
    }

    public static String propertyName(int property) {
        return flagNames(property, new String[] {"BROADCAST", "READ", "WRITE_NO_RESPONSE", "WRITE", "NOTIFY",
                "INDICATE", "SIGNED_WRITE", "EXTENDED_PROPS"});
    }

    public static String descriptorPermissionName(int permission) {
        return characteristicPermissionName(permission);
    }

    private static String flagNames(int flags, String[] names) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < names.length; i++) {
            // Bit i stands for names[i]: property 0x12 sets bits 1 and 4, giving READ|NOTIFY. A
            // null slot and bits past the array are skipped, so permission 8 yields NONE(8).
            if (names[i] != null && (flags & (1 << i)) != 0) {
                sb.append(sb.length() > 0 ? "|" : "").append(names[i]);
            }
        }
        return sb.length() > 0 ? sb.toString() : "NONE(" + flags + ")";
    }
}

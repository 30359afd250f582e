/*
 * Both arguments are cast to BluetoothDevice, so comparing any other object throws
 * ClassCastException.
 */
package N;

import android.bluetooth.BluetoothDevice;

import java.util.Comparator;

/** Orders paired devices by name ignoring case, a device without a name counting as "", then by address. */
public final class DeviceComparator implements Comparator<Object> {
    public final int mode;

    public DeviceComparator(int mode) {
        this.mode = mode;
    }

    @Override
    public int compare(Object first, Object second) {
        BluetoothDevice a = (BluetoothDevice) first;
        BluetoothDevice b = (BluetoothDevice) second;
        String aName = a.getName() != null ? a.getName() : "";
        String bName = b.getName() != null ? b.getName() : "";
        int byName = aName.compareToIgnoreCase(bName);
        // An unnamed device counts as "" and precedes every named one. Names equal ignoring case,
        // such as "alpha" at :01 and "Alpha" at :03, fall back to address order, so :01 comes
        // first.
        return byName != 0 ? byName : a.getAddress().compareTo(b.getAddress());
    }
}

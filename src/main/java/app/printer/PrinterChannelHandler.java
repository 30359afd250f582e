/*
 * Answers method-channel calls by driving MainActivity, with the branch chosen by the mode fixed
 * at construction. Mode 0 covers Bluetooth ESC/POS printing, paired-device listing, permission
 * prompts and local IPv4 listing; any other mode covers APK install permission and installation.
 * Each handled call replies through the ResultCallback with complete, error or notImplemented. The
 * two permission cases instead store the callback on the activity and return without replying
 * here. Bluetooth sessions are strings returned by connectBluetoothDevice that key into
 * activity.socketsById, and closeSocket ends them.
 */
package app.printer;

import N0.ResultCallback;

import O0.MethodCall;
import O0.MethodCallHandler;

import android.Manifest;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.lorvanor.lorvanor_pos.MainActivity;

import java.io.OutputStream;

import kotlin.text.StringsKt;

/**
 * Method channel handler for {@link MainActivity}. Mode 0 serves the Bluetooth
 * printer and local network calls; any other mode serves the APK installer calls.
 */
public final class PrinterChannelHandler implements MethodCallHandler {

    /**
     * Only the value 0 selects the printer and network branch; every other value selects the
     * installer branch.
     */
    public final int mode;
    public final MainActivity activity;

    public PrinterChannelHandler(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onMethodCall(MethodCall call, ResultCallback result) {
        if (mode == 0) {
            String method = call.method;
            // A call with no method name is answered as not implemented, in both modes.
            if (method == null) {
                result.notImplemented();
                return;
            }

            switch (method) {

                // ── closeBluetoothEscPosSession ───────────────────────────────────
                case "closeBluetoothEscPosSession": {
                    String rawSessionId = (String) call.argument("sessionId");
                    // A missing or blank id becomes an empty string, which is still passed to
                    // closeSocket. The reply is null in every case.
                    String sessionId = rawSessionId != null ? StringsKt.trim(rawSessionId).toString() : "";
                    activity.closeSocket(sessionId);
                    result.complete(null);
                    break;
                }

                // ── prepareBluetoothAccess ────────────────────────────────────────
                case "prepareBluetoothAccess":
                    // The BLUETOOTH_CONNECT runtime check applies only on Android 12 and later.
                    // Older devices, and devices where the permission is already granted, get true
                    // at once.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                                != PackageManager.PERMISSION_GRANTED) {
                            // Only one request can be pending at a time: a stored callback is
                            // never overwritten, so a second call fails with PENDING instead.
                            if (activity.printerPermissionCallback != null) {
                                result.error(
                                        "BLUETOOTH_PERMISSION_PENDING",
                                        "A Bluetooth permission request is already open",
                                        null
                                );
                                return;
                            }
                            // The callback is stored before the request is made, and no reply is
                            // sent in this branch.
                            activity.printerPermissionCallback = result;
                            activity.requestPermissions(
                                    new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                                    activity.printerPermissionRequestCode
                            );
                            return;
                        }
                    }
                    result.complete(true);
                    break;

                // ── pairedBluetoothPrinters ───────────────────────────────────────
                case "pairedBluetoothPrinters":
                    try {
                        // SecurityException is caught ahead of Throwable so that missing
                        // permission gets its own error code; any other failure reports its
                        // message, or a fallback text when the message is null.
                        result.complete(activity.listBondedDevices());
                    } catch (SecurityException e) {
                        result.error(
                                "BLUETOOTH_PERMISSION_MISSING",
                                "Bluetooth permission is required. Please allow Nearby devices for Sample Register.",
                                null
                        );
                    } catch (Throwable t) {
                        String msg = t.getMessage();
                        result.error("BLUETOOTH_PRINTER_ERROR", msg != null ? msg : "Bluetooth printer error", null);
                    }
                    break;

                // ── prepareLocalNetworkAccess ─────────────────────────────────────
                case "prepareLocalNetworkAccess": {
                    // Both the device API level and the app's target SDK must be at least 37. For
                    // example, a device at 37 with target 35 yields null, and the call replies
                    // true without any check.
                    String localNetworkPermission =
                            (Build.VERSION.SDK_INT >= 37
                                    && activity.getApplicationInfo().targetSdkVersion >= 37)
                            ? "android.permission.ACCESS_LOCAL_NETWORK"
                            : null;

                    if (localNetworkPermission != null) {
                        if (activity.checkSelfPermission(localNetworkPermission)
                                != PackageManager.PERMISSION_GRANTED) {
                            // This case shares the updatePermissionCallback slot, so any callback
                            // already stored there blocks a new local-network request.
                            if (activity.updatePermissionCallback != null) {
                                result.error(
                                        "LOCAL_NETWORK_PERMISSION_PENDING",
                                        "A local network permission request is already open",
                                        null
                                );
                                return;
                            }
                            activity.updatePermissionCallback = result;
                            activity.requestPermissions(
                                    new String[]{localNetworkPermission},
                                    activity.updatePermissionRequestCode
                            );
                            return;
                        }
                    }
                    result.complete(true);
                    break;
                }

                // ── localIpv4Addresses ────────────────────────────────────────────
                case "localIpv4Addresses":
                    try {
                        // Any failure while reading the addresses, checked or not, becomes
                        // LOCAL_NETWORK_INFO_FAILED.
                        result.complete(MainActivity.listNetworkAddresses());
                    } catch (Throwable t) {
                        String msg = t.getMessage();
                        result.error(
                                "LOCAL_NETWORK_INFO_FAILED",
                                msg != null ? msg : "Could not read local network interfaces",
                                null
                        );
                    }
                    break;

                // ── printBluetoothEscPos ──────────────────────────────────────────
                case "printBluetoothEscPos":
                    try {
                        String        rawAddress = (String) call.argument("address");
                        // Trimming means an address of only spaces becomes empty and is rejected
                        // below.
                        String        address    = rawAddress != null ? StringsKt.trim(rawAddress).toString() : "";
                        byte[]        bytes      = (byte[]) call.argument("bytes");
                        Integer       timeoutMs  = (Integer) call.argument("timeoutMs");

                        // Validation happens before any connection is made. An empty address, or a
                        // null or zero-length payload, ends the call with INVALID_ARGUMENT.
                        if (address.isEmpty() || bytes == null || bytes.length == 0) {
                            result.error(
                                    "INVALID_ARGUMENT",
                                    "Bluetooth printer address or payload is empty",
                                    null
                            );
                            return;
                        }

                        // This one-shot print opens its own session. The finally block passes that
                        // session to closeSocket whether the write succeeds or throws.
                        String sessionId = activity.connectBluetoothDevice(address);
                        try {
                            BluetoothSocket socket = activity.socketsById.get(sessionId);
                            // A session id with no socket in the map becomes an
                            // IllegalStateException. The generic catch then reports it as
                            // BLUETOOTH_PRINT_FAILED with that message.
                            if (socket == null) {
                                throw new IllegalStateException("Bluetooth printer session has expired");
                            }
                            OutputStream output = socket.getOutputStream();
                            // flush follows write so buffered bytes are pushed out before the
                            // session is closed.
                            output.write(bytes);
                            output.flush();
                        } finally {
                            activity.closeSocket(sessionId);
                        }

                        // The success reply is sent only after the finally block has closed the
                        // session.
                        result.complete(null);
                    } catch (SecurityException e) {
                        result.error(
                                "BLUETOOTH_PERMISSION_MISSING",
                                "Bluetooth permission is required. Please allow Nearby devices for Sample Register.",
                                null
                        );
                    } catch (Throwable t) {
                        String msg = t.getMessage();
                        result.error("BLUETOOTH_PRINT_FAILED", msg != null ? msg : "Bluetooth print failed", null);
                    }
                    break;

                // ── openBluetoothEscPosSession ────────────────────────────────────
                case "openBluetoothEscPosSession":
                    try {
                        String      rawAddress = (String) call.argument("address");
                        String      address    = rawAddress != null ? StringsKt.trim(rawAddress).toString() : "";
                        Integer     timeoutMs  = (Integer) call.argument("timeoutMs");

                        if (address.isEmpty()) {
                            result.error("INVALID_ARGUMENT", "Bluetooth printer address is empty", null);
                            return;
                        }

                        // The reply is the session id string. The socket stays registered under it
                        // until closeBluetoothEscPosSession is called, and
                        // writeBluetoothEscPosSession looks it up.
                        result.complete(activity.connectBluetoothDevice(address));
                    } catch (SecurityException e) {
                        result.error(
                                "BLUETOOTH_PERMISSION_MISSING",
                                "Bluetooth permission is required. Please allow Nearby devices for Sample Register.",
                                null
                        );
                    } catch (Throwable t) {
                        String msg = t.getMessage();
                        result.error("BLUETOOTH_CONNECT_FAILED", msg != null ? msg : "Bluetooth printer connection failed", null);
                    }
                    break;

                // ── writeBluetoothEscPosSession ───────────────────────────────────
                case "writeBluetoothEscPosSession":
                    try {
                        String rawSessionId = (String) call.argument("sessionId");
                        String sessionId = rawSessionId != null ? StringsKt.trim(rawSessionId).toString() : "";
                        byte[] bytes     = (byte[]) call.argument("bytes");

                        // An empty id, or a null or empty payload, is rejected before the socket
                        // map is consulted.
                        if (sessionId.isEmpty() || bytes == null || bytes.length == 0) {
                            result.error("INVALID_ARGUMENT", "Bluetooth printer session or payload is empty", null);
                            return;
                        }

                        // Only a connection opened earlier can be written to, and this call never
                        // closes the session.
                        BluetoothSocket socket = activity.socketsById.get(sessionId);
                        if (socket == null) {
                            throw new IllegalStateException("Bluetooth printer session has expired");
                        }

                        OutputStream output = socket.getOutputStream();
                        output.write(bytes);
                        output.flush();
                        result.complete(null);
                    } catch (Throwable t) {
                        String msg = t.getMessage();
                        result.error("BLUETOOTH_WRITE_FAILED", msg != null ? msg : "Bluetooth printer write failed", null);
                    }
                    break;

                default:
                    result.notImplemented();
                    break;
            }
            // Returning here keeps mode 0 out of the installer branch below.
            return;
        }

        // Installer calls never reply through error, only through complete: any failure is
        // answered with opened=false, errorCode INSTALLER_UNAVAILABLE and the message or a
        // fallback text.
        try {
            String method = call.method;
            if (method == null) {
                result.notImplemented();
                return;
            }

            switch (method) {

                // ── canInstallPackages ────────────────────────────────────────────
                case "canInstallPackages":
                    // Before Android 8 there is no per-app install permission, so the answer is
                    // always true. From Android 8 on, the package manager decides.
                    result.complete(
                            Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                                    || activity.getPackageManager().canRequestPackageInstalls()
                    );
                    break;

                // ── openInstallPermissionSettings ─────────────────────────────────
                case "openInstallPermissionSettings":
                    // Below Android 8 no settings screen is opened, but the reply is still true.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        Intent settings = new Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + activity.getPackageName())
                        );
                        // If starting the settings activity throws, the outer catch answers with
                        // an updateFailure result instead of an error.
                        activity.startActivity(settings);
                    }
                    result.complete(true);
                    break;

                // ── installApk ────────────────────────────────────────────────────
                case "installApk": {
                    String  rawPath              = (String) call.argument("path");
                    // A missing path is passed on as an empty string rather than rejected here.
                    String  path                 = rawPath != null ? rawPath : "";
                    Number  buildNumber          = (Number) call.argument("expectedBuildNumber");
                    // Reading the value as Number accepts both Integer and Long from the channel.
                    // For example, 42 becomes 42L, and a missing value becomes 0.
                    long    expectedBuildNumber  = buildNumber != null ? buildNumber.longValue() : 0L;
                    // Whatever openUpdateApk returns is sent back unchanged as the reply.
                    result.complete(activity.openUpdateApk(path, expectedBuildNumber));
                    break;
                }

                default:
                    result.notImplemented();
                    break;
            }
        } catch (Throwable t) {
            String msg = t.getMessage();
            result.complete(MainActivity.updateFailure(
                    "INSTALLER_UNAVAILABLE", msg != null ? msg : "Could not open package installer"));
        }
    }
}

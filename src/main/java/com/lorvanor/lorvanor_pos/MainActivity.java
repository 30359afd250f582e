/*
 * Hosts the two method channels, one named for printing and one for app update, and holds the
 * platform work they use: open Bluetooth RFCOMM sockets, a list of bonded devices, a list of local
 * IPv4 addresses, and checks on a downloaded APK before the system installer is opened. Sockets
 * live in socketsById under random UUID strings from connectBluetoothDevice, and they leave it
 * through closeSocket, which onDestroy also calls for every remaining entry. Each permission
 * callback field holds at most one pending result; onRequestPermissionsResult completes it once
 * and then clears it. The screen is kept on and hideSystemUi is reapplied on create, on resume and
 * whenever focus comes back.
 */
package com.lorvanor.lorvanor_pos;

import D0.BaseActivity;

import N.DeviceComparator;

import N0.ResultCallback;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.collections.EmptySet;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import q.PathStrategy;

import app.printer.HexByteFormatter;
import app.printer.PrinterChannelHandler;

public final class MainActivity extends BaseActivity {
    public static final int DEFAULT_FLAG = 0;

    /**
     * Channel name bound in configureChannels to handler variant 0.
     */
    public final String printerChannel = "lorvanor_pos/printer";

    /**
     * Channel name bound in configureChannels to handler variant 1.
     */
    public final String appUpdateChannel = "lorvanor_pos/app_update";

    // Serial Port Profile UUID used for RFCOMM printer connections
    public final UUID serialPortUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * onRequestPermissionsResult compares this code and the next one against the incoming request
     * code, so the two values must differ.
     */
    public final int printerPermissionRequestCode = 9100;
    public final int updatePermissionRequestCode = 9101;

    /**
     * Pending callback for the printer permission request; it is completed with the grant outcome
     * and then set to null.
     */
    public ResultCallback printerPermissionCallback;

    public ResultCallback updatePermissionCallback;

    /**
     * Open sockets keyed by the id string that connectBluetoothDevice returned to its caller; an
     * entry stays here until closeSocket removes and closes it.
     */
    public final ConcurrentHashMap<String, BluetoothSocket> socketsById = new ConcurrentHashMap<>();

    /**
     * Failure shape shared by openUpdateApk and the update channel's handler. Success uses the same
     * three keys, with opened true and empty strings.
     */
    public static Map updateFailure(String errorCode, String message) {
        return MapsKt.mapOf(
                new Pair("opened", Boolean.FALSE),
                new Pair("errorCode", errorCode),
                new Pair("message", message));
    }

    /**
     * Returns one map with keys name and address for each IPv4 address that is not loopback, on
     * interfaces that are up and not loopback; an interface with two such addresses gives two
     * entries with the same name, and a null interface enumeration gives an empty list.
     */
    public static ArrayList listNetworkAddresses() throws SocketException {
        ArrayList list = new ArrayList<>();
        Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
        if (networkInterfaces != null) {
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface networkInterface = networkInterfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
                    while (inetAddresses.hasMoreElements()) {
                        InetAddress address = inetAddresses.nextElement();
                        if (address instanceof Inet4Address) {
                            Inet4Address ipv4Address = (Inet4Address) address;
                            if (!ipv4Address.isLoopbackAddress()) {
                                Pair nameEntry = new Pair("name", networkInterface.getName());
                                String hostAddress = ipv4Address.getHostAddress();
                                // A null host address becomes an empty string, so neither map
                                // value is ever null.
                                if (hostAddress == null) {
                                    hostAddress = "";
                                }
                                list.add(MapsKt.mapOf(nameEntry, new Pair("address", hostAddress)));
                            }
                        }
                    }
                }
            }
        }
        return list;
    }

    // SHA-256 fingerprints of the package's signing certificates, as strings
    public static Set signingCertificateDigests(PackageInfo info) throws NoSuchAlgorithmException {
        Signature[] signers;
        // On API 28+ a package with several signers reports its current content signers, while a
        // single-signer package reports its whole certificate history, so a rotated key can give
        // more than one digest.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            SigningInfo signingInfo = info.signingInfo;
            if (signingInfo == null) {
                return EmptySet.INSTANCE;
            }
            if (signingInfo.hasMultipleSigners()) {
                signers = signingInfo.getApkContentsSigners();
            } else {
                signers = signingInfo.getSigningCertificateHistory();
            }
        } else {
            // Before API 28 the legacy signatures array is read; a null array becomes an empty
            // set.
            signers = info.signatures;
            if (signers == null) {
                signers = new Signature[0];
            }
        }
        ArrayList list = new ArrayList<>(signers.length);
        for (Signature signature : signers) {
            // Each certificate is hashed with a new SHA-256 digest, each byte is rendered by
            // HexByteFormatter, and the results are joined with no separator; a limit of -1 means
            // no truncation.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray());
            list.add(ArraysKt.joinToString(digest, "", "", "", -1, "...", new HexByteFormatter()));
        }
        // Converting to a set drops duplicates and makes the later comparison ignore order.
        return CollectionsKt.toSet(list);
    }

    @Override
    public final void configureChannels() {
        // Both channels use the same handler class, and its int argument (0 or 1) picks the
        // behaviour for each channel name.
        setMethodCallHandler(this.printerChannel, new PrinterChannelHandler(this, 0));
        setMethodCallHandler(this.appUpdateChannel, new PrinterChannelHandler(this, 1));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideSystemUi();
    }

    @Override
    public final void onResume() {
        super.onResume();
        hideSystemUi();
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            hideSystemUi();
        }
    }

    @Override
    public final void onDestroy() {
        // Takes a snapshot of the ids first, because closeSocket removes entries from the map;
        // only sockets present at this moment are closed.
        Collection<String> keys = this.socketsById.keySet();
        Intrinsics.checkNotNullExpressionValue(keys, "<get-keys>(...)");
        List<String> socketIds = CollectionsKt.toList(keys);
        for (String socketId : socketIds) {
            closeSocket(socketId);
        }
        super.onDestroy();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Intrinsics.checkNotNullParameter(permissions, "permissions");
        Intrinsics.checkNotNullParameter(grantResults, "grantResults");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result, as when the request is cancelled, counts as denied. Any entry other
        // than PERMISSION_GRANTED also denies.
        boolean granted = grantResults.length != 0;
        // Example: grantResults [GRANTED, DENIED] stops at the second entry with granted false.
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }
        // Each request code completes only its own callback. Clearing it afterwards means a
        // repeated result cannot complete the same callback twice. Unknown codes are ignored.
        if (requestCode == this.printerPermissionRequestCode) {
            ResultCallback result = this.printerPermissionCallback;
            if (result != null) {
                result.complete(granted);
            }
            this.printerPermissionCallback = null;
        } else if (requestCode == this.updatePermissionRequestCode) {
            ResultCallback result2 = this.updatePermissionCallback;
            if (result2 != null) {
                result2.complete(granted);
            }
            this.updatePermissionCallback = null;
        }
    }

    // Keep the screen on and use immersive full-screen mode
    public final void hideSystemUi() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(5894);
    }

    /**
     * Does nothing for an empty or unknown id, so calling it twice is harmless. The entry is
     * removed before closing, so the id is gone even if close throws, and close errors are
     * swallowed.
     */
    public final void closeSocket(String id) {
        if (id.length() == 0) {
            return;
        }
        BluetoothSocket socket = this.socketsById.remove(id);
        if (socket == null) {
            return;
        }
        try {
            socket.close();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Checks run in this order: a regular file with an .apk suffix, a location inside the cache
     * directory, a readable archive, the same package name, a version equal to the expected one, a
     * version newer than the installed one, and matching signer sets. The first check that fails
     * returns its failure map; passing them all starts the installer. Path errors during URI
     * building are thrown instead of being returned as maps.
     */
    public final Map openUpdateApk(String apkPath, long expectedVersionCode)
            throws PackageManager.NameNotFoundException, IOException, NoSuchAlgorithmException {
        // Canonical paths resolve symlinks and "..", so a path such as cache/../x.apk is judged by
        // where it really points.
        File apkFile = new File(apkPath).getCanonicalFile();
        File cacheDir = getCacheDir().getCanonicalFile();
        if (apkFile.isFile()) {
            String name = apkFile.getName();
            // This suffix check ignores case, so "Update.APK" passes. A name shorter than four
            // characters gives a negative offset, which fails the match and falls through to the
            // "missing" result.
            if (name.regionMatches(true, name.length() - 4, ".apk", 0, 4)) {
                String path = apkFile.getPath();
                // Adding the separator stops a sibling directory such as "cache2" from matching
                // the prefix "cache".
                if (!StringsKt.startsWith(path, cacheDir.getPath() + File.separator, false)) {
                    return updateFailure("INCOMPATIBLE_PACKAGE", "The APK is outside app storage");
                }
                int sdkInt = Build.VERSION.SDK_INT;
                // GET_SIGNING_CERTIFICATES on API 28+, GET_SIGNATURES before
                int flags = sdkInt >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
                PackageInfo archiveInfo = getPackageManager().getPackageArchiveInfo(apkFile.getPath(), flags);
                if (archiveInfo == null) {
                    return updateFailure("INCOMPATIBLE_PACKAGE", "Android cannot read this APK");
                }
                if (!Intrinsics.areEqual(archiveInfo.packageName, getPackageName())) {
                    return updateFailure("PACKAGE_NAME_MISMATCH", "The APK belongs to another app");
                }
                long archiveVersionCode;
                if (sdkInt >= Build.VERSION_CODES.P) {
                    archiveVersionCode = archiveInfo.getLongVersionCode();
                } else {
                    archiveVersionCode = archiveInfo.versionCode;
                }
                // expectedVersionCode must be positive and equal the archive's code; for example,
                // expected 0 or a mismatch such as 42 vs 43 returns the version-mismatch failure
                // below.
                if (expectedVersionCode > 0L && archiveVersionCode == expectedVersionCode) {
                    PackageInfo installedInfo = getPackageManager().getPackageInfo(getPackageName(), flags);
                    long installedVersionCode = sdkInt >= Build.VERSION_CODES.P ? installedInfo.getLongVersionCode() : installedInfo.versionCode;
                    // The archive must be strictly newer: installed 41 with archive 41 fails, and
                    // archive 42 passes.
                    if (archiveVersionCode <= installedVersionCode) {
                        return updateFailure("VERSION_MISMATCH", "The APK is not newer than the installed app");
                    }
                    Set archiveSigners = signingCertificateDigests(archiveInfo);
                    Set installedSigners = signingCertificateDigests(installedInfo);
                    // Both signer sets must be non-empty and equal, so an APK with no readable
                    // certificates is rejected even if the installed app also has none.
                    if (!archiveSigners.isEmpty() && !installedSigners.isEmpty() && archiveSigners.equals(installedSigners)) {
                        // Build a content:// URI for the APK under the closest configured FileProvider root
                        PathStrategy pathStrategy = FileProvider.getPathStrategy(this, getPackageName() + ".update_files");
                        String canonicalPath;
                        try {
                            canonicalPath = apkFile.getCanonicalPath();
                        } catch (IOException e) {
                            // Here an IOException becomes an IllegalArgumentException that
                            // propagates to the caller.
                            throw new IllegalArgumentException("Failed to resolve canonical path for " + apkFile);
                        }
                        Map.Entry bestRoot = null;
                        // The longest matching root wins. Example: with roots .../cache and
                        // .../cache/updates, the file .../cache/updates/a.apk maps to the updates
                        // root.
                        for (Map.Entry root : (Set<Map.Entry>) pathStrategy.roots.entrySet()) {
                            String candidatePath = ((File) root.getValue()).getPath();
                            if (FileProvider.removeTrailingSlash(canonicalPath).startsWith(FileProvider.removeTrailingSlash(candidatePath) + "/")
                                    && (bestRoot == null || candidatePath.length() > ((File) bestRoot.getValue()).getPath().length())) {
                                bestRoot = root;
                            }
                        }
                        if (bestRoot == null) {
                            throw new IllegalArgumentException("Failed to find configured root that contains " + canonicalPath);
                        }
                        String rootPath = ((File) bestRoot.getValue()).getPath();
                        // Removes the root path and the separator after it, unless the root
                        // already ends with "/"; root /c/updates and file /c/updates/a.apk give
                        // "a.apk".
                        String relativePath = rootPath.endsWith("/") ? canonicalPath.substring(rootPath.length())
                                : canonicalPath.substring(rootPath.length() + 1);
                        // The root name is fully encoded, while the relative path keeps its "/"
                        // characters unescaped.
                        String encodedPath = Uri.encode((String) bestRoot.getKey()) + "/" + Uri.encode(relativePath, "/");
                        Uri uri = new Uri.Builder().scheme("content").authority(pathStrategy.authority).encodedPath(encodedPath).build();
                        Intent intent = new Intent("android.intent.action.VIEW");
                        intent.setDataAndType(uri, "application/vnd.android.package-archive");
                        // The read grant lets the installer open the content URI, and NEW_TASK
                        // starts it as a separate task.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        return MapsKt.mapOf(
                                new Pair("opened", Boolean.TRUE),
                                new Pair("errorCode", ""),
                                new Pair("message", ""));
                    }
                    return updateFailure("SIGNATURE_MISMATCH", "The APK signing certificate does not match");
                }
                return updateFailure("VERSION_MISMATCH", "The APK version does not match the update");
            }
        }
        // Reached when the path is not a regular file or its name lacks the .apk suffix.
        return updateFailure("INCOMPATIBLE_PACKAGE", "The downloaded APK is missing");
    }

    /**
     * Opens a blocking RFCOMM connection to the given address and returns a new random id under
     * which the connected socket is stored. If the adapter is missing or disabled, it throws
     * IllegalStateException; if the permission is missing, it throws SecurityException.
     */
    public final String connectBluetoothDevice(String address) throws IOException {
        Object systemService = getSystemService("bluetooth");
        BluetoothAdapter adapter = null;
        BluetoothManager manager = systemService instanceof BluetoothManager ? (BluetoothManager) systemService : null;
        if (manager != null) {
            adapter = manager.getAdapter();
        }
        if (adapter == null) {
            throw new IllegalStateException("Bluetooth is not available on this device");
        }
        if (!adapter.isEnabled()) {
            throw new IllegalStateException("Bluetooth is disabled");
        }
        // BLUETOOTH_CONNECT is checked only on API 31+; earlier versions skip this check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && checkSelfPermission("android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Bluetooth permission is required");
        }
        BluetoothDevice device = adapter.getRemoteDevice(address);
        Intrinsics.checkNotNullExpressionValue(device, "getRemoteDevice(...)");
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(this.serialPortUuid);
        try {
            // If connect or the map insert fails, the socket is closed and the original error is
            // rethrown, so only connected sockets enter the map.
            socket.connect();
            String id = UUID.randomUUID().toString();
            Intrinsics.checkNotNullExpressionValue(id, "toString(...)");
            this.socketsById.put(id, socket);
            return id;
        } catch (Throwable e) {
            try {
                socket.close();
            } catch (Throwable ignored) {
            }
            throw e;
        }
    }

    /**
     * Unlike connectBluetoothDevice, a missing or disabled adapter gives an empty list here, but a
     * missing permission still throws.
     */
    public final List listBondedDevices() {
        Object systemService = getSystemService("bluetooth");
        BluetoothAdapter adapter = null;
        BluetoothManager manager = systemService instanceof BluetoothManager ? (BluetoothManager) systemService : null;
        if (manager != null) {
            adapter = manager.getAdapter();
        }
        if (adapter == null || !adapter.isEnabled()) {
            return EmptyList.INSTANCE;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && checkSelfPermission("android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Bluetooth permission is required");
        }
        Collection<BluetoothDevice> devices = adapter.getBondedDevices();
        Intrinsics.checkNotNullExpressionValue(devices, "getBondedDevices(...)");
        DeviceComparator comparator = new DeviceComparator(1);
        Iterable sortedDevices;
        // With zero or one device the collection is only copied; larger collections are sorted in
        // an array using DeviceComparator(1).
        if (devices.size() <= 1) {
            sortedDevices = CollectionsKt.toList(devices);
        } else {
            Object[] array = devices.toArray(new Object[0]);
            if (array.length > 1) {
                Arrays.sort(array, comparator);
            }
            sortedDevices = Arrays.asList(array);
        }
        ArrayList list = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(sortedDevices, 10));
        for (BluetoothDevice device : (Iterable<BluetoothDevice>) sortedDevices) {
            String name = device.getName();
            // A null device name becomes "Bluetooth printer"; names are trimmed, and every entry
            // reports reachable as true.
            if (name == null) {
                name = "Bluetooth printer";
            }
            list.add(MapsKt.mapOf(
                    new Pair("name", StringsKt.trim(name).toString()),
                    new Pair("address", device.getAddress()),
                    new Pair("reachable", Boolean.TRUE)));
        }
        return list;
    }
}

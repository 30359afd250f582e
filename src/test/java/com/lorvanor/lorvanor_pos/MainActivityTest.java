/*
 * Drives MainActivity through invokeMethod on its printer and app-update channels, as the Dart
 * side would, with Robolectric shadows acting as Bluetooth, permissions, the package manager and
 * the window. Each test starts from a freshly set-up activity. It sends a MethodCall built by call
 * from alternating keys and values, then inspects the callbacks gathered in a Reply. Bluetooth
 * tests first enable the adapter and grant BLUETOOTH_CONNECT, and read what the printer received
 * from the shadow socket's output sink. Install tests register archive info for APK files in the
 * cache dir before asking for an install.
 */
package com.lorvanor.lorvanor_pos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import N0.ResultCallback;

import O0.MethodCall;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Channel names as passed to invokeMethod; each channel answers only its own methods.
     */
    static final String PRINTER = "lorvanor_pos/printer";
    static final String UPDATE = "lorvanor_pos/app_update";
    /**
     * The printer address that calls pass and that printerSocket looks up.
     */
    static final String ADDRESS = "00:11:22:33:44:55";

    ActivityController<MainActivity> controller;
    MainActivity activity;
    BluetoothAdapter adapter;

    /** What the Dart side gets back for one call. */
    static final class Reply implements ResultCallback {
        /**
         * Every callback is kept in arrival order, so a test can tell no reply, one reply and
         * several replies apart.
         */
        final List<Object> replies = new ArrayList<>();

        @Override
        public void error(String code, String message, Object details) {
            replies.add("error " + code + ": " + message);
        }

        @Override
        public void notImplemented() {
            replies.add("not implemented");
        }

        @Override
        public void complete(Object value) {
            replies.add(value);
        }

        /**
         * Fails unless exactly one callback arrived, which catches both a call still waiting and a
         * call answered twice.
         */
        Object only() {
            assertEquals(1, replies.size());
            return replies.get(0);
        }
    }

    @Before
    public void launch() {
        // setup() takes the activity through create, start and resume, so the work in its onCreate
        // and onResume has already run.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
    }

    /**
     * Arguments come as alternating key and value: call(PRINTER, "x", "address", ADDRESS) sends
     * {address=ADDRESS}. An odd count throws ArrayIndexOutOfBoundsException.
     */
    Reply call(String channel, String method, Object... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        Reply reply = new Reply();
        activity.invokeMethod(channel, new MethodCall(method, arguments), reply);
        return reply;
    }

    /**
     * Bluetooth work needs both: a disabled adapter and a missing permission each give their own
     * error.
     */
    void bluetoothReady() {
        shadowOf(adapter).setEnabled(true);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    }

    BluetoothSocket printerSocket() throws IOException {
        // Relies on Robolectric's device shadow handing out one shared socket, so this is the
        // socket the activity connected and wrote on.
        return adapter.getRemoteDevice(ADDRESS).createRfcommSocketToServiceRecord(activity.serialPortUuid);
    }

    static byte[] received(BluetoothSocket socket) throws IOException {
        // Reads only what is already available, so an empty sink gives an empty array instead of
        // blocking.
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        byte[] bytes = new byte[sink.available()];
        sink.read(bytes);
        return bytes;
    }

    BluetoothDevice paired(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    @Test
    public void prepareBluetoothAccessAsksThenAnswersWithTheUsersAnswer() {
        // The first call gets no reply yet; it stays open until the permission answer arrives.
        Reply first = call(PRINTER, "prepareBluetoothAccess");
        assertTrue(first.replies.isEmpty());
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // A second call while the request is open is refused at once rather than queued.
        assertEquals("error BLUETOOTH_PERMISSION_PENDING: A Bluetooth permission request is already open",
                call(PRINTER, "prepareBluetoothAccess").only());

        // Request code 9100 with a granted result completes the waiting first call with true.
        activity.onRequestPermissionsResult(9100, new String[] {Manifest.permission.BLUETOOTH_CONNECT}, new int[] {0});
        assertEquals(true, first.only());
        // Once the permission is held, the call answers true at once with no new request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertEquals(true, call(PRINTER, "prepareBluetoothAccess").only());
    }

    @Test
    public void aPermissionAnswerIsDeliveredOnceAndAnEmptyOneDenies() {
        Reply reply = call(PRINTER, "prepareBluetoothAccess");
        // A result for another request code is ignored and leaves the call waiting.
        activity.onRequestPermissionsResult(9101, new String[0], new int[] {0});
        assertTrue(reply.replies.isEmpty());
        // An empty result for 9100 counts as denial. The later granted result then finds nothing
        // waiting, so only the false reply arrives.
        activity.onRequestPermissionsResult(9100, new String[0], new int[0]);
        activity.onRequestPermissionsResult(9100, new String[] {Manifest.permission.BLUETOOTH_CONNECT}, new int[] {0});
        assertEquals(false, reply.only());
    }

    @Test
    public void pairedBluetoothPrintersListsBondedDevices() {
        bluetoothReady();
        shadowOf(adapter).setBondedDevices(Collections.singleton(paired(ADDRESS, "POS-80")));
        Map<String, Object> printer = new HashMap<>();
        printer.put("name", "POS-80");
        printer.put("address", ADDRESS);
        printer.put("reachable", true);
        assertEquals(List.of(printer), call(PRINTER, "pairedBluetoothPrinters").only());
    }

    @Test
    public void pairedPrintersAreOrderedByNameThenAddressAndUnnamedOnesLabelled() {
        bluetoothReady();
        // Devices are given in reverse order, so the listed order must come from sorting. The
        // unnamed device sorts as an empty name and comes first under the label Bluetooth printer.
        // alpha and Alpha tie on name and are split by address, :01 before :03. The trailing space
        // in "beta " is gone from the listing.
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(Arrays.asList(
                paired("00:00:00:00:00:04", "beta "), paired("00:00:00:00:00:03", "Alpha"),
                paired("00:00:00:00:00:02", null), paired("00:00:00:00:00:01", "alpha"))));
        List<String> listed = new ArrayList<>();
        for (Object printer : (List<?>) call(PRINTER, "pairedBluetoothPrinters").only()) {
            listed.add(((Map<?, ?>) printer).get("name") + "@" + ((Map<?, ?>) printer).get("address"));
        }
        assertEquals(List.of("Bluetooth printer@00:00:00:00:00:02", "alpha@00:00:00:00:00:01",
                "Alpha@00:00:00:00:00:03", "beta@00:00:00:00:00:04"), listed);
    }

    @Test
    public void pairedPrintersAreEmptyWhenBluetoothIsOffAndRefusedWithoutPermission() {
        // Robolectric's adapter starts disabled. With Bluetooth off the list is empty even without
        // permission; only once Bluetooth is on does the missing permission become an error.
        assertEquals(List.of(), call(PRINTER, "pairedBluetoothPrinters").only());
        shadowOf(adapter).setEnabled(true);
        assertEquals("error BLUETOOTH_PERMISSION_MISSING: Bluetooth permission is required. Please allow Nearby "
                + "devices for Sample Register.", call(PRINTER, "pairedBluetoothPrinters").only());
    }

    @Test
    public void prepareLocalNetworkAccessIsGrantedBelowTarget37() {
        assertEquals(true, call(PRINTER, "prepareLocalNetworkAccess").only());
    }

    @Test
    public void localIpv4AddressesListsTheUpNonLoopbackInterfaces() throws Exception {
        List<Map<String, String>> expected = new ArrayList<>();
        // Expected values come from the machine's own interfaces with the same filter (up, not
        // loopback, IPv4) in enumeration order, so the test holds on any host.
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (var address : Collections.list(networkInterface.getInetAddresses())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback() && address instanceof Inet4Address) {
                    expected.add(Map.of("name", networkInterface.getName(), "address", address.getHostAddress()));
                }
            }
        }
        assertEquals(expected, call(PRINTER, "localIpv4Addresses").only());
    }

    @Test
    public void printBluetoothEscPosSendsTheBytesAndCloses() throws IOException {
        bluetoothReady();
        byte[] bytes = {0x1b, 0x40, 'H', 'i', '\n'};
        // The address is padded with spaces, so the call must trim it. A successful print replies
        // null.
        assertNull(call(PRINTER, "printBluetoothEscPos", "address", " " + ADDRESS + " ", "bytes", bytes,
                "timeoutMs", 5000).only());
        assertArrayEquals(bytes, received(printerSocket()));
        // A one-shot print closes its connection and leaves no session registered.
        assertFalse(printerSocket().isConnected());
        assertTrue(activity.socketsById.isEmpty());
    }

    @Test
    public void aSessionIsOpenedWrittenAndClosed() throws IOException {
        bluetoothReady();
        // Opening returns a session id string and leaves the socket connected until the session is
        // closed.
        String sessionId = (String) call(PRINTER, "openBluetoothEscPosSession", "address", ADDRESS).only();
        assertTrue(printerSocket().isConnected());
        byte[] bytes = {0x1d, 0x56, 0x00};
        assertNull(call(PRINTER, "writeBluetoothEscPosSession", "sessionId", sessionId, "bytes", bytes).only());
        assertArrayEquals(bytes, received(printerSocket()));
        assertNull(call(PRINTER, "closeBluetoothEscPosSession", "sessionId", sessionId).only());
        assertFalse(printerSocket().isConnected());
        // Closing a session that is already closed still succeeds with null.
        assertNull(call(PRINTER, "closeBluetoothEscPosSession", "sessionId", sessionId).only());
    }

    @Test
    public void printerCallsRefuseBadArgumentsAndReportFailures() throws IOException {
        byte[] bytes = {1};
        // Checks run in order: a disabled adapter is reported before the missing permission, and
        // both before any argument is examined.
        assertEquals("error BLUETOOTH_CONNECT_FAILED: Bluetooth is disabled",
                call(PRINTER, "openBluetoothEscPosSession", "address", ADDRESS).only());
        shadowOf(adapter).setEnabled(true);
        assertEquals("error BLUETOOTH_PERMISSION_MISSING: Bluetooth permission is required. Please allow Nearby "
                + "devices for Sample Register.", call(PRINTER, "printBluetoothEscPos", "address", ADDRESS,
                "bytes", bytes).only());
        bluetoothReady();
        // An empty byte array counts as an empty payload even with a valid address.
        assertEquals("error INVALID_ARGUMENT: Bluetooth printer address or payload is empty",
                call(PRINTER, "printBluetoothEscPos", "address", ADDRESS, "bytes", new byte[0]).only());
        assertEquals("error INVALID_ARGUMENT: Bluetooth printer address is empty",
                call(PRINTER, "openBluetoothEscPosSession", "address", "  ").only());
        assertEquals("error INVALID_ARGUMENT: Bluetooth printer session or payload is empty",
                call(PRINTER, "writeBluetoothEscPosSession", "bytes", bytes).only());
        // An unknown session id is reported as expired rather than as an invalid argument.
        assertEquals("error BLUETOOTH_WRITE_FAILED: Bluetooth printer session has expired",
                call(PRINTER, "writeBluetoothEscPosSession", "sessionId", "gone", "bytes", bytes).only());

        BluetoothSocket unreachable = printerSocket();
        // The shared socket is made to fail on connect, so the activity's next connect throws this
        // exception and its message reaches the reply.
        shadowOf(unreachable).setConnectException(new IOException("read failed"));
        unreachable.close();
        assertEquals("error BLUETOOTH_PRINT_FAILED: read failed",
                call(PRINTER, "printBluetoothEscPos", "address", ADDRESS, "bytes", bytes).only());
        assertTrue(activity.socketsById.isEmpty());
    }

    @Test
    public void otherMethodsAreNotImplementedOnEitherChannel() {
        // Each channel dispatches only its own method names, so a known method on the wrong
        // channel is not implemented.
        assertEquals("not implemented", call(PRINTER, "installApk").only());
        assertEquals("not implemented", call(UPDATE, "localIpv4Addresses").only());
    }

    @Test
    public void canInstallPackagesAsksThePackageManager() {
        // Robolectric's package manager starts without permission to request installs.
        assertEquals(false, call(UPDATE, "canInstallPackages").only());
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals(true, call(UPDATE, "canInstallPackages").only());
    }

    @Test
    public void openInstallPermissionSettingsOpensTheAppsScreen() {
        assertEquals(true, call(UPDATE, "openInstallPermissionSettings").only());
        // The settings screen is launched with the app's own package: URI.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.getAction());
        assertEquals(Uri.parse("package:com.lorvanor.lorvanor_pos"), started.getData());
    }

    /**
     * Makes an empty file under the cache dir and registers archive info for its path, so the
     * package manager reports the given package, version and signer for that file.
     */
    File apk(String name, String packageName, long versionCode, String signer) throws IOException {
        // The canonical path is both the key the archive info is registered under and the path
        // sent to installApk.
        File file = new File(activity.getCacheDir(), name).getCanonicalFile();
        file.getParentFile().mkdirs();
        file.createNewFile();
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.setLongVersionCode(versionCode);
        info.signingInfo = signedBy(signer);
        shadowOf(activity.getPackageManager()).setPackageArchiveInfo(file.getPath(), info);
        return file;
    }

    static SigningInfo signedBy(String signer) {
        // Signatures are built from the signer string's bytes, so two SigningInfo objects made
        // from the same string carry equal signatures.
        SigningInfo signingInfo = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(signingInfo).setSignatures(new Signature[] {new Signature(signer.getBytes())});
        return signingInfo;
    }

    Object installApk(File file, long expected) {
        return call(UPDATE, "installApk", "path", file.getPath(), "expectedBuildNumber", expected).only();
    }

    @Test
    public void installApkOpensTheInstallerWithAContentUri() throws IOException {
        // The installed app is marked as signed by release key, the certificate that the APKs
        // below are compared with.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signingInfo =
                signedBy("release key");
        // A subdirectory and a space in the name check how the content URI path is built and
        // encoded.
        File file = apk("updates/pos 2.apk", activity.getPackageName(), 2, "release key");
        assertEquals(Map.of("opened", true, "errorCode", "", "message", ""), installApk(file, 2));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // The file's path relative to the cache dir follows the update_files segment, with the
        // space encoded as %20.
        assertEquals("content://com.lorvanor.lorvanor_pos.update_files/update_files/updates/pos%202.apk",
                started.getData().toString());
        assertEquals("application/vnd.android.package-archive", started.getType());
        // The flags must be exactly these two: read access to the URI and a new task.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
    }

    @Test
    public void installApkRefusesWhatItMustNotOpen() throws IOException {
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signingInfo =
                signedBy("release key");
        String app = activity.getPackageName();
        // This directory's path begins with the cache dir's path as a string but lies outside the
        // cache dir, so it must be refused as outside app storage.
        File sibling = new File(activity.getCacheDir().getCanonicalPath() + "2", "a.apk");
        sibling.getParentFile().mkdirs();
        sibling.createNewFile();
        // An existing file with no archive info registered, which the package manager cannot
        // parse.
        File unreadable = new File(activity.getCacheDir(), "plain.apk");
        unreadable.createNewFile();
        assertEquals("INCOMPATIBLE_PACKAGE The APK is outside app storage", failure(installApk(sibling, 2)));
        assertEquals("INCOMPATIBLE_PACKAGE The downloaded APK is missing",
                failure(installApk(new File(activity.getCacheDir(), "none.apk"), 2)));
        assertEquals("INCOMPATIBLE_PACKAGE Android cannot read this APK", failure(installApk(unreadable, 2)));
        assertEquals("PACKAGE_NAME_MISMATCH The APK belongs to another app",
                failure(installApk(apk("other.apk", "com.example.other", 2, "release key"), 2)));
        // Build 3 differs from the expected 2 and is refused even though package and signer match.
        assertEquals("VERSION_MISMATCH The APK version does not match the update",
                failure(installApk(apk("v3.apk", app, 3, "release key"), 2)));
        // Build 1 matches the expected 1 but is still refused as not newer than the installed app.
        assertEquals("VERSION_MISMATCH The APK is not newer than the installed app",
                failure(installApk(apk("v1.apk", app, 1, "release key"), 1)));
        // Package and build match; only the signer differs.
        assertEquals("SIGNATURE_MISMATCH The APK signing certificate does not match",
                failure(installApk(apk("v2.apk", app, 2, "other key"), 2)));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    static String failure(Object reply) {
        // Asserts that the reply is a refusal, then joins its error code and message for
        // comparison.
        Map<?, ?> map = (Map<?, ?>) reply;
        assertEquals(false, map.get("opened"));
        return map.get("errorCode") + " " + map.get("message");
    }

    @Test
    public void theScreenStaysOnInImmersiveModeOnCreateResumeAndFocus() {
        // onCreate has already applied the immersive state. Each later step clears it first, so
        // the checks show that resume and regaining focus each reapply it.
        assertImmersive();
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        activity.getWindow().getDecorView().setSystemUiVisibility(0);
        controller.pause().resume();
        assertImmersive();
        activity.getWindow().getDecorView().setSystemUiVisibility(0);
        activity.onWindowFocusChanged(true);
        assertImmersive();
    }

    void assertImmersive() {
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // The exact system UI visibility value the activity sets; any other combination fails.
        assertEquals(5894, activity.getWindow().getDecorView().getSystemUiVisibility());
    }

    @Test
    public void onDestroyClosesEveryOpenSession() throws IOException {
        bluetoothReady();
        call(PRINTER, "openBluetoothEscPosSession", "address", ADDRESS);
        // Destroying the activity closes the open session's socket and empties socketsById, with
        // no close call from Dart.
        controller.pause().stop().destroy();
        assertTrue(activity.socketsById.isEmpty());
        assertFalse(printerSocket().isConnected());
    }
}

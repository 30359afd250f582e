/*
 * Runs MainActivity under Robolectric as a scripted session. Each line that is not blank and does
 * not start with # either sends a Dart call through invokeMethod or changes the shadowed phone.
 * After each such line, the bytes every piped printer socket received and every activity started
 * are printed. A call with an address first sets the next Bluetooth socket, shared through the
 * device shadow's static field, to pipe its output here or to fail on connect.
 */
import static org.robolectric.Shadows.shadowOf;

import N0.ResultCallback;

import O0.MethodCall;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.view.Window;
import android.view.WindowManager;

import com.lorvanor.lorvanor_pos.MainActivity;

import java.io.File;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the app's host: the Flutter engine and the app's Dart code, neither of which is in
 * this project. Robolectric plays the phone and launches MainActivity; the Dart side's calls and
 * what happens on the phone come from the file named by -Dcalls, one line each (README.md).
 */
@RunWith(RobolectricTestRunner.class)
public class DartHost {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    BluetoothAdapter adapter;
    final Set<BluetoothDevice> bonded = new HashSet<>();
    final Set<String> unreachable = new HashSet<>();
    /** What each printer connection received, by the printer's address. */
    final Map<PipedInputStream, String> printers = new LinkedHashMap<>();
    String session = "";

    /** The reply that one Dart call gets, printed when it comes. */
    final class Reply implements ResultCallback {
        final String method;
        boolean answered;

        Reply(String method) {
            this.method = method;
        }

        void print(String reply) {
            answered = true;
            System.out.println(method + " -> " + reply);
        }

        @Override
        public void error(String code, String message, Object details) {
            print("error " + code + ": " + message);
        }

        @Override
        public void notImplemented() {
            print("not implemented");
        }

        @Override
        public void complete(Object value) {
            if (method.equals("openBluetoothEscPosSession")) {
                session = (String) value;
            }
            print("success " + value);
        }
    }

    @Test
    public void run() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
        Window window = activity.getWindow();
        System.out.println("screen keepScreenOn="
                + ((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0)
                + " systemUiVisibility=" + window.getDecorView().getSystemUiVisibility());
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) {
                run(line);
                printWhatHappened();
            }
        }
    }

    void run(String line) throws Exception {
        String[] words = line.split("\\s+", 5);
        switch (words[0]) {
            case "call": {
                String[] call = line.split("\\s+", 4);
                Map<String, Object> arguments = call.length > 3 ? arguments(call[3]) : null;
                if (arguments != null && arguments.get("address") instanceof String) {
                    connectNextTo(((String) arguments.get("address")).trim());
                }
                Reply reply = new Reply(call[2]);
                activity.invokeMethod(call[1], new MethodCall(call[2], arguments), reply);
                if (!reply.answered) {
                    System.out.println(call[2] + " -> waiting");
                }
                break;
            }
            case "bluetooth":
                shadowOf(adapter).setEnabled(words[1].equals("on"));
                break;
            case "pair": {
                String[] pair = line.split("\\s+", 3);
                BluetoothDevice device = adapter.getRemoteDevice(pair[1]);
                shadowOf(device).setName(pair.length > 2 ? pair[2] : null);
                bonded.add(device);
                shadowOf(adapter).setBondedDevices(bonded);
                break;
            }
            case "grant":
                shadowOf(activity.getApplication()).grantPermissions(words[1]);
                break;
            case "answer": {
                ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                boolean granted = words[1].equals("granted");
                if (granted) {
                    shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
                }
                int[] results = new int[request.requestedPermissions.length];
                Arrays.fill(results, granted ? 0 : -1);
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                break;
            }
            case "unreachable":
                unreachable.add(words[1]);
                break;
            case "installs":
                shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(words[1].equals("allowed"));
                break;
            case "signer":
                shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                        .signingInfo = signedBy(line.split("\\s+", 2)[1]);
                break;
            case "apk": {
                File apk = new File(activity.getCacheDir(), words[1]).getCanonicalFile();
                apk.getParentFile().mkdirs();
                Files.write(apk.toPath(), words[1].getBytes(StandardCharsets.UTF_8));
                PackageInfo info = new PackageInfo();
                info.packageName = words[2];
                info.setLongVersionCode(Long.parseLong(words[3]));
                info.signingInfo = signedBy(words[4]);
                shadowOf(activity.getPackageManager()).setPackageArchiveInfo(apk.getPath(), info);
                break;
            }
            case "destroy":
                controller.pause().stop().destroy();
                break;
            default:
                throw new IllegalArgumentException("Unknown line: " + line);
        }
    }

    /** The arguments map of a Dart call: a list of numbers arrives as bytes, as a Uint8List does. */
    Map<String, Object> arguments(String json) throws JSONException {
        JSONObject object = new JSONObject(json.replace("{cache}", activity.getCacheDir().getPath())
                .replace("{session}", session));
        Map<String, Object> arguments = new HashMap<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = object.get(key);
            // Every JSON array becomes a byte array, so any list argument reaches the activity as
            // byte[]. Flutter, by contrast, turns only a Uint8List into byte[] and passes other
            // lists as lists.
            if (value instanceof JSONArray) {
                JSONArray numbers = (JSONArray) value;
                byte[] bytes = new byte[numbers.length()];
                for (int i = 0; i < bytes.length; i++) {
                    bytes[i] = (byte) numbers.getInt(i);
                }
                value = bytes;
            }
            arguments.put(key, value == JSONObject.NULL ? null : value);
        }
        return arguments;
    }

    /** The phone hands the next Bluetooth connection a socket of its own, to the printer at address. */
    void connectNextTo(String address) throws IOException {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        PipedInputStream received = new PipedInputStream(1 << 16);
        shadowOf(socket).setOutputStream(new PipedOutputStream(received));
        if (unreachable.remove(address)) {
            shadowOf(socket).setConnectException(new IOException("read failed, socket might closed or timeout"));
            socket.close();
        }
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", socket);
        printers.put(received, address);
    }

    static SigningInfo signedBy(String certificate) {
        SigningInfo signingInfo = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(signingInfo).setSignatures(new Signature[] {new Signature(certificate.getBytes(StandardCharsets.UTF_8))});
        return signingInfo;
    }

    void printWhatHappened() throws IOException {
        for (Map.Entry<PipedInputStream, String> printer : printers.entrySet()) {
            byte[] bytes = new byte[printer.getKey().available()];
            if (bytes.length > 0) {
                printer.getKey().read(bytes);
                System.out.println("printer " + printer.getValue() + " got " + HexFormat.ofDelimiter(" ").formatHex(bytes));
            }
        }
        for (Intent started = shadowOf(activity).getNextStartedActivity(); started != null;
                started = shadowOf(activity).getNextStartedActivity()) {
            System.out.println("started " + started.getAction() + " " + started.getData() + " " + started.getType());
        }
    }
}

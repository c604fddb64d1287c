/*
 * Scans for nearby Bluetooth devices, lists those whose names match a fixed filter, and opens an
 * RFCOMM client connection to the device picked through the Callback interface. Discovery results
 * arrive in the registered broadcast receiver, which fills the list shared with the RecyclerView
 * adapter. A picked device goes to a Client thread, which connects and then starts a Communication
 * thread. That thread reads incoming text into the message view, while send writes typed text out.
 * Worker threads post their UI updates through the main-thread handler, and findDevice and
 * makeBond close and interrupt any running threads before replacing them.
 */
package com.cymevan.newbluetooth;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import dmax.dialog.SpotsDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.UUID;

public class MainActivity extends AppCompatActivity implements Callback {
    /**
     * The adapter displays this same list instance, so adding here and calling
     * notifyDataSetChanged updates the screen; only findDevice empties it.
     */
    ArrayList<BluetoothDevice> list = new ArrayList<>();

    BluetoothAdapter bluetoothAdapter;

    RecyclerView recyclerView;
    RecyclerView.LayoutManager layoutManager;
    DevicelistAdapter devicelistAdapter;

    AlertDialog dialog;
    EditText message;
    LinearLayout low_layout;
    TextView device_name, messaseText;


    static final String name = "sampleUser";
    /**
     * Client builds its RFCOMM socket from this UUID, so the remote device must offer a service
     * under the same UUID for connect to succeed.
     */
    static UUID uid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    BluetoothSocket sendMessageSocket;

    /**
     * Created with the activity on the main thread, so runnables posted from the worker threads
     * run where views may be touched.
     */
    Handler handler = new Handler();
    /**
     * Set by Client once its socket connects, on the worker thread, and read by send and the
     * cleanup paths on the main thread.
     */
    Communication communication;
    /**
     * The thread connecting to the most recently picked device; it is replaced on each pick.
     */
    Client client;

    BroadcastReceiver devicelist = new BroadcastReceiver() {
        @Override

        public void onReceive(Context context, Intent intent) {
            // Each discovered device lands here; unnamed devices are skipped, and a device
            // reported again before the next findDevice is added again.
            if (intent.getAction() == BluetoothDevice.ACTION_FOUND) {
                BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);


                if (bluetoothDevice != null) {
                    if (bluetoothDevice.getName() != null) {
                        // Keeps devices named tracalaock in any letter case, or whose names begin
                        // with TL or WL_ with exact case.
                        if (bluetoothDevice.getName().equalsIgnoreCase("tracalaock")||bluetoothDevice.getName().startsWith("TL")||bluetoothDevice.getName().startsWith("WL_")) {
                            list.add(bluetoothDevice);
                            devicelistAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Client dismisses this dialog once a connection succeeds or fails.
        dialog = new SpotsDialog.Builder().setContext(this).setTheme(R.style.Custom).setMessage(" finding devices .... ").build();
        dialog.setCancelable(true);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // With Bluetooth off, asks the user to turn it on (request code 1); setup carries on
        // without waiting for the answer.
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBTIntent, 1);
        }

        low_layout = findViewById(R.id.low_layout);
        device_name = findViewById(R.id.device_name);

        recyclerView = findViewById(R.id.rec);
        messaseText = findViewById(R.id.messaseText);
        message = findViewById(R.id.message);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        devicelistAdapter = new DevicelistAdapter(list, this);
        recyclerView.setAdapter(devicelistAdapter);

        // The permission result is not awaited; the receiver is registered at once and stays
        // registered until onDestroy.
        checkForLocationPermission();
        registerReceiver(devicelist, new IntentFilter(BluetoothDevice.ACTION_FOUND));


    }




    /**
     * Hides the message area, stops any connect or communication thread, empties the list and
     * begins a new scan whose results arrive in devicelist.
     */
    public void findDevice(View view) {
        low_layout.setVisibility(View.GONE);

        if (bluetoothAdapter.isEnabled()) {
            if (client != null) {
                if (client.isAlive()) {
                    client.closeSocket();
                    client.interrupt();
                }
            }

            if (communication != null) {
                if (communication.isAlive()) {
                    communication.closeSocket();
                    communication.interrupt();
                }
            }

            Toast.makeText(this, "finding devices wait ...", Toast.LENGTH_LONG).show();
            list.clear();
            devicelistAdapter.notifyDataSetChanged();

            // A running scan is cancelled first, so each call begins a new scan.
            if (bluetoothAdapter.isDiscovering()) {
                bluetoothAdapter.cancelDiscovery();
            }
            bluetoothAdapter.startDiscovery();
        } else {
            // Only the enable request (code 2) is sent here; no scan starts, so the user must
            // press again once Bluetooth is on.
            Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBTIntent, 2);
        }
    }

    /**
     * Requests bonding and connects without waiting for the bond result; unlike makeBond, it only
     * interrupts the old client without closing its socket, and it leaves any Communication
     * running.
     */
    public void createBond(BluetoothDevice bluetoothDevice) {
        if (client != null) {
            if (client.isAlive()) {
                client.interrupt();
            }
        }

        bluetoothDevice.createBond();
        if (!TextUtils.isEmpty(bluetoothDevice.getName())) {
            device_name.setText(bluetoothDevice.getName());
        } else {
            device_name.setText("");
        }

        client = new Client(bluetoothDevice);
        client.start();
    }

    /**
     * Callback entry for a picked device: closes and interrupts any client and communication
     * threads, requests bonding, shows the device name (blank if none) and starts a new Client.
     */
    @Override
    public void makeBond(BluetoothDevice bluetoothDevice) {
        low_layout.setVisibility(View.GONE);
        if (client != null) {
            if (client.isAlive()) {
                client.closeSocket();
                client.interrupt();
            }
        }

        if (communication != null) {
            if (communication.isAlive()) {
                communication.closeSocket();
                communication.interrupt();
            }
        }

        // Bonding proceeds asynchronously; the Client below starts connecting right away.
        bluetoothDevice.createBond();
        if (!TextUtils.isEmpty(bluetoothDevice.getName())) {
            device_name.setText(bluetoothDevice.getName());
        } else {
            device_name.setText("");
        }

        client = new Client(bluetoothDevice);
        client.start();
    }

    /**
     * Returns true when the SDK is LOLLIPOP or lower or fine location is already granted;
     * otherwise sends the permission request (code 111) and returns false before the user answers.
     */
    public boolean checkForLocationPermission() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 111);
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Sends the trimmed text only when a Communication exists and the text is not blank; the field
     * is cleared only after a successful write, so failed text stays for another try.
     */
    public void send(View view) {
        if (communication != null && !TextUtils.isEmpty(message.getText().toString().trim())) {
            if (communication.write(message.getText().toString().trim())) {
                message.setText("");
            }
        }
    }




    /**
     * Connects to one device as an RFCOMM client on its own thread because connect blocks; on
     * success it hands the socket to a new Communication thread.
     */
    private class Client extends Thread {
        private BluetoothDevice bluetoothDevice;
        private BluetoothSocket bluetoothSocket;

        private Client(BluetoothDevice bluetoothDevice) {
            this.bluetoothDevice = bluetoothDevice;
            try {
                // If creating the socket fails, bluetoothSocket stays null and run reports it.
                bluetoothSocket = this.bluetoothDevice.createRfcommSocketToServiceRecord(uid);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            low_layout.setVisibility(View.GONE);
            Log.e("STATUS", "CLIENT-CONNECTING");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), "client connecting to server", Toast.LENGTH_LONG).show();
                }
            });
            // Discovery is cancelled before connecting because an ongoing scan slows the
            // connection.
            bluetoothAdapter.cancelDiscovery();
            try {
                if (bluetoothSocket == null) {
                    throw new IOException("socket could not be created");
                }
                // Blocks until connected or until it throws; closeSocket from another thread makes
                // it throw, ending this thread through the catch.
                bluetoothSocket.connect();
                if (bluetoothSocket.isConnected()) {
                    Log.e("STATUS", "CLIENT-CONNECTED");
                    dialog.dismiss();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            low_layout.setVisibility(View.VISIBLE);
                            Toast.makeText(getApplicationContext(), "client connected to server , ready to exchange messages", Toast.LENGTH_LONG).show();
                        }
                    });



                    // The socket is now shared: this Client keeps its reference, so closing the
                    // client also closes the communication's socket.
                    communication = new Communication(bluetoothSocket);
                    communication.start();
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Any connect failure, including one caused by closeSocket, dismisses the dialog
                // and shows the exception message.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });

                low_layout.setVisibility(View.GONE);
                Log.e("STATUS", "CLIENT-FAILED_CONNECTION");
            }
        }

        /**
         * Closes the socket, which also aborts a connect still in progress.
         */
        public void closeSocket() {
            if (bluetoothSocket != null) {
                try {
                    bluetoothSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Owns the streams of a connected socket; run reads incoming text on this thread, while write
     * is called directly from the main thread.
     */
    private class Communication extends Thread {
        private final InputStream is;
        private final OutputStream os;
        private final BluetoothSocket bluetoothSocket;

        /**
         * If getting either stream throws, that stream stays null.
         */
        private Communication(BluetoothSocket bluetoothSocket) {
            this.bluetoothSocket = bluetoothSocket;
            InputStream tempIS = null;
            OutputStream tempOS = null;
            try {
                tempIS = this.bluetoothSocket.getInputStream();
                tempOS = this.bluetoothSocket.getOutputStream();
            } catch (IOException e) {
                e.printStackTrace();
            }
            is = tempIS;
            os = tempOS;
        }

        @Override
        public void run() {
            byte[] buffer = new byte[1024];
            // Each read blocks and returns at most 1024 bytes, so a longer message can arrive in
            // pieces, each piece replacing the text shown.
            while (bluetoothSocket.isConnected()) {
                try {
                    int bytes = is.read(buffer);
                    // Decoded with the platform default charset, the same one write uses for
                    // encoding.
                    final String message = new String(buffer, 0, bytes);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "message received", Toast.LENGTH_LONG).show();
                            messaseText.setText(message);
                        }
                    });
                } catch (IOException e) {
                    // Closes the socket on the main thread after a read error, and the loop ends
                    // here.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "Your connection is lost try re-connecting..", Toast.LENGTH_LONG).show();
                            messaseText.setText("connection lost");
                            if (bluetoothSocket != null) {
                                try {
                                    bluetoothSocket.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });

                    e.printStackTrace();
                    break;
                }
            }
        }

        /**
         * Closes only while the socket reports connected; closing makes the pending read in run
         * throw, so the loop ends through its catch.
         */
        public void closeSocket() {
            if (bluetoothSocket != null && bluetoothSocket.isConnected()) {
                try {
                    bluetoothSocket.close();
                    if (is != null) {
                        is.close();
                    }

                    if (os != null) {
                        os.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Called from send on the main thread, where its toasts can show; returns false if the
         * stream write throws.
         */
        public boolean write(String message) {
            // Text of exactly 57 characters is rearranged by getCode before sending; any other
            // length is sent as typed.
            if (message.length() == 57) {
                message = getCode(message);
            }

            Toast.makeText(getApplicationContext(), "sending message", Toast.LENGTH_LONG).show();
            try {
                os.write(message.getBytes(Charset.defaultCharset()));
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), "message not sent", Toast.LENGTH_LONG).show();
                return false;
            }
        }
    }

    /**
     * Pending posts are removed first so no worker toast or view update runs after destruction;
     * sockets are closed before interrupting because interrupt alone does not unblock a blocked
     * connect or read.
     */
    @Override
    protected void onDestroy() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        if (communication != null) {
            if (communication.isAlive()) {
                communication.closeSocket();
                communication.interrupt();
            }
        }

        if (client != null) {
            if (client.isAlive()) {
                client.closeSocket();
                client.interrupt();
            }
        }

        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(devicelist);
        super.onDestroy();
    }

    /**
     * Builds chars 52–56, then 14–18, then 0–4, a comma, 6–13, a comma, then 20–51; characters 5
     * and 19 are dropped and two commas added, so a 57-character input gives a 57-character
     * result, and input shorter than 57 throws StringIndexOutOfBoundsException.
     */
    public static String getCode(String response) {
        return response.substring(52, 57) + response.substring(14, 19) + response.substring(0, 5) + "," + response.substring(6, 14) + "," + response.substring(20, 52);
    }

    /**
     * Cancels a running scan and does nothing when none is running.
     */
    public void stopDiscovery(View view) {
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
    }
}

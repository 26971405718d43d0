/*
 * Shows two lists whose lines are a device name, a newline and its address: the bonded devices,
 * filled once in onCreate, and the devices a scan finds, filled by a broadcast receiver. The scan
 * button starts discovery. The receiver adds each unbonded device found and restores the title
 * when discovery ends. Both lists share one click listener, which cuts the address off the end of
 * the tapped line, returns it as the result and finishes. The receiver registered in onCreate is
 * unregistered in onDestroy.
 */
package com.zaltatec.holdemclose.comm;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltatec.holdemclose.R;

import java.util.Set;

/**
 * Lists the paired devices and, after a scan, the other devices found nearby.
 * A tap on a device returns its address in {@link #EXTRA_DEVICE_ADDRESS}.
 */
public class BluetoothDeviceListActivity extends Activity {
    
    @SuppressWarnings("unused")
    private static final String LOG_TAG = BluetoothDeviceListActivity.class.getSimpleName();
    
    /** The result extra holding the address of the chosen device */
    public static final String EXTRA_DEVICE_ADDRESS = "device_address";
    
    // Length of a Bluetooth address such as 00:11:22:AA:BB:CC
    private static final int ADDRESS_LENGTH = 17;
    
    /**
     * Null on a phone without Bluetooth, which doDiscovery and onDestroy check before using it.
     */
    private BluetoothAdapter mBtAdapter;
    /**
     * Filled by the receiver during a scan, and read back there to tell whether the scan found
     * anything.
     */
    private ArrayAdapter<String> mNewDevicesArrayAdapter;
    /**
     * Hidden once a scan starts and never shown again by this activity, so the button starts at
     * most one scan per screen.
     */
    private Button mScanButton;
    
    // Receives the devices found by discovery, and its end
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(
                        BluetoothDevice.EXTRA_DEVICE);
                // Paired devices are already in the other list
                if (device != null
                        && device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    // The name, a newline, then the 17-character address: the layout the click
                    // listener cuts the address from.
                    mNewDevicesArrayAdapter.add(
                            device.getName() + "\n" + device.getAddress());
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // Puts back the title that doDiscovery replaced while scanning.
                setTitle(R.string.select_device);
                if (mNewDevicesArrayAdapter.getCount() == 0) {
                    // Added only when the scan found nothing, so the placeholder is not mixed in
                    // with found devices.
                    mNewDevicesArrayAdapter.add(getString(R.string.no_devices_found));
                }
            }
        }
    };
    
    // Returns the address of the tapped device
    private final AdapterView.OnItemClickListener mDeviceClickListener =
            new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            String line = (String) parent.getItemAtPosition(position);
            // The "no devices" lines hold no address
            if (line == null || line.indexOf('\n') < 0
                    || line.length() <= ADDRESS_LENGTH) {
                return;
            }
            
            // Stops the scan before returning, so it does not run on after the choice is made.
            mBtAdapter.cancelDiscovery();
            
            // For a line of "Phone", a newline and 00:11:22:AA:BB:CC, the length is 23, so the cut
            // starts at 23 - 17 = 6 and keeps only the address.
            String address = line.substring(line.length() - ADDRESS_LENGTH);
            Intent intent = new Intent();
            intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
            setResult(RESULT_OK, intent);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_device_list);
        
        // Start as cancelled so that back returns no device
        setResult(RESULT_CANCELED);
        
        mScanButton = findViewById(R.id.button_scan);
        mScanButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                doDiscovery();
            }
        });
        
        // Filled only here, so the paired list is not refreshed while the activity is open.
        ArrayAdapter<String> pairedDevicesArrayAdapter =
                new ArrayAdapter<String>(this, R.layout.device_name);
        mNewDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
        
        ListView pairedListView = findViewById(R.id.paired_devices);
        pairedListView.setAdapter(pairedDevicesArrayAdapter);
        pairedListView.setOnItemClickListener(mDeviceClickListener);
        
        ListView newDevicesListView = findViewById(R.id.new_devices);
        newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
        newDevicesListView.setOnItemClickListener(mDeviceClickListener);
        
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Registered before the adapter is looked up, so it is registered even without Bluetooth,
        // and the unconditional unregister in onDestroy always has a match.
        registerReceiver(mReceiver, filter);
        
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        
        // Show the paired devices, or a line saying there are none
        Set<BluetoothDevice> pairedDevices =
                mBtAdapter != null ? mBtAdapter.getBondedDevices() : null;
        if (pairedDevices != null && pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                pairedDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
            }
        } else {
            pairedDevicesArrayAdapter.add(getString(R.string.no_devices_paired));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        if (mBtAdapter != null) {
            mBtAdapter.cancelDiscovery();
        }
        unregisterReceiver(mReceiver);
    }
    
    /**
     * Starts looking for devices nearby.
     */
    private void doDiscovery() {
        // A device without Bluetooth has nothing to scan with
        if (mBtAdapter == null) {
            return;
        }
        // Stays until ACTION_DISCOVERY_FINISHED reaches the receiver.
        setTitle(R.string.scanning_for_devices);
        
        mScanButton.setVisibility(View.GONE);
        findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
        
        // A scan that is already running is cancelled, so startDiscovery begins a fresh one.
        if (mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery();
        }
        mBtAdapter.startDiscovery();
    }
}

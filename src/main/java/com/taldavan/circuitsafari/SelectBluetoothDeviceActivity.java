/*
 * Shows a picker that returns the chosen Bluetooth device as "address (name)" together with the
 * caller's reference designator list. In LE mode the list starts from the entries saved after the
 * last scan, and the scan button toggles a scan that stops itself after ten seconds. Each scan
 * adds result rows to both `devices` and the view as they arrive, and stopping saves `devices` to
 * the default shared preferences. In classic mode the list holds the bonded devices that are not
 * LE-only, sorted. Both modes end in one loop that parses each stored entry back into an address
 * and a name to build its row.
 */
package com.taldavan.circuitsafari;

import androidx.preference.PreferenceManager;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.tasks.TextUtil;
import circuit.element.BluetoothDisabledTask;
import circuit.element.BluetoothUnsupportedTask;
import circuit.element.IntegerParam;
import circuit.element.SerialPortElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SelectBluetoothDeviceActivity extends Activity {
  /**
   * Read once from the intent in onCreate; it chooses between the LE and classic paths, the title
   * and whether the scan button gets a listener.
   */
  public boolean isBluetoothLe;
  /**
   * Each entry has the form "address (name)". In LE mode this list is the duplicate check for scan
   * results and is what gets saved; each new scan replaces it with an empty list.
   */
  public List<String> devices;
  public LinearLayout deviceList;
  /**
   * Handed back unchanged in the result intent when a row is clicked.
   */
  public ArrayList<String> referenceDesignators;

  /**
   * True from the start of a scan until stopScanRunnable runs; the scan button and onDestroy use
   * it to decide whether a stop is due.
   */
  public boolean scanning;
  public BluetoothAdapter bluetoothAdapter;

  /**
   * Bound to the main looper, so the delayed stop runs on the UI thread, which the check at the
   * top of stopScanRunnable requires.
   */
  public Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Runs either from the ten-second timeout or directly after its pending post is removed, so each
   * scan is stopped and saved once.
   */
  public Runnable stopScanRunnable = new Runnable() {
    @Override
    public void run() {
      TextUtil.check(SimulatorService.instance.isMainThread());
      SimulatorService.instance.logger.log("Stopping LE scan.");
      BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
      if (scanner != null) {
        scanner.stopScan(scanCallback);
      }
      ((Button)findViewById(R.id.scan_button)).setText("Scan");
      scanning = false;
      // Saves the count under "BluetoothDevices" and entry i under "BluetoothDevices" + i; for two
      // devices that writes the count 2 plus "BluetoothDevices0" and "BluetoothDevices1". Older
      // keys with higher indexes stay behind but are ignored, because onCreate reads only up to
      // the count.
      SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SelectBluetoothDeviceActivity.this).edit();
      editor.putInt("BluetoothDevices", devices.size());
      for (int i = 0; i < devices.size(); i++) {
        editor.putString("BluetoothDevices" + i, devices.get(i));
      }
      editor.commit();
    }
  };

  public ScanCallback scanCallback = new ScanCallback() {
    @Override
    public void onScanResult(final int callbackType, final ScanResult result) {
      super.onScanResult(callbackType, result);
      BluetoothDevice device = result.getDevice();
      String entry = device.getAddress() + " (" + device.getName() + ")";
      // Duplicates are found by the whole string, so the same address reported under another name
      // adds a second row; a null name is concatenated as the text "null".
      if (!devices.contains(entry)) {
        devices.add(entry);
        addDeviceView(device.getAddress(), device.getName());
      }
    }

    @Override
    public void onBatchScanResults(final List<ScanResult> results) {
      super.onBatchScanResults(results);
      SimulatorService.instance.logger.log("onBatchScanResults");
    }

    @Override
    public void onScanFailed(final int errorCode) {
      super.onScanFailed(errorCode);
      SimulatorService.instance.logger.log("LE scan failed, errorCode = " + errorCode);
    }
  };

  /**
   * Builds one row and appends it to deviceList. A click returns the row's texts rebuilt in the
   * stored entry format.
   */
  public final void addDeviceView(String macAddress, String name) {
    SimulatorService.instance.logger.log("MAC address = " + macAddress);
    LinearLayout item = (LinearLayout) View.inflate(
      this, R.layout.select_bluetooth_device_list_item, new LinearLayout(this));
    item.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        final TextView title = (TextView)item.findViewById(R.id.text1);
        final TextView subtitle = (TextView)item.findViewById(R.id.text2);
        String name = title.getText().toString();
        String macAddress = subtitle.getText().toString();
        Intent data = new Intent();
        // The name and address come from the row's text views rather than the parameters, giving
        // the same "address (name)" shape as the saved entries.
        data.putExtra("BluetoothDevice", macAddress + " (" + name + ")");
        data.putStringArrayListExtra("ReferenceDesignator", referenceDesignators);
        setResult(RESULT_OK, data);
        finish();
      }
    });
    ((TextView)
     item.findViewById(R.id.text1)).setText(name);
    ((TextView)
     item.findViewById(R.id.text2)).setText(macAddress);
    deviceList.addView(item);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Intent intent = getIntent();
    // Without the extra, the activity runs in classic mode.
    isBluetoothLe = intent.getBooleanExtra("IsBluetoothLe", false);
    referenceDesignators = intent.getStringArrayListExtra("ReferenceDesignator");
    View layout = View.inflate(
      this, R.layout.bluetooth_device_picker_layout, new LinearLayout(this));
    // In classic mode the first child of the inflated picker root is removed before the layout is
    // shown. The wrapper returned by View.inflate is what holds that root at index 0.
    if (!isBluetoothLe) {
      ViewGroup scanRadioGroup = (ViewGroup)((ViewGroup)layout).getChildAt(0);
      scanRadioGroup.removeView(scanRadioGroup.getChildAt(0));
    }
    setContentView(layout);
    deviceList = (LinearLayout)findViewById(R.id.device_list);
    if (isBluetoothLe) {
      ((TextView)findViewById(R.id.title)).setText("Select Bluetooth LE Device");
    } else {
      ((TextView)findViewById(R.id.title)).setText("Select Bluetooth Classic Device");
    }
    if (isBluetoothLe) {
      findViewById(R.id.scan_button).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Removing the pending timeout before calling run directly keeps the stop from running a
          // second time later.
          if (scanning) {
            handler.removeCallbacks(stopScanRunnable);
            stopScanRunnable.run();
          } else {
            BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
            // The platform returns no LE scanner while Bluetooth is off, so a scan is never
            // started in that state.
            if (scanner == null) {
              SimulatorService.instance.handler.post(BluetoothDisabledTask.INSTANCE);
              return;
            }
            // The stop is scheduled before the scan starts: 10000 ms, or ten seconds.
            handler.postDelayed(stopScanRunnable, 10000);
            SimulatorService.instance.logger.log("Starting LE scan.");
            // An empty ScanFilter matches every advertiser, and the settings keep their defaults.
            scanner.startScan(
              Collections.singletonList(new ScanFilter.Builder().build()),
              new ScanSettings.Builder().build(),
              scanCallback);
            ((Button)findViewById(R.id.scan_button)).setText("Stop Scan");
            // The list and rows are cleared, so the list saved when this scan stops holds only
            // what this scan found.
            devices = new ArrayList<String>();
            deviceList.removeAllViews();
            scanning = true;
          }
        }
      });
    }
    BluetoothManager bluetoothManager =
      (BluetoothManager)SimulatorService.instance.getSystemService(Context.BLUETOOTH_SERVICE);
    bluetoothAdapter = bluetoothManager.getAdapter();
    // When there is no adapter, no rows are built and the mode-specific setup below is skipped.
    if (bluetoothAdapter == null) {
      SimulatorService.instance.showMessage("Device does not support Bluetooth");
      return;
    }
    // Restores the saved LE entries in their saved order and drops any empty ones.
    if (isBluetoothLe) {
      devices = new ArrayList<String>();
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
      int size = prefs.getInt("BluetoothDevices", 0);
      for (int i = 0; i < size; i++) {
        String entry = prefs.getString("BluetoothDevices" + i, "");
        if (!entry.isEmpty()) {
          devices.add(entry);
        }
      }
    } else {
      // Get the list of previously-paired devices.
      // Touches SerialPortElement so that its static state is initialized.
      IntegerParam param = SerialPortElement.dataBitsSetting;
      ArrayList<String> pairedDevices = new ArrayList<String>();
      // The bonded list is read from BluetoothAdapter.getDefaultAdapter, not from the
      // bluetoothAdapter field. A missing or disabled adapter posts a task and leaves the list
      // empty.
      BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
      if (defaultAdapter == null) {
        SimulatorService.instance.handler.post(BluetoothUnsupportedTask.INSTANCE);
        pairedDevices = new ArrayList<String>();
      } else if (!defaultAdapter.isEnabled()) {
        SimulatorService.instance.handler.post(BluetoothDisabledTask.INSTANCE);
        pairedDevices = new ArrayList<String>();
      } else {
        for (BluetoothDevice device : defaultAdapter.getBondedDevices()) {
          // Keeps classic and dual-mode devices and drops only LE-only ones.
          if (device.getType() != BluetoothDevice.DEVICE_TYPE_LE) {
            pairedDevices.add(device.getAddress() + " (" + device.getName() + ")");
          }
        }
        // Every entry starts with its address, so the plain string sort orders the rows by
        // address.
        Collections.sort(pairedDevices);
      }
      devices = pairedDevices;
    }
    // The address runs up to the first space, and the name lies between the first "(" and the
    // first ")". For "00:11:22:33:44:55 (HC-05)" that gives "00:11:22:33:44:55" and "HC-05". An
    // entry with no space and no parentheses, such as "AB", becomes address "AB" with an empty
    // name.
    for (String entry : devices) {
      int endOfMacAddress = entry.indexOf(" ");
      if (endOfMacAddress == -1) {
        endOfMacAddress = entry.length();
      }
      if (entry.indexOf("(") == -1 || entry.indexOf(")") == -1) {
        addDeviceView(entry.substring(0, endOfMacAddress), entry.substring(endOfMacAddress).trim());
      } else {
        addDeviceView(
          entry.substring(0, endOfMacAddress),
          entry.substring(entry.indexOf("(") + 1, entry.indexOf(")")));
      }
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // If the activity closes during a scan, the scan is stopped and its results are saved as they
    // stand.
    if (scanning) {
      handler.removeCallbacks(stopScanRunnable);
      stopScanRunnable.run();
    }
  }
}

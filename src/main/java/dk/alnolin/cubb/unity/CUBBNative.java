/*
 * Bridges a Unity game and Android Bluetooth LE: text messages from Unity are posted to the main
 * looper, split on '|' and dispatched to scanning, connecting, disconnecting, packet sending and
 * logger settings. Events travel back through ModelUpwardMessageSender, which builds
 * MessageToUnity strings and delivers them by reflection to UnitySendMessage on a fixed receiver
 * object. One shared instance holds the model and the adapter wrapper, and setApplication must run
 * before scanning or connecting so the wrapper and context exist. Each connect creates a GATT
 * callback serialized onto the main handler that turns link changes into model updates and tells
 * the device's send throttler when a write has finished.
 */
package dk.alnolin.cubb.unity;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.util.Log;

import dk.alnolin.cubb.bluetooth.BluetoothGattCallbackWithData;
import dk.alnolin.cubb.bluetooth.ConnectionOptions;
import dk.alnolin.cubb.bluetooth.DiscoveryFilters;
import dk.alnolin.cubb.bluetooth.GattService;
import dk.alnolin.cubb.bluetooth.SendThrottler;
import dk.alnolin.cubb.bluetooth.SerializingBluetoothGattCallback;
import dk.alnolin.cubb.bluetooth.wrappers.AndroidBluetoothAdapterWrapper;
import dk.alnolin.cubb.bluetooth.wrappers.AndroidBluetoothAdapterWrapperImpl;
import dk.alnolin.cubb.bluetooth.wrappers.AndroidBluetoothDeviceWrapper;
import dk.alnolin.cubb.bluetooth.wrappers.AndroidBluetoothScanCallbackListener;
import dk.alnolin.cubb.logging.LDSDKLogger;
import dk.alnolin.cubb.model.AdapterScanState;
import dk.alnolin.cubb.model.DeviceConnectionState;
import dk.alnolin.cubb.model.DeviceDatabase;
import dk.alnolin.cubb.model.DeviceVisibilityState;
import dk.alnolin.cubb.model.IModel;
import dk.alnolin.cubb.model.Model;
import dk.alnolin.cubb.model.SendQueue;
import dk.alnolin.cubb.utils.HandlerHelper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.List;
import java.util.UUID;

public class CUBBNative {

  private static final String TAG = "CUBBNative";

  private static final String GAME_OBJECT_NAME = "CUBBNativeMessageReceiver";
  private static final String N2U_METHOD_NAME = "OnMessageReceived";

  /**
   * Created eagerly when the class loads; assertSerialAccess reaches the error sender through it.
   */
  private static final CUBBNative INSTANCE = new CUBBNative();

  @NonNull
  public static CUBBNative getInstance() {
    return INSTANCE;
  }

  /**
   * Compares the caller's looper with the main handler's looper; a thread without a looper gets
   * null and also fails the check. On a mismatch it only logs and sends an Error message to Unity,
   * it does not throw, so the caller carries on.
   */
  public static void assertSerialAccess() {
    final Thread currentThread = Thread.currentThread();
    final Looper currentLooper = Looper.myLooper();
    final Handler mainHandler = HandlerHelper.getMainHandler();
    final Looper mainLooper = mainHandler.getLooper();
    if (currentLooper != mainLooper) {
      LDSDKLogger.e("Code path is not running in correct handler (current thread: " + currentThread +
          "/" + currentThread.getClass().getName() + "; current looper: " + currentLooper + ")");
      try {
        throw new Exception();
      } catch (Exception e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        INSTANCE.modelEventHandler.sendError("Code path is not running in correct handler (current thread: " + currentThread +
            "/" + currentThread.getClass().getName() + "; current looper: " + currentLooper +
            ")"
        );
      }
    }
  }

  /**
   * Declared before model so it is already set when passed to Model's constructor; swapping these
   * two lines would hand the model a null sender.
   */
  private final IModel.IModelUpwardMessageSender modelEventHandler = new ModelUpwardMessageSender();
  private final Model model = new Model(modelEventHandler);
  private Application application;
  private Method sendMessageMethod;

  private AndroidBluetoothAdapterWrapper adapterWrapper;

  private static final Charset UTF8 = Charset.forName("UTF-8");

  public Application getApplication() {
    return application;
  }

  /**
   * The wrapper is built only on the first call and keeps that first application; later calls
   * replace just the stored application used for connectGatt.
   */
  public void setApplication(Application application) {
    this.application = application;
    if (adapterWrapper == null) {
      adapterWrapper = new AndroidBluetoothAdapterWrapperImpl(application, new ScanCallbackListener());
    }
  }

  /**
   * Unity may call in on any thread; posting to the main handler makes every message run serially
   * on the main looper, which assertSerialAccess then checks.
   */
  public void handleMessageFromUnity(final String message) {

    // Always send messages to MainHandler for processing (and turn it into runnables)
    HandlerHelper.post(new Runnable() {
      @Override
      public void run() {
        doHandleMessageFromUnity(message);
      }
    });
  }

  private void doHandleMessageFromUnity(String message) {
    // here we are in MainThread

    assertSerialAccess();

    LDSDKLogger.d("handleMessageFromUnity: '" + message + "'");

    // The limit of -1 keeps trailing empty fields, so field positions stay fixed, e.g.
    // "SetScanState|T" gives ["SetScanState", "T"].
    String[] attributes = message.split("\\|", -1);
    if (attributes.length < 1) {
      return;
    }

    evaluateMessage(attributes, attributes[0]);
  }

  /**
   * Each case reads its fields at fixed indices after the type; bytes and option strings arrive
   * Base64-encoded, booleans as "T" or anything else, numbers in decimal.
   */
  private void evaluateMessage(String[] attributes, String messageType) {
    switch (messageType) {
      case "Initialize": {
        DiscoveryFilters.setServices(GattService.create(attributes[1]));
        break; }
      case "SetScanState": {
        boolean active = parseBool(attributes[1]);
        if (active) {
          adapterWrapper.startScan();
        } else {
          adapterWrapper.stopScan();
        }
        break; }
      case "ConnectToDevice": {
        String deviceID = attributes[1];
        // The options field is Base64 of UTF-8 text, decoded before ConnectionOptions parses it.
        String optionsString = parseString(attributes[2]);
        DeviceDatabase.DeviceEntry deviceEntry = model.getDeviceEntryByID(deviceID);
        ConnectionOptions connectionOptions = new ConnectionOptions(optionsString);
        connectToDevice(deviceID, deviceEntry, connectionOptions);
        break; }
      case "DisconnectFromDevice": {
        String deviceID = attributes[1];
        disconnectFromDevice(deviceID);
        break; }
      case "SendPacket": {
        String deviceID = attributes[1];
        UUID service = parseUUID(attributes[2]);
        UUID characteristic = parseUUID(attributes[3]);
        byte[] bytes = parseBytes(attributes[4]);
        int replacementGroup = parseInt(attributes[5]);
        int flags = parseInt(attributes[6]);
        int packetID = parseInt(attributes[7]);
        // parseUUID yields null for a malformed UUID, so a bad field is reported to Unity rather
        // than sent.
        if ((service != null) && (characteristic != null)) {
          sendPacket(deviceID, service, characteristic, bytes, replacementGroup, flags, packetID);
        } else {
          modelEventHandler.sendError("SendPacket: bad UUID: " + service + " / " + characteristic);
        }
        break; }
      case "SendPacketNotifyOnDataTransmitted": {
        String deviceID = attributes[1];
        UUID service = parseUUID(attributes[2]);
        UUID characteristic = parseUUID(attributes[3]);
        byte[] bytes = parseBytes(attributes[4]);
        int packetID = parseInt(attributes[5]);
        boolean withResponse = parseBool(attributes[6]);
        if ((service != null) && (characteristic != null)) {
          sendPacketWithAck(deviceID, service, characteristic, bytes, packetID, withResponse);
        } else {
          modelEventHandler.sendError("SendPacket: bad UUID: " + service + " / " + characteristic);
        }
        break; }
      case "SetLogLevel": {
        // The integer is mapped to a logger level and the level actually set is logged back.
        LDSDKLogger.LoggerLevel level = LDSDKLogger.LoggerLevel.fromInteger(Integer.parseInt(attributes[1]));
        LDSDKLogger.getInstance().setLogLevel(level);
        LDSDKLogger.i("Setting log level to: " + LDSDKLogger.getInstance().getLoggerLevel());
        break; }
      case "SetNoAckParameters": {
        String deviceID = attributes[1];
        int minimumDelay = parseInt(attributes[2]);
        int retryPeriod = parseInt(attributes[3]);
        DeviceDatabase.DeviceEntry entry = model.getDeviceEntryByID(deviceID);
        // A throttler exists only for a connected device, so this catches both an unknown ID and a
        // device not yet connected.
        if (entry == null || entry.getSendThrottler() == null) {
          modelEventHandler.sendError("SetNoAckParameters requested for unknown or unconnected device: " + deviceID);
          break;
        }
        entry.setNoAckParameters(minimumDelay, retryPeriod);
        break; }
      default: {
        Log.e(TAG, "Invalid message type: " + messageType);
        break; }
    }
  }

  private void connectToDevice(final String deviceID, final DeviceDatabase.DeviceEntry deviceEntry, final ConnectionOptions connectionOptions) {
    assertSerialAccess();

    // Scanning is stopped before every connect attempt, even one for an unknown device.
    adapterWrapper.stopScan();
    if (deviceEntry != null) {
      final AndroidBluetoothDeviceWrapper device = deviceEntry.getWrapper();
      if (device != null) {
        // Connecting is reported before connectGatt starts, so Unity sees the state change at
        // once.
        model.updateDeviceConnectivity(deviceEntry, DeviceConnectionState.Connecting, null);
        // Wrapping the callback with the main handler runs these GATT events on the main looper,
        // in series with Unity messages and queue work.
        SerializingBluetoothGattCallback oneShotGattCallback = new SerializingBluetoothGattCallback(HandlerHelper.getMainHandler(), new BluetoothGattCallbackWithData() {

          @Override
          public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            LDSDKLogger.i("onConnectionStateChange for " + deviceID + ": status=" + status + "/newState=" + newState);
            DeviceConnectionState state;
            switch (newState) {
              case BluetoothProfile.STATE_CONNECTING: {
                state = DeviceConnectionState.Connecting;
                break; }
              case BluetoothProfile.STATE_CONNECTED: {
                // A connected link is still reported as Connecting; Connected is only sent from
                // onServicesDiscovered once services are known.
                state = DeviceConnectionState.Connecting;
                LDSDKLogger.i("Connected to device");
                // A recognised connectionPriority option is requested; an unrecognised one is null.
                if (connectionOptions.connectionPriority != null) {
                  boolean success = gatt.requestConnectionPriority(connectionOptions.connectionPriority);
                  LDSDKLogger.i("Setting priority of BT connection to " + connectionOptions.connectionPriority + ". Result: " + success);
                }
                // Service discovery must succeed to reach Connected; if it cannot even start, the
                // link is torn down.
                boolean success = gatt.discoverServices();
                if (!success) {
                  LDSDKLogger.e("Gatt discoverServices initiation failed");
                  modelEventHandler.sendError("Gatt discoverServices initiation failed on device " + deviceID + "; disconnecting");
                  // The state update below still runs afterwards and reports Connecting, with any
                  // non-success status as the error.
                  disconnectFromDevice(deviceID);
                }
                break; }
              case BluetoothProfile.STATE_DISCONNECTING: {
                state = DeviceConnectionState.Disconnected;
                // Both the disconnecting and the disconnected state close the GATT handle and
                // report Disconnected.
                device.closeGatt();
                break; }
              case BluetoothProfile.STATE_DISCONNECTED: {
                state = DeviceConnectionState.Disconnected;
                device.closeGatt();
                break; }
              default: {
                LDSDKLogger.e("Unhandled gatt connection state: " + newState);
                // Returns before the model update, so an unknown state changes nothing.
                return;
              }
            }
            // Any status other than GATT success becomes the error text, e.g. status 8 gives
            // "Error code: 8".
            String errorMsg = (status == BluetoothGatt.GATT_SUCCESS) ? null : "Error code: " + status;
            model.updateDeviceConnectivity(deviceEntry, state, errorMsg);
          }

          @Override
          public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
              // The wrapper learns of the services first, so characteristic lookups in sendPacket
              // can find them once Connected is reported.
              deviceEntry.getWrapper().handleServicesDiscovered();
              model.updateDeviceConnectivity(deviceEntry, DeviceConnectionState.Connected, null);
            } else {
              LDSDKLogger.e("Gatt discoverServices failed");
              modelEventHandler.sendError("Gatt discoverServices failed on device " + deviceID + "; disconnecting");
              disconnectFromDevice(deviceID);
            }
          }

          @Override
          public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            // Incoming notifications are forwarded straight to Unity with the characteristic's
            // service and characteristic UUIDs.
            modelEventHandler.sendReceivedPacket(deviceID, characteristic.getService().getUuid(), characteristic.getUuid(), value);
          }

          @Override
          public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Each completed write, whatever its status, tells the throttler the pending GATT
            // operation has finished so it can go on with the next.
            SendThrottler sendThrottler = deviceEntry.getWrapper().getSendThrottler();
            sendThrottler.onGattActionPerformed();
          }

          @Override
          public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            SendThrottler sendThrottler = deviceEntry.getWrapper().getSendThrottler();
            sendThrottler.onGattActionPerformed();
          }

        });
        Log.d("CUBB", "Calling connectGatt");
        // Uses the stored application's context, so setApplication must have run before a connect.
        device.connectGatt(application.getApplicationContext(), connectionOptions, oneShotGattCallback);
        return;
      }
    }
    // Reached when no entry or no wrapper exists for the ID.
    modelEventHandler.sendError("Connect requested for unknown device: " + deviceID);
  }

  private void disconnectFromDevice(String deviceID) {
    assertSerialAccess();

    DeviceDatabase.DeviceEntry entry = model.getDeviceEntryByID(deviceID);
    disconnectFromDevice(deviceID, entry);
  }

  /**
   * Only starts the disconnect through the GATT helper; Disconnected is reported later by the
   * connection callback.
   */
  private void disconnectFromDevice(String deviceID, DeviceDatabase.DeviceEntry entry) {
    AndroidBluetoothDeviceWrapper deviceWrapper = null;
    if (entry != null) {
      deviceWrapper = entry.getWrapper();
    }
    if (deviceWrapper != null) {
      deviceWrapper.getBluetoothGattHelper().disconnect();
      return;
    }
    modelEventHandler.sendError("Disconnect requested for unknown device: " + deviceID);
  }

  /**
   * Goes through the device's SendQueue, where the replacement group and flags decide whether the
   * packet replaces a queued one or is appended; the queue is absent until the device is
   * connected.
   */
  private void sendPacket(String deviceID, @NonNull UUID service, @NonNull UUID characteristicUuid, byte[] bytes, int replacementGroup, int flags, int packetID) {
    assertSerialAccess();

    DeviceDatabase.DeviceEntry deviceEntry = model.getDeviceEntryByID(deviceID);
    if (deviceEntry != null) {
      AndroidBluetoothDeviceWrapper deviceWrapper = deviceEntry.getWrapper();
      if (deviceWrapper != null) {
        SendQueue sendQueue = deviceEntry.getSendQueue();
        if (sendQueue == null) {
          modelEventHandler.sendError("Cannot send packet: device " + deviceID + " is not connected.");
        } else {
          // The characteristic must belong to the discovered services; an unknown pair is reported
          // instead of queued.
          BluetoothGattCharacteristic characteristic = deviceWrapper.getGattCharacteristicForWriting(service, characteristicUuid);
          if (characteristic == null) {
            modelEventHandler.sendError("Cannot send packet: unknown characteristic " + service + " / " + characteristicUuid + " for device " + deviceID);
          } else {
            sendQueue.enqueuePacket(characteristic, bytes, replacementGroup, flags, packetID);
          }
        }
        return;
      }
    }
    modelEventHandler.sendError("Cannot send packet to unknown device: " + deviceID);
  }

  /**
   * Skips the SendQueue and hands the packet straight to the throttler, so it is never replaced;
   * packetID identifies it in later transmitted or dropped events.
   */
  private void sendPacketWithAck(String deviceID, @NonNull UUID service, @NonNull UUID characteristicUuid, byte[] bytes, int packetID, boolean withAcknowledgment) {
    assertSerialAccess();

    DeviceDatabase.DeviceEntry deviceEntry = model.getDeviceEntryByID(deviceID);
    if (deviceEntry != null) {
      AndroidBluetoothDeviceWrapper deviceWrapper = deviceEntry.getWrapper();
      if (deviceWrapper != null) {
        SendThrottler sendThrottler = deviceEntry.getSendThrottler();
        if (sendThrottler == null) {
          modelEventHandler.sendError("Cannot send packet: device " + deviceID + " is not connected.");
        } else {
          BluetoothGattCharacteristic characteristic = deviceWrapper.getGattCharacteristicForWriting(service, characteristicUuid);
          if (characteristic == null) {
            modelEventHandler.sendError("Cannot send packet: unknown characteristic " + service + " / " + characteristicUuid + " for device " + deviceID);
          } else {
            sendThrottler.sendAcked(characteristic, bytes, packetID, withAcknowledgment);
          }
        }
        return;
      }
    }
    modelEventHandler.sendError("Cannot send packet to unknown device: " + deviceID);
  }

  /**
   * Looks up UnityPlayer.UnitySendMessage by reflection on first use; if the class or method is
   * missing it throws, and because invokeMethod calls this outside its try block, the exception
   * reaches whoever was sending.
   */
  private void init() {
    try {
      Class<?> unityPlayerCls = Class.forName("com.unity3d.player.UnityPlayer");
      sendMessageMethod = unityPlayerCls.getMethod("UnitySendMessage", String.class, String.class, String.class);
    } catch (Exception ex) {
      Log.e(TAG, "Failed to initialize UnityInvoker - invoking Unity methods will not be possible: " + ex.toString());
      throw new RuntimeException("Failed to initialize UnityInvoker", ex);
    }
  }

  private void send(MessageToUnity message) {
    invokeMethod(N2U_METHOD_NAME, message.serialize());
  }

  private void invokeMethod(String method, String arg) {
    if (sendMessageMethod == null) {
      init();
    }
    try {
      // UnitySendMessage is static, hence the null receiver; a null argument is sent as an empty
      // string. Failures during the call are only logged.
      sendMessageMethod.invoke(null, GAME_OBJECT_NAME, method, arg != null ? arg : "");
    } catch (Exception ex) {
      Log.e(TAG, "Failed to invoke Unity method " + method + ": " + ex.toString());
    }
  }

  /**
   * Only the exact string "T" is true; "t", "true" or "F" are all false.
   */
  private boolean parseBool(String s) {
    return s.equals("T");
  }

  private int parseInt(String s) {
    // Throws NumberFormatException on non-decimal text, which ends processing of that message.
    return Integer.parseInt(s);
  }

  private byte[] parseBytes(String s) {
    return Base64.decode(s, Base64.DEFAULT);
  }

  private String parseString(String s) {
    byte[] bytes = Base64.decode(s, Base64.DEFAULT);
    return new String(bytes, UTF8);
  }

  /**
   * Any malformed UUID string yields null, which the SendPacket cases check for.
   */
  private UUID parseUUID(String s) {
    try {
      return UUID.fromString(s);
    } catch (Exception ex) {
      return null;
    }
  }

  /**
   * Each method sends one message: its type name, then its fields in a fixed order that the Unity
   * side must read in the same order.
   */
  class ModelUpwardMessageSender implements IModel.IModelUpwardMessageSender {

    @Override
    public void sendError(String errorMessage) {
      CUBBNative.this.send(new MessageToUnity("Error").addString(errorMessage));
    }

    @Override
    public void sendAdapterStateChanged(@NonNull AdapterScanState newState) {
      CUBBNative.this.send(new MessageToUnity("ScanStateChanged").addID(newState.name()));
    }

    @Override
    public void sendDeviceStateChanged(@NonNull String deviceID, @NonNull DeviceVisibilityState visState, String deviceName, UUID serviceUuid, int rssi, byte[] manufacturerData) {
      // Manufacturer data may be null, which addBytes encodes as "%".
      CUBBNative.this.send(new MessageToUnity("DeviceStateChanged")
          .addID(deviceID)
          .addID(visState.name())
          .addString(deviceName)
          .addID(serviceUuid.toString())
          .addInt(rssi)
          .addBytes(manufacturerData));
    }

    @Override
    public void sendDeviceDisappeared(@NonNull String deviceID) {
      CUBBNative.this.send(new MessageToUnity("DeviceDisappeared").addID(deviceID));
    }

    @Override
    public void sendDeviceConnectionStateChanged(@NonNull String deviceID, @NonNull DeviceConnectionState connState, @Nullable String errorMessage) {
      // A null error message, as on a successful state change, is sent as "%".
      CUBBNative.this.send(new MessageToUnity("DeviceConnectionStateChanged")
          .addID(deviceID)
          .addID(connState.name())
          .addString(errorMessage));
    }

    @Override
    public void sendReceivedPacket(@NonNull String deviceID, @NonNull UUID service, @NonNull UUID characteristic, @NonNull byte[] bytes) {
      CUBBNative.this.send(new MessageToUnity("ReceivedPacket")
          .addID(deviceID)
          .addID(service.toString())
          .addID(characteristic.toString())
          .addBytes(bytes));
    }

    @Override
    public void sendPacketTransmitted(@NonNull String deviceID, @NonNull UUID service, @NonNull UUID characteristic, int packetID) {
      CUBBNative.this.send(new MessageToUnity("PacketTransmitted")
          .addID(deviceID)
          .addID(service.toString())
          .addID(characteristic.toString())
          .addInt(packetID));
    }

    @Override
    public void sendPacketDropped(@NonNull String deviceID, @NonNull UUID service, @NonNull UUID characteristic, int packetID) {
      CUBBNative.this.send(new MessageToUnity("PacketDropped")
          .addID(deviceID)
          .addID(service.toString())
          .addID(characteristic.toString())
          .addInt(packetID));
    }

    @Override
    public void sendLogMessage(@NonNull String name, @NonNull String value) {
      CUBBNative.this.send(new MessageToUnity("Log").addString(name).addString(value));
    }
  }

  private class ScanCallbackListener implements AndroidBluetoothScanCallbackListener {

    /**
     * Manufacturer ID whose manufacturer-specific data is read from scan records and passed to the
     * model.
     */
    private static final int LEGO_MANUFACTURER_ID = 919;

    @Override
    public void aboutToStartScanning() {
      model.aboutToStartScanning();
    }

    @Override
    public void initScanState(int newAdapterState, boolean discoveryMode) {
      model.initScanState(newAdapterState, discoveryMode);
    }

    @Override
    public void adapterStateChanged(int newAdapterState) {
      model.adapterStateChanged(newAdapterState);
    }

    @Override
    public void discoveryModeChanged(boolean discoveryEnabled) {
      model.discoveryModeChanged(discoveryEnabled);
    }

    @Override
    public void onScanResult(final BluetoothDevice device, final int rssi, final ScanRecord scanRecord) {
      // Results with no service UUIDs are ignored; otherwise only the first UUID that passes the
      // discovery filters is used, and the rest are skipped.
      List<ParcelUuid> uuids = scanRecord.getServiceUuids();
      if (uuids != null) {
        for (ParcelUuid uuidWrapper : uuids) {
          final UUID uuid = uuidWrapper.getUuid();
          if (DiscoveryFilters.isRecognizedService(uuid)) {
            onInterestingScanResult(device, rssi, scanRecord, uuid);
            return;
          }
        }
      }
    }

    private void onInterestingScanResult(final BluetoothDevice device, final int rssi, final ScanRecord scanRecord, final UUID serviceUuid) {
      LDSDKLogger.d("onInterestingScanResult: " + device.getAddress());
      // Null when the record has no data for this manufacturer ID; the model receives it as is.
      byte[] data = scanRecord.getManufacturerSpecificData(LEGO_MANUFACTURER_ID);
      model.updateDeviceProperties(device, DeviceVisibilityState.Visible, serviceUuid, rssi, data);
    }
  }
}

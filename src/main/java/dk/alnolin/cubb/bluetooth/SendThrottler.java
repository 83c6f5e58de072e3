package dk.alnolin.cubb.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import dk.alnolin.cubb.logging.LDSDKLogger;
import dk.alnolin.cubb.model.IModel;
import dk.alnolin.cubb.unity.CUBBNative;
import dk.alnolin.cubb.utils.HandlerHelper;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Performs one GATT write at a time, in order. Its own writes (descriptor writes that enable
 * notifications, acknowledged packets) go first; when none is pending it asks its listener, the
 * device's SendQueue, for the next packet. The send strategy decides when a packet write counts
 * as done: HardAck writes with response and SoftAck without, both waiting for
 * {@link #onGattActionPerformed()}; NoAck writes without response and goes on after the minimum
 * delay. A write the stack refuses is tried again after the retry period.
 */
public class SendThrottler {
    private static final int DEFAULT_MINIMUM_DELAY_MILLIS = 20;
    private static final int DEFAULT_RETRY_PERIOD_MILLIS = 100;

    private final BluetoothGatt gatt;
    private final SendStrategy sendStrategy;
    private final IModel.IModelUpwardMessageSender upwardMessageSender;
    private final Deque<Write> pending = new ArrayDeque<>();

    private SendThrottlerListener listener;
    private boolean connected;
    /** The write in flight, until it is acknowledged or its delay has passed. */
    private Write current;
    private int minimumDelayMillis = DEFAULT_MINIMUM_DELAY_MILLIS;
    private int retryPeriodMillis = DEFAULT_RETRY_PERIOD_MILLIS;

    public SendThrottler(BluetoothGatt gatt, ConnectionOptions options, IModel.IModelUpwardMessageSender upwardMessageSender) {
        this.gatt = gatt;
        this.sendStrategy = (options.sendStrategy != null) ? options.sendStrategy : SendStrategy.SoftAck;
        this.upwardMessageSender = upwardMessageSender;
    }

    /**
     * Disconnecting drops every pending write.
     */
    public void Connected(boolean connected) {
        CUBBNative.assertSerialAccess();
        this.connected = connected;
        if (!connected) {
            pending.clear();
            current = null;
        }
    }

    public void setListener(SendThrottlerListener listener) {
        this.listener = listener;
    }

    /**
     * Sets how NoAck writes are paced, in milliseconds.
     */
    public void setNoAckParameters(int minimumDelay, int retryPeriod) {
        LDSDKLogger.i("NoAck parameters: minimum delay " + minimumDelay + " ms, retry period " + retryPeriod + " ms");
        minimumDelayMillis = minimumDelay;
        retryPeriodMillis = retryPeriod;
    }

    public void send(BluetoothGattDescriptor descriptor, byte[] value) {
        CUBBNative.assertSerialAccess();
        pending.addLast(new Write(descriptor, null, value, 0, true, false, 0));
        pump();
    }

    public void sendUnacked(BluetoothGattCharacteristic characteristic, byte[] bytes) {
        CUBBNative.assertSerialAccess();
        int writeType = (sendStrategy == SendStrategy.HardAck) ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
        pending.addLast(new Write(null, characteristic, bytes, writeType, sendStrategy != SendStrategy.NoAck, false, 0));
        pump();
    }

    /**
     * Once the write is performed, sendPacketTransmitted reports packetID upward.
     */
    public void sendAcked(BluetoothGattCharacteristic characteristic, byte[] bytes, int packetID, boolean withResponse) {
        CUBBNative.assertSerialAccess();
        int writeType = withResponse ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
        pending.addLast(new Write(null, characteristic, bytes, writeType, true, true, packetID));
        pump();
    }

    public void onContentAvailable() {
        CUBBNative.assertSerialAccess();
        pump();
    }

    /**
     * A characteristic or descriptor write completed. It counts only for a current write that the
     * stack accepted: one waiting for its retry did not cause it.
     */
    public void onGattActionPerformed() {
        CUBBNative.assertSerialAccess();
        if (current == null || !current.awaitsAck || !current.accepted) {
            return;
        }
        Write done = current;
        current = null;
        if (done.reportTransmitted) {
            upwardMessageSender.sendPacketTransmitted(gatt.getDevice().getAddress(),
                    done.characteristic.getService().getUuid(), done.characteristic.getUuid(), done.packetID);
        }
        pump();
    }

    private void pump() {
        if (!connected || current != null) {
            return;
        }
        Write next = pending.pollFirst();
        if (next != null) {
            perform(next);
        } else if (listener != null) {
            listener.onThrottlerQueueEmpty();
        }
    }

    private void perform(final Write write) {
        current = write;
        write.accepted = write.writeTo(gatt);
        if (!write.accepted) {
            LDSDKLogger.w("GATT write refused; retrying in " + retryPeriodMillis + " ms");
            HandlerHelper.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (current == write) {
                        perform(write);
                    }
                }
            }, retryPeriodMillis);
        } else if (!write.awaitsAck) {
            HandlerHelper.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (current == write) {
                        current = null;
                        pump();
                    }
                }
            }, minimumDelayMillis);
        }
    }

    private static final class Write {
        final BluetoothGattDescriptor descriptor;
        final BluetoothGattCharacteristic characteristic;
        final byte[] value;
        final int writeType;
        final boolean awaitsAck;
        final boolean reportTransmitted;
        final int packetID;
        /** Whether the stack took the write; only then is a completion its own. */
        boolean accepted;

        Write(BluetoothGattDescriptor descriptor, BluetoothGattCharacteristic characteristic, byte[] value,
              int writeType, boolean awaitsAck, boolean reportTransmitted, int packetID) {
            this.descriptor = descriptor;
            this.characteristic = characteristic;
            this.value = value;
            this.writeType = writeType;
            this.awaitsAck = awaitsAck;
            this.reportTransmitted = reportTransmitted;
            this.packetID = packetID;
        }

        boolean writeTo(BluetoothGatt gatt) {
            if (descriptor != null) {
                descriptor.setValue(value);
                return gatt.writeDescriptor(descriptor);
            }
            characteristic.setValue(value);
            characteristic.setWriteType(writeType);
            return gatt.writeCharacteristic(characteristic);
        }
    }
}

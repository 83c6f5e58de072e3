package dk.alnolin.cubb.model;

import android.bluetooth.BluetoothGattCharacteristic;
import android.support.annotation.Nullable;

import dk.alnolin.cubb.bluetooth.SendThrottlerListener;
import dk.alnolin.cubb.logging.LDSDKLogger;
import dk.alnolin.cubb.unity.CUBBNative;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

/**
 * Per-device queue of pending writes. Items leave one at a time, oldest first, each time the
 * throttler reports it is empty. A packet with a nonzero replacement group may overwrite a pending
 * packet of the same group instead of queueing behind it.
 */
public class SendQueue implements SendThrottlerListener {

  /**
   * Packets in this group are always appended and never replace or get replaced.
   */
  public static final int NON_REPLACEMENT_GROUP = 0;

  public static final int NON_REPLACEABLE_FLAG = 1 << 0;
  /**
   * With this flag, a pending packet is not overwritten in place. Doing so could let the new data
   * overtake an older packet of the same group that is still queued.
   */
  public static final int DO_NOT_OVERTAKE = 1 << 1;

  private final Deque<Item> items = new ArrayDeque<>();
  private final SendQueueCallbacks callbacks;

  public SendQueue(SendQueueCallbacks callbacks) {
    CUBBNative.assertSerialAccess();
    LDSDKLogger.i("SendQueue ctor");
    this.callbacks = callbacks;
  }

  public void enqueuePacket(BluetoothGattCharacteristic gattCharacteristic, byte[] bytes, int replacementGroup, int flags, int packetID) {
    CUBBNative.assertSerialAccess();
    doEnqueuePacket(gattCharacteristic, bytes, replacementGroup, flags, packetID);
    // Listeners are notified even when the packet only overwrote a pending item and the queue
    // length did not change.
    callbacks.onContentAvailable();
  }

  private void doEnqueuePacket(BluetoothGattCharacteristic gattCharacteristic, byte[] bytes, int replacementGroup, int flags, int packetID) {
    Item item = whereToPutPacket(replacementGroup, flags);
    if (item != null) {
      // The old characteristic and ID are read before replaceContents overwrites them, so the
      // callback reports the packet that will now never be sent.
      BluetoothGattCharacteristic replacedCharacteristic = item.getGattCharacteristic();
      int replacedPacketID = item.packetID;

      item.replaceContents(gattCharacteristic, bytes, replacementGroup, flags, packetID);
      callbacks.onPacketReplaced(replacedCharacteristic, replacedPacketID);
    } else {
      items.addLast(new Item(gattCharacteristic, bytes, replacementGroup, flags, packetID));
    }
  }

  @Nullable
  private Item whereToPutPacket(int replacementGroup, int flags) {
    if (replacementGroup == NON_REPLACEMENT_GROUP) {
      return null;
    }

    Item found;
    Iterator<Item> descendingIterator = this.items.descendingIterator();
    while (true) {
      if (!descendingIterator.hasNext()) {
        found = null;
        break;
      }
      Item currentItem = descendingIterator.next();
      if (currentItem.getGroup() == replacementGroup) {
        found = currentItem;
        break;
      }
    }

    if (found == null) { // nothing in queue with the same replacement group, simply append
      return null;
    }

    if (found.isNonReplaceable()) { // there is something to replace, but the item is marked as non-replaceable
      return null;
    }

    if ((flags & DO_NOT_OVERTAKE) != 0) { // there is something to replace, but we are asked not to overtake items
      boolean overtakeObstructed = false;
      while (descendingIterator.hasNext()) {
        Item currentItem = descendingIterator.next();
        if (currentItem.getGroup() == replacementGroup) {
          overtakeObstructed = true;
          break;
        }
      }
      if (overtakeObstructed) { // another item with the same replacementGroup precedes the found item in the queue
        // For example, with queue [A1, B, A2] and a new A3 carrying this flag, A2 is dropped,
        // reported as replaced, and the result is [A1, B, A3]. With [B, A2], nothing precedes A2,
        // so the result is [B, A2, A3].
        items.removeLastOccurrence(found); // remove the found item so a new one with same data comes in at the end
        callbacks.onPacketReplaced(found.getGattCharacteristic(), found.packetID);
      }
      return null; // the new packet is always appended
    } else {
      return found;
    }
  }

  @Override
  public void onThrottlerQueueEmpty() {
    CUBBNative.assertSerialAccess();
    Item item = items.pollFirst();
    if (item != null) {
      callbacks.send(item.getGattCharacteristic(), item.getData());
    }
  }

  private class Item {
    private BluetoothGattCharacteristic gattCharacteristic;
    private byte[] data;
    private int group;
    private int flags;
    private int packetID;

    private Item(BluetoothGattCharacteristic gattCharacteristic, byte[] data, int group, int flags, int packetID) {
      this.gattCharacteristic = gattCharacteristic;
      this.data = data;
      this.group = group;
      this.flags = flags;
      this.packetID = packetID;
    }

    public BluetoothGattCharacteristic getGattCharacteristic() {
      return gattCharacteristic;
    }

    public byte[] getData() {
      return data;
    }

    public int getGroup() {
      return group;
    }

    public boolean isNonReplaceable() {
      return (flags & NON_REPLACEABLE_FLAG) != 0;
    }

    public void replaceContents(BluetoothGattCharacteristic newCharacteristic, byte[] newData, int newGroup, int newFlags, int newPacketID) {
      this.gattCharacteristic = newCharacteristic;
      this.data = newData;
      this.group = newGroup;
      this.flags = newFlags;
      this.packetID = newPacketID;
    }
  }

  public interface SendQueueCallbacks {
    void onContentAvailable();
    void onPacketReplaced(BluetoothGattCharacteristic replacedCharacteristic, int replacedPacketID);
    void send(BluetoothGattCharacteristic characteristic, byte[] data);
  }
}

/*
 * Tests SendQueue's replacement rules with the test itself as the callbacks: each packet is named
 * by a group letter and an id digit, drain() pulls packets out by signalling an empty throttler
 * queue six times, and replaced packet ids are collected. It checks that NON_REPLACEMENT_GROUP
 * packets never replace one another, that NON_REPLACEABLE_FLAG protects a packet, and that
 * DO_NOT_OVERTAKE decides between appending and replacing.
 */
package dk.alnolin.cubb.model;

import static dk.alnolin.cubb.model.SendQueue.DO_NOT_OVERTAKE;
import static dk.alnolin.cubb.model.SendQueue.NON_REPLACEABLE_FLAG;
import static dk.alnolin.cubb.model.SendQueue.NON_REPLACEMENT_GROUP;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothGattCharacteristic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** SendQueue's replacement groups and flags. */
@RunWith(RobolectricTestRunner.class)
public class SendQueueTest implements SendQueue.SendQueueCallbacks {
  private final List<String> sent = new ArrayList<>();
  private final List<Integer> dropped = new ArrayList<>();
  private SendQueue queue;

  @Override
  public void onContentAvailable() {
  }

  @Override
  public void onPacketReplaced(BluetoothGattCharacteristic characteristic, int packetID) {
    dropped.add(packetID);
  }

  @Override
  public void send(BluetoothGattCharacteristic characteristic, byte[] data) {
    // The payload is the packet's name, so the sent list reads as the names in send order.
    sent.add(new String(data));
  }

  /** Queues the packet named e.g. "A3": its ID is the digit. */
  private void put(String packet, int group, int flags) {
    // Created on the first put, so each test gets a fresh queue.
    if (queue == null) {
      queue = new SendQueue(this);
    }
    // A null characteristic serves, as these callbacks never read it; the id is the second
    // character as a digit, so "A5" gives 5.
    queue.enqueuePacket(null, packet.getBytes(), group, flags, packet.charAt(1) - '0');
  }

  /** Sends the queue out, in its order. */
  private List<String> drain() {
    // Six calls are at least as many as the packets left queued in either test.
    for (int i = 0; i < 6; i++) {
      queue.onThrottlerQueueEmpty();
    }
    return sent;
  }

  @Test
  public void sameGroupReplacesInPlaceUnlessGroupZeroOrNonReplaceable() {
    put("X1", NON_REPLACEMENT_GROUP, 0);
    put("X2", NON_REPLACEMENT_GROUP, 0);
    put("A3", 1, 0);
    put("B4", 2, NON_REPLACEABLE_FLAG);
    put("A5", 1, 0);
    put("B6", 2, 0);
    // A5 takes A3's place ahead of B4, so 3 is the only drop; B6 cannot replace the
    // non-replaceable B4 and is appended, and X1 and X2 both stay.
    assertEquals(asList("X1", "X2", "A5", "B4", "B6"), drain());
    assertEquals(asList(3), dropped);
  }

  @Test
  public void doNotOvertakeAppendsAndDropsTheLatestOnlyBehindAnEarlierOne() {
    // A3 is appended, as nothing precedes A1; A4 replaces A3 at the end, as A1 precedes A3.
    put("A1", 1, 0);
    put("B2", 2, 0);
    put("A3", 1, DO_NOT_OVERTAKE);
    put("A4", 1, DO_NOT_OVERTAKE);
    assertEquals(asList("A1", "B2", "A4"), drain());
    // Only A3 is dropped; A1 keeps its place at the front.
    assertEquals(asList(3), dropped);
  }
}

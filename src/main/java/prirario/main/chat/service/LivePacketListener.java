/*
 * Callback contract handing each received Smack packet to an implementer.
 */
package prirario.main.chat.service;

import org.jivesoftware.smack.packet.Packet;

public interface LivePacketListener {
    void OnPacketReceived(Packet packet);
}

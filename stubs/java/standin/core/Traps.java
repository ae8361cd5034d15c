// Stand-in for the core monitoring service: the SNMP trap receiver that hands device traps on as SNMP_EVENT events.
package standin.core;

import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import standin.core.Entities.Entity;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Base64;

import org.snmp4j.PDUv1;
import org.snmp4j.asn1.BER;
import org.snmp4j.asn1.BERInputStream;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OctetString;

/**
 * Listens on a loopback UDP port for the traps devices send. A trap is handed on, raw and Base64-encoded, as an
 * SNMP_EVENT of each device whose address is the trap's agent address (the sender's address for traps that carry
 * none) and whose RECEIVE_SNMP_ALERT property is true.
 */
class Traps implements Runnable {
	private final Core core;
	private final DatagramSocket socket;

	Traps(Core core) {
		this.core = core;
		try {
			socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		Thread t = new Thread(this, "stand-in trap receiver");
		t.setDaemon(true);
		t.start();
	}

	int port() {
		return socket.getLocalPort();
	}

	public void run() {
		byte[] buf = new byte[65535];
		while (!socket.isClosed()) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				socket.receive(p);
				byte[] raw = Arrays.copyOf(p.getData(), p.getLength());
				received(agent(raw, p.getAddress().getHostAddress()), raw, System.currentTimeMillis());
			} catch (IOException e) {
				System.err.println("stand-in core: cannot receive trap: " + e);
			}
		}
	}

	private void received(String address, byte[] raw, long time) {
		synchronized (core) {
			for (Entity e : core.tree.all.values()) {
				if (e.isDevice() && e.addresses().contains(address) && "true".equalsIgnoreCase(e.get(EntityProperty.RECEIVE_SNMP_ALERT))) {
					core.events.predefined("SNMP_EVENT", e.id, time, "INFORMATIVE", "SNMP trap from " + address,
							Base64.getEncoder().encodeToString(raw));
				}
			}
		}
	}

	/** The agent address of an SNMPv1 trap; the sender's address for other messages. */
	static String agent(byte[] raw, String sender) {
		try {
			BERInputStream in = new BERInputStream(ByteBuffer.wrap(raw));
			BER.decodeHeader(in, new BER.MutableByte());
			Integer32 version = new Integer32();
			version.decodeBER(in);
			if (version.getValue() != SnmpConstants.version1) return sender;
			new OctetString().decodeBER(in);
			PDUv1 pdu = new PDUv1();
			pdu.decodeBER(in);
			return pdu.getAgentAddress().toString();
		} catch (IOException | RuntimeException e) {
			return sender;
		}
	}
}

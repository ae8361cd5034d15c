// Stand-in for the core monitoring service: starts it on a loopback RMI registry as DcmRmiInterfaceInstance.
package standin.core;

import com.intel.dcm.intf.rmi.DcmRmiInterface;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;

public class CoreServer {
	private static class Loopback implements RMIServerSocketFactory {
		public ServerSocket createServerSocket(int port) throws IOException {
			return new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		}

		public boolean equals(Object o) {
			return o instanceof Loopback;
		}

		public int hashCode() {
			return Loopback.class.hashCode();
		}
	}

	private final Core core;
	private final Registry registry;

	private CoreServer(Core core, Registry registry) {
		this.core = core;
		this.registry = registry;
	}

	/** Usage: CoreServer &lt;port&gt; [dataFile] */
	public static void main(String[] args) throws Exception {
		CoreServer server = start(Integer.parseInt(args[0]), args.length > 1 ? Paths.get(args[1]) : null);
		System.out.println("Stand-in core service listening on 127.0.0.1:" + args[0]);
		synchronized (server) {
			server.wait();
		}
	}

	public static CoreServer start(int port, Path dataFile) throws IOException {
		if (System.getProperty("java.rmi.server.hostname") == null) {
			System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		}
		Core core = new Core();
		if (dataFile != null) core.load(dataFile);
		Loopback ssf = new Loopback();
		Registry registry = LocateRegistry.createRegistry(port, null, ssf);
		registry.rebind("DcmRmiInterfaceInstance", (DcmRmiInterface) UnicastRemoteObject.exportObject(core, 0, null, ssf));
		return new CoreServer(core, registry);
	}

	/** The loopback UDP port on which the core receives the SNMP traps of devices. */
	public int trapPort() {
		return core.traps.port();
	}

	/** Loads more devices and readings from a data file (format in Readings). */
	public void load(Path dataFile) throws IOException {
		core.load(dataFile);
	}
}

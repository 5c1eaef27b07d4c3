// A plain stand-in for the game's server, which is not rebuilt here: for the tests and the example
// only. It listens on 127.0.0.1:6665, reads each client packet (the 340-byte common header, then the
// body whose size the header's last field gives), undoes the XOR that New_NetworkMgr applies, and
// keeps what it decoded. It answers a purchase record in the form New_NetworkMgr.read() parses. It
// cannot verify a store signature, so it refuses every purchase unless acceptPurchases(true) was
// called; the end of the tutorial is recorded and not answered.
package gameserver;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class GameServerStub implements Closeable {
	public static final int PORT = 6665;
	public static final int HEADER_SIZE = 340;
	public static final int PACKET_H_IAP_RECORD = 17;
	private static final int HEADER_KEY = 1547;
	private static final int BODY_KEY = 1559;

	// What one client packet carried, decoded
	public static class Packet {
		public String faceBookID, idfa;
		public int userIndex, gameVersion, gameID, bodyKind;
		public byte[] body;
	}

	private final ServerSocket server = new ServerSocket();
	private final List<Packet> received = new CopyOnWriteArrayList<>();
	private final Map<Integer, Integer> coins = new ConcurrentHashMap<>();
	private final AtomicInteger connections = new AtomicInteger();
	private volatile boolean acceptPurchases;

	public GameServerStub() throws IOException {
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress("127.0.0.1", PORT));
		Thread thread = new Thread(this::serve, "game-server-stub");
		thread.setDaemon(true);
		thread.start();
	}

	public void acceptPurchases(boolean accept) { acceptPurchases = accept; }

	public List<Packet> received() { return received; }

	public int connections() { return connections.get(); }

	@Override
	public void close() throws IOException { server.close(); }

	private void serve() {
		while (!server.isClosed()) {
			try (Socket client = server.accept()) {
				connections.incrementAndGet();
				handle(client);
			} catch (IOException e) {
				// closed, or the client went away mid-packet
			}
		}
	}

	private void handle(Socket client) throws IOException {
		DataInputStream in = new DataInputStream(client.getInputStream());
		byte[] header = new byte[HEADER_SIZE];
		in.readFully(header);
		Packet packet = new Packet();
		packet.faceBookID = text(header, 12, 200, BODY_KEY);
		packet.idfa = text(header, 212, 100, BODY_KEY);
		packet.userIndex = number(header, 312);
		packet.gameVersion = number(header, 316);
		packet.gameID = number(header, 320);
		packet.body = new byte[number(header, 336)];
		in.readFully(packet.body);
		for (int i = 0; i < packet.body.length; i++) {
			packet.body[i] = (byte) (packet.body[i] ^ BODY_KEY);
		}
		packet.bodyKind = packet.body[1];
		received.add(packet);

		if (packet.bodyKind == PACKET_H_IAP_RECORD) {
			int result = 0;
			if (acceptPurchases) {
				// The item code, such as "BUCKS 480", names the bucks it buys
				int bucks = Integer.parseInt(text(packet.body, 10, 40, 0).split(" ")[1]);
				coins.merge(packet.userIndex, bucks, Integer::sum);
				result = 1;
			}
			ByteBuffer reply = ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN);
			reply.putInt(6).put((byte) 2).put((byte) result).putInt(coins.getOrDefault(packet.userIndex, 0));
			OutputStream out = client.getOutputStream();
			out.write(reply.array());
			out.flush();
		}
	}

	// A string field: XOR-ed bytes up to the first zero of its fixed-size slot
	private static String text(byte[] buf, int offset, int size, int key) {
		int end = offset;
		while (end < offset + size && buf[end] != 0) {
			end++;
		}
		byte[] plain = new byte[end - offset];
		for (int i = 0; i < plain.length; i++) {
			plain[i] = (byte) (buf[offset + i] ^ key);
		}
		return new String(plain, StandardCharsets.UTF_8);
	}

	// A header number: 4 bytes little-endian, XOR-ed with the header key
	private static int number(byte[] header, int offset) {
		byte[] plain = new byte[4];
		for (int i = 0; i < 4; i++) {
			plain[i] = (byte) (header[offset + i] ^ HEADER_KEY);
		}
		return ByteBuffer.wrap(plain).order(ByteOrder.LITTLE_ENDIAN).getInt();
	}
}

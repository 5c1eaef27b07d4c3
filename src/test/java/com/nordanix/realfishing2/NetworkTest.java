/*
 * Drives New_NetworkMgr and New_Network over loopback: each test fills the player fields through
 * Example.setPlayer, opens a GameServerStub or a bare ServerSocket on its port, runs a report and
 * checks the static results the manager leaves. PacketResult, networkState, m_nCoin and m_nState
 * are static and carry over between tests, so launch resets networkState and report resets
 * PacketResult. A test that starts a GameServerStub keeps it in server so stopServer frees the
 * port for the next test.
 */
package com.nordanix.realfishing2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import gameserver.GameServerStub;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// Purchase and tutorial reports, and the raw exchange under them, against the server's stand-in
// (or a loopback peer) on 127.0.0.1, which the build names through game.server.ip
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
	private UnityPlayerNativeActivity activity;
	private GameServerStub server;

	@Before
	public void launch() throws IOException {
		activity = Robolectric.setupActivity(UnityPlayerNativeActivity.class);
		Example.setPlayer(activity, 42);
		// Without this reset the previous test's final state would remain, and awaitNetworkState
		// could pass at once.
		New_NetworkMgr.networkState = 0;
	}

	@After
	public void stopServer() throws IOException {
		if (server != null) {
			server.close();
		}
	}

	/**
	 * Polls 50 times at 100 ms, about 5 s, because the network thread sets networkState after
	 * report has already returned on PacketResult.
	 */
	private static void awaitNetworkState(int state) throws InterruptedException {
		for (int i = 0; i < 50 && New_NetworkMgr.networkState != state; i++) {
			Thread.sleep(100);
		}
		assertEquals(state, New_NetworkMgr.networkState);
	}

	@Test
	public void acceptedPurchaseCreditsTheItemsBucks() throws Exception {
		server = new GameServerStub();
		// With purchases accepted, the server splits item 2's code "BUCKS 480" and credits 480 to
		// user 42 on this fresh server, so the reply's running total is exactly 480.
		server.acceptPurchases(true);
		New_NetworkMgr manager = Example.report(activity, New_NetworkMgr.PACKET_H_IAP_RECORD);

		assertTrue(New_NetworkMgr.PacketResult);
		assertEquals(1, manager.m_nResult);
		assertEquals(480, New_NetworkMgr.m_nCoin);
		assertEquals(3, activity.purchaseState);
		awaitNetworkState(3);
		GameServerStub.Packet packet = server.received().get(0);
		assertEquals(New_NetworkMgr.PACKET_H_IAP_RECORD, packet.bodyKind);
		assertEquals(42, packet.userIndex);
		assertEquals(12, packet.gameVersion);
		assertEquals(3, packet.gameID);
		assertEquals("fb-42", packet.faceBookID);
		assertEquals("idfa-42", packet.idfa);
		// The body carries purData and signData in full, plus 103 bytes the test expects.
		assertEquals(activity.purLen + activity.signLen + 103, packet.body.length);
	}

	@Test
	public void refusedPurchaseCreditsNothing() throws Exception {
		server = new GameServerStub();
		// Without acceptPurchases the server replies result 0 and user 42's total, still 0.
		New_NetworkMgr manager = Example.report(activity, New_NetworkMgr.PACKET_H_IAP_RECORD);

		assertEquals(0, manager.m_nResult);
		assertEquals(0, New_NetworkMgr.m_nCoin);
		assertEquals(4, activity.purchaseState);
		awaitNetworkState(4);
	}

	@Test
	public void noUserIndexSendsNothing() throws Exception {
		server = new GameServerStub();
		// A zero userIndex must end the report without any connection being made.
		activity.userIndex = 0;
		New_NetworkMgr manager = Example.report(activity, New_NetworkMgr.PACKET_H_IAP_RECORD);

		assertTrue(New_NetworkMgr.PacketResult);
		assertEquals(999, manager.nTest);
		// Gives a late connection attempt time to reach the server before counting none.
		Thread.sleep(200);
		assertEquals(0, server.connections());
	}

	@Test
	public void unreachableServerEndsDisconnected() throws Exception {
		// Nothing listens on the port, so the connect fails; PacketResult must still be set, or
		// report's polling would run its full 10 s.
		Example.report(activity, New_NetworkMgr.PACKET_H_IAP_RECORD);

		assertTrue(New_NetworkMgr.PacketResult);
		assertEquals(New_NetworkMgr.DISCONNECT, New_NetworkMgr.m_nState);
		assertFalse(New_Network.isConnect());
	}

	@Test
	public void tutorialEndReachesTheServer() throws Exception {
		server = new GameServerStub();
		Example.report(activity, New_NetworkMgr.PACKET_H_TUTORIALEND);

		assertTrue(New_NetworkMgr.PacketResult);
		// The tutorial end gets no reply, so the server's received list is the only sign of
		// delivery.
		for (int i = 0; i < 50 && server.received().isEmpty(); i++) {
			Thread.sleep(100);
		}
		assertEquals(New_NetworkMgr.PACKET_H_TUTORIALEND, server.received().get(0).bodyKind);
		assertEquals(42, server.received().get(0).userIndex);
		assertEquals(New_NetworkMgr.DISCONNECT, New_NetworkMgr.m_nState);
	}

	@Test
	public void purchaseWithNoReplyGivesNoResult() throws Exception {
		try (ServerSocket peer = peer()) {
			// The server takes the request's header, then closes without a reply
			new Thread(() -> {
				// The peer reads the 340-byte header, then try-with-resources closes the socket,
				// so the client meets end of stream while awaiting its reply.
				try (Socket socket = peer.accept()) {
					new DataInputStream(socket.getInputStream()).readFully(new byte[GameServerStub.HEADER_SIZE]);
				} catch (IOException e) {
				}
			}).start();
			New_NetworkMgr manager = Example.report(activity, New_NetworkMgr.PACKET_H_IAP_RECORD);
			Thread.sleep(300); // the network thread goes on after PacketResult

			assertTrue(New_NetworkMgr.PacketResult);
			assertEquals(0, manager.m_nResult);
			assertEquals(0, activity.purchaseState);
			assertEquals(New_NetworkMgr.DISCONNECT, New_NetworkMgr.m_nState);
		}
	}

	@Test
	public void rawExchangeReadsSizeThenPayload() throws Exception {
		try (ServerSocket peer = peer()) {
			assertEquals(1, New_Network.connection());
			try (Socket socket = peer.accept()) {
				// A big-endian size of 5 (ByteBuffer's default order), followed by only 2 of the 5
				// payload bytes.
				socket.getOutputStream().write(ByteBuffer.allocate(6).putInt(5).put(new byte[] {1, 2}).array());
				assertTrue(New_Network.write(new byte[] {9, 8}, 2));
				byte[] written = new byte[2];
				new DataInputStream(socket.getInputStream()).readFully(written);
				assertArrayEquals(new byte[] {9, 8}, written);

				assertEquals(5, New_Network.recvDataSize());
				// The rest of the payload arrives in a later segment
				new Thread(() -> {
					try {
						Thread.sleep(300);
						socket.getOutputStream().write(new byte[] {3, 4, 5});
					} catch (Exception e) {
					}
				}).start();
				// receive(5, 0) has to keep reading through the 300 ms gap until all 5 bytes
				// arrive.
				assertTrue(New_Network.receive(5, 0));
				// read takes bytes from the front and leaves the rest in recvBuf; once all are
				// read, recvBuf is null.
				assertArrayEquals(new byte[] {1, 2}, New_Network.read(2));
				assertArrayEquals(new byte[] {3, 4, 5}, New_Network.recvBuf);
				assertArrayEquals(new byte[] {3, 4, 5}, New_Network.read(3));
				assertNull(New_Network.recvBuf);

				socket.shutdownOutput();
				// After the peer's output is shut, even a 1-byte receive fails.
				assertFalse(New_Network.receive(1, 0));
			}
			New_Network.clear();
			assertFalse(New_Network.isConnect());
		}
	}

	// A loopback peer on the server's port
	private static ServerSocket peer() throws IOException {
		ServerSocket peer = new ServerSocket();
		// Reuse lets the bind succeed while an earlier test's socket on this port is still in
		// TIME_WAIT.
		peer.setReuseAddress(true);
		peer.bind(new InetSocketAddress("127.0.0.1", GameServerStub.PORT));
		return peer;
	}
}

/*
 * Logs in against a DvrStandIn on a real local socket. DvrClient's SC3 event makes NetClient
 * connect; its SC1 bytes reach NetClient through a QueuedForwarder; replies run through
 * PacketDecoder back to DvrClient, and its SC2 event releases the latch.
 */
package tw.com.ixvatia.packet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dvrstandin.DvrStandIn;
import tw.com.ixvatia.net.NetClient;

/**
 * A login with the DVR stand-in on 127.0.0.1, through NetClient, PacketDecoder and DvrClient
 * joined as DecoderActivity.initViews joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class DvrLoginTest {

	private Properties settings = new Properties();
	private DvrStandIn dvr;
	private int port;
	private NetClient connection = new NetClient();
	private PacketDecoder loginClient = new PacketDecoder();
	private DvrClient dvrClient = new DvrClient(2);
	private CountDownLatch loggedIn = new CountDownLatch(1);

	@Before
	public void join() throws Exception {
		try (FileInputStream file = new FileInputStream("stubs/dvr/dvr.properties")) {
			settings.load(file);
		}
		dvr = new DvrStandIn(settings);
		// Port 0 lets the server socket take a free port, which start returns.
		port = dvr.start(0);
		QueuedForwarder commandSender = new QueuedForwarder();
		connection.setSink(loginClient);
		loginClient.setDownstream(dvrClient);
		dvrClient.addListener((source, topic, payload) -> loggedIn.countDown(), "SC2");
		dvrClient.addListener((source, topic, payload) -> {
			try {
				connection.connect((InetSocketAddress) payload);
			} catch (Exception e) {
			}
		}, "SC3");
		dvrClient.addListener(commandSender, "SC1");
		commandSender.connect(connection);
	}

	@After
	public void close() throws Exception {
		connection.disconnect();
		dvr.stop();
	}

	@Test
	public void loginGivesTheChannelCount() throws Exception {
		dvrClient.setServer("127.0.0.1", port, settings.getProperty("user"), settings.getProperty("password"));
		dvrClient.connect();
		// SC2 counts the latch down to zero; await gives false if login takes more than 10
		// seconds.
		assertTrue(loggedIn.await(10, TimeUnit.SECONDS));
		assertEquals(Integer.parseInt(settings.getProperty("channels")), dvrClient.getChannelCount());
	}

	@Test
	public void wrongPasswordEndsIn401() throws Exception {
		dvrClient.setServer("127.0.0.1", port, settings.getProperty("user"), "wrong");
		dvrClient.connect();
		for (int i = 0; i < 100 && loginClient.getStatusCode() != 401; i++)
			Thread.sleep(100);
		assertEquals(401, loginClient.getStatusCode());
		// The latch is still at 1, so SC2 never came.
		assertEquals(1, loggedIn.getCount());
	}
}

/*
 * Drives DvrClient with no socket open: each test hands byte chunks to NetClient.onData, which
 * passes them through PacketDecoder to the client, then checks the events the client raised, the
 * messages its input got and the values it now holds. Every event is logged in order in events;
 * SC1 payloads are the bytes the client sends, and sent() parses them back into an HmPacket with
 * the reader for their type. A reply starts with the OK header, because PacketDecoder reads an
 * HTTP header before any packet. join() runs before each test and wires the chain.
 */
package tw.com.ixvatia.packet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.ixvatia.event.Direction;
import tw.com.ixvatia.event.Listener;
import tw.com.ixvatia.event.Message2;
import tw.com.ixvatia.event.MessageKind;
import tw.com.ixvatia.event.Port;
import tw.com.ixvatia.event.Source;
import tw.com.ixvatia.net.NetClient;

/**
 * DvrClient joined as the app joins it: NetClient's received bytes go to PacketDecoder, then to
 * the client and its inputs; what it sends is read back as the DVR reads it.
 */
@RunWith(RobolectricTestRunner.class)
public class DvrClientTest {

	/**
	 * Each topic any test reads is listened to, so events holds the client's full event order. A
	 * topic missing here would make payloads() come back empty for it.
	 */
	private static final String[] TOPICS = { "SC1", "SC2", "SC3", "PN1", "35FV", "35HC", "35VT", "35SS1",
		"35TRA", "35UDM", "35DL", "35DAS", "35MSC", "35SSC", "35REHS", "35DRC" };
	/**
	 * Each test puts this ahead of its first chunk, so PacketDecoder takes the bytes after the
	 * blank line as packets.
	 */
	private static final byte[] OK = "HTTP/1.1 200 OK\r\n\r\n".getBytes(StandardCharsets.US_ASCII);

	private NetClient connection = new NetClient();
	private PacketDecoder decoder = new PacketDecoder();
	private DvrClient client = new DvrClient(2);
	/** Events of the client in order, as "topic" and payload pairs. */
	private List<Object[]> events = new ArrayList<>();
	/** Messages that reached the client's input. */
	private List<Message2> input = new ArrayList<>();

	@Before
	public void join() {
		// Wired in the order the data flows, NetClient to PacketDecoder to DvrClient. The recorder
		// and the input port then record what comes out.
		connection.setSink(decoder);
		decoder.setDownstream(client);
		Listener recorder = new Listener() {
			public void onMessage(Source source, String topic, Object payload) {
				events.add(new Object[] { topic, payload });
			}
		};
		for (String topic : TOPICS)
			client.addListener(recorder, topic);
		client.addInput(new Port() {
			public Direction getDirection() { return Direction.Input; }
			// List.add returns true, so the client sees every message as accepted.
			public boolean accept(Message2 m) { return input.add(m); }
		}, true);
	}

	/**
	 * A command with the given cid, sub and offset, and 0 in the byte after sub. With a null
	 * payload it is header only; the 35QAD check shows such a packet is 16 bytes long.
	 */
	private static byte[] cmd(int cid, int sub, int offset, byte[] payload) {
		return PacketFactory.buildCommand((short) cid, (byte) sub, (byte) 0, offset, payload);
	}

	private static byte[] join(byte[]... parts) {
		// The buffer is sized to the sum of the part lengths, so several packets reach the decoder
		// in one onData call with nothing left over.
		ByteBuffer all = ByteBuffer.allocate(Arrays.stream(parts).mapToInt(p -> p.length).sum());
		for (byte[] p : parts)
			all.put(p);
		return all.array();
	}

	private static ByteBuffer le(int size) {
		// Little-endian, the byte order the packet fields are read in here: le(4).putShort((short)
		// 5) gives 5, 0.
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	/** The login reply of a 4-channel DVR with firmware 3.5.0.75. */
	private static byte[] loginReply() {
		// Traced from the asserts of the login test: bytes 0 to 2 give 4 channels, 1 audio channel
		// and device type 2. The int at 4 is the 0x10000 that 35HC carries, and the firmware text
		// starts at 8. Parameter tables start at 28, each 64 bytes (16 ints, one per channel), so
		// 28 + 64 is RP02 channel 0.
		ByteBuffer b = le(1248);
		b.put((byte) 4).put((byte) 1).put((byte) 2).put((byte) 0).putInt(0x10000);
		b.put("3.5.0.75".getBytes(StandardCharsets.US_ASCII));
		b.putInt(24 + 4 + 1 * 64, 0x3);                  // RP02
		b.putInt(24 + 4 + 2 * 64 + 1 * 4, 1);            // RP04 channel 1
		b.putInt(24 + 4 + 3 * 64, 0x8020);               // PCP1
		// Channel names take 32 bytes each from 416, so 416 + 32 is channel 1. Security names
		// follow at 928 = 416 + 16 * 32, so 928 + 9 * 32 is security name 9.
		b.position(416 + 32);
		b.put("Yard".getBytes(StandardCharsets.UTF_8));
		b.position(928 + 9 * 32);
		b.put("Strobe".getBytes(StandardCharsets.UTF_8));
		return cmd(0x4C4C, 0, 0, b.array());
	}

	private void receive(byte[]... chunks) {
		// The source is null; the decoder gets each chunk as a separate delivery.
		for (byte[] chunk : chunks)
			connection.onData(null, chunk);
	}

	private List<Object> payloads(String topic) {
		List<Object> found = new ArrayList<>();
		for (Object[] e : events)
			if (e[0].equals(topic))
				found.add(e[1]);
		return found;
	}

	/** The last packet the client sent, read as the DVR reads it. */
	private HmPacket sent() {
		// The last SC1 payload; get throws if the client has sent nothing yet.
		List<Object> sent = payloads("SC1");
		HmPacket packet = new HmPacket((byte[]) sent.get(sent.size() - 1));
		packet.setReader(PacketFactory.createReader(packet.getType()));
		return packet;
	}

	private HmPacket sent(String type, Object payload) {
		TypedPayload command = new TypedPayload();
		command.type = type;
		command.payload = payload;
		// A command reaches the client as a "35C" Command message whose TypedPayload names the
		// command type. accept must return true, or nothing is sent.
		assertTrue(client.accept(new Message2(0, "35C", MessageKind.Command, command)));
		return sent();
	}

	@Test
	public void logsInWithReplySplitAcrossChunks() {
		client.setServer("127.0.0.1", 8000, "admin", "1234");
		client.connect();
		// connect only raises events: SC3 with the address to dial, then SC1 with the GET request.
		// No connection is opened here.
		assertEquals(new InetSocketAddress("127.0.0.1", 8000), payloads("SC3").get(0));
		String request = new String((byte[]) payloads("SC1").get(0), StandardCharsets.US_ASCII);
		assertTrue(request.startsWith("GET /login HTTP/1.1\r\n"));
		assertTrue(request.endsWith("\r\nAuthorization: Basic YWRtaW46MTIzNA==\r\n\r\n"));

		byte[] reply = loginReply();
		receive(join(OK, Arrays.copyOfRange(reply, 0, 5)), Arrays.copyOfRange(reply, 5, 600),
			Arrays.copyOfRange(reply, 600, reply.length));

		assertEquals(4, client.getChannelCount());
		assertEquals(1, client.getAudioChannelCount());
		assertEquals(2, client.getDeviceType());
		assertEquals(75, client.fwBuild);
		assertEquals(3, client.getParamValue("RP02", 0));
		// RP04 was set only for channel 1, so channel 0 reads the zero-filled slot.
		assertEquals(0, client.getParamValue("RP04", 0));
		assertEquals(1, client.getParamValue("RP04", 1));
		assertEquals(0x8020, client.getParamValue("PCP1", 0));
		assertEquals("Yard", client.channelNames[1]);
		// A name slot left zeroed reads as an empty string.
		assertEquals("", client.channelNames[15]);
		assertEquals("Strobe", client.securityNames[9]);
		assertEquals(Arrays.asList("3.5.0.75"), payloads("35FV"));
		assertEquals(Arrays.asList(0x10000), payloads("35HC"));
		// SC2 comes once and last, after the values and the 35FV and 35HC events. The login reply
		// itself makes the client send nothing more, so SC1 still holds only the GET.
		assertEquals(1, payloads("SC2").size());
		assertEquals("SC2", events.get(events.size() - 1)[0]);
		assertEquals(1, payloads("SC1").size());
	}

	@Test
	public void unauthorizedHeaderIsNoLogin() {
		receive("HTTP/1.1 401 Unauthorized\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
		// A 401 header is kept as the decoder's status code, and nothing is passed on to the
		// client.
		assertEquals(401, decoder.getStatusCode());
		assertTrue(events.isEmpty());
	}

	// A packet of a kind that no reader takes (GPS) is passed over, and the packets after it in
	// the chunk still come; the frame time (P7F7) reads unsigned.
	@Test
	public void videoAudioAndJobFinishReachInputsAsStream() {
		// Layout as in CH264DecoderTest: type "HVR", length 28, P7F1 0, channel 1, sync flag 0x80,
		// a 0 byte, P7F4 = 4 (the NAL length), P7F6 0, then P7F7 with its top byte 0x80. Read
		// signed, that would be negative.
		byte[] video = join(new byte[] { 'H', 'V', 'R', -1, 28, 0, 0, 0, 0, 1, (byte) 0x80, 0, 4, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, (byte) 0x80 }, new byte[] { 0, 0, 1, 0x65 });
		// All zero apart from its type and length, so skipping it by its length 28 lands exactly
		// on the command that follows.
		byte[] gps = new byte[28];
		System.arraycopy(new byte[] { 'H', 'G', 'P', -1, 28 }, 0, gps, 0, 5);
		byte[] audio = PacketFactory.buildHarPacket((short) 1, (short) 240, (short) 0, 0, 0, new byte[240]);
		// A JobFinish of 16 bytes with cid 0xA7A7 in the two bytes at 8, laid out as
		// DvrStandIn.jobFinish builds it.
		byte[] finish = { 'H', 'J', 'F', -1, 16, 0, 0, 0, (byte) 0xA7, (byte) 0xA7, 0, 0, 0, 0, 0, 0 };
		receive(join(OK, video, gps, cmd(0x4343, 0, 0, null), audio, finish));

		// The 0x4343 command gives only the 35DRC event and the GPS packet is dropped, which
		// leaves the video, audio and finish packets.
		assertEquals(3, input.size());
		assertEquals(0x80000000L, ((HmPacket) input.get(0).payload).getLong("P7F7", 0));
		String[] types = { "HMPacketVData", "HMPacketAData", "HMPacketJobFinish" };
		for (int i = 0; i < 3; i++) {
			assertEquals("35S", input.get(i).tag);
			assertEquals(MessageKind.Data, input.get(i).kind);
			assertEquals(types[i], ((HmPacket) input.get(i).payload).getType());
		}
		assertEquals(1, payloads("35DRC").size());
	}

	@Test
	public void commandsAreSentAsTheDvrReadsThem() {
		// Two unequal bytes would read as another cid if the byte order were swapped.
		HmPacket p = new HmPacket(cmd(0x1234, 0, 0, null));	// a cid of two unequal bytes
		p.setReader(PacketFactory.createReader(p.getType()));
		assertEquals(0x1234, p.getShort("P2F1", (short) 0));

		// 35R1 is a 0x4A4A command whose sub is the payload's first byte.
		p = sent("35R1", new byte[] { 2 });
		assertEquals(0x4A4A, p.getShort("P2F1", (short) 0));
		assertEquals(2, p.getByte("P2F2", (byte) 0));

		// 35P1 passes its four bytes through unchanged as the payload of 0x5050.
		p = sent("35P1", new byte[] { 1, 7, 3, 1 });
		assertEquals(0x5050, p.getShort("P2F1", (short) 0));
		assertArrayEquals(new byte[] { 1, 7, 3, 1 }, p.getPayload());

		p = sent("35QPT", Integer.valueOf(3));
		assertEquals(0x5151, p.getShort("P2F1", (short) 0));
		assertEquals(3, p.getByte("P2F2", (byte) 0));

		Calendar day = new GregorianCalendar(2026, Calendar.MARCH, 9, 14, 25, 10);
		p = sent("35QDR", day);
		assertEquals(0x4444, p.getShort("P2F1", (short) 0));
		// P2F4 is the start of the day in the default time zone, in epoch seconds; the 14:25:10
		// time of day is dropped.
		assertEquals(new GregorianCalendar(2026, Calendar.MARCH, 9).getTimeInMillis() / 1000, p.getInt("P2F4", 0));
		// The Calendar handed in is left as it was.
		assertEquals(14, day.get(Calendar.HOUR_OF_DAY));

		// 35RTR1 and 35RTR2 are one cid (0x5454) that differs only in sub, 1 and 0.
		p = sent("35RTR1", null);
		assertEquals(0x5454, p.getShort("P2F1", (short) 0));
		assertEquals(1, p.getByte("P2F2", (byte) 0));
		assertEquals(0, sent("35RTR2", null).getByte("P2F2", (byte) 0));

		byte[] frame = new byte[248];
		frame[1] = 1;
		frame[8] = 0x5A;
		p = sent("35TD", frame);
		// 35TD is sent as an audio data packet, not a command. P1F2 holds the frame's 248 bytes,
		// and the payload is the frame as given.
		assertEquals("HMPacketAData", p.getType());
		assertEquals(1, p.getShort("P1F1", (short) 0));
		assertEquals(248, p.getShort("P1F2", (short) 0));
		assertArrayEquals(frame, p.getPayload());

		p = sent("35QAD", null);
		assertEquals(0x4141, p.getShort("P2F1", (short) 0));
		assertEquals(16, p.getLength());

		// A settings block is a code, a 0 short, a data length, then the data. Here that is code
		// 2723, length 4, int 5.
		byte[] blocks = le(10).putShort((short) 2723).putShort((short) 0).putShort((short) 4).putInt(0x5).array();
		p = sent("35SSS", blocks);
		assertEquals(0x5353, p.getShort("P2F1", (short) 0));
		assertArrayEquals(blocks, p.getPayload());

		byte[] state = le(13).putInt(7).putInt(0xFF).putInt(0x201).put((byte) 1).array();
		p = sent("35SEHS", state);
		assertEquals(0x4848, p.getShort("P2F1", (short) 0));
		assertArrayEquals(state, p.getPayload());
	}

	@Test
	public void rateIsAskedWhenLayoutIsSetOrRateChanges() {
		// A call with the first flag set sends a rate command. A later call sends one only when
		// the last argument has changed, so the repeated call with 20 adds no third SC1.
		client.adjustRate(true, false, false, 0, 2, 1);
		assertEquals(30, sent().getByte("P2F2", (byte) 0));
		client.adjustRate(false, false, false, 0, 2, 20);
		assertEquals(12, sent().getByte("P2F2", (byte) 0));
		client.adjustRate(false, false, false, 0, 2, 20);
		assertEquals(2, payloads("SC1").size());
	}

	@Test
	public void monthAndDayRepliesGiveDayMaskAndMinutes() {
		long dayStart = new GregorianCalendar(2026, Calendar.MARCH, 9).getTimeInMillis() / 1000;
		// The DVR counts local wall-clock time as if it were UTC (DvrStandIn.dvrNow), so the day's
		// start on its clock is dayStart plus the raw zone offset.
		int dvrClock = (int) dayStart + TimeZone.getDefault().getRawOffset() / 1000;
		// Each record is 20 bytes: marker 0x4D48, a time on the DVR clock, channel mask, 1,
		// 0x45000000. The two times fall at 10:30 and 23:59.
		byte[] records = le(40)
			.putInt(0x4D48).putInt(dvrClock + 10 * 3600 + 30 * 60).putInt(1).putInt(1).putInt(0x45000000)
			.putInt(0x4D48).putInt(dvrClock + 23 * 3600 + 59 * 60).putInt(2).putInt(1).putInt(0x45000000)
			.array();
		// The 0x6969 month reply carries the day mask 0x104 and the day; the 0x4444 day reply
		// carries the records. Both put dayStart in the offset.
		receive(join(OK, cmd(0x6969, 0, (int) dayStart, le(12).putInt(0x104).putInt((int) dayStart).array()),
			cmd(0x4444, 0, (int) dayStart, records)));

		assertEquals(0x104, ((PacketRecordReader) payloads("35UDM").get(0)).sequence);
		long[] minutes = (long[]) payloads("35DL").get(0);
		long[] expected = new long[24];
		// 35DL gives one long per hour with a bit per minute: 10:30 sets bit 30 of hour 10, and
		// 23:59 sets bit 59 of hour 23.
		expected[10] = 1L << 30;
		expected[23] = 1L << 59;
		assertArrayEquals(expected, minutes);
	}

	@Test
	public void settingsRepliesFillSettings() {
		// Block 2704 declares 16 bytes but fills only 3; le(22) = 6 + 16 leaves the rest zero,
		// which motionSettings shows.
		byte[] blocks = join(
			le(22).putShort((short) 2704).putShort((short) 0).putShort((short) 16).put(new byte[] { 1, 0, 1 }).array(),
			le(10).putShort((short) 2723).putShort((short) 0).putShort((short) 4).putInt(0x6).array(),
			le(7).putShort((short) 2877).putShort((short) 0).putShort((short) 1).put((byte) 1).array(),
			le(16).putShort((short) 2878).putShort((short) 0).putShort((short) 10).put((byte) 0).put((byte) 1).array());
		receive(join(OK, cmd(0x4242, 0, 0, le(4).putShort((short) 5).putShort((short) 1).array()),
			cmd(0x5353, 0, 0, blocks),
			cmd(0x4848, 0, 0, le(13).putInt(7).putInt(0xFF).putInt(0x201).put((byte) 1).array())));

		// 35DAS carries the raw payload of the 0x4242 reply: the shorts 5 and 1 as the
		// little-endian bytes 5, 0, 1, 0.
		assertArrayEquals(new byte[] { 5, 0, 1, 0 }, (byte[]) payloads("35DAS").get(0));
		assertArrayEquals(new byte[] { 1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, client.motionSettings);
		assertEquals(0x6, client.sensorSettings);
		assertEquals(1, client.securityMasterSwitch);
		assertArrayEquals(new byte[] { 0, 1, 0, 0, 0, 0, 0, 0, 0, 0 }, client.securitySettings);
		assertEquals(7, client.securityHwHeader);
		// The 13 bytes of 0x4848 read as three ints (header 7, enable mask, status mask) and then
		// the startup byte.
		assertEquals(0xFF, client.securityHwEnableMask);
		assertEquals(0x201, client.securityHwStatusMask);
		assertEquals(1, client.securityHwStartup);
		assertEquals(1, payloads("35MSC").size());
		assertEquals(1, payloads("35SSC").size());
		assertEquals(1, payloads("35REHS").size());
	}

	@Test
	public void pushRequestFollowsLoginAndPn1Acknowledges() {
		client.setPushIds("reg-1", "02:00:00:00:00:00", "000000FF");
		client.setPushExtra(le(20).putInt(127).putInt(0x10).putInt(0).putInt(0).putInt(-1).array());
		client.setPushState(2);
		// These settings are made before the login reply arrives, so the push request goes out as
		// the first command after login.
		receive(join(OK, loginReply()));

		HmPacket p = sent();
		assertEquals(0x4E4E, p.getShort("P2F1", (short) 0));
		assertEquals(2, p.getByte("P2F2", (byte) 0));
		String request = new String(p.getPayload(), StandardCharsets.US_ASCII);
		// The body is what follows the fixed-length "Code=XXXX&", the part the checksum covers.
		String body = request.substring("/extendfunc?Func=02&Code=XXXX&".length());
		assertTrue(request.startsWith("/extendfunc?Func=02&Code="));
		// Num joins a two-character prefix, the key and the MAC from setPushIds. Filter is the hex
		// of the 20 setPushExtra bytes, so 127 becomes 7F000000 and -1 becomes FFFFFFFF.
		assertTrue(body.startsWith("Num=01000000FF02:00:00:00:00:00&Reg=reg-1&Filter="
			+ "7F000000100000000000000000000000FFFFFFFF&Time="));
		int sum = 0;
		for (byte b : body.getBytes(StandardCharsets.US_ASCII))
			sum += b;
		// Code is the four hex digits of 65535 minus the body's byte sum, masked to 16 bits. It
		// starts at 25, the length of "/extendfunc?Func=02&Code=".
		assertEquals(String.format("%04X", (65535 - sum) & 0xFFFF), request.substring(25, 29));

		// A 0x4E4E reply with sub 2 acknowledges the request, and PN1 carries its offset, 1.
		receive(cmd(0x4E4E, 2, 1, null));
		assertEquals(Arrays.asList(1), payloads("PN1"));
	}

	// A listener of the connection may leave from its own callback; the next one is still told.
	@Test
	public void connectionListenerMayLeaveWhileTold() {
		List<String> told = new ArrayList<>();
		Listener once = new Listener() {
			public void onMessage(Source source, String topic, Object payload) {
				told.add("once");
				connection.unregisterListener(this, topic);
			}
		};
		connection.registerListener(once, "Net recv fail");
		connection.registerListener((source, topic, payload) -> told.add("next"), "Net recv fail");
		// The first notification calls once and then next, and once leaves during its own call.
		// The second notification reaches only next.
		connection.notifyListeners("Net recv fail", null);
		connection.notifyListeners("Net recv fail", null);
		assertEquals(Arrays.asList("once", "next", "next"), told);
	}

	@Test
	public void talkReplyIsBooleanConstant() {
		receive(join(OK, cmd(0x5454, 1, 0, null), cmd(0x5454, 0, 0, null)));
		// assertSame checks that the talk reply gives the shared Boolean constants, with sub 1
		// giving TRUE and sub 0 giving FALSE.
		assertSame(Boolean.TRUE, payloads("35TRA").get(0));
		assertSame(Boolean.FALSE, payloads("35TRA").get(1));
	}
}

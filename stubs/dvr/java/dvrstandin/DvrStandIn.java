// A stand-in for a DVR device (it is not the device): it plays one on a port of this machine and
// speaks what tw.com.ixvatia.packet.DvrClient sends and reads (the wire format is the comment at
// the top of DvrClient.java), with its settings from stubs/dvr/dvr.properties and its video from
// stubs/dvr/clip.h264. Run: java dvrstandin.DvrStandIn PORT [SETTINGS]
package dvrstandin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import tw.com.ixvatia.media.AudioEncoder;
import tw.com.ixvatia.media.EncoderState;
import tw.com.ixvatia.packet.CmdPacketReader;
import tw.com.ixvatia.packet.HmPacket;
import tw.com.ixvatia.packet.PacketFactory;

public class DvrStandIn
{
	static final int CLIP_FPS = 10; // clip.h264: 10 frames a second, a key frame every 10
	static final byte[] TONE = new byte[960]; // 60 ms of a 1 kHz tone, 8000 Hz, 16-bit little-endian
	static {
		for (int i = 0; i < 480; i++) {
			short sample = (short) (8000 * Math.sin(2 * Math.PI * 1000 * i / 8000));
			TONE[2 * i] = (byte) sample;
			TONE[2 * i + 1] = (byte) (sample >> 8);
		}
	}
	final Properties settings;
	final List<byte[]> frames = new ArrayList<byte[]>(); // access units of the clip, Annex B
	final List<Boolean> keyFrames = new ArrayList<Boolean>();
	final List<long[]> recordings = new ArrayList<long[]>(); // [start, end) on the DVR's clock
	ServerSocket server;
	final List<Socket> sockets = new CopyOnWriteArrayList<Socket>();

	/** Relay state bits (bit n = relay n on). */
	public volatile int relayStates;
	/** Talk audio frames received while talk was granted. */
	public volatile int talkFrames;
	volatile Session talker;
	/** The video mask of the last channel mask command, and the last frame rate asked. */
	public volatile int lastVideoMask, frameRate;
	/** Playback operations received: the 0x7979 sub ("@" and the start time when it has one), or "stop". */
	public final List<String> playbackOps = new CopyOnWriteArrayList<String>();
	/** PTZ commands received: "channel/operation/address/pressed". */
	public final List<String> ptzCommands = new CopyOnWriteArrayList<String>();
	/** Settings blocks by code (2704 motion, 2723 sensor, 2877 security master, 2878 security). */
	public final Map<Integer, byte[]> settingsBlocks = new ConcurrentHashMap<Integer, byte[]>();
	/** Security hardware: header, enable mask, status mask (ints), startup (byte). */
	public volatile byte[] securityHw;
	/** Push state (2 on, 3 off) and filters (hex) stored per device: the key and MAC of "Num". */
	public final Map<String, Integer> pushStates = new ConcurrentHashMap<String, Integer>();
	public final Map<String, String> pushFilters = new ConcurrentHashMap<String, String>();
	/** Query strings of the /extendfunc unregister calls served. */
	public final List<String> unregisterCalls = new CopyOnWriteArrayList<String>();

	public DvrStandIn(Properties settings) throws IOException
	{
		this.settings = settings;
		relayStates = number("relays");
		for (String r : settings.getProperty("recordings").split(",")) {
			String[] p = r.trim().split(":");
			long start = dvrNow() + Long.parseLong(p[0]);
			recordings.add(new long[] { start, start + Long.parseLong(p[1]) });
		}
		byte[] motion = new byte[16], security = new byte[10];
		for (int i = 0; i < 16; i++) {
			motion[i] = (byte) (number("motion") >> i & 1);
			security[i % 10] = (byte) (number("security") >> i % 10 & 1);
		}
		settingsBlocks.put(2704, motion);
		settingsBlocks.put(2723, ints(number("sensor")));
		settingsBlocks.put(2877, new byte[] { (byte) number("securityMaster") });
		settingsBlocks.put(2878, security);
		securityHw = Arrays.copyOf(ints(0, number("securityHwEnable"), number("securityHwStatus"), number("securityHwStartup")), 13);
		byte[] clip = Files.readAllBytes(Paths.get("stubs/dvr/clip.h264"));
		// An access unit runs from its first NAL (SPS, PPS, SEI or slice) to the end of its slice.
		int from = 0;
		boolean key = false;
		for (int i = 0; i + 3 < clip.length; i++) {
			if (clip[i] == 0 && clip[i + 1] == 0 && clip[i + 2] == 1) {
				int type = clip[i + 3] & 0x1f;
				key |= type == 5;
				int end = nextStartCode(clip, i + 3);
				if (type == 1 || type == 5) {
					byte[] unit = new byte[end - from];
					System.arraycopy(clip, from, unit, 0, unit.length);
					frames.add(unit);
					keyFrames.add(key);
					from = end;
					key = false;
				}
				i = end - 1;
			}
		}
	}

	static int nextStartCode(byte[] b, int i)
	{
		for (; i + 3 < b.length; i++) {
			if (b[i] == 0 && b[i + 1] == 0 && (b[i + 2] == 1 || b[i + 2] == 0 && b[i + 3] == 1))
				return i;
		}
		return b.length;
	}

	/** The DVR's clock: local wall-clock seconds counted as if UTC. */
	static long dvrNow()
	{
		return System.currentTimeMillis() / 1000 + rawOffset();
	}

	static int rawOffset()
	{
		return TimeZone.getDefault().getRawOffset() / 1000;
	}

	int number(String key)
	{
		return Long.decode(settings.getProperty(key, "0").trim()).intValue();
	}

	public int start(int port) throws IOException
	{
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread accepter = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket socket = server.accept();
					sockets.add(socket);
					new Thread(() -> serve(socket)).start();
				} catch (IOException e) {
					return;
				}
			}
		});
		accepter.start();
		return server.getLocalPort();
	}

	public void stop()
	{
		try {
			server.close();
			for (Socket s : sockets)
				s.close();
		} catch (IOException e) {
		}
	}

	void serve(Socket socket)
	{
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			String request = readHeader(in);
			String path = request.split(" ")[1];
			if (path.startsWith("/extendfunc?")) {
				out.write(extendFunc(path.substring(12)).getBytes(StandardCharsets.US_ASCII));
				return;
			}
			String expected = Base64.getEncoder().encodeToString((settings.getProperty("user") + ":"
					+ settings.getProperty("password")).getBytes(StandardCharsets.UTF_8));
			if (!request.contains("Authorization: Basic " + expected + "\r\n")) {
				out.write("HTTP/1.1 401 Unauthorized\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				return;
			}
			new Session(in, out).run();
		} catch (IOException | RuntimeException e) {
			// the viewer closed the session
		} finally {
			sockets.remove(socket);
		}
	}

	static String readHeader(InputStream in) throws IOException
	{
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		while (!header.toString("US-ASCII").endsWith("\r\n\r\n")) {
			int b = in.read();
			if (b < 0)
				throw new IOException("closed");
			header.write(b);
		}
		return header.toString("US-ASCII");
	}

	/** GCMIntentService's unregister call: Func=01&Code=<65535 - byte sum of the rest>&Num=NN KEY MAC&Time=.. */
	String extendFunc(String query)
	{
		String body = query.substring(query.indexOf('&', query.indexOf("Code=")) + 1);
		int sum = 0;
		for (byte b : body.getBytes(StandardCharsets.US_ASCII))
			sum += b;
		if (!query.startsWith("Func=01&Code=") || Integer.parseInt(query(query, "Code"), 16) != 65535 - sum)
			return "HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\n\r\n";
		pushStates.remove(query(body, "Num").substring(2));
		unregisterCalls.add(query);
		return "HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n";
	}

	/** Whether any second in [from, to) on the DVR's clock is recorded. */
	boolean recorded(long from, long to)
	{
		for (long[] r : recordings)
			if (r[0] < to && r[1] > from)
				return true;
		return false;
	}

	/** The first recorded second after (forward) or the last before the given one, or -1. */
	long nearest(long second, boolean forward)
	{
		long best = -1;
		for (long[] r : recordings) {
			long candidate = forward ? r[0] : r[1] - 1;
			if (forward ? candidate > second && (best < 0 || candidate < best) : candidate < second && candidate > best)
				best = candidate;
		}
		return best;
	}

	static byte[] ints(int... values)
	{
		ByteBuffer b = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
		for (int v : values)
			b.putInt(v);
		return b.array();
	}

	static int readInt(byte[] b, int at)
	{
		return ByteBuffer.wrap(b, at, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
	}

	/** Names zero padded to 32 bytes each. */
	static void names(ByteBuffer b, String list, int count)
	{
		String[] names = list.split(",");
		for (int i = 0; i < count; i++) {
			byte[] name = i < names.length ? names[i].trim().getBytes(StandardCharsets.UTF_8) : new byte[0];
			b.put(name, 0, Math.min(name.length, 31)).position(b.position() + 32 - Math.min(name.length, 31));
		}
	}

	static byte[] command(int cid, int sub, int offset, byte[] data)
	{
		return PacketFactory.buildCommand((short) cid, (byte) sub, (byte) 0, offset, data);
	}

	/** One logged-in viewer: HM packets both ways. */
	class Session
	{
		final DataInputStream in;
		final OutputStream out;
		volatile boolean open = true;
		volatile int videoMask, audioMask, streamType = 1, videoMode = 1, rate = CLIP_FPS;
		long clock; // the stream clock of P7F7, milliseconds
		long position; // playback position on the DVR's clock, milliseconds
		int frame;
		final int channels = number("channels");
		int audioSequence;

		Session(DataInputStream in, OutputStream out)
		{
			this.in = in;
			this.out = out;
		}

		synchronized void send(byte[] packet) throws IOException
		{
			out.write(packet);
			out.flush();
		}

		void run() throws IOException
		{
			ByteBuffer login = ByteBuffer.allocate(1248).order(ByteOrder.LITTLE_ENDIAN);
			login.put((byte) channels).put((byte) number("audioChannels")).put((byte) number("deviceType")).put((byte) 0);
			login.putInt(number("capability"));
			login.put(settings.getProperty("firmware").getBytes(StandardCharsets.US_ASCII)).position(28);
			for (String name : new String[] { "RP01", "RP02", "RP04", "PCP1", "PBP1", "PESP1" }) {
				String[] values = settings.getProperty("param." + name, "0").split(",");
				for (int ch = 0; ch < 16; ch++)
					login.putInt(ch < values.length ? Long.decode(values[ch].trim()).intValue() : 0);
			}
			login.position(416);
			names(login, settings.getProperty("channelNames", ""), 16);
			names(login, settings.getProperty("securityNames", ""), 10);
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			reply.write("HTTP/1.1 200 OK\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			reply.write(command(0x4C4C, 0, 0, login.array()));
			send(reply.toByteArray());
			Thread live = new Thread(this::live);
			live.start();
			try {
				while (open) {
					byte[] head = new byte[8];
					in.readFully(head);
					byte[] packet = Arrays.copyOf(head, Math.max(8, new HmPacket(head).getLength()));
					in.readFully(packet, 8, packet.length - 8);
					HmPacket hm = new HmPacket(packet);
					if (hm.getType().equals("HMPacketAData")) {
						if (talker == this)
							talkFrames++;
					} else if (hm.getType().equals("HMPacketCMD")) {
						hm.setReader(new CmdPacketReader());
						handle(hm.getShort("P2F1", (short) 0) & 0xffff, hm.getByte("P2F2", (byte) 0), hm.getInt("P2F4", 0), hm.getPayload());
					}
				}
			} finally {
				open = false;
				if (talker == this)
					talker = null;
			}
		}

		void handle(int cid, int sub, int offset, byte[] data) throws IOException
		{
			switch (cid) {
			case 0x4D4D: // channel mask
				videoMask = lastVideoMask = offset;
				streamType = sub;
				audioMask = readInt(data, 0);
				break;
			case 0x5252: // frame rate
				rate = frameRate = Math.max(1, Math.min(sub, CLIP_FPS));
				break;
			case 0x5656: // video mode
				videoMode = sub;
				break;
			case 0x5858: // end of session
				open = false;
				break;
			case 0x4A4A: // relay toggle
				relayStates ^= 1 << sub;
				send(command(0x4A4A, 0, 0, new byte[] { (byte) sub, (byte) relayStates }));
				break;
			case 0x5050: // PTZ
				ptzCommands.add(data[0] + "/" + data[1] + "/" + data[2] + "/" + data[3]);
				break;
			case 0x5454: // talk
				synchronized (DvrStandIn.this) {
					if (sub == 0 && talker == this)
						talker = null;
					else if (sub == 1 && talker == null)
						talker = this;
				}
				if (sub == 1)
					send(command(0x5454, talker == this ? 1 : 0, 0, null));
				break;
			case 0x4141: // settings query
				int motion = 0, sensor = readInt(settingsBlocks.get(2723), 0);
				for (int ch = 0; ch < 16; ch++)
					motion |= settingsBlocks.get(2704)[ch] << ch;
				send(command(0x4242, 0, 0, new byte[] { (byte) (motion & number("motionAlarm")), (byte) ((motion & number("motionAlarm")) >> 8),
						(byte) (sensor & number("sensorAlarm")), (byte) ((sensor & number("sensorAlarm")) >> 8) }));
				ByteArrayOutputStream blocks = new ByteArrayOutputStream();
				for (int code : new int[] { 2704, 2723, 2877, 2878 }) {
					byte[] block = settingsBlocks.get(code);
					blocks.write(new byte[] { (byte) code, (byte) (code >> 8), 0, 0, (byte) block.length, 0 });
					blocks.write(block);
				}
				send(command(0x5353, 0, 0, blocks.toByteArray()));
				send(command(0x4848, 0, 0, securityHw));
				break;
			case 0x5353: // settings save
				for (int at = 0; at + 6 <= data.length; at += 6 + (data[at + 4] & 0xff))
					settingsBlocks.put((data[at] & 0xff) | (data[at + 1] & 0xff) << 8, Arrays.copyOfRange(data, at + 6, at + 6 + (data[at + 4] & 0xff)));
				send(command(0x4343, 0, 0, null)); // the DVR has set itself up again: the viewer asks for its layout
				break;
			case 0x4848: // security hardware save
				securityHw = data;
				break;
			case 0x6969: // month
				Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				day.setTimeInMillis((offset + rawOffset()) * 1000L);
				day.set(Calendar.DAY_OF_MONTH, 1);
				int month = day.get(Calendar.MONTH), mask = 0;
				for (int d = 0; day.get(Calendar.MONTH) == month; d++, day.add(Calendar.DAY_OF_MONTH, 1)) {
					long from = day.getTimeInMillis() / 1000 / 86400 * 86400;
					if (recorded(from, from + 86400))
						mask |= 1 << d;
				}
				send(command(0x6969, 0, offset, ints(mask, offset, 0)));
				break;
			case 0x4444: // day
				ByteArrayOutputStream minutes = new ByteArrayOutputStream();
				for (long t = offset + rawOffset(), end = t + 86400; t < end; t += 60)
					if (recorded(t, t + 60))
						minutes.write(ints(0x4D48, (int) t, (1 << channels) - 1, 1, 0x45000000));
				send(command(0x4444, 0, offset, minutes.toByteArray()));
				break;
			case 0x7979: // playback
				if (data != null)
					position = readInt(data, 4) * 1000L;
				playbackOps.add(sub + (data != null ? "@" + readInt(data, 4) : ""));
				playback(sub);
				break;
			case 0xA7A7: // stop
				playbackOps.add("stop");
				send(jobFinish(-22617));
				break;
			case 0x4E4E: // push request
				String request = new String(data, StandardCharsets.US_ASCII);
				String body = request.substring(request.indexOf('&', request.indexOf("Code=")) + 1);
				int sum = 0;
				for (byte b : body.getBytes(StandardCharsets.US_ASCII))
					sum += b;
				String device = query(body, "Num").substring(2);
				boolean valid = request.startsWith("/extendfunc?Func=0" + sub + "&Code=")
						&& Integer.parseInt(query(request, "Code"), 16) == ((65535 - sum) & 0xFFFF);
				if (sub == 4 && valid) {
					ByteBuffer titles = ByteBuffer.allocate(channels * 32);
					names(titles, settings.getProperty("channelNames", ""), channels);
					send(command(0x4E4E, 4, 0, titles.array()));
				} else if (sub == 4) {
					send(command(0x4E4E, 4, 0, null));
				} else {
					if (valid) {
						pushStates.put(device, sub);
						pushFilters.put(device, query(body, "Filter"));
					}
					send(command(0x4E4E, sub, !valid ? -1 : sub == 2 ? 1 : 0, null));
				}
				break;
			}
		}

		/** One batch of recorded frames from the position, then JobFinish 0x7979. */
		void playback(int op) throws IOException
		{
			int count = op == 0 ? 3 * CLIP_FPS : op == 1 ? CLIP_FPS : op == 4 ? 1 : 4;
			long step = op <= 1 ? 1000 / CLIP_FPS : op == 4 ? -1000 : op <= 11 ? -1000L * (op - 5) : 1000L * (op - 11);
			position -= Math.floorMod(position, 1000); // batches start on a key frame
			for (int i = 0; i < count; i++, position += step) {
				if (!recorded(position / 1000, position / 1000 + 1)) {
					long next = nearest(position / 1000, step > 0);
					if (next < 0)
						break;
					position = 1000 * next;
				}
				clock += op <= 1 ? 1000 / CLIP_FPS : 500;
				sendFrame((int) (position / (1000 / CLIP_FPS) % frames.size()), (int) (position / 1000));
			}
			for (int i = 0; op == 0 && i < count * 1000 / CLIP_FPS / 60; i++)
				sendAudio();
			send(jobFinish(0x7979));
		}

		void sendFrame(int index, int recordingTime) throws IOException
		{
			byte[] unit = frames.get(index);
			for (int ch = 0; ch < channels; ch++) {
				if ((videoMask & (0x10001 << ch)) == 0)
					continue;
				ByteBuffer b = ByteBuffer.allocate(24 + unit.length).order(ByteOrder.LITTLE_ENDIAN);
				b.put(new byte[] { 'H', 'V', 'R', -1 }).putInt(24 + unit.length).position(8);
				b.put((byte) 0).put((byte) ch).put((byte) ((keyFrames.get(index) ? 0x80 : 0) | ((videoMask & 1 << ch) != 0 ? 0 : 1)));
				b.put((byte) 0).putInt(unit.length).putInt(recordingTime).putInt((int) clock).put(unit);
				send(b.array());
			}
		}

		/** One 60 ms block of a 1 kHz tone for each audio channel asked, as IMA ADPCM from the coder's initial state. */
		void sendAudio() throws IOException
		{
			int mask = audioMask & ((1 << number("audioChannels")) - 1);
			if (mask == 0)
				return;
			ByteArrayOutputStream blocks = new ByteArrayOutputStream();
			for (int ch = 0; ch < 16; ch++) {
				if ((mask & 1 << ch) == 0)
					continue;
				byte[] block = new byte[240];
				AudioEncoder.encode(TONE, block, 1, new EncoderState());
				blocks.write(block);
			}
			send(PacketFactory.buildHarPacket((short) mask, (short) 240, (short) 0, ++audioSequence, 0, blocks.toByteArray()));
		}

		/** Live video and audio of the channels asked, paced in real time. */
		void live()
		{
			long start = System.currentTimeMillis(), audioSent = 0, nextFrame = 0;
			try {
				while (open) {
					long now = System.currentTimeMillis() - start;
					boolean streaming = videoMode == 1 && streamType == 1;
					if (now >= nextFrame) {
						if (streaming && videoMask != 0) {
							clock += 1000 / rate;
							sendFrame(frame++ % frames.size(), (int) dvrNow());
						}
						nextFrame += 1000 / rate;
					}
					for (; audioSent * 60 <= now; audioSent++)
						if (streaming)
							sendAudio();
					Thread.sleep(Math.max(1, Math.min(nextFrame, audioSent * 60) - now));
				}
			} catch (IOException | InterruptedException e) {
				open = false;
			}
		}
	}

	static byte[] jobFinish(int cid)
	{
		return new byte[] { 'H', 'J', 'F', -1, 16, 0, 0, 0, (byte) cid, (byte) (cid >> 8), 0, 0, 0, 0, 0, 0 };
	}

	static String query(String query, String name)
	{
		for (String part : query.substring(query.indexOf('?') + 1).split("&"))
			if (part.startsWith(name + "="))
				return part.substring(name.length() + 1);
		return "";
	}

	public static void main(String[] args) throws IOException
	{
		Properties settings = new Properties();
		try (FileInputStream file = new FileInputStream(args.length > 1 ? args[1] : "stubs/dvr/dvr.properties")) {
			settings.load(file);
		}
		DvrStandIn dvr = new DvrStandIn(settings);
		System.out.println("DVR stand-in listening on 127.0.0.1:" + dvr.start(Integer.parseInt(args[0])));
	}
}

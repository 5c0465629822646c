package tw.com.ixvatia.packet;

/*
 * Wire format between DvrClient and the DVR (the DVR stand-in in stubs/ speaks exactly this).
 *
 * One TCP connection per session. All numbers little-endian. Text is UTF-8 (ASCII for HTTP).
 *
 * 1. Login. The client sends (CR LF line ends):
 *      GET /login HTTP/1.1
 *      Host: <host>:<port>
 *      Authorization: Basic <base64 of "user:password">
 *      <empty line>
 *    The DVR answers with an HTTP header and nothing else in it, ended by an empty line:
 *      "HTTP/1.1 200 OK\r\n\r\n"           credentials right; HM packets follow on the same
 *                                           connection, the first one is the login reply
 *      "HTTP/1.1 401 Unauthorized\r\n\r\n" credentials wrong; the DVR then closes the connection
 *    After the header both sides send only HM packets.
 *
 * 2. HM packets (the layouts PacketFactory writes and the PacketReader classes read):
 *    0..3 head, 4..6 total length in bytes (24-bit), 7 extra size (always 0).
 *    CMD  "HCM" FF: 8..9 cid (P2F1, short), 10 sub (P2F2), 11 control (P2F3),
 *         12..15 offset (P2F4, int), 16.. payload. Total length 16 + payload.
 *    VData "HVR" FF (DVR to client): 8 P7F1 = 0, 9 P7F2 = channel (0..15),
 *         10 P7F3 = 0x80 on a key frame | stream id in the low 4 bits (0 high quality,
 *         1 low quality; 0x30 bits always 0), 11 = 0, 12..14 P7F4 = payload length, 15 = 0,
 *         16..19 P7F6 = recording time of the frame (the DVR's clock, below), 20..23 P7F7 = frame
 *         time in milliseconds (the DVR's stream clock, increasing), 24.. one H.264 Annex B
 *         access unit (SPS and PPS before each key frame).
 *    AData "HAR" FF (PacketFactory.buildHarPacket): 8..9 P1F1 = channel mask, 10..11 = 0,
 *         12..13 P1F2 = block length, 14..15 P1F3 = 0, 16..19 P1F4 = sequence, 20..23 P1F5 = 0,
 *         24.. one block per channel set in the mask, in channel order.
 *         DVR to client: blocks of 240 bytes of IMA ADPCM (480 samples, 8000 Hz mono, low
 *         nibble first), each block coded from the coder's initial state (predicted sample 0,
 *         step index 0), so a change of channel or a dropped block loses nothing of the next.
 *         Client to DVR (talk, 35TD): P1F1 = 1, P1F2 = 248, P1F4 = 0, payload = AudioRecorder's
 *         248-byte frame: 00 01 7A 00, sequence (short), flag, 0, 240 bytes of IMA ADPCM.
 *    JobFinish "HJF" FF, 16 bytes (DVR to client): 8..9 P5F1 = cid of the finished job,
 *         10 P5F2 = 0, 11 P5F3 = 0, 12..15 P5F4 = 0.
 *    VChInfo, FileHeader, GroupSeek, TimerRST, GPSInfo: not used.
 *
 * 3. Login reply: CMD cid 0x4C4C, sub 0, control 0, offset 0, payload 1248 bytes:
 *      0 channel count, 1 audio channel count, 2 device type, 3 = 0,
 *      4..7 capability (int; bit 0x10000 = takes notification filters) -> event 35HC,
 *      8..23 firmware version "a.b.c.d", zero padded -> event 35FV (fwBuild = d),
 *      24..415 parameter table (RegisterTable, 392 bytes): 4 zero bytes, then 6 entries in the
 *        order RP01 RP02 RP04 PCP1 PBP1 PESP1, each 16 ints (one per channel; a value that is
 *        not per channel is in the channel 0 slot), then 4 zero bytes.
 *        RP01 relays present, RP02 relay enable bits, RP04 PTZ on the channel,
 *        PCP1 primary channel mask, PBP1 playback offered, PESP1 DVR settings offered,
 *      416..927 channel names, 16 x 32 bytes, zero padded,
 *      928..1247 security names, 10 x 32 bytes, zero padded.
 *    The client then fires 35FV, 35HC and SC2 (once per login), then sends the push request
 *    if one was set.
 *
 * 4. Client to DVR (CMD). "->" gives the DVR's answer; no answer where none is given.
 *    0x4D4D channel mask: offset = video mask (bit n channel n in high quality, bit 16+n in low
 *           quality), sub = stream type (1 live, 2 playback), control = reserved (0),
 *           payload 4 bytes = audio mask (bit n = audio of channel n). The DVR then streams
 *           VData/AData of exactly these channels (0 = none).
 *    0x5252 frame rate: sub = frames per second per channel (1..30), control = 1 high
 *           quality / 0 low quality. Sent when the rate changes or the layout is set.
 *    0x5656 video mode: sub = 0 video off (no VData/AData), 1 live, 2 playback.
 *    0x5858 end of session: the DVR closes the connection.
 *    0x4A4A relay (35R1): sub = relay number (0..3). The DVR toggles that relay ->
 *           CMD 0x4A4A payload 2 bytes: relay number, relay state bits (bit n = relay n on)
 *           -> event 35SS1 (ByteHolder, data = payload).
 *    0x5050 PTZ (35P1): payload 4 bytes: channel, operation, address, 1 pressed / 0 released.
 *    0x5151 PTZ query (35QPT): sub = channel.
 *    0x4444 day recordings (35QDR): offset = local midnight of the day (epoch seconds) ->
 *           CMD 0x4444, offset = the same, payload = 20-byte records, one per recorded minute:
 *           ints 0x4D48, minute start on the DVR's clock (epoch seconds + the time zone's raw
 *           offset), channel mask, record type (1), 0x45000000 -> event 35DL
 *           (long[24], bit m of [h] = minute h:m recorded, MinuteBitmap).
 *    0x5454 talk (35RTR1 sub = 1 request, 35RTR2 sub = 0 release). For sub 1 ->
 *           CMD 0x5454 sub = 1 granted / 0 refused -> event 35TRA (Boolean.TRUE / FALSE).
 *    0x4141 settings query (35QAD) -> three CMDs, in this order:
 *           0x4242 payload 4 bytes: motion map (short), sensor map (short), bit n = channel n
 *                  -> event 35DAS (byte[], the payload);
 *           0x5353 settings blocks (below) -> fields, event 35MSC after block 2704,
 *                  35SSC after block 2723;
 *           0x4848 payload 13 bytes: header (int), enable mask (int), status mask (int),
 *                  startup (byte) -> fields, event 35REHS.
 *    0x5353 settings save (35SSS): payload = settings blocks. Each block: code (short), 0, 0,
 *           data size (short), data. 2704 motion, 16 bytes (1 on / 0 off per channel);
 *           2723 sensor, 4 bytes (int, bit n = channel n); 2877 security master switch,
 *           1 byte; 2878 security, 10 bytes (1 on / 0 off per entry). The DVR stores them.
 *    0x4848 security hardware save (35SEHS): payload the 13 bytes above. The DVR stores them.
 *    0x6969 month (DecoderActivity): offset = a time in the month (epoch seconds) ->
 *           CMD 0x6969 payload 12 bytes: day mask (int, bit d-1 = day d of that month, local
 *           time, has recordings), offset echoed (int), 0 (int) -> event 35UDM
 *           (PacketRecordReader, sequence = day mask).
 *    0x7979 playback (DecoderActivity): sub = operation: 0 play, 1 step forward, 4 step back,
 *           6..11 fast back (speed 1..6), 12..18 fast forward (speed 1..7).
 *           With a 12-byte payload (PacketRecord: command short, sub command short,
 *           start time int (the DVR's clock), 0 int) playback starts at that time; without one
 *           it goes on from where it is. The DVR answers each with one batch of VData (and
 *           AData) of the masked channels, P7F6 = recording time, then JobFinish P5F1 = 0x7979.
 *    0xA7A7 (-22617) stop (DecoderActivity): the DVR stops playback -> JobFinish
 *           P5F1 = -22617 (always, also when nothing was playing).
 *    0x4E4E push request, sent after SC2 when setPushState was called: sub = state
 *           (2 notify on, 3 notify off, 4 channel titles), payload = ASCII
 *           "/extendfunc?Func=0<state>&Code=XXXX&" + body, where
 *           body = "Num=" NN KEY MAC "&Reg=" REGID "&Filter=" HEX "&Time=" TTTTTTTT:
 *           NN = %02X number of filters, KEY = the DVR's key (8 hex digits), MAC = the
 *           phone's MAC ("" if none), REGID = push registration id, HEX = the filters, 20
 *           bytes each, as uppercase hex (empty if none), TTTTTTTT = %08X of (int) of the
 *           phone's milliseconds clock, XXXX = %04X of (65535 - sum of the body's bytes)
 *           & 0xFFFF. ->
 *           state 2, 3: CMD 0x4E4E sub = state, offset = 1 on, 0 off, other failed
 *                       -> event PN1 (Integer, the offset);
 *           state 4:    CMD 0x4E4E sub = 4, payload = channel-count names x 32 bytes
 *                       -> event 35VT (String[]).
 *
 * 5. DVR to client, unasked: CMD 0x4343 (no payload) -> event 35DRC, the viewer sends its
 *    layout again.
 */

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import tw.com.ixvatia.event.Message2;
import tw.com.ixvatia.event.MessageKind;
import tw.com.ixvatia.event.Port;

/**
 * DVR協定用戶端：登入、指令與回覆（線路格式見上）
 */
public class DvrClient extends AbstractEventSource {

	private static final short LOGIN = 0x4C4C;
	private static final short MASK = 0x4D4D;
	private static final short RATE = 0x5252;
	private static final short VIDEO_MODE = 0x5656;
	private static final short END = 0x5858;
	private static final short RELAY = 0x4A4A;
	private static final short PTZ = 0x5050;
	private static final short PTZ_QUERY = 0x5151;
	private static final short DAY = 0x4444;
	private static final short TALK = 0x5454;
	private static final short QUERY_SETTINGS = 0x4141;
	private static final short ALARM_STATUS = 0x4242;
	private static final short SETTINGS = 0x5353;
	private static final short SECURITY_HW = 0x4848;
	private static final short MONTH = 0x6969;
	private static final short LAYOUT = 0x4343;
	private static final short PUSH = 0x4E4E;

	private static final List PARAM_NAMES = Arrays.asList(
		new String[] { "RP01", "RP02", "RP04", "PCP1", "PBP1", "PESP1" });

	/** 韌體版本的第四個數字 */
	public int fwBuild = 0;
	/** 16個通道名稱，登入後才有 */
	public String[] channelNames = null;
	/** 10個保全名稱，登入後才有 */
	public String[] securityNames = null;
	/** 每通道的移動偵測設定，1開0關 */
	public byte[] motionSettings = new byte[16];
	/** 感應器設定，位元n為通道n */
	public int sensorSettings = 0;
	/** 保全總開關 */
	public int securityMasterSwitch = 0;
	/** 10個保全設定，1開0關 */
	public byte[] securitySettings = new byte[10];
	/** 保全硬體狀態的標頭 */
	public int securityHwHeader = 0;
	/** 保全硬體啟用遮罩 */
	public int securityHwEnableMask = 0;
	/** 保全硬體狀態遮罩 */
	public int securityHwStatusMask = 0;
	/** 保全硬體啟動旗標 */
	public int securityHwStartup = 0;

	private String host;
	private int port;
	private String user;
	private String password;
	private boolean loggedIn = false;
	private int channelCount = 0;
	private int audioChannelCount = 0;
	private int deviceType = 0;
	private RegisterTable params = new RegisterTable(392);
	private int frameRate = 0;
	private String registrationId;
	private String deviceMac;
	private String key;
	private byte[] filters;
	private int pushState = 0;

	/**
	 * @param streamMode 串流模式（與解碼器相同；用戶端不需要）
	 */
	public DvrClient(int streamMode) {}

	/**
	 * 設定DVR位址與帳號
	 * @param host 主機
	 * @param port 埠號
	 * @param user 使用者
	 * @param password 密碼
	 */
	public void setServer(String host, int port, String user, String password) {
		this.host = host;
		this.port = port;
		this.user = user;
		this.password = password;
	}

	/**
	 * 觸發"SC3"（連線位址），再以"SC1"送出HTTP登入要求
	 */
	public void connect() {
		loggedIn = false;
		fireEvent("SC3", new InetSocketAddress(host, port));
		String credentials = base64((user + ":" + password).getBytes(Charset.forName("UTF-8")));
		fireEvent("SC1", ("GET /login HTTP/1.1\r\nHost: " + host + ":" + port
			+ "\r\nAuthorization: Basic " + credentials + "\r\n\r\n").getBytes(Charset.forName("US-ASCII")));
	}

	/**
	 * 結束連線
	 */
	public void stopSession() {
		send(END, 0, 0, 0, null);
	}

	/**
	 * 設定推播識別
	 * @param registrationId 推播註冊編號
	 * @param deviceMac 手機MAC位址
	 * @param key DVR金鑰（8個十六進位數字）
	 */
	public void setPushIds(String registrationId, String deviceMac, String key) {
		this.registrationId = registrationId;
		this.deviceMac = deviceMac;
		this.key = key;
	}

	/**
	 * 設定推播過濾條件
	 * @param filters 每個啟用的過濾條件20位元組，或null
	 */
	public void setPushExtra(byte[] filters) {
		this.filters = filters;
	}

	/**
	 * 設定登入後送出的推播要求
	 * @param state 2：開啟通知、3：關閉通知、4：取得通道名稱
	 */
	public void setPushState(int state) {
		this.pushState = state;
	}

	/**
	 * 選擇要傳送的通道
	 * @param videoMask 低16位元高畫質、高16位元低畫質
	 * @param audioMask 位元n為通道n的聲音
	 * @param streamType 1：即時、2：回放
	 * @param reserved 保留
	 */
	public void applyChannelMask(int videoMask, int audioMask, int streamType, int reserved) {
		send(MASK, streamType, reserved, videoMask,
			ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(audioMask).array());
	}

	/**
	 * 依解碼時間要求手機能解的影格率，改變或initial時才送出
	 * @param initial 版面設定時
	 * @param highQuality 高畫質
	 * @param singleView 單一畫面
	 * @param channel 通道
	 * @param layoutMode 2：4格、3：9格、4：16格
	 * @param decodeMillis 每張影格的平均解碼毫秒
	 */
	public void adjustRate(boolean initial, boolean highQuality, boolean singleView, int channel,
		int layoutMode, int decodeMillis) {
		int shown = singleView ? 1 : layoutMode == 2 ? 4 : layoutMode == 3 ? 9 : 16;
		int rate = Math.max(1, Math.min(30, 1000 / (Math.max(1, decodeMillis) * shown)));
		if (initial || rate != frameRate) {
			frameRate = rate;
			send(RATE, rate, highQuality ? 1 : 0, 0, null);
		}
	}

	/**
	 * 設定影像模式
	 * @param mode 0：關閉、1：即時、2：回放
	 */
	public void sendVideoMode(byte mode) {
		send(VIDEO_MODE, mode, 0, 0, null);
	}

	public int getChannelCount() { return channelCount; }

	public int getAudioChannelCount() { return audioChannelCount; }

	public int getDeviceType() { return deviceType; }

	/**
	 * 讀取參數表
	 * @param name RP01、RP02、RP04、PCP1、PBP1或PESP1
	 * @param index 通道
	 * @return 參數值
	 */
	public int getParamValue(String name, int index) {
		int entry = PARAM_NAMES.indexOf(name);
		return (params.getEntryByte(entry, index, 0) & 0xFF)
			| ((params.getEntryByte(entry, index, 1) & 0xFF) << 8)
			| ((params.getEntryByte(entry, index, 2) & 0xFF) << 16)
			| (params.getEntryByte(entry, index, 3) << 24);
	}

	/**
	 * "H35"：影像、聲音與工作結束封包以"35S"交給輸入，指令封包為回覆；
	 * "35C"：送出指令
	 * @param m 事件
	 * @return 是否處理
	 */
	@Override
	public boolean accept(Message2 m) {
		if (m.kind == MessageKind.Data && m.tag.equals("H35")) {
			HmPacket packet = (HmPacket)m.payload;
			String type = packet.getType();
			if (type.equals(PacketType.HMPacketVData.toString())
				|| type.equals(PacketType.HMPacketAData.toString())
				|| type.equals(PacketType.HMPacketJobFinish.toString())) {
				Object[] targets = inputs.toArray();
				for (int i = 0; i < targets.length; i++)
					((Port)targets[i]).accept(new Message2(m.code, "35S", MessageKind.Data, packet));
			} else if (type.equals(PacketType.HMPacketCMD.toString())) {
				handleReply(packet);
			}
			return true;
		}
		if (m.kind == MessageKind.Command && m.tag.equals("35C")) {
			sendCommand((TypedPayload)m.payload);
			return true;
		}
		return false;
	}

	private void sendCommand(TypedPayload command) {
		String type = command.type;
		if (type.equals("35R1")) {
			send(RELAY, ((byte[])command.payload)[0], 0, 0, null);
		} else if (type.equals("35P1")) {
			send(PTZ, 0, 0, 0, (byte[])command.payload);
		} else if (type.equals("35QPT")) {
			send(PTZ_QUERY, ((Integer)command.payload).intValue(), 0, 0, null);
		} else if (type.equals("35QDR")) {
			Calendar day = (Calendar)((Calendar)command.payload).clone();
			day.set(Calendar.HOUR_OF_DAY, 0);
			day.set(Calendar.MINUTE, 0);
			day.set(Calendar.SECOND, 0);
			day.set(Calendar.MILLISECOND, 0);
			send(DAY, 0, 0, (int)(day.getTimeInMillis() / 1000), null);
		} else if (type.equals("35RTR1")) {
			send(TALK, 1, 0, 0, null);
		} else if (type.equals("35RTR2")) {
			send(TALK, 0, 0, 0, null);
		} else if (type.equals("35TD")) {
			byte[] frame = (byte[])command.payload;
			fireEvent("SC1", PacketFactory.buildHarPacket((short)1, (short)frame.length, (short)0, 0, 0, frame));
		} else if (type.equals("35QAD")) {
			send(QUERY_SETTINGS, 0, 0, 0, null);
		} else if (type.equals("35SSS")) {
			send(SETTINGS, 0, 0, 0, (byte[])command.payload);
		} else if (type.equals("35SEHS")) {
			send(SECURITY_HW, 0, 0, 0, (byte[])command.payload);
		}
	}

	private void handleReply(HmPacket packet) {
		byte sub = packet.getByte("P2F2", (byte)0);
		int offset = packet.getInt("P2F4", 0);
		byte[] data = packet.getPayload();
		if (data == null) data = new byte[0];
		ByteBuffer in = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
		switch (packet.getShort("P2F1", (short)0)) {
		case LOGIN:
			channelCount = in.get();
			audioChannelCount = in.get();
			deviceType = in.get();
			in.get();
			Integer capability = Integer.valueOf(in.getInt());
			String version = readText(in, 16);
			String[] parts = version.split("\\.");
			fwBuild = parts.length == 4 ? Integer.parseInt(parts[3]) : 0;
			params.buffer.clear();
			params.buffer.put(data, 24, 392);
			in.position(24 + 392);
			channelNames = readNames(in, 16);
			securityNames = readNames(in, 10);
			fireEvent("35FV", version);
			fireEvent("35HC", capability);
			if (!loggedIn) {
				loggedIn = true;
				fireEvent("SC2", null);
				if (pushState != 0) sendPush();
			}
			break;
		case RELAY:
			ByteHolder relays = new ByteHolder();
			relays.data = data;
			fireEvent("35SS1", relays);
			break;
		case DAY:
			MinuteBitmap minutes = new MinuteBitmap();
			minutes.parse(data, offset, offset + 86399, 0);
			fireEvent("35DL", minutes.getBits());
			break;
		case TALK:
			fireEvent("35TRA", sub == 1 ? Boolean.TRUE : Boolean.FALSE);
			break;
		case ALARM_STATUS:
			fireEvent("35DAS", data);
			break;
		case SETTINGS:
			while (in.remaining() >= 6) {
				short code = in.getShort();
				in.getShort();
				byte[] block = new byte[in.getShort()];
				in.get(block);
				if (code == 2704) {
					motionSettings = block;
					fireEvent("35MSC", null);
				} else if (code == 2723) {
					sensorSettings = ByteBuffer.wrap(block).order(ByteOrder.LITTLE_ENDIAN).getInt();
					fireEvent("35SSC", null);
				} else if (code == 2877) {
					securityMasterSwitch = block[0];
				} else if (code == 2878) {
					securitySettings = block;
				}
			}
			break;
		case SECURITY_HW:
			securityHwHeader = in.getInt();
			securityHwEnableMask = in.getInt();
			securityHwStatusMask = in.getInt();
			securityHwStartup = in.get();
			fireEvent("35REHS", null);
			break;
		case MONTH:
			PacketRecordReader month = new PacketRecordReader();
			month.parseFrom(data);
			fireEvent("35UDM", month);
			break;
		case LAYOUT:
			fireEvent("35DRC", null);
			break;
		case PUSH:
			if (sub == 4)
				fireEvent("35VT", readNames(in, data.length / 32));
			else
				fireEvent("PN1", Integer.valueOf(offset));
			break;
		}
	}

	/**
	 * 送出推播要求：/extendfunc?Func=0N&Code=XXXX&Num=...&Reg=...&Filter=...&Time=...
	 */
	private void sendPush() {
		StringBuffer body = new StringBuffer();
		body.append(String.format("Num=%02X", filters == null ? 0 : filters.length / 20));
		body.append(key).append(deviceMac).append("&Reg=").append(registrationId).append("&Filter=");
		for (int i = 0; filters != null && i < filters.length; i++)
			body.append(String.format("%02X", filters[i]));
		body.append(String.format("&Time=%08X", (int)System.currentTimeMillis()));
		int checksum = 65535;
		for (int i = 0; i < body.length(); i++)
			checksum -= body.charAt(i);
		String request = String.format("/extendfunc?Func=%02X&Code=%04X&", pushState, checksum & 0xFFFF) + body;
		send(PUSH, pushState, 0, 0, request.getBytes(Charset.forName("US-ASCII")));
	}

	private void send(short cid, int sub, int control, int offset, byte[] data) {
		fireEvent("SC1", PacketFactory.buildCommand(cid, (byte)sub, (byte)control, offset, data));
	}

	private static String[] readNames(ByteBuffer in, int count) {
		String[] names = new String[count];
		for (int i = 0; i < count; i++)
			names[i] = readText(in, 32);
		return names;
	}

	private static String readText(ByteBuffer in, int size) {
		byte[] text = new byte[size];
		in.get(text);
		int length = 0;
		while (length < size && text[length] != 0)
			length++;
		return new String(text, 0, length, Charset.forName("UTF-8"));
	}

	/**
	 * Base64 of the bytes, with padding and no line breaks (android.util.Base64 needs API 8).
	 */
	private static String base64(byte[] data) {
		String digits = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < data.length; i += 3) {
			int bits = (data[i] & 0xFF) << 16
				| (i + 1 < data.length ? (data[i + 1] & 0xFF) << 8 : 0)
				| (i + 2 < data.length ? data[i + 2] & 0xFF : 0);
			for (int j = 0; j < 4; j++)
				text.append(i + j - 1 < data.length ? digits.charAt(bits >> (18 - 6 * j) & 0x3F) : '=');
		}
		return text.toString();
	}

}

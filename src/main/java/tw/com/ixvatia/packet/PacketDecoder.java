/*
 * Reassembles packets from raw network chunks that may split or join packets at any point. The
 * first chunk is first scanned past an HTTP response header. After that, an 8-byte header is
 * gathered in headerBuffer, and its length sizes bodyBuffer. Once bodyBuffer is full, the packet
 * gets a reader from PacketFactory and is passed downstream. Both buffers persist between handle
 * calls, so chunks must arrive in stream order.
 */
package tw.com.ixvatia.packet;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import tw.com.ixvatia.event.Message2;
import tw.com.ixvatia.event.MessageKind;
import tw.com.ixvatia.net.NetClient;
import tw.com.ixvatia.net.http.ParseResult;
import tw.com.ixvatia.net.http.ResponseParser;

/**
 * 網路封包解碼器
 */
final public class PacketDecoder extends ChainStage {

	private ByteBuffer headerBuffer = ByteBuffer.allocate(8);
	/**
	 * Non-null only while a packet body is partly received; its first 8 bytes are a copy of the
	 * header.
	 */
	private ByteBuffer bodyBuffer = null;

	private boolean firstChunk = true;

	/**
	 * Stays -1 unless the HTTP response text contains 401 Unauthorized; it is never reset.
	 */
	private int statusCode = -1;

	public PacketDecoder() {}

	/**
	 * 執行處理程序
	 * @param m 事件
	 */
	@Override
	protected void handle(Message2 m) {

		byte[] data = (byte[])m.payload;

		int current = 0;
		if (firstChunk) {
			firstChunk = false;
			// 取得HTTP標頭大小
			ParseResult result = new ParseResult();
			// Parses until the HTTP header is complete; if parsing fails, current stays 0 and the
			// chunk is decoded from its start.
			while (!result.complete && !result.failed) {
				result = ResponseParser.parse(data, result.next);
				if (result.text.indexOf("401 Unauthorized") != -1) statusCode = 401;
				if (result.complete) {
					current = result.next;
					break;
				}
			}
		}

		while(true) {

		if (bodyBuffer == null) {
			if (headerBuffer.remaining() > 0) {
				// 串接封包頭部
				if (data.length-current <= headerBuffer.remaining()) {
					headerBuffer.put(data, current, data.length-current);
					return;
				} else {
					int readlen = headerBuffer.remaining();
					headerBuffer.put(data, current, headerBuffer.remaining());
					current = current + readlen;
				}
			}

			((Buffer) headerBuffer).clear();
			HmPacket header = new HmPacket(headerBuffer.array());
			if (header.getType().equals(PacketType.HMUnknownHeader.toString())) return;
			int packetLength = header.getLength();
			// 封包長度至少包含8位元組標頭，且以3個位元組記錄
			if (packetLength < 8 || packetLength > 0xFFFFFF) return;
			// A length of 20 gives a 20-byte body: the 8 header bytes plus 12 more taken from this
			// chunk and later ones.
			bodyBuffer = ByteBuffer.allocate(packetLength);
			((Buffer) bodyBuffer).clear();
			bodyBuffer.put(headerBuffer.array(), 0, 8);
			if (bodyBuffer.remaining() > data.length-current) {
				// 串接封包身體
				bodyBuffer.put(data, current, data.length-current);
				return;
			} else {
				int readlen = bodyBuffer.remaining();
				bodyBuffer.put(data, current, bodyBuffer.remaining());
				current = current + readlen;
			}
			HmPacket packet = new HmPacket(bodyBuffer.array());
			PacketReader reader = PacketFactory.createReader(packet.getType());
			bodyBuffer = null;
			// 未知型態的封包略過，繼續解碼其後的封包
			if (reader != null) {
				packet.setReader(reader);
				if (downstream != null) {
					downstream.accept(new Message2(kind, "H35", MessageKind.Data, packet));
				}
			}
		} else {
			if (bodyBuffer.remaining() > data.length-current) {
				// 串接封包身體
				bodyBuffer.put(data, current, data.length-current);
				return;
			} else {
				int readlen = bodyBuffer.remaining();
				bodyBuffer.put(data, current, bodyBuffer.remaining());
				current = current + readlen;
			}
			((Buffer) bodyBuffer).clear();
			HmPacket packet = new HmPacket(bodyBuffer.array());
			PacketReader reader = PacketFactory.createReader(packet.getType());
			bodyBuffer = null;
			// 未知型態的封包略過，繼續解碼其後的封包
			if (reader != null) {
				packet.setReader(reader);
				if (downstream != null) {
					downstream.accept(new Message2(kind, "H35", MessageKind.Data, packet));
				}
			}
		}
		if (current >= data.length) break;
		}

	}

	@Override
	public boolean accepts(MessageKind k, String type) {
		return k == MessageKind.Data
			&& type.equals(NetClient.rawType);
	}

	/**
	 * 取得認證狀態
	 * @return 狀態碼。401：無認證
	 */
	public int getStatusCode() {
		return statusCode;
	}

}

package tw.com.ixvatia.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tw.com.ixvatia.event.Message2;
import tw.com.ixvatia.event.MessageKind;
import tw.com.ixvatia.packet.HmPacket;
import tw.com.ixvatia.packet.PacketFactory;

@RunWith(RobolectricTestRunner.class)
public class CH264DecoderTest {

	/** Wraps bytes as PacketDecoder hands them on, for the decoder's "35S" input. */
	private static boolean send(CH264Decoder decoder, byte[] data) {
		HmPacket packet = new HmPacket(data);
		packet.setReader(PacketFactory.createReader(packet.getType()));
		return decoder.accept(new Message2(0, "35S", MessageKind.Data, packet));
	}

	@Test
	public void decodesVideoAndSoundOfChannel() throws Exception {
		CH264Decoder decoder = new CH264Decoder(RuntimeEnvironment.getApplication(), 2);
		decoder.setSoundOn(true);
		decoder.startDecoding();
		// as in the viewer, the stream follows once the decode thread has drawn its first idle frame
		for (long end = System.currentTimeMillis() + 5000; decoder.needsRedraw && System.currentTimeMillis() < end; )
			Thread.sleep(10);

		// one 60 ms frame of a 500 Hz tone, ADPCM coded by AudioEncoder, for channel 0 (mask 1)
		byte[] tone = new byte[960], adpcm = new byte[240];
		for (int i = 0; i < 480; i++) {
			short sample = (short) (8000 * Math.sin(2 * Math.PI * 500 * i / 8000));
			tone[2 * i] = (byte) sample;
			tone[2 * i + 1] = (byte) (sample >> 8);
		}
		AudioEncoder.encode(tone, adpcm, 1, new EncoderState());
		assertTrue(send(decoder, PacketFactory.buildHarPacket((short) 1, (short) 240, (short) 0, 0, 0, adpcm)));

		// the clip's first 10 access units (one key frame each 10) as VData of channel 0, 100 ms apart
		byte[] clip = Files.readAllBytes(Paths.get("stubs/dvr/clip.h264"));
		List<Integer> nals = new ArrayList<>();
		for (int i = 0; i + 3 < clip.length; i++)
			if (clip[i] == 0 && clip[i + 1] == 0 && clip[i + 2] == 1)
				nals.add(i);
		nals.add(clip.length);
		int start = 0, frame = 0;
		for (int n = 0; n + 1 < nals.size() && frame < 10; n++) {
			int type = clip[nals.get(n) + 3] & 0x1F;
			if (type != 1 && type != 5)
				continue;	// parameter sets and SEI go with the slice that follows them
			byte[] unit = Arrays.copyOfRange(clip, start, nals.get(n + 1));
			start = nals.get(n + 1);
			ByteBuffer vdata = ByteBuffer.allocate(24 + unit.length).order(ByteOrder.LITTLE_ENDIAN);
			vdata.put(new byte[] {'H', 'V', 'R', -1}).putInt(24 + unit.length);	// length, extra size 0
			vdata.put((byte) 0).put((byte) 0).put((byte) (type == 5 ? 0x80 : 0)).put((byte) 0);	// P7F1, channel, sync flag
			vdata.putInt(0).putInt(frame).putInt(frame * 100).put(unit);	// P7F4, P7F6 sequence, P7F7 time
			assertTrue(send(decoder, vdata.array()));
			frame++;
			// until the decode thread takes the key frame, the channel drops others (as live, it waits)
			for (long end = System.currentTimeMillis() + 5000; decoder.channelResync[0] && System.currentTimeMillis() < end; )
				Thread.sleep(10);
		}

		for (long end = System.currentTimeMillis() + 10000; !decoder.packetQueues[0].isEmpty() && System.currentTimeMillis() < end; )
			Thread.sleep(50);
		assertEquals(9, decoder.getFrameSeq());	// the last packet was decoded, none dropped
		Bitmap picture = (Bitmap) decoder.ReadPic(0);
		assertNotNull(picture);
		assertEquals(176, picture.getWidth());
		assertEquals(144, picture.getHeight());

		// the sound thread decoded the frame into the 960 bytes of PCM that it plays
		assertTrue(decoder.audioQueue.isEmpty());
		byte[] pcm = decoder.audioBuffer;
		for (int i = 40; i < 480; i++) {
			int expected = (short) ((tone[2 * i] & 0xFF) | (tone[2 * i + 1] << 8));
			int decoded  = (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
			assertEquals("sample " + i, expected, decoded, 800);
		}
		for (int i = 960; i < pcm.length; i++)
			assertEquals(0, pcm[i]);
		decoder.stopDecoding();

		// started again with sound on, it decodes sound as before
		decoder.startDecoding();
		assertTrue(send(decoder, PacketFactory.buildHarPacket((short) 1, (short) 240, (short) 0, 0, 0, adpcm)));
		for (long end = System.currentTimeMillis() + 5000; !Arrays.equals(Arrays.copyOf(pcm, 960), Arrays.copyOf(decoder.audioBuffer, 960)) && System.currentTimeMillis() < end; )
			Thread.sleep(10);
		assertArrayEquals(Arrays.copyOf(pcm, 960), Arrays.copyOf(decoder.audioBuffer, 960));
		decoder.stopDecoding();
	}
}

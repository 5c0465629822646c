package tw.com.ixvatia.media;

/**
 * IMA/DVI 4-bit ADPCM encoder for 8 kHz mono audio: 16-bit little-endian samples in, two samples
 * per byte out, the low nibble first. DecodeAdpcm reads the same format.
 */
public class AudioEncoder {

	private static final int[] indexTable = {
		-1, -1, -1, -1, 2, 4, 6, 8,
		-1, -1, -1, -1, 2, 4, 6, 8
	};

	private static final int[] stepTable = {
		7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
		50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307,
		337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552,
		1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484,
		7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385,
		24623, 27086, 29794, 32767
	};

	/**
	 * Encodes the 480 samples of pcm960 into the 240 bytes of out240, starting from the predicted
	 * sample and step index in state. channels is 1: the audio is mono. The same state is returned,
	 * holding the coder's state for the next frame and a sequence one higher.
	 */
	public static EncoderState encode(byte[] pcm960, byte[] out240, int channels, EncoderState state) {
		int predictor = state.predictor;
		int index = state.stepIndex;
		for (int i = 0; i < out240.length * 2; i++) {
			int sample = (short) ((pcm960[i * 2] & 0xff) | (pcm960[i * 2 + 1] << 8));
			int step = stepTable[index];
			int diff = sample - predictor;
			int code = 0;
			if (diff < 0) {
				code = 8;
				diff = -diff;
			}
			// The same difference the decoder rebuilds from the code: step/8 plus step, step/2
			// and step/4 for bits 2, 1 and 0.
			int delta = step >> 3;
			if (diff >= step) {
				code |= 4;
				diff -= step;
				delta += step;
			}
			step >>= 1;
			if (diff >= step) {
				code |= 2;
				diff -= step;
				delta += step;
			}
			step >>= 1;
			if (diff >= step) {
				code |= 1;
				delta += step;
			}
			predictor += ((code & 8) != 0) ? -delta : delta;
			if (predictor > 32767)
				predictor = 32767;
			else if (predictor < -32768)
				predictor = -32768;
			index += indexTable[code];
			if (index < 0)
				index = 0;
			else if (index > 88)
				index = 88;
			if ((i & 1) == 0)
				out240[i >> 1] = (byte) code;
			else
				out240[i >> 1] |= (byte) (code << 4);
		}
		state.predictor = predictor;
		state.stepIndex = index;
		state.sequence++;
		return state;
	}
}

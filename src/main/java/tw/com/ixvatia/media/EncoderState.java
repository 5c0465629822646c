package tw.com.ixvatia.media;

/**
 * AudioEncoder's state, carried from one frame to the next. A new state starts at predicted sample
 * 0 and step index 0.
 */
public class EncoderState {
	public byte flag = 0;
	public int sequence = 0;
	public int predictor = 0;
	public int stepIndex = 0;
}

/*
 * Captures 8 kHz mono 16-bit microphone audio on a worker thread, encodes each 960-byte block to
 * 240 bytes and sends it as a framed Message2 to the connected Port. connect sets the target,
 * start launches run, and stop sets stopRequested and spins until run sets finished. The
 * AudioRecord is built once in the constructor and released only in finalize, so start may follow
 * stop. The recorder's own accept always refuses input.
 */
package tw.com.ixvatia.packet;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.nio.ByteBuffer;

import tw.com.ixvatia.event.Direction;
import tw.com.ixvatia.event.Message2;
import tw.com.ixvatia.event.MessageKind;
import tw.com.ixvatia.event.Port;
import tw.com.ixvatia.media.AudioEncoder;
import tw.com.ixvatia.media.EncoderState;

public class AudioRecorder implements Runnable, Port
{
  Thread thread = null;
  AudioRecord recorder = null;
  private int channel = 0;
  Port output = null;
  boolean stopRequested = false;
  boolean finished = true;
  Object lock = new Object();
  
  /**
   * First four bytes of every outgoing frame.
   */
  public static final byte[] header = {0x00, 0x01, 0x7a, 0x00};
  
  /**
   * Constructor 
   */
  public AudioRecorder()
  {
    // Get the minimum size buffer necessary for recording.
    int bufferSize = AudioRecord.getMinBufferSize(8000, 
                                          AudioFormat.CHANNEL_IN_MONO, 
                                          AudioFormat.ENCODING_PCM_16BIT);
    // Enforce a minimum buffer size.
    if (bufferSize < 4096)
      bufferSize = 4096;                                  

    // Initialize the AudioRecord object.
    try
    { 
      recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 
                                 8000, 
                                 AudioFormat.CHANNEL_IN_MONO, 
                                 AudioFormat.ENCODING_PCM_16BIT, 
                                 bufferSize);
      
      // A recorder that did not reach STATE_INITIALIZED makes startRecording in run throw
      // IllegalStateException, and run then ends at once.
      if (recorder.getState() == AudioRecord.STATE_INITIALIZED)
        Log.i("CHM35xxDVRAudioRecorder", "AudioRecord initialized!");
       
    }
    catch (IllegalArgumentException e)
    {
      Log.e("CHM35xxDVRAudioRecorder", "IllegalArgumentException from initial!");
    }
  }

  /**
   * @see tw.com.ixvatia.event.Port#getDirection()
   */
  public Direction getDirection()
  {
    return Direction.Output;
  }

  /**
   * @see tw.com.ixvatia.event.Port#accept(tw.com.ixvatia.event.Message2)
   */
  public boolean accept(Message2 msg)
  {
    return false;
  }

  /**
   * Accepts null to disconnect, or a port whose direction is Input or IO; an Output port returns
   * false and leaves the current target as it was.
   */
  public boolean connect(Port port)
  {
    boolean result = true;
    
    if (port == null)
    {
      this.output = port;
    }
    else if (port.getDirection() == Direction.Input ||
             port.getDirection() == Direction.IO)
    {
      this.output = port;
    }
    else 
      result = false;
    
    return result;
  }
  
  public void start()
  {
    synchronized (lock)
    {
      // The old worker is stopped and waited for before a new one starts.
      if (thread != null)
        stop();
      
      stopRequested = false;
      finished = false;
      thread = new Thread(this);
      thread.start();
    }
  }
  
  public void stop()
  {
    synchronized (lock)
    {
      stopRequested = true;
      
      // Busy-waits until run leaves its loop and sets finished, which can only happen after the
      // current read returns.
      if (thread != null && !finished)
      {
        while (!finished)
          Thread.yield();
      }
        
      thread = null;
    }
  }

  /**
   * @see java.lang.Object#finalize()
   */
  @Override
  protected void finalize()
  {
    if (recorder != null)
    {
      recorder.release();
      recorder = null;
      Log.i("CHM35xxDVRAudioRecorder", "AudioRecord released! ");
    }
  }

  public void run()
  {
    // Initialize the encoder parameter.
    EncoderState encoderState = new EncoderState();   // record the state of encoder.
    // 960 bytes is 480 16-bit samples, 60 ms at 8000 samples per second; the encoder turns each
    // block into 240 bytes.
    byte[] tempBuffer = new byte[960];                // tempBuffer is for saving the PCM data temporarily.
    byte[] audioData = new byte[240];                 // audioData is for encoded data output.
    
    try
    {
      recorder.startRecording();
    }
    catch (IllegalStateException e)
    {
      Log.e("CHM35xxDVRAudioRecorder", "audio recorder IllegalStateException!");
      // Setting finished on this early exit lets a later stop return instead of spinning.
      finished = true;
      return;
    }
    
    // flag = 0, sequence = 0
    encoderState.flag = 0;
    encoderState.sequence = 0;
    
    while (!stopRequested)
    {
      int size = recorder.read(tempBuffer, 0, tempBuffer.length);

      // A short read or a negative error code ends capture; there is no retry.
      if (size != 960)
      {
        Log.d("CHM35xxDVRAudioRecorder", "read size less than 960, size is " + size);
        break;
      }
      
      // Frame layout: 4 header bytes, sequence low then high byte, flag, a zero byte, then 240
      // encoded bytes, 248 in all.
      ByteBuffer buffer = ByteBuffer.allocate(8 + audioData.length);
      buffer.clear();
      buffer.put(header);
      // Sequence and flag are written before encode runs, so they come from the state left by the
      // previous block, starting at 0.
      buffer.put((byte) (encoderState.sequence & 0xff));
      buffer.put((byte) ((encoderState.sequence >> 8) & 0xff));
      buffer.put(encoderState.flag);
      buffer.put((byte)0);
      
      // Encode the samples.
      encoderState = AudioEncoder.encode(tempBuffer, audioData, 1, encoderState);
      buffer.put(audioData);
        
      if (output != null)
      {
        TypedPayload payload = new TypedPayload();
        
        // Each loop allocates a fresh buffer, so the target may keep this array, whereas audioData
        // is reused.
        payload.payload = buffer.array();
        payload.type = "35TD";
        // The target's return value is ignored, and channel is never changed from 0.
        output.accept(new Message2(channel, "35C", MessageKind.Command, payload));
      }
        
      Thread.yield();
    }
    
    Log.d("CHM35xxDVRAudioRecorder", "Leave recording thread!");
    
    recorder.stop();
    finished = true;
  }
}

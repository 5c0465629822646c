/*
 * Plays multi-channel H.264 video and ADPCM audio in an Android SurfaceView. Packets arrive
 * through accept() and go into one bounded queue per video channel or a shared audio queue.
 * startDecoding() starts the decode loop in run() and an audio thread. run() paces frames per
 * channel in decodeChannelFrame(), hands them to the native decoder and draws the pictures it
 * returns into an off-screen frameBitmap along with a header band, then posts that bitmap to the
 * surface. Both threads share plain fields and the volatile stopRequested flag, which
 * stopDecoding() sets before it waits for both threads and releases resources.
 */
package tw.com.ixvatia.media;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.ArrayBlockingQueue;

import tw.com.ixvatia.event.Direction;
import tw.com.ixvatia.event.Listener;
import tw.com.ixvatia.event.Message2;
import tw.com.ixvatia.event.MessageKind;
import tw.com.ixvatia.event.Port;
import tw.com.ixvatia.event.Source;
import tw.com.ixvatia.event.Subscription;
import tw.com.ixvatia.packet.HmPacket;
import tw.com.ixvatia.packet.PacketType;

public class CH264Decoder extends SurfaceView
                                 implements SurfaceHolder.Callback,
		                         Runnable,
		                         Port,
		                         Source {
	/**
	 * Holds the P7F6 value of the most recently decoded video packet on any channel; getFrameSeq()
	 * returns it.
	 */
	private       int   frameSeq         = 0;
	private       int   sequenceNumber   = 0;
	/**
	 * Receives the constructor's streamMode argument; the public streamMode field keeps its own
	 * default.
	 */
	private		  int	startMode;							// start mode

	// a list of subscribers, i.e., (target, topic) pairs
	protected ArrayList listeners = new ArrayList ();
	
	// channel-specific state
	boolean[] channelResync = {true, true, true, true, true, true, true, true,
	                           true, true, true, true, true, true, true, true,
	                           true, true, true, true};
	/**
	 * Holds the low nibble of the last P7F3 byte seen per channel. A nibble ranges from 0 to 15,
	 * so the initial -1 never matches, and each channel's first packet triggers reinitChannel.
	 */
	byte[] channelStreamIds = {-1, -1, -1, -1, -1, -1, -1, -1, 
							   -1, -1, -1, -1, -1, -1, -1, -1};
	
	/**
	 * Used only when syncMode is 1: the time in milliseconds from which the next 500 ms decode
	 * slot is counted for each channel.
	 */
	long[] lastDecodeTimes = new long[16];
	long[] lastFrameTimes  = new long[16];
	/**
	 * Wall-clock anchor for syncMode 0 pacing. It is shared by all channels and reset whenever any
	 * channel resyncs or playback is paused.
	 */
	long   syncStartTime   = 0;
	/**
	 * Stream-time anchor that pairs with syncStartTime, set 250 below the first sync frame's P7F7
	 * value.
	 */
	long   syncBaseTime    = 0;

	// view state
	public  AudioManager      audioManager           = null;
	/**
	 * When syncMode is 2, allows a single decode pass; run() clears it after each pass.
	 */
	public  boolean           decodeRequested        = false;
	public  boolean           enabled                = true;
	/**
	 * Upper bound for channel indexes in decoding, decoder release, snapshots and page wrapping.
	 */
	public  int               channelCount           = 16;      // #of video channels
	public  int               pageSize               = 16;
	/**
	 * Values above 1 make drawFrameToSurface show a cropped, enlarged window. run() resets it to 1
	 * when the view size changes.
	 */
	public  float             zoomFactor             = 1.0f;    // digital zoom factor
	public  String            snapshotFolder         = null;
	/**
	 * Top-left corner of the zoom window in frameBitmap pixels. drawFrameToSurface clamps these
	 * values and writes them back.
	 */
	public  int               panX                   = 0, panY = 0;
	public  Boolean           soundMuted             = false;
	public  Boolean           soundOn                = false;
	/**
	 * Selects which channel's block extractPageData takes from an audio packet; the band shows it
	 * 1-based, as "CH n".
	 */
	public  Integer           soundChannel           = 0;
	public  Integer           lastSoundChannel       = 0;
	public  boolean           audioChannelFixed      = false;
	public  int               audioChannelCount      = 0;
	public  int               deviceType             = 0;
	public  Integer           statusValue            = 0;
	public  boolean           liveView               = true;
	public  Boolean           singleView             = false;
	public  Boolean           prebufferEnabled       = false;
	/**
	 * In single view this is a channel number; in grid view it is a page index, with each page
	 * holding layoutMode squared channels.
	 */
	public  Integer           currentChannel         = 0;
	/**
	 * The grid is layoutMode by layoutMode cells, so the default 2 shows four channels per page.
	 */
	public  Integer           layoutMode             = 2;
	public  boolean           highQuality            = false;
	/**
	 * run() checks this flag on each pass and calls takeSnapshot on the decode thread.
	 */
	public  boolean	          snapshotRequested      = false;
	/**
	 * Set by run() once no queue holds 15 or more packets while prebuffering, which sends DNMD1
	 * once. A JobFinish packet clears it.
	 */
	public  boolean           buffered               = false;
	public  boolean           paused                 = false;
	public  int               streamMode             = 1;
	/**
	 * 0 paces frames by packet timestamps, 1 decodes at most once per 500 ms slot per channel, and
	 * 2 decodes only when decodeRequested is set.
	 */
	public  int               syncMode               = 0;
	
	            Thread        decodeThread         = null;
	            Thread        audioThread          = null;
	            /**
	             * Starts true, so stopDecoding does not wait when no decode loop has run. run()
	             * sets it false on entry and true only after native teardown.
	             */
	            boolean       decodeThreadDone     = true;
	   /**
	    * Read in the loops of both worker threads and written from the caller of stopDecoding.
	    */
	   volatile boolean       stopRequested        = false;

	/**
	 * Besides drawing overlayBitmap, this flag also gates audio queueing in accept().
	 */
	public boolean           showOverlay       = false;
	public Bitmap            overlayBitmap     = null;
	int                      frameCounter      = 0;
	
	// media resources
	ArrayBlockingQueue[] packetQueues          = new ArrayBlockingQueue[16];
	/**
	 * Shared by accept() and the audio thread. Once 200 packets are waiting, add throws and
	 * accept() drops the packet.
	 */
	ArrayBlockingQueue   audioQueue            = new ArrayBlockingQueue (200);
	/**
	 * Starts true, so the first pass of run() paints the band and overlay before any frame
	 * arrives.
	 */
	boolean              needsRedraw           = true;
	/**
	 * Receives the PCM output of DecodeAdpcm. stopDecoding drops it and startDecoding allocates it
	 * again.
	 */
	byte[]               audioBuffer           = new byte[1024];  
	AudioTrack           audioTrack            = null;
	/**
	 * Off-screen composition target: decoded pictures, the band and the overlay are drawn here,
	 * and the result is then copied to the surface.
	 */
	Bitmap               frameBitmap           = null;
	Canvas               frameCanvas           = null;
	/**
	 * Stretched across the top band by drawOverlay; stopDecoding recycles it.
	 */
	public  Bitmap				backgroundBitmap      = null;
    /**
     * Kept so that each new toast cancels the previous one instead of queueing behind it.
     */
    private Toast        toast               = null;
	private SurfaceHolder surfaceHolder;
    /**
     * Returns how many bytes it consumed; decodeChannelFrame treats anything short of len as a
     * decode failure.
     */
    public native int     DecoderNalChannel( int nChannel, byte[] BitStream, int len );
    /**
     * Returns the channel's current picture as a Bitmap or null. Each caller recycles the Bitmap
     * after drawing it.
     */
    public native Object  ReadPic( int frameNo );
    public native int     ReleasePicBuffer();
    public native int     InitialYUVTable();
    public native int     ReleaseYUVTable();
    public native int     DecodeAdpcm( byte[] inBits, byte[] outPcm );
    public native int     InitialDecoderChannel(int CH);
    public native int     ReleaseDecoderChannel(int CH);
    public native int     InitialCodec(int length);

    static {
        // Loads the native library that implements the native methods declared above, before any
        // instance can call them.
        System.loadLibrary( "H264" );
    }

    /**
     * Requests an RGBA_8888 surface and registers for holder callbacks. Each of the 16 video
     * queues holds up to 100 packets.
     */
    public CH264Decoder( Context context, int streamMode) {
        super( context );
        this.startMode = streamMode;
        surfaceHolder = this.getHolder();
        surfaceHolder.setFormat( PixelFormat.RGBA_8888 );
        surfaceHolder.addCallback( this );
        setFocusable( true );
        // Fills every array slot; the array itself starts with null entries.
        for ( int i = 0; i < packetQueues.length; i++ )
            packetQueues[i] = new ArrayBlockingQueue( 100 );
    }
    
    /**
     * Rejects channel numbers outside 0 to channelCount - 1 with a log line, so the native call
     * only sees valid indexes.
     */
    private void releaseChannel( int ChNo ) {
    	if ( ChNo >= channelCount || ChNo < 0 ) {
         	Log.d("CH264Decoder",  "Try to release decoder out of range!" );
         	return;    		
    	}
        ReleaseDecoderChannel( ChNo );
    }
    
    /**
     * Reuses frameBitmap when its size already matches and replaces it otherwise. Either way it
     * ends by filling the whole frame with 0xFF0000C0, which erases every earlier picture.
     */
    private void resizeFrameBuffer( int width, int height ) {
        if ( frameBitmap==null ) {
            frameBitmap = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 );
            if ( frameCanvas==null )
                frameCanvas = new Canvas( frameBitmap );
        }
        else if ( frameBitmap.getWidth() != width || frameBitmap.getHeight() != height ) {
            Bitmap newFrameBitmap = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 );
            // The new canvas is created before the old bitmap is recycled, so frameCanvas never
            // points at a recycled bitmap.
            frameCanvas = new Canvas( newFrameBitmap );
            frameBitmap.recycle();
            frameBitmap = newFrameBitmap;
        }
        frameCanvas.drawColor(0xFF0000C0);
    }
    
    /**
     * The background is stretched over the top band, and the sound state is right-aligned. Integer
     * division comes first: bandHeight 300 puts the text baseline at 100 * 2.5 = 250.
     */
    private void drawOverlay( int width, int frameHeight, int bandHeight ) {
        Rect src = new Rect();
        Rect dst = new Rect();
        // Landscape views have bandHeight 0, so nothing is drawn there.
        if ( bandHeight!=0 && bandHeight > 0 && backgroundBitmap!=null ) {
            src.left   = 0;
            src.top    = 0;
            src.right  = backgroundBitmap.getWidth();
            src.bottom = backgroundBitmap.getHeight();
            dst.left   = 0;
            dst.top    = 0;
            dst.right  = width;
            dst.bottom = bandHeight;
            frameCanvas.drawBitmap (backgroundBitmap, src, dst, null);

            Paint drawPaint = new Paint ();
            drawPaint.setColor( Color.WHITE );
            // Text height is a fifth of the band, so a 300-pixel band gets 60-pixel text. Right
            // alignment at x = width keeps the text against the right edge.
            drawPaint.setTextSize( bandHeight / 5 );
            drawPaint.setTextAlign( Paint.Align.RIGHT );
            drawPaint.setAntiAlias( true );

            if ( !soundOn ) {
                frameCanvas.drawText("Sound : Off", width, (float) (bandHeight / 3 * 2.5), drawPaint);
            } else {
                frameCanvas.drawText("Sound : CH" + (soundChannel + 1), width, (float) (bandHeight / 3 * 2.5), drawPaint);
            }

            if ( showOverlay && overlayBitmap != null ) {
                src.left = 0;
                src.top = 0;
                src.right = overlayBitmap.getWidth();
                src.bottom = overlayBitmap.getHeight();
                // The overlay bitmap fills the middle third, keeps its aspect ratio and is
                // right-aligned. For example, a 200x100 bitmap at bandHeight 300 gets scale 1 and
                // starts at width - 200.
                float scale = (bandHeight / 3.0f) / src.bottom;
                dst.right  = width;
                dst.bottom = bandHeight / 3 * 2;
                dst.top    = bandHeight / 3;
                dst.left   = (int) (width - scale * src.right);
                frameCanvas.drawBitmap( overlayBitmap, src, dst, null );
            }    
        }
    }
    
    /**
     * Reads the channel's current picture from the native side and writes it as a JPEG at quality
     * 85, named with the timestamp followed by "CH" and the 1-based channel, so channel 2 gets
     * "CH3.jpg". A media-scanner broadcast then makes the file visible to gallery apps. Without a
     * picture, nothing is written.
     */
    private void saveSnapshot(int channelNo, File storeDir, String date) throws IOException{
    	Bitmap picBitmap = (Bitmap) ReadPic(channelNo);
		if ( picBitmap != null )  {
			File    currentPic         = new File ( storeDir, date+"CH"+(channelNo+1)+".jpg" );
			OutputStream outStream     = new FileOutputStream( currentPic );
			if ( outStream != null ) {
	        	// A failed compress only logs; the file is still closed and scanned.
	        	if ( !picBitmap.compress( Bitmap.CompressFormat.JPEG, 85, outStream ) ) 
	        		Log.d("H264Decoder", "CH " + (channelNo+1) + "snapshot fail!" );
	            outStream.flush();
	            outStream.close();
	            
	            Intent picScanIntent = new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE );
            	picScanIntent.setData( Uri.fromFile ( currentPic ) );
            	this.getContext().sendBroadcast( picScanIntent );
			}
			picBitmap.recycle();
		}
    }
    
    /**
     * Handles at most one packet from the head of the channel's queue per call. It peeks first, so
     * a packet that is not yet due stays queued for the next pass of run(). It returns true only
     * when a packet was decoded and the drawing step ran, even if ReadPic gave no picture to draw.
     */
    private boolean decodeChannelFrame( int chNo, boolean singleView, int viewChannel, int layoutMode,
                                        int frameWidth, int frameHeight, int bandHeight ) {
        boolean drawAsset = false;
        // Only the upper bound is checked; callers pass non-negative channel numbers.
        if ( chNo >= channelCount )
            return drawAsset;
        HmPacket frame = (HmPacket) packetQueues[chNo].peek();
        if( frame != null ) {        	
            byte streamInfo = frame.getByte( "P7F3", (byte) 0 );
            // A change in the low nibble of P7F3 means a new stream on this channel, so its native
            // decoder is reset before decoding.
            if ( ( (byte) ( streamInfo & 0x0F) ) != channelStreamIds[chNo] ) {
            	channelStreamIds[chNo] = (byte) (streamInfo & 0x0F);
            	reinitChannel( chNo );
            }
        	
            // Clears the shared sync anchors too, so every channel re-anchors on the next sync
            // frame.
            if ( (channelResync[chNo]||paused) && syncMode == 0 ) {
                lastDecodeTimes[chNo] = 0;
                lastFrameTimes [chNo] = 0;
                syncStartTime         = 0;
                syncBaseTime          = 0;
            }
            
            // Bit 0x80 of P7F3 marks a frame the decoder can start from; only such a frame ends
            // resync.
            if ( channelResync[chNo] ) {
                if ( ( streamInfo & 0x80 ) != 0 )
                    channelResync[chNo] = false;
            }
            if ( !channelResync[chNo] && !paused ) {
                long nowTime = System.currentTimeMillis();
                boolean timeToDecode = false;                
                Rect srcRect = new Rect(),
                     dstRect = new Rect();
                long packetSeq = frame.getLong( "P7F7", (long) 0 );
                if ( syncMode == 0 ) {
	                long videoFrameTime = frame.getLong("P7F7", 0L);
	                // The first sync frame only sets the anchors and is not decoded in this pass.
	                // For example, with P7F7 10000 the base becomes 9750, so frameOffset is 250 on
	                // the next pass. A later frame stamped 10040 is decoded once 290 ms have
	                // passed since the anchor.
	                if ( ( streamInfo & 0x80 )!=0 && ( syncStartTime == 0 || syncBaseTime == 0 ) ) {
	                    syncStartTime = nowTime;
	                    syncBaseTime  = videoFrameTime - 250;
	                }
	                else {
	                    // If the stream time jumps back below the base, the base is moved to 250
	                    // below it, so that frame waits about 250 ms rather than playing at once.
	                    if( syncBaseTime > videoFrameTime  )
	                        syncBaseTime = videoFrameTime - 250;
	                    long currentOffset = nowTime - syncStartTime;
	                    long frameOffset   = videoFrameTime - syncBaseTime;
	                    timeToDecode = ( currentOffset >= frameOffset );
	                }
                }
                else if ( syncMode == 1 ) {
                	// A gap of 2000 ms or more decodes now and restarts the slot. A gap of 500 to
                	// 2000 ms decodes and advances the slot by exactly 500, keeping the cadence.
                	// For example, with last 1000 and now 1600, the frame is decoded and last
                	// becomes 1500; at now 1900 the gap is 400, so it waits.
                	if ( nowTime - lastDecodeTimes[chNo] >= 2000 ) {
                		timeToDecode = true;
                        lastDecodeTimes[chNo] = nowTime;
                	}
                	else if ( nowTime - lastDecodeTimes[chNo] >= 500 ) {
                		timeToDecode = true;
                        lastDecodeTimes[chNo] = lastDecodeTimes[chNo] + 500;
                	}
                }
                else if ( syncMode == 2 && decodeRequested ) {
                	timeToDecode = true;
                }
                if ( timeToDecode ) {
                    // Removes the packet that was peeked above, so it is consumed only once it is
                    // actually decoded.
                    packetQueues[chNo].poll();
                    frameSeq = frame.getInt( "P7F6", 0 );
                    byte[] streamData = frame.getPayload();
                    int dataLength = streamData.length;
                    if ( !stopRequested ) {
                        // On a short count the channel's decoder is rebuilt and resync is set, so
                        // accept() discards frames until the next sync frame. Drawing still
                        // proceeds for this pass.
                        if ( DecoderNalChannel( chNo, streamData, dataLength ) != dataLength ) {
                        	Log.d("H264Decoder", "Ch " + chNo + " decode fail, reinitial decoder!");
                        	reinitChannel ( chNo );
                            channelResync[chNo] = true;
                        }
                        // Single view fills the area between the top and bottom bands, from
                        // bandHeight down to frameHeight - bandHeight.
                        if ( singleView ) {
                            Bitmap picBitmap = (Bitmap) ReadPic( viewChannel );
                            if ( picBitmap != null )  {
                                srcRect.left   = 0;
                                srcRect.top    = 0;
                                srcRect.right  = picBitmap.getWidth();
                                srcRect.bottom = picBitmap.getHeight();
                                dstRect.left   = 0;
                                dstRect.right  = frameWidth;                                    
                                dstRect.top    = bandHeight;
                                dstRect.bottom = frameHeight - bandHeight;
                                frameCanvas.drawBitmap( picBitmap, srcRect, dstRect, null );
                                picBitmap.recycle();
                            }
                        }
                        else {
                            // Scans the page's cells to find the one that maps to chNo. With
                            // layoutMode 2 and page 1 the cells map to channels 4 to 7, so channel
                            // 6 lands at x 0, y 1. Only that channel's cell is redrawn.
                            for ( int y = 0; y < layoutMode; y++ ) {
                                for ( int x = 0; x < layoutMode; x++ ) {
                                    int indexOfView = (layoutMode * y + x) + viewChannel * layoutMode * layoutMode;
                                    if (indexOfView >= channelCount)
                                        continue;
                                    if ( indexOfView != chNo )
                                    	continue;
                                    int vWidth = frameWidth / layoutMode;
                                    // Each cell's height leaves out both bands. For example, a
                                    // 1080 by 1920 view with 420-pixel bands gives 540 by 540
                                    // cells.
                                    int vHeight = (frameHeight - (bandHeight * 2)) / layoutMode;
                                    Bitmap picBitmap = (Bitmap) ReadPic(indexOfView);
                                    if (picBitmap != null)  {
                                        srcRect.left   = 0;
                                        srcRect.top    = 0;
                                        srcRect.right  = picBitmap.getWidth();
                                        srcRect.bottom = picBitmap.getHeight();
                                        dstRect.left   = x * vWidth;
                                        dstRect.top    = y * vHeight + bandHeight;
                                        // The last column and row extend to the frame edge to
                                        // absorb integer remainders. For example, width 1081 gives
                                        // vWidth 540, and the right column spans 540 to 1081. The
                                        // last row reaches frameHeight only when there is no band.
                                        dstRect.right  = (x == (layoutMode - 1)) ? frameWidth  : ((x + 1) * vWidth);
                                        dstRect.bottom = (y == (layoutMode - 1) && bandHeight == 0) ? frameHeight : ((y + 1) * vHeight + bandHeight);
                                        frameCanvas.drawBitmap( picBitmap, srcRect, dstRect, null );
                                        picBitmap.recycle();
                                    }   
                                }
                            }
                        }
                        drawAsset = true;
                    }
                }
            }
            else {
            	// Reached while resyncing or paused: the head packet is discarded, one per call,
            	// until a sync frame arrives.
            	packetQueues[chNo].poll ();                	
            }
        }
    	return drawAsset;    	
    }
    
    /**
     * P1F1 is a bitmask of the channels present and P1F2 is the length of each audio block. Blocks
     * appear in channel order, so the sound channel's block index is the count of set bits below
     * it. For example, mask 0b1011 with soundChannel 3 and length 160 gives index 2 and offset
     * 320. The result is null when the channel's bit is clear or the block would run past the
     * payload.
     */
    private byte[] extractPageData( HmPacket packet ) {
    	byte[] pageData = null;
        int ChMask = packet.getShort( "P1F1", (short) 0);
        int audioLength = packet.getShort( "P1F2", (short) 0);
        int blockIndex = 0;
        for ( int ChNo = 0; ChNo < 16; ChNo++ ) {
            int chBit = (1 << ChNo);
            if ( ChNo == soundChannel &&
            	 ( (short) chBit & ChMask ) != 0 ) {
                byte[] payload = packet.getPayload();
                int offset = blockIndex * audioLength;
                // The comparison offset <= payload.length - audioLength rejects a block that would
                // end past the payload.
                if ( audioLength >= 0 && payload != null && offset <= payload.length - audioLength ) {
                    pageData = new byte[audioLength];
                    ByteBuffer streamBuffer = ByteBuffer.wrap( pageData );
                    streamBuffer.put( payload, offset, audioLength );
                }
                break;
            }
            if ( ( (short) chBit & ChMask ) != 0 )
                ++blockIndex;
        }     
        return pageData;
    }
    
    /**
     * Tears down and recreates one channel's native decoder, so it starts fresh from the next sync
     * frame.
     */
    private void reinitChannel( int ChNo ) {
    	if ( ChNo >= channelCount || ChNo < 0 ) {
         	Log.d("CH264Decoder",  "Try to reinitial decoder out of range!" );
         	return;    		
    	}
    	releaseChannel( ChNo );
    	InitialDecoderChannel( ChNo );
    }

    /**
     * Opens an 8 kHz, mono, 16-bit PCM stream track with the minimum buffer size. If play()
     * throws, the track is stopped and released, leaving audioTrack null, so the audio thread
     * stays idle.
     */
    final boolean startAudio() {
        boolean result = true;
        int bufferSize = AudioTrack.getMinBufferSize( 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT );
        audioTrack = new AudioTrack( AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM );
        try {
            audioTrack.play();
        }
        catch ( IllegalStateException ex ) {
        	Log.d( "CH264Decoder", "Initial audio fail, " + ex.getMessage() );
            result = false;
        }
        if ( !result )
            stopAudio();
        return result;
    }

    /**
     * Pauses, flushes and stops before releasing; a state error only logs, and release still runs.
     */
    private void stopAudio() {
        if ( audioTrack != null ) {
			try {
                audioTrack.pause();
                audioTrack.flush();
                audioTrack.stop();
			}
			catch (IllegalStateException e) {
                	Log.d( "CH264Decoder", "Release audio fail, " + e.getMessage() );			
			}
            audioTrack.release();
            audioTrack = null;
        }
    }
    private void releasePictures() {
    	ReleasePicBuffer();
    }

	private final synchronized void clearListeners () {
		this.listeners.clear ();
	}

	@Override
	public Direction getDirection () {
		return Direction.Input;
	}

	/**
	 * run() compares its local copies of these fields on each pass. On a change it clears all
	 * queues and sets resync on every channel.
	 */
	public synchronized void setChannel (int channel, boolean single) {
		// set view state for all threads
		this.currentChannel = channel;
		this.singleView = single;
	}

	/**
	 * Subscribers are called on whichever thread calls this method, including the decode thread
	 * for the events sent from run().
	 */
	public void dispatchEvent (String eventTag, Object payload) {
		// see if any of our subscribers would like to know about this event... (over a copy, so
		// that the viewer may remove its listeners meanwhile)
		Iterator i = new ArrayList (this.listeners).iterator ();
		while (i.hasNext ()) {
			try { 
				Subscription s = (Subscription) i.next ();
				if (s.matchesTopic (eventTag)) s.deliver (this, eventTag, payload);
			} catch (NoSuchElementException e) {
				//next iterator.
			};
		}
	}

	/**
	 * Each call adds a new pair without checking for duplicates.
	 */
	public void addListener (Listener listener, String eventTag) {
		// Add listener/eventTag (topic) pair to the set...
		this.listeners.add (new Subscription (listener, eventTag));
	}
	
	/**
	 * drawOverlay and the audio thread read this flag on their next pass; the audio thread flushes
	 * the track while it is false.
	 */
	public void setSoundOn (boolean state) {
		this.soundOn = state;
	}

	/**
	 * Only Data messages tagged "35S" are handled, and every handled message is reported as
	 * accepted, even when its packet is dropped. Video packets go to the queue named by P7F2,
	 * audio packets go to audioQueue, and JobFinish packets can end a pause.
	 */
	@Override
	public boolean accept (Message2 message) {
		boolean accepted = acceptsEvent (message.kind, message.tag);
		if (accepted) {
				// handle the message
				HmPacket packet = (HmPacket) message.payload;
				// While paused, every queue is emptied on each incoming message, so nothing builds
				// up.
				if ( paused ) {
					for( int i = 0; i < packetQueues.length; i++ )
						if ( !packetQueues[i].isEmpty() )
							packetQueues[i].clear();
					if ( !audioQueue.isEmpty() )
						audioQueue.clear();
				}
				
				if (packet.getType().equals( PacketType.HMPacketVData.toString()) ) { // data, e.g., video channel packet
					if ( !paused ) {
						byte channelNumber = packet.getByte( "P7F2", (byte) 0 );
						if ( channelNumber < 0 || channelNumber >= packetQueues.length )
							return accepted;
						byte streamInfo = packet.getByte( "P7F3", (byte) 0 );
						boolean isSyncFrame     = (streamInfo & 0x80) != 0;
						// Non-sync frames are dropped while the channel waits for a sync frame.
						boolean filterFrame     = channelResync[channelNumber] && !isSyncFrame;
						// When sound is on and prebuffering is enabled, packets with both 0x30
						// bits of P7F3 set are not queued.
						boolean audioPrebuffering = soundOn && prebufferEnabled && ( streamInfo & 0x30 ) == 0x30;  
						if ( filterFrame || audioPrebuffering )
							return accepted;
						
						// attempt to queue the packet; if the queue is too full, skip a queue full of frames and start expecting key frames again.
						try {
				            // A full queue of 100 throws here, and the packet is dropped.
				            packetQueues[channelNumber].add( packet );
						}
						catch ( IllegalStateException ex ) {
							;
						}
						// Without prebuffering, a backlog of more than 30 packets is discarded and
						// resync is set. For example, the 31st queued packet clears the queue and
						// stays only if it is a sync frame.
						if ( !prebufferEnabled && packetQueues[channelNumber].size() > 30 ) {
							// clear the backed-up queue, set resync, and re-queue this packet, if it is a sync'able (ie, I) frame
							packetQueues[channelNumber].clear();
							channelResync[channelNumber] = true;
							if ( isSyncFrame )
								packetQueues[channelNumber].add( packet );
						}
					}
				}
				else if ( packet.getType().equals( PacketType.HMPacketAData.toString() ) ) {
					// Audio is queued when no audioManager is set, when the overlay is hidden, or
					// when a wired headset is plugged in.
					if ( !paused && ( audioManager == null || !showOverlay || audioManager.isWiredHeadsetOn() ) ) {
	                	try {
							audioQueue.add( packet );
	                	} catch ( IllegalStateException ex ) {
	                    	;
	                	}
	                }
				}
				else if ( packet.getType().equals( PacketType.HMPacketJobFinish.toString() ) ){
					// Only this P5F1 value ends the pause. setPaused(false) also clears the queues
					// and sets resync, and the sync anchors are reset here.
					if ( ( packet.getShort( "P5F1", (short) 0 ) == -22617 ) ) {
						setPaused (false);
						this.syncBaseTime  = 0;
						this.syncStartTime = 0;
					}
					if ( buffered ) {
						buffered = false;
					}
				}
			}	
		return accepted;
	}

	/**
	 * The only message filter: kind Data and tag "35S".
	 */
	public boolean acceptsEvent (MessageKind kind, String tag) {
		return kind == MessageKind.Data &&
		       tag.equals ("35S");
	}

	public int getFrameSeq() {
		return frameSeq;
	}
	
	/**
	 * ArrayList.remove matches by equals, so the new pair finds the stored one only through
	 * Subscription's equality.
	 */
	public void removeListener (Listener listener, String tag) {
		// Remove listener/eventTag (topic) pair from the set...
		this.listeners.remove (new Subscription (listener, tag));
	}
	
	/**
	 * Pausing and resuming both empty every queue and force resync on all 16 channels, so playback
	 * restarts from a sync frame.
	 */
	public void setPaused( boolean pause ) {
		this.paused = pause;
		for ( int channelNo = 0; channelNo < packetQueues.length; channelNo++ ) {
			if ( !packetQueues[channelNo].isEmpty() )
				packetQueues[channelNo].clear();
			channelResync[channelNo] = true;
		}
	}
	
	public boolean isSoundOn() {
		return soundOn;
	}
	
	public int getSoundChannel() {
		return soundChannel;
	}
	
	/**
	 * Returns the next page or channel without changing currentChannel. Single view wraps over
	 * channelCount. Layout 2 wraps over channelCount / 4 pages, so 16 channels give pages 0 to 3.
	 * Layout 3 toggles between 0 and 1, and any other layout gives 0.
	 */
	public int nextPage () {
		int channel = 0;
		if ( singleView )
			channel = ( currentChannel + 1 < channelCount ) ? (currentChannel + 1) : 0;
		else {
			switch ( layoutMode ) {
				case 2:
					channel = ( currentChannel + 1 < channelCount / 4 ) ? (currentChannel + 1) : 0;
					break;
				case 3:
					channel = ( currentChannel != 1 ) ? 1 : 0;
					break;
				default:
					channel = 0;
					break;
			}
		}
		return channel;
	}

	
	/**
	 * Mirror of nextPage: going back from 0 gives channelCount - 1 in single view and channelCount
	 * / 4 - 1 for layout 2.
	 */
	public int previousPage () {
		int channel = 0;
		if ( singleView )
			channel = ( (currentChannel - 1) >= 0 ) ?  (currentChannel - 1) : (channelCount - 1);
		else {
			switch ( layoutMode ) {
				case 2:
					channel = ( (currentChannel - 1) >= 0 ) ? (currentChannel - 1) : ( channelCount / 4 - 1 );
					break;
				case 3:
					channel = ( currentChannel != 1 ) ? 1 : 0;
					break;
				default:
					channel = 0;
					break;
			}
		}
		return channel;		
	}

	@Override
	protected void finalize() {
    	// Drops all subscriptions when the object is collected.
    	clearListeners ();
	}
	
	/**
	 * Shows the 1-based channel with HQ or LQ in single view, or the 1-based page in grid view,
	 * cancelling any toast still showing.
	 */
	public void showChannelToast () {
		if ( singleView ) {
			if ( highQuality ) {
				if ( toast != null ) {
					toast.cancel();
					toast = Toast.makeText( this.getContext(), "CH "+(currentChannel+1)+" HQ", Toast.LENGTH_SHORT );
					toast.show();
				}
				else {
					toast = Toast.makeText( this.getContext(), "CH "+(currentChannel+1)+" HQ", Toast.LENGTH_SHORT );
					toast.show();
				}
			}
			else {
				if ( toast != null ) {
					toast.cancel();
					toast = Toast.makeText( this.getContext(), "CH "+(currentChannel+1)+" LQ", Toast.LENGTH_SHORT );
					toast.show();
				}
				else {
					toast = Toast.makeText( this.getContext(), "CH "+(currentChannel+1)+" LQ", Toast.LENGTH_SHORT );
					toast.show();
				}
			}
		}
		else {
			if ( toast != null ) {
				toast.cancel();
				toast = Toast.makeText( this.getContext(), "Page "+(currentChannel+1), Toast.LENGTH_SHORT );
				toast.show();
			}
			else {
				toast = Toast.makeText( this.getContext(), "Page "+(currentChannel+1), Toast.LENGTH_SHORT );
				toast.show();
			}
		}
	}
	
	/**
	 * This starts the decode thread and the audio thread. The audio thread ends on its next pass
	 * after stopRequested is set, and stopDecoding waits for it before releasing the track. The
	 * audio buffer that stopDecoding dropped is made again.
	 */
	public void startDecoding() {
		stopRequested = false;
		audioBuffer = new byte[1024];
		// The return value is ignored; if audio fails to start, the audio thread finds audioTrack
		// null and never writes.
		startAudio();
		decodeThread = new Thread(this);
		decodeThread.start();		
		audioThread = new Thread( new Runnable() {
	            public void run() {
	            	while ( !stopRequested )  {
	            		if ( audioTrack != null && 
	            			 !audioQueue.isEmpty() && soundOn ) {
		                	// With prebuffering on and one packet or fewer waiting, the thread
		                	// yields once and then still takes the packet.
		                	if ( prebufferEnabled ) {
		                		if ( audioQueue.size() <= 1 )
		                			Thread.yield();
		                	}
	            			HmPacket audioPacket = (HmPacket) audioQueue.poll();
	            			byte[] pageData = extractPageData ( audioPacket );
	            			if ( pageData != null ) {
	            				// DecodeAdpcm returns the number of PCM bytes it wrote into
	            				// audioBuffer, and only that many are played.
	            				int length = DecodeAdpcm ( pageData, audioBuffer );
	            				audioTrack.write ( audioBuffer, 0, length );	            		
	            			}
	            		}
	            		else {
	            			// While sound is off, queued track data is flushed; packets already in
	            			// audioQueue are left in place.
	            			if ( audioTrack != null && !soundOn) {
	            				audioTrack.flush();
	            			}
	            			if ( stopRequested )
	            				break;
	            			else
	            				Thread.yield();
	            		}
	            	}
	            }
	        });
		audioThread.start();
	}
	
	/**
	 * The order matters. The decode thread must finish its native teardown before the queues are
	 * cleared. The audio thread is joined before the track it writes to is released. Bitmaps and
	 * the audio buffer are dropped last, and startDecoding recreates the buffer.
	 */
	public void stopDecoding() {
		stopRequested = true;
		if( decodeThread != null && !decodeThreadDone ) {
			// Spins until run() sets decodeThreadDone after it has released the decoders, YUV
			// table and picture buffer.
			while ( !decodeThreadDone ) {
				Thread.yield();
			}
		}
		for ( int channelNo = 0; channelNo < packetQueues.length; channelNo++ ) {
			packetQueues[channelNo].clear();
			channelResync[channelNo] = true;
		}
		decodeThread = null;
		if ( audioThread != null ) {
			try {
				audioThread.join();
			} catch ( InterruptedException e ) {
			}
			audioThread = null;
		}
		if ( toast != null ) {
			toast.cancel();
			toast = null;
		}
		
		if ( audioTrack != null ) {
			try {
				audioTrack.pause();
				audioTrack.flush();
				audioTrack.stop();
			}
			catch (IllegalStateException e) {
                	Log.d("CH264Decoder", "Release audio fail, " + e.getMessage());			
			}
            audioTrack.release();
            audioTrack = null;
		}
		
		if ( backgroundBitmap != null ) {
			backgroundBitmap.recycle();
			backgroundBitmap = null;
		}

		if ( overlayBitmap != null ) {
			overlayBitmap.recycle();
			overlayBitmap = null;
		}
		
		if ( audioBuffer != null ) {
			audioBuffer = null;
		}
		
		System.gc();
	}

	public void requestRedraw() {
		// On the next pass, run() repaints the background and overlay, clears the queues of
		// channels 0 to 3 and sets them to resync.
		this.needsRedraw = true;		
	}
	
	/**
	 * DSME1 carries 1 when the folder cannot be made or (sent by run()) a picture cannot be
	 * written, and 2 when done. In grid view, nMod channels per page are saved, starting at
	 * currentChannel * nMod.
	 */
	public void takeSnapshot() throws IOException {
  	    int  nStart = 0, nEnd = 0, nMod = 0;
	    String date = new SimpleDateFormat( "yyyyMMddHHmmss" ).format(new Date() );
    	// Snapshots go into a folder named snapshotFolder inside the shared public Pictures
    	// directory.
    	File storeDir = new File ( Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES ), snapshotFolder );

    	if (!storeDir.exists() && !storeDir.mkdirs ()) {
    		// Specified folder can not be written...
    		dispatchEvent ("DSME1", Integer.valueOf(1));
    		snapshotRequested = false;
    		return;
    	}
    	else {
		    if ( singleView ) {
				saveSnapshot( currentChannel, storeDir, date );
		    }
		    else {
		    	// Channels per page by layout are 2 to 4, 3 to 9, 4 to 16, and anything else to 1.
		    	// With layout 3 on page 1 the range is 9 to 17, but only 9 to 15 are saved when
		    	// channelCount is 16.
		    	if( layoutMode != 2 ) {
			        if( layoutMode == 3 ) {
			            nMod = 9;
		            }
			        else if( layoutMode == 4 ) {
			            nMod = 16;
		            }
			        else {
			        	nMod = 1;
			        }
			    }
			    else {
		        	nMod = 4;
		        }
		        nStart = currentChannel * nMod;
		        nEnd   = (currentChannel + 1) * nMod;
		        for( int i = nStart; i < nEnd; i++ ) {
		            if( i < channelCount ) {
						saveSnapshot( i, storeDir, date );
		            }
		        }
		    }
		    snapshotRequested = false;
			dispatchEvent ("DSME1", Integer.valueOf(2));
    	}
	}	
	/**
	 * Copies frameBitmap to the surface, cropping and enlarging it when zoomFactor is above 1. The
	 * names are swapped: dst is the region read from the bitmap and src is where it lands on the
	 * canvas.
	 */
	public void drawFrameToSurface() {
		Canvas canvas = null;
		if ( this.frameBitmap != null ) {
		    try {
		    	canvas = surfaceHolder.lockCanvas();
		        // run() locks on the same holder around its own posts, so drawing here and there
		        // is serialized.
		        synchronized  ( surfaceHolder ) {
		        	Rect  src = new Rect(), dst = new Rect();
		        	if ( zoomFactor > 1.0f ) {
		        		// digitally zoomed...
		        		if ( this.frameBitmap.getHeight() > this.frameBitmap.getWidth() ) {
		        			// portrait frame
		        			int yAdjust = (int) ( this.frameBitmap.getHeight() - this.frameBitmap.getWidth() ) / 2;
		        			
	    		        	// draw the bitmap onto the canvas
		        			src.left = 0;
		        			src.top  = 0;
		        			src.right  = this.frameBitmap.getWidth();
		        			src.bottom = this.frameBitmap.getHeight();
		        			// The whole frame is drawn first, so the bands stay visible, and only
		        			// the middle square is then replaced by the zoomed view.
		        			if ( canvas!=null ) { canvas.drawBitmap(this.frameBitmap, src, src, null); }
		        			
		        			// compute the src and dest bitmap regions...
		        			dst.left = panX;
		        			dst.top  = panY + yAdjust;
		        			// yAdjust equals run()'s bandHeight. For example, with 1080 by 1920
		        			// and zoom 2, yAdjust is 420 and the window is 540 by 540 within the
		        			// middle 1080 rows.
		        			dst.right  = panX + (int) ( this.frameBitmap.getWidth() / zoomFactor );
		        	    	dst.bottom = panY + yAdjust + (int)( (this.frameBitmap.getHeight() - (yAdjust*2)) / zoomFactor );
		        			
				        	// normalize the regions to the bitmap data
				        	if ( dst.right > this.frameBitmap.getWidth() ) {
				        		dst.right = this.frameBitmap.getWidth();
				        		dst.left  = this.frameBitmap.getWidth() - (int) ( this.frameBitmap.getWidth() / zoomFactor );
				        		this.panX = dst.left;
				        	}
				        	if ( dst.bottom > (this.frameBitmap.getHeight()- yAdjust) ) {
				        		dst.bottom = (this.frameBitmap.getHeight() - yAdjust);
				        		dst.top    = dst.bottom - (int) ( (this.frameBitmap.getHeight() - (yAdjust*2)) / zoomFactor );
				        		this.panY = dst.top - yAdjust;
				        	}
				        	if ( dst.top < yAdjust ) {
				        		dst.top    = yAdjust;
				        		dst.bottom = (int) ( (this.frameBitmap.getHeight() - (yAdjust*2)) / zoomFactor ) + yAdjust;
				        		this.panY  = 0;
				        	}

		        			// draw the zoomed region (dst) onto the frame area (src)
		        			src.left   = 0;
		        			src.top    = yAdjust;
		        			src.right  = this.frameBitmap.getWidth();
		        			src.bottom = yAdjust + (this.frameBitmap.getHeight() - (yAdjust * 2));
		        			if ( canvas!=null ) { canvas.drawBitmap(this.frameBitmap, dst, src, null); }
		        		}
		        		else {
		        			// landscape frame: compute the src and dest bitmap regions...
			        		dst.left = this.panX;
			        		dst.top  = this.panY;
			        		// Landscape uses the whole bitmap. For example, 1920 by 1080 at zoom 2
			        		// gives a 960 by 540 window. With panX 1500 the right edge would be
			        		// 2460, so the window is clamped to start at 960.
			        		dst.right  = this.panX + (int) ( this.frameBitmap.getWidth()  / zoomFactor );
			        		dst.bottom = this.panY + (int) ( this.frameBitmap.getHeight() / zoomFactor );
			        		
				        	// normalize the regions to the bitmap data
				        	if ( dst.right > this.frameBitmap.getWidth() ) {
				        		dst.right = this.frameBitmap.getWidth();
				        		dst.left  = this.frameBitmap.getWidth() - (int) ( this.frameBitmap.getWidth() / zoomFactor );
				        		this.panX = dst.left;
				        	}
				        	if ( dst.bottom > this.frameBitmap.getHeight() ) {
				        		dst.bottom = this.frameBitmap.getHeight();
				        		dst.top = this.frameBitmap.getHeight() - (int) ( this.frameBitmap.getHeight() / zoomFactor );
				        		this.panY = dst.top;
				        	}
				        	
		        			// draw the zoomed region (dst) onto the frame area (src)
		        			src.left   = 0;
		        			src.top    = 0;
		        			src.right  = this.frameBitmap.getWidth();
		        			src.bottom = this.frameBitmap.getHeight();
		        			if ( canvas!=null ) { canvas.drawBitmap(this.frameBitmap, dst, src, null); }
		        		}
		        	}
		        	else {
		        		src.left   = 0;
		        		src.top    = 0;
		        		src.right  = this.frameBitmap.getWidth();
		        		src.bottom = this.frameBitmap.getHeight();
		        		if ( canvas!=null ) { canvas.drawBitmap(frameBitmap, src, src, null); }
		        	}
		        }
		    } finally {
		        if ( canvas!=null ) {
		        	surfaceHolder.unlockCanvasAndPost(canvas);
		        }
		    }
		}
	}

	@Override
	public void run() {
		// Local copies of the view state let the loop detect changes made by setChannel and other
		// callers.
		int	currentChannel      = this.currentChannel;
		boolean singleView      = this.singleView;
		int  layoutMode         = this.layoutMode;
		decodeThreadDone        = false;
		// The codec and YUV table are set up on this thread before any decode, and released on the
		// same thread when the loop ends.
		InitialCodec(1920);
		InitialYUVTable();

	    // lock and release the surface once before decoding
	    Canvas canvas = null;
	    try {
            canvas = surfaceHolder.lockCanvas();
        } finally {
            if (canvas != null) {
                surfaceHolder.unlockCanvasAndPost(canvas);
            }
        }
		int frameWidth       = this.getWidth();
		int frameHeight      = this.getHeight();
		int bandHeight       = 0;
		// In portrait the frame keeps a square video area with equal bands above and below. For
		// example, 1080 by 1920 gives bands of 420.
		if ( frameHeight > frameWidth )
			bandHeight = (this.getHeight() - frameWidth)/2;
		if ( frameWidth > 0 && frameHeight > 0 ) {
			resizeFrameBuffer( frameWidth, frameHeight );
		}
		else {
			// When the view has no size yet, a 1920 by 1088 buffer is used instead.
			resizeFrameBuffer( 1920, 1088 );
		}
            
		long timeUsedMili = 0, frameDecoded = 0;
		long t1 = 0;
		while ( !stopRequested ) {
			boolean isQueueEmpty = true;
			for ( int channelNo = 0; channelNo < packetQueues.length; channelNo++ ) {
				if ( packetQueues[channelNo].size() != 0 ) {
					isQueueEmpty = false;
					break;
				}
			}
			
			// buffered becomes true only when every queue holds fewer than 15 packets; DNMD1 is
			// then sent once, unless paused.
			if ( prebufferEnabled ) {
				if ( !buffered ) {
					buffered = true;
					for ( int i = 0; i < packetQueues.length; i++ ) {
						if ( packetQueues[i].size() >= 15 ) {
							buffered = false;
							break;
						}
					}
					if ( buffered && !paused) {
						dispatchEvent ("DNMD1", null );
					}
				}
			}
			
			// With no packets waiting, the loop repaints if a redraw is pending and then sleeps 30
			// ms instead of spinning.
			if ( isQueueEmpty ) {
				if ( needsRedraw ) {
					needsRedraw = false;
					if ( frameWidth > 0 && frameHeight > 0 ) {
		                resizeFrameBuffer( frameWidth, frameHeight );
		                drawOverlay( frameWidth, frameHeight, bandHeight );
					}
					else {
		                resizeFrameBuffer( 1920, 1088 );
		                drawOverlay( 1920, 1088, 0 );	
					}
					if ( frameBitmap!=null ) {
						canvas = null;
		                try {
		                    canvas = surfaceHolder.lockCanvas();
		                    synchronized ( surfaceHolder ) {
		            			Rect  src = new Rect();
		            			src.left   = 0;
		            			src.top    = 0;
		            			src.right  = frameBitmap.getWidth();
		            			src.bottom = frameBitmap.getHeight();
		                        if ( canvas!=null ) { canvas.drawBitmap(frameBitmap, src, src, null); }
		                    }
		                } finally {
		                    if ( canvas!=null ) {
		                    	surfaceHolder.unlockCanvasAndPost(canvas);
		                    }
		                }		                
					}
				}
				try {
					Thread.sleep( 30 );
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			// A page, channel or layout change discards all queued frames and forces every channel
			// to resync.
			if ( ( singleView != this.singleView ) || 
		         ( currentChannel != this.currentChannel )||
		         ( layoutMode != this.layoutMode ) ) {
				for ( int channelNo = 0; channelNo < packetQueues.length; channelNo++ ) {
					packetQueues[channelNo].clear();
					channelResync[channelNo] = true;
				}
				singleView       = this.singleView;
				currentChannel   = this.currentChannel;
				layoutMode       = this.layoutMode;
			}
			
            // A resize rebuilds the frame buffer and band, and resets zoom and pan, since they are
            // measured in the old bitmap's pixels.
            if ( ( frameWidth  != this.getWidth()  ) ||
            	 ( frameHeight != this.getHeight() ) ) {
            	frameWidth  = this.getWidth();
            	frameHeight = this.getHeight();
                bandHeight = 0;
                if( frameHeight > frameWidth ) {
                    bandHeight = (this.getHeight() - frameWidth) / 2;
                }
                if ( frameWidth > 0 && frameHeight > 0 ) {
	                resizeFrameBuffer( frameWidth, frameHeight );
	                drawOverlay( frameWidth, frameHeight, bandHeight );
                }
                else {
	                resizeFrameBuffer( 1920, 1088 );
	                drawOverlay( 1920, 1088, 0 );	
                }
                zoomFactor = 1.0f;
                panX       = 0;
                panY       = 0;
			}

			if ( needsRedraw ) {
				// A redraw clears and resyncs only channels 0 to 3.
				for( int i = 0; i < 4; i++ ) {
					packetQueues[i].clear();
					channelResync[i] = true;
				}
				if ( frameWidth > 0 && frameHeight > 0 ) {
					resizeFrameBuffer( frameWidth, frameHeight );
					drawOverlay( frameWidth, frameHeight, bandHeight );
				}
				else {
					resizeFrameBuffer( 1920, 1088 );
					drawOverlay( 1920, 1088, 0 );	
				}
				if ( frameBitmap!=null ) {
					canvas = null;
	                try {
	                    canvas = surfaceHolder.lockCanvas();
	                    synchronized ( surfaceHolder ) {
	            			Rect  src = new Rect();
	            			src.left   = 0;
	            			src.top    = 0;
	            			src.right  = frameBitmap.getWidth();
	            			src.bottom = frameBitmap.getHeight();
	                        if ( canvas!=null ) { canvas.drawBitmap(frameBitmap, src, src, null); }
	                    }
	                } finally {
	                    if ( canvas!=null ) {
	                    	surfaceHolder.unlockCanvasAndPost(canvas);
	                    }
	                }		                
				}
				needsRedraw = false;
			}
			
			// The snapshot runs here on the decode thread. An IOException reports failure through
			// DSME1 with value 1 and clears the request.
			if ( snapshotRequested ) {
				try {
					takeSnapshot ();
				} catch (IOException e) {
					e.printStackTrace();
					snapshotRequested = false;
					dispatchEvent ("DSME1", Integer.valueOf(1));
				}
			}
			
			if ( t1 == 0 ) {
				t1 = SystemClock.elapsedRealtime();
				timeUsedMili = 0;
				frameDecoded = 0;
			}		
			
			// Single view decodes only currentChannel, then redraws the band and posts through
			// drawFrameToSurface, so zoom applies only here.
			if( singleView ) {
				if ( !stopRequested ) {
					long t2 = SystemClock.elapsedRealtime();
					if ( syncMode != 2 || 
					   ( syncMode == 2 && decodeRequested ) ) {
						if ( decodeChannelFrame( currentChannel, singleView, currentChannel, layoutMode, 
												 frameWidth, frameHeight, bandHeight ) ) {
	                		timeUsedMili += SystemClock.elapsedRealtime() - t2;
		            		frameDecoded += 1;
	                        if( frameWidth > 0 && frameHeight > 0 ) {
	                            drawOverlay( frameWidth, frameHeight, bandHeight );
	                        }
	                        else {
	                            drawOverlay( 1920, 1088, 0 );
	                        }
	                		this.drawFrameToSurface();
						}
						if ( syncMode == 2 ) {
							decodeRequested = false;
						}
					}					
				}
			}
			else {
	            boolean drawAsset = false;
	            if ( syncMode != 2 ||
	            	 ( syncMode == 2 && decodeRequested ) ) {
		            // Each cell is given its own channel number, so every visible channel gets one
		            // chance to decode per pass.
		            for ( int y = 0; y < layoutMode; y++ ) {
		                for ( int x = 0; x < layoutMode; x++ ) {
		                	if ( !stopRequested ) {
			                	long t2 = SystemClock.elapsedRealtime();
			                    int chNumber = (layoutMode * y + x) + currentChannel * layoutMode * layoutMode;
								if ( decodeChannelFrame( chNumber, singleView, currentChannel, layoutMode, 
														 frameWidth, frameHeight, bandHeight ) ) {
			                		timeUsedMili += SystemClock.elapsedRealtime() - t2;
				            		frameDecoded += 1;
				            		drawAsset = true;
								}
			                }
		                }
		            }
					if ( syncMode == 2 ) {
						decodeRequested = false;
					}
	            }
	            
	            // The frame is posted only when at least one cell was drawn. Grid view scales
	            // frameBitmap to the view without zoom, and again the rect names are swapped.
	            if ( frameBitmap!=null && drawAsset ) {
                    if( frameWidth > 0 && frameHeight > 0 ) {
                        drawOverlay( frameWidth, frameHeight, bandHeight );
                    }
                    else {
                        drawOverlay( 1920, 1088, 0 );
                    }
                    canvas = null;
                    try {
                        canvas = surfaceHolder.lockCanvas();
                        synchronized ( surfaceHolder ) {
                			Rect  src = new Rect(), dst = new Rect();
                			src.left   = 0;
                			src.top    = 0;
                			src.right  = frameWidth;
                			src.bottom = frameHeight;
                			dst.left   = 0;
                			dst.top    = 0;
                			dst.right  = frameBitmap.getWidth();
                			dst.bottom = frameBitmap.getHeight();
                            if ( canvas!=null ) { canvas.drawBitmap(frameBitmap, dst, src, null); }
                        }
                    } finally {
                        if ( canvas!=null ) {
                        	surfaceHolder.unlockCanvasAndPost(canvas);
                        }
                    }		                
	            }
			}
			// About every 5 seconds, DUFR1 reports the average milliseconds of decoding and
			// drawing per frame. For example, 150 frames in 3000 ms reports 20.
			if ( (SystemClock.elapsedRealtime() - t1) > 5000 ) {
				t1 = 0;
				if ( frameDecoded > 0 )
					dispatchEvent ("DUFR1", Integer.valueOf((int) (timeUsedMili / frameDecoded)));
			} 
			Thread.yield();		
		}
		Log.i("H264Decoder", "Leave thread and release decoder!" );
		// Teardown runs on this thread after the loop exits. decodeThreadDone is set last, so
		// stopDecoding continues only after all native resources are released.
		for ( int CHNo = 0; CHNo < channelCount; CHNo++ ) {
			releaseChannel( CHNo );		
		}
        ReleaseYUVTable();
		releasePictures();
		decodeThreadDone = true;
	}
    /**
     * Each surface callback only logs; decoding is started and stopped through startDecoding and
     * stopDecoding, not here.
     */
    @Override
    public void surfaceChanged( SurfaceHolder holder, int format, int width, int height ) {
    	Log.d("H264Decoder", "surfaceChanged!" );
    }
    @Override
    public void surfaceCreated( SurfaceHolder holder ) {
    	Log.d("H264Decoder", "surfaceCreated!" );
    }

    @Override
    public void surfaceDestroyed( SurfaceHolder holder ) {
    	Log.d("H264Decoder", "surfaceDestroyed!" );
    }
}

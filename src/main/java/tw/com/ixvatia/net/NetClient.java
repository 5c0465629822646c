package tw.com.ixvatia.net;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;

import tw.com.ixvatia.event.Direction;
import tw.com.ixvatia.event.EventBus;
import tw.com.ixvatia.event.Listener;
import tw.com.ixvatia.event.Message2;
import tw.com.ixvatia.event.MessageKind;
import tw.com.ixvatia.event.Port;
import tw.com.ixvatia.event.Source;

/**
 * This class implements very basic network access.
 * <p>Currently it only supports TCP connection.
 * 
 */
public final class NetClient implements Runnable, Port, Source {

	public static String rawType = "Raw";
	
	int messageId = 0;
	Port sink = null;
	
	volatile boolean stopped = false;
	private EventBus dispatcher = new EventBus();
	Socket socket = null;
	BufferedInputStream input = null;
	BufferedOutputStream output = null;
	Thread thread = null;
	
	private void sendBuffer(final ByteBuffer buf) throws IOException {

		if (socket != null && output != null) {
			// Writes the whole backing array. accept wraps the payload, so that array is exactly
			// the payload.
			output.write(buf.array());
			output.flush();
		}
	}

	@Override
	public Direction getDirection() {
		return Direction.IO;
	}

	public void onData(Object o, byte[] data) {
		
		if (sink!=null) {
			// messageId stays 0 throughout this class.
			sink.accept(new Message2(messageId, rawType, MessageKind.Data, data));
		}
	}
	
	public void notifyListeners(String source, Object payload) {
		dispatcher.dispatch(source, payload);
	}

	public void registerListener(Listener listener, String type) {
		dispatcher.subscribe(listener, type);
	}

	/**
	 * Any earlier socket and reader thread are closed first. The connect attempt times out after
	 * 10 seconds. On failure, listeners get "Net connect fail" and false is returned.
	 */
	public boolean connect(InetSocketAddress address) throws IOException {
		boolean ret = false;

		disconnect();
		socket = new Socket();
		try {
			socket.connect(address, 10*1000);
		} catch (IOException e) {
			Log.i("CHMNetClient", "Connect failed!");
			this.notifyListeners("Net connect fail", null);
			return ret;
		}
		input = new BufferedInputStream(socket.getInputStream());
		output = new BufferedOutputStream(socket.getOutputStream());
		if (socket.isConnected()) {
			Log.i("CHMNetClient", "Connected to host!");
			stopped = false;
			thread = new Thread(this);
			thread.start();
			ret = true;
		}

		return ret;
	}

	@Override
	public boolean accept(Message2 message) {
		
		boolean ret = false;
		if (!accepts(message.kind, message.tag)){
			return ret;
		} else {
			try {
				// A payload that is not a byte[] ends in the catch and reports "Net send fail".
				// While disconnected, nothing is written and true is still returned.
				byte[] data = (byte[])message.payload;
				sendBuffer(ByteBuffer.wrap(data));
				ret = true;
			} catch (Exception e) {
				this.notifyListeners("Net send fail", null);
				ret = false;
			}
		}
		
		return ret;
	}
	
	public boolean setSink(Port sink) {
		boolean bRet = true;
		if (sink == null) {
			this.sink = sink;
		} else if (sink.getDirection() == Direction.Input || sink.getDirection() == Direction.IO) {
			this.sink = sink;
		} else {
			bRet = false;
		}
		return bRet;
	}
	
	public boolean accepts(MessageKind kind, String tag) {
		// The tag must be non-null.
		return kind==MessageKind.Data && tag.equals(rawType);
	}

	public void disconnect() throws IOException {
		// Setting stopped before closing lets the reader loop exit. Closing the socket also ends a
		// pending read.
		stopped = true;
		if (socket != null) {
			socket.close();
			socket = null;
			Log.i("CHMNetClient", "Socket Closed!");
		}
		if (input != null) {
			input.close();
			input = null;
		}
		if (output != null) {
			output.close();
			output = null;
		}
		if (thread!=null) {
			thread.interrupt();
			thread=null;
		}
	}

	public void unregisterListener(Listener listener, String type) {
		dispatcher.unsubscribe(listener, type);
	}
	
	@Override
	public void run() {

		byte[] buffer = null;
		int in_size = 0;
		
		// Reads at least what available() reports, waiting when it reports none, so that a closed
		// connection reads -1. After a read failure or -1 input is null, and the loop only
		// yields until disconnect.
		while (!stopped) {
			// disconnect() may null input from another thread at any moment, so one pass reads
			// the stream it took at its start.
			BufferedInputStream in = input;
			if (in != null) {
				try {
					in_size = Math.max(in.available(), 4096);
				} catch (IOException e) {
					Log.d("CHMNetClient", "Input stream was closed!");
					this.notifyListeners("Net recv fail", null);		
				}
				if (in_size > 0) {
					try {
						// The buffer is sized to the bytes reported as available, 4096 at least. For
						// example, 8000 available gives an 8000-byte read.
						buffer = new byte[in_size];
						int ret = in.read(buffer);
						if (ret == -1) {
							Log.d("CHMNetClient", "got -1 from intput stream! socket may closed!");
							input = null;
							this.notifyListeners("Net recv fail", null);
						} else if (ret > 0){
    						if (ret == in_size) {
    							onData(null, buffer);
    						} else {
    							// Fewer bytes read than reported: pass on only the bytes actually read
    							byte[] newBuf = new byte[ret];
    							System.arraycopy(buffer, 0, newBuf, 0, ret);
    							onData(null, newBuf);
    							Log.d("CHMNetClient", "Recv size != check size");
    						}

						} else if (ret == 0) {
							Log.d("CHMNetClient", "got 0 from intput stream!");
						}
					} catch (Exception e) {
						Log.d("CHMNetClient", "Stream read exception, socket may closed!");
						input = null;
						this.notifyListeners("Net recv fail", null);
					}
				}				
			}
			Thread.yield();
		}
	}

}

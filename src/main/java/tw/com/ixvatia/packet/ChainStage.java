/*
 * Defines a base for processing stages chained as Ports. accept passes a message to the subclass's
 * handle only when the subclass's accepts filter matches its kind and tag, and it returns whether
 * it did. setDownstream links the next stage. It refuses a Port whose direction is neither Input
 * nor IO, and a refused link leaves the earlier link in place.
 */
package tw.com.ixvatia.packet;

import tw.com.ixvatia.event.Direction;
import tw.com.ixvatia.event.Message2;
import tw.com.ixvatia.event.MessageKind;
import tw.com.ixvatia.event.Port;

/**
 * Root class for stream processing units.
 *
 */
public abstract class ChainStage implements Port {

	protected int kind = 0;
	protected Port downstream = null;

	@Override
	public final Direction getDirection() {
		return Direction.IO;
	}

	@Override
	public final boolean accept(Message2 message) {
		
		boolean ret = false;
		if (accepts(message.kind, message.tag)) {
			handle(message);
			ret = true;
		}
		return ret;
	}
	
	public final boolean setDownstream(Port downstream) {
		
		boolean ret = true;
		if (downstream == null) {
			this.downstream = downstream; 
		} else if (downstream.getDirection() == Direction.Input
				|| downstream.getDirection() == Direction.IO) {
			this.downstream = downstream;
		} else {
			ret = false;
		}
		return ret;
	}
	
	/**
	 * To implement dispatching.
	 */
	public abstract boolean accepts(MessageKind kind, String tag);
	
	protected abstract void handle(Message2 message);
	
	@Override
	protected void finalize() {
		downstream = null;
	}
}

package tw.com.ixvatia.packet;

/**
 * Root class for packets whose fields are read through a PacketReader.
 *
 */
public abstract class SettingsBase {
	
	protected PacketReader reader = null;
	protected String type = "unknown";
	protected byte[] data = null;
	
	public SettingsBase() { }
	
	/**
	 * load() runs before subclass field initializers, so overrides must not depend on them.
	 */
	public SettingsBase(byte[] data) {
		reader = null;
		this.data = data;
		load();
	}
	
	public final byte getByte(String name, byte defaultValue) {

		// All getters read the fields of this packet's type. Without a reader they return 0.
		return reader == null ? 0 : reader.getByte(type, name, defaultValue);
	}

	public final int getInt(String name, int defaultValue) {

		return reader == null ? 0 : reader.getInt(type, name, defaultValue);
	}

	public final long getLong(String name, long defaultValue) {

		return reader == null ? 0 : reader.getLong(type, name, defaultValue);
	}

	public final short getShort(String name, short defaultValue) {

		return reader == null ? 0 : reader.getShort(type, name, defaultValue);
	}

	/**
	 * When the packet is valid the reader receives the held bytes. Otherwise those bytes are dropped.
	 */
	public final void setReader(PacketReader reader) {

		this.reader = reader;
		if (isValid()) {
			this.reader.setData(data);	
		} else {
			this.data = null;	
		}
	}

	protected abstract boolean isValid();
	
	protected abstract void load();
	
	public final String getType() {
		return type;
	}
	
	@Override
	protected void finalize() {
		reader = null;
	    data = null;
	}
}

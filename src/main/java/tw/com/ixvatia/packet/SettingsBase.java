package tw.com.ixvatia.packet;

/**
 * Root class for all settings.
 *
 */
public abstract class SettingsBase {
	
	protected PacketReader store = null;
	protected String section = "unknown";
	protected byte[] data = null;
	
	public SettingsBase() { }
	
	/**
	 * load() runs before subclass field initializers, so overrides must not depend on them.
	 */
	public SettingsBase(byte[] data) {
		store = null;
		this.data = data;
		load();
	}
	
	public final byte getByte(String name, byte defaultValue) {

		// All getters read from the current section. Without a store they return 0.
		return store == null ? 0 : store.getByte(section, name, defaultValue);
	}

	public final int getInt(String name, int defaultValue) {

		return store == null ? 0 : store.getInt(section, name, defaultValue);
	}

	public final long getLong(String name, long defaultValue) {

		return store == null ? 0 : store.getLong(section, name, defaultValue);
	}

	public final short getShort(String name, short defaultValue) {

		return store == null ? 0 : store.getShort(section, name, defaultValue);
	}

	/**
	 * When the store is enabled it receives the held bytes. Otherwise those bytes are dropped.
	 */
	public final void setStore(PacketReader store) {

		this.store = store;
		if (isStoreEnabled()) {
			this.store.setData(data);	
		} else {
			this.data = null;	
		}
	}

	protected abstract boolean isStoreEnabled();
	
	protected abstract void load();
	
	public final String getSection() {
		return section;
	}
	
	@Override
	protected void finalize() {
		store = null;
	    data = null;
	}
}

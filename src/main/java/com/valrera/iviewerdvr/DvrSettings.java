/*
 * Holds one DVR entry. The two Integer flags are filled as 1 for checked and 0 for unchecked.
 */
package com.valrera.iviewerdvr;

public class DvrSettings {
	public long id;
	public String name;
	public String address;
	public String port;
	public String username;
	public String password;
	public Integer showAllChannel;
	public Integer defaultConnection;

}

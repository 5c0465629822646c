/*
 * Builds a DVR entry form in code, as table rows that each pair a label with an input. The form is
 * filled in one of two ways: load copies a database row into the inputs, and reset puts back
 * default values. getSettings and getParam read the current inputs back out. The newEntry flag,
 * set by load and reset, picks the save button label and whether an id is reported. Until load or
 * reset runs, key stays 0 and the entry counts as new.
 */
package com.valrera.iviewerdvr;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import tw.com.ixvatia.packet.DvrInfoDatabase;

public class DvrSettingsView extends TableLayout {

	/**
	 * The label switches between the new and update texts, following newEntry.
	 */
	protected Button saveButton;
	protected Button cancelButton;
	
	private TextView nameLabel;
	private EditText nameEdit;

	private TextView addressLabel;
	private EditText addressEdit ;

	private TextView portLabel;
	private EditText portEdit ;
	
	private TextView userLabel;
	private EditText userEdit ;
	
	private TextView passwordLabel;
	private EditText passwordEdit ;
	
	private CheckBox defaultConnectionBox;
	private CheckBox showAllChannelBox;
	
	private TextView pushNotifyLabel;
	/**
	 * load and reset set this toggle's state even when its row is not in the table.
	 */
	protected ToggleButton pushNotifyToggle;
	
	/**
	 * The row id of the loaded entry. getSettings reports it only when the entry is not new.
	 */
	private long dvrId = 0;
	
	private boolean newEntry = true;
	
	/**
	 * Holds 0 until load reads it from the row or reset derives it from the clock. getParam
	 * returns it as decimal text.
	 */
	private int key = 0;
	
	public DvrSettingsView(Context context) {
		super(context);
		
		this.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		
		// Lets the table itself take focus, including in touch mode.
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
        
        this.nameLabel = new TextView(context);
        this.nameLabel.setText(R.string.EditName);
        this.nameLabel.setGravity(Gravity.RIGHT );
        this.nameEdit = new EditText(context); 
        // Stops the keyboard from opening its full-screen extracted editor, for example in
        // landscape. The same flag is set on every input.
        this.nameEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        this.nameEdit.setEllipsize(TextUtils.TruncateAt.END);
        this.nameEdit.setSingleLine();
        this.nameEdit.setText("DVR 111");
        
        TableRow nameRow = new TableRow(context);
        nameRow.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        nameRow.addView(this.nameLabel);
        nameRow.addView(this.nameEdit );
        
        // Add name row to this table
        this.addView(nameRow);
        ///////////////////////////////////////////////////////////////////////////////////

        this.addressLabel = new TextView(context);
        this.addressLabel.setText(R.string.EditAddress);
        this.addressLabel.setGravity(Gravity.RIGHT );
        this.addressEdit = new EditText(context); 
        this.addressEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        this.addressEdit.setEllipsize(TextUtils.TruncateAt.END);
        this.addressEdit.setSingleLine();
        this.addressEdit.setText("192.168.1.111");
        
        // Create a table row and add views to row
        TableRow addressRow = new TableRow(context);
        addressRow.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        addressRow.addView(this.addressLabel);
        addressRow.addView(this.addressEdit );
        
        // Add address row to this table
        this.addView(addressRow);
        ///////////////////////////////////////////////////////////////////////////////////

        this.portLabel = new TextView(context);
        this.portLabel.setText(R.string.EditPort);
        this.portLabel.setGravity(Gravity.RIGHT);
        this.portEdit = new EditText(context); 
        this.portEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        this.portEdit.setEllipsize(TextUtils.TruncateAt.END);
        this.portEdit.setSingleLine();
        // Digits only: no sign and no decimal point, so the port always parses as a number.
        this.portEdit.setKeyListener(new DigitsKeyListener(false, false));
        this.portEdit.setText("80");
        
        TableRow portRow = new TableRow(context);
        portRow.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        portRow.addView(this.portLabel);
        portRow.addView(this.portEdit );
        
        // Add port row to this table
        this.addView(portRow);
        ////////////////////////////////////////////////////////////////////////////////////
        
        this.userLabel = new TextView(context);
        this.userLabel.setText(R.string.EditUsername);
        this.userLabel.setGravity(Gravity.RIGHT );
        this.userEdit = new EditText(context); 
        this.userEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        this.userEdit.setEllipsize(TextUtils.TruncateAt.END);
        this.userEdit.setSingleLine();
        this.userEdit.setText("admin");
        
        TableRow userRow = new TableRow(context);
        userRow.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        userRow.addView(this.userLabel);
        userRow.addView(this.userEdit );
        
        // Add user row to this table
        this.addView(userRow);
        ////////////////////////////////////////////////////////////////////////////////////////
        
        this.passwordLabel = new TextView(context);
        this.passwordLabel.setText(R.string.EditPassword);
        this.passwordLabel.setGravity(Gravity.RIGHT );
        this.passwordEdit = new EditText(context); 
        this.passwordEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        this.passwordEdit.setEllipsize(TextUtils.TruncateAt.END);
        this.passwordEdit.setSingleLine();
        // The password input type together with the transformation method makes the field show
        // masked characters.
        this.passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        this.passwordEdit.setText("123456");
        
        TableRow passwordRow = new TableRow(context);
        passwordRow.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        passwordRow.addView(this.passwordLabel);
        passwordRow.addView(this.passwordEdit );
        // Add password row to this table
        this.addView(passwordRow);
        ///////////////////////////////////////////////////////////////////////////////////////////////
        
        this.defaultConnectionBox = new CheckBox(context);
        this.defaultConnectionBox.setText(R.string.DefaultConnection);
        this.defaultConnectionBox.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        // Add default connection box to this table
        this.addView(this.defaultConnectionBox);
        ///////////////////////////////////////////////////////////////////////////////////////
        
        this.showAllChannelBox = new CheckBox(context);
        this.showAllChannelBox.setText(R.string.DefaultAllChannel);
        this.showAllChannelBox.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        // Add show all channel box to this table
        this.addView(this.showAllChannelBox );
        ///////////////////////////////////////////////////////////////////////////////////////////////
        
        this.pushNotifyLabel = new TextView(context);
        this.pushNotifyLabel.setText(R.string.EditPushNotify);
        this.pushNotifyLabel.setGravity(Gravity.RIGHT );
        
        this.pushNotifyToggle = new ToggleButton(context);
        
        // The row is added only on API level 8 and above. On older versions the toggle is created
        // but never placed in the table.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
        	TableRow pushNotifyRow = new TableRow(context);
        	pushNotifyRow.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        	pushNotifyRow.addView(this.pushNotifyLabel);
        	pushNotifyRow.addView(this.pushNotifyToggle );
        	// Add push notify row to this table
        	this.addView(pushNotifyRow);
        	
        	// Even where the row is added, it stays hidden and takes no space.
        	pushNotifyRow.setVisibility(View.GONE);     	
        }
        
        // Column 1 holds the inputs, so they take up the spare width while the labels keep their
        // natural size.
        this.setColumnStretchable(1, true);
        
        this.saveButton = new Button(context);
        this.saveButton.setText(R.string.EditNew);
        // Each button gets width 0 and weight 0.5, so the two split the row evenly.
        this.saveButton.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.5f));
        
        this.cancelButton = new Button(context);
        this.cancelButton.setText(android.R.string.cancel);
        this.cancelButton.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.5f));
        
        LinearLayout buttonLayout = new LinearLayout(context);
        buttonLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        buttonLayout.addView(this.saveButton);
        buttonLayout.addView(this.cancelButton);
        this.addView(buttonLayout );
	}
	
	/**
	 * Each of seven fixed keys returns the text of one input, the key value, or a flag as "1" or
	 * "0". Any other key returns null, and so does a null key, because equals is called on the
	 * literal.
	 */
	public String getParam(String key) {
		if ("QDUN".equals(key)) {
			return userEdit.getText().toString();
		}
		else if ("QDAD".equals(key)) {
			return addressEdit.getText().toString();
		}
		else if ("QDPO".equals(key)) {
			return portEdit.getText().toString();
		}
		else if ("QDPD".equals(key)) {
			return passwordEdit.getText().toString();
		}
		else if ("QDLK".equals(key)) {
			return Integer.toString(this.key);
		}
		else if ("QDSM".equals(key)) {
			if(showAllChannelBox.isChecked()) return Integer.toString(1); else return Integer.toString(0);
		}
		else if ("QDDC".equals(key)) {
			if(defaultConnectionBox.isChecked()) return Integer.toString(1); else return Integer.toString(0);
		}

		return null;
	}
	
	/**
	 * The entry is looked up by id. With no matching row, the form falls back to reset and counts
	 * as new. Otherwise each input is filled from the named column. The column names must match
	 * the table, because getColumnIndex returns -1 for an unknown name.
	 */
	public void load(long id, DvrInfoDatabase db) {
		Cursor c = db.getDvrById(id);
		
		if(c.getCount() == 0) {
			this.reset();
			c.close();
		}else {
			if(c.moveToFirst()) {
				this.dvrId = id;
				this.nameEdit.setText(c.getString(c.getColumnIndex("Name")));
				this.addressEdit.setText(c.getString(c.getColumnIndex("Address")));
				this.portEdit.setText(c.getString(c.getColumnIndex("Port")));
				this.userEdit.setText(c.getString(c.getColumnIndex("UserName")));
				this.passwordEdit.setText(c.getString(c.getColumnIndex("Password")));
				
				// Any nonzero stored value checks the box.
				if(c.getInt(c.getColumnIndex("ShowAllChannel")) == 0)
					this.showAllChannelBox.setChecked(false);
				else
					this.showAllChannelBox.setChecked(true);
				
				if(c.getInt(c.getColumnIndex("DefaultConnection")) == 0)
					this.defaultConnectionBox.setChecked(false);
				else
					this.defaultConnectionBox.setChecked(true);
				
				this.saveButton.setText(R.string.EditUpdate);
				
				// The push toggle is checked only when the stored value is exactly 1. A value such
				// as 2 leaves it unchecked, unlike the two flags above.
				int push = c.getInt(c.getColumnIndex("PushNotify"));
				this.key = c.getInt(c.getColumnIndex("Key"));
				
				if (push == 1) {
					pushNotifyToggle.setChecked(true);
				}
				else {
					pushNotifyToggle.setChecked(false);
				}
			}
			
			// The values have been copied into the widgets, so the cursor can be closed in either
			// branch.
			c.close();
			
			// From here on, getSettings reports dvrId, and the save button already shows the
			// update label.
			this.newEntry = false;
		}
	}
	
	public boolean isNew() {
		return this.newEntry;
	}
	
	/**
	 * Returns the form to a new entry with default inputs and unchecked boxes. A new key is drawn
	 * from the clock. The int cast keeps only the low 32 bits of the milliseconds, so the key can
	 * be negative.
	 */
	public void reset() {
		this.nameEdit.setText("DVR ");
		this.addressEdit.setText("192.168.1.117");
		this.portEdit.setText("80");
		this.userEdit.setText("admin");
		this.passwordEdit.setText("123456");
		this.showAllChannelBox.setChecked(false);
		this.defaultConnectionBox.setChecked(false);
		this.pushNotifyToggle.setChecked(false);
		this.saveButton.setText(R.string.EditNew);
		this.newEntry = true;
		// key taken from the current time
		this.key = (int)System.currentTimeMillis();
	}
	
	/**
	 * Copies the inputs into a new DvrSettings. The two branches differ only in the id: for
	 * example, an entry loaded with id 5 gives 5, while a new entry gives 0. The push toggle and
	 * key are not included.
	 */
	public DvrSettings getSettings() {
		DvrSettings s = new DvrSettings();
		
		if(this.newEntry == true) {
			s.id = 0;
			s.name = this.nameEdit.getText().toString();
			s.address = this.addressEdit.getText().toString();
			s.port = this.portEdit.getText().toString();
			s.username = this.userEdit.getText().toString();
			s.password = this.passwordEdit.getText().toString();
			
			// A checked box is stored as 1 and an unchecked one as 0, matching what load reads
			// back.
			if(this.showAllChannelBox.isChecked()) s.showAllChannel = 1; else s.showAllChannel = 0;			
			
			if(this.defaultConnectionBox.isChecked()) s.defaultConnection = 1; else s.defaultConnection = 0;
		}
		else {
			s.id = this.dvrId;
			s.name = this.nameEdit.getText().toString();
			s.address = this.addressEdit.getText().toString();
			s.port = this.portEdit.getText().toString();
			s.username = this.userEdit.getText().toString();
			s.password = this.passwordEdit.getText().toString();
			
			if(this.showAllChannelBox.isChecked()) s.showAllChannel = 1; else s.showAllChannel = 0;			
			
			if(this.defaultConnectionBox.isChecked()) s.defaultConnection = 1; else s.defaultConnection = 0;
		}
		
		return s;
	}

}

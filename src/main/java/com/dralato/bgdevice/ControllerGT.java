/*
 * Turns gamepad packets that start with the header byte 0xab into press and release events for the
 * A, B, X and Y buttons and the four D-pad directions. Only the third byte of a packet is decoded,
 * by XOR against a cached copy from the previous accepted packet. The IController getters return
 * fixed defaults and the setters discard their input, so current state is available only through
 * the returned events.
 */
package com.dralato.bgdevice;

import java.util.ArrayList;

/**
 * Parses packets from a gamepad with A, B, X, Y buttons and a D-pad
 */

public class ControllerGT implements IController
{
	/**
	 * Used to identify the header byte in packet
	 */
	private static final byte HEADER_INFO = (byte)0xab;
	/**
	 * Each packet is 12 bytes long
	 */
	private static final int PACKET_SIZE = 12;


	/**
	 * Only the BUTTONS1 slot is ever read or written. It starts at zero, so buttons already held
	 * in the first packet are reported as DOWN.
	 */
	private byte[] mLastData;


	public ControllerGT()
	{
		mLastData = new byte[PACKET_SIZE];
	}


	/**
	 * The axis, button, battery and connection getters below return constants that no packet
	 * changes.
	 */
	@Override
	public float getAxisX() {

		return 0;
	}

	@Override
	public float getAxisY() {

		return 0;
	}

	@Override
	public float getAxisZ() {
		return 0;
	}

	@Override
	public boolean getButton1() {
		return false;
	}

	@Override
	public boolean getButton2() {
		return false;
	}

	@Override
	public boolean getButton3() {
		return false;
	}

	@Override
	public boolean getButton4() {
		return false;
	}

	@Override
	public float getBatteryMotion() {
		return 0;
	}

	@Override
	public float getBatteryLeft() {
		return 0;
	}

	@Override
	public float getBatteryRight() {
		return 0;
	}

	@Override
	public boolean isConnected() {
		return false;
	}

	/**
	 * The axis, button and connection setters below ignore their argument and store nothing.
	 */
	@Override
	public void setAxisX(float value) {

	}

	@Override
	public void setAxisY(float value) {

	}

	@Override
	public void setAxisZ(float value) {

	}

	@Override
	public void setButton1(boolean button) {

	}

	@Override
	public void setButton2(boolean button) {

	}

	@Override
	public void setButton3(boolean button) {

	}

	@Override
	public void setButton4(boolean button) {

	}

	@Override
	public void setConnected(boolean connected) {

	}



	/**
	 * No id is stored: getId always returns an empty string and setId discards its value.
	 */
	@Override
	public String getId() {
		return "";
	}

	@Override
	public void setId(String macid) {

	}


	@Override
	public ArrayList<ControllerEvent> ParseControllerData(byte[] data, int length)
	{
		ArrayList<ControllerEvent> results = new ArrayList<ControllerEvent>();

		// A packet whose first byte is not the header 0xab is skipped entirely, without updating
		// the cache. Neither length nor data.length is checked, so arrays shorter than 3 bytes throw.
		if (data[PacketSection.HEADER.value()] != HEADER_INFO) return results;

		byte buttons = data[PacketSection.BUTTONS1.value()];
		byte oldbuttons = mLastData[PacketSection.BUTTONS1.value()];
		// The bytes are sign-extended before the XOR, so a change in bit 7 makes changes negative.
		// The bit tests below still work, because each one masks a single low bit.
		int changes = buttons ^ oldbuttons;

		if (changes != 0)
		{
			// Bits 1, 2, 4 and 8 map to A, B, X and Y. Each event carries value 0, and its action
			// comes from the new bit state.
			if ((changes & 1) != 0)
			{
				ControllerEvent.Action action = ControllerEvent.Action.ACTION_DOWN;
				if ((buttons & 1) == 0)
					action = ControllerEvent.Action.ACTION_UP;

				results.add(new ControllerEvent(action, ControllerEvent.CommonCodes.A_BUTTON));
			}
			if ((changes & 2) != 0)
			{
				ControllerEvent.Action action = ControllerEvent.Action.ACTION_DOWN;
				if ((buttons & 2) == 0)
					action = ControllerEvent.Action.ACTION_UP;

				results.add(new ControllerEvent(action, ControllerEvent.CommonCodes.B_BUTTON));
			}
			if ((changes & 4) != 0)
			{
				ControllerEvent.Action action = ControllerEvent.Action.ACTION_DOWN;
				if ((buttons & 4) == 0)
					action = ControllerEvent.Action.ACTION_UP;

				results.add(new ControllerEvent(action, ControllerEvent.CommonCodes.X_BUTTON));
			}
			if ((changes & 8) != 0)
			{
				ControllerEvent.Action action = ControllerEvent.Action.ACTION_DOWN;
				if ((buttons & 8) == 0)
					action = ControllerEvent.Action.ACTION_UP;

				results.add(new ControllerEvent(action, ControllerEvent.CommonCodes.Y_BUTTON));
			}
			// The D-pad bits run up, down, left and right for 16, 32, 64 and 128, which differs
			// from the order of the code values.
			if ((changes & 16) != 0)
			{
				ControllerEvent.Action action = ControllerEvent.Action.ACTION_DOWN;
				if ((buttons & 16) == 0)
					action = ControllerEvent.Action.ACTION_UP;

				results.add(new ControllerEvent(action, ControllerEvent.CommonCodes.DPAD_UP));
			}
			if ((changes & 32) != 0)
			{
				ControllerEvent.Action action = ControllerEvent.Action.ACTION_DOWN;
				if ((buttons & 32) == 0)
					action = ControllerEvent.Action.ACTION_UP;

				results.add(new ControllerEvent(action, ControllerEvent.CommonCodes.DPAD_DOWN));
			}
			if ((changes & 64) != 0)
			{
				ControllerEvent.Action action = ControllerEvent.Action.ACTION_DOWN;
				if ((buttons & 64) == 0)
					action = ControllerEvent.Action.ACTION_UP;

				results.add(new ControllerEvent(action, ControllerEvent.CommonCodes.DPAD_LEFT));
			}
			if ((changes & 128) != 0)
			{
				ControllerEvent.Action action = ControllerEvent.Action.ACTION_DOWN;
				if ((buttons & 128) == 0)
					action = ControllerEvent.Action.ACTION_UP;

				results.add(new ControllerEvent(action, ControllerEvent.CommonCodes.DPAD_RIGHT));
			}

		}
		// The byte is cached on every packet that passes the header check, whether or not any bit
		// changed.
		mLastData[PacketSection.BUTTONS1.value()] = buttons;

		return results;
	}



	/**
	 * Byte offsets within the 12-byte packet. Only HEADER and BUTTONS1 are read; the other offsets
	 * are listed only with their labels.
	 */
	public enum PacketSection
	{
		HEADER(0, "Header"),
		LENGTH(1, "Length"),
		BUTTONS1(2, "Buttons A,B,X,Y,DPAD axes"),
		BUTTONS2(3, "Buttons Back (Select), Home, Select (Start), (Unused), L1, R1, L3, R3"),
		ANALOGL2(4, "L2 Analog Axis"),
		ANALOGR2(5, "R2 Analog Axis"),
		ANALOGLX(6, "Left Analog X Axis"),
		ANALOGLY(7, "Left Analog Y Axis"),
		ANALOGRX(8, "Right Analog X Axis"),
		ANALOGRY(9, "Right Analog Y Axis"),
		BATTERY(10, "Battery"),
		SEQ_NUM(11, "Sequence number");

		private int mValue;
		String mName;

		PacketSection(int codeValue, String displayName)
		{
			mValue = codeValue;
			mName = displayName;
		}

		public int value()		{	return mValue;		}
		public String dname()	{	return mName;		}

	}


	
}

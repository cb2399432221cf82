/*
 * Decodes fixed 7-byte controller packets into ControllerEvent lists and keeps the latest decoded
 * state for the IController getters. ParseControllerData compares each packet with a per-offset
 * cache of previously reported bytes and emits events only for changes: button bits on any flip,
 * and axes and the motion battery only when the change passes a small threshold. The cache and the
 * state fields persist across calls, so one instance must receive its packets in arrival order.
 * setConnected(false) resets the battery state and its cached byte, while the setters only
 * overwrite fields and emit no events.
 */
package com.dralato.bgdevice;

import java.util.ArrayList;

/**
 * Controller with four buttons, three axes and battery levels
 */
public class ControllerBG implements IController {

    /**
     * ParseControllerData accepts only this exact length, and it also sizes the cache, one slot
     * per PacketSection offset 0 to 6.
     */
    private static final int PACKET_SIZE = 7;


    /**
     * Axis values are the raw signed packet bytes as floats, so they range from -128 to 127, and
     * they change only when a packet passes the axis threshold.
     */
    private float mAxisX, mAxisY, mAxisZ;
    private boolean mButton1, mButton2, mButton3, mButton4;
    private int mIntensity;
    /**
     * Battery levels are fractions from 0 to 1 of the unsigned byte over 255, or -1 while unknown.
     */
    private float mBattMotion, mBattLeft, mBattRight;
    private boolean mConnected;
    private String mId;

    /**
     * Holds the last reported byte at each offset. The BATTLEFT and BATTRIGHT slots are never
     * written and stay 0.
     */
    private byte[] mLastData;

    public ControllerBG()
    {
        // -1 marks battery levels as unknown until the first battery packet. setConnected(false)
        // restores the same marker and forgets the last battery byte, so the next packet reports it.
        mBattMotion = -1;
        mBattLeft = -1;
        mBattRight = -1;
        mId = "";

        mLastData = new byte[PACKET_SIZE];
    }

    @Override
    public boolean isConnected() {
        return mConnected;
    }

    @Override
    public float getAxisX() {
        return mAxisX;
    }

    @Override
    public float getAxisY() {
        return mAxisY;
    }

    @Override
    public float getAxisZ() {
        return mAxisZ;
    }

    @Override
    public boolean getButton1() {
        return mButton1;
    }

    @Override
    public boolean getButton2() {
        return mButton2;
    }

    @Override
    public boolean getButton3() {
        return mButton3;
    }

    @Override
    public boolean getButton4() {
        return mButton4;
    }

    public int getIntensity() {
        return mIntensity;
    }

    @Override
    public float getBatteryMotion() {
        return mBattMotion;
    }

    @Override
    public float getBatteryLeft() {
        return mBattLeft;
    }

    @Override
    public float getBatteryRight() {
        return mBattRight;
    }

    @Override
    public void setAxisX(float value) {
        mAxisX = value;
    }

    @Override
    public void setAxisY(float value) {
        mAxisY = value;
    }

    @Override
    public void setAxisZ(float value) {
        mAxisZ = value;
    }

    @Override
    public void setButton1(boolean button)
    {
        mButton1 = button;
    }

    @Override
    public void setButton2(boolean button)
    {
        mButton2 = button;
    }

    @Override
    public void setButton3(boolean button)
    {
        mButton3 = button;
    }

    @Override
    public void setButton4(boolean button)
    {
        mButton4 = button;
    }

    public void setIntensity(int value) {
        mIntensity = value;
    }

    public void setBatteryMotion(float value) {
        mBattMotion = value;
    }

    public void setBatteryLeft(float value) {
        mBattLeft = value;
    }

    public void setBatteryRight(float value) {
        mBattRight = value;
    }

    @Override
    public void setConnected(boolean connected)
    {
        // Passing true changes only this flag. Axis and button state and their cached bytes
        // survive a disconnect, so the first packet afterwards is compared against the old values.
        mConnected = connected;

        if (!connected)
        {
            setBatteryMotion(-1);
            setBatteryLeft(-1);
            setBatteryRight(-1);
            mLastData[PacketSection.BATTLEG.value()] = 0;
        }
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public void setId(String macid)
    {
        mId = macid;
    }


    @Override
    public ArrayList<ControllerEvent> ParseControllerData(byte[] data, int length)
    {
        ArrayList<ControllerEvent> results = new ArrayList<ControllerEvent>();

        // A packet of any other length is ignored without touching the cache or the state fields.
        if (length != PACKET_SIZE) return results;

        boolean xchange;
        boolean ychange;
        boolean zchange;

        byte buttons = data[PacketSection.BUTTONS.value()];
        byte oldbuttons = mLastData[PacketSection.BUTTONS.value()];
        // The XOR leaves a bit set wherever a button differs from the cached byte. For example,
        // cached 0b0001 and new 0b0100 give 0b0101, which reports button 1 UP and button 3 DOWN.
        int changes = buttons ^ oldbuttons;
        if (changes != 0)
        {
            // Only the low four bits map to buttons. A flip in a higher bit makes changes non-zero
            // but produces no event.
            if ((changes & 1) != 0)
            {
                ControllerEvent.Action action = ControllerEvent.Action.ACTION_DOWN;
                mButton1 = true;
                if ((buttons & 1) == 0)
                {
                    action = ControllerEvent.Action.ACTION_UP;
                    mButton1 = false;
                }

                results.add(new ControllerEvent(action, ControllerEvent.CommonCodes.BUTTON_1));
            }
            if ((changes & 2) != 0)
            {
                ControllerEvent.Action action = ControllerEvent.Action.ACTION_DOWN;
                mButton2 = true;
                if ((buttons & 2) == 0)
                {
                    action = ControllerEvent.Action.ACTION_UP;
                    mButton2 = false;
                }

                results.add(new ControllerEvent(action, ControllerEvent.CommonCodes.BUTTON_2));
            }
            if ((changes & 4) != 0)
            {
                ControllerEvent.Action action = ControllerEvent.Action.ACTION_DOWN;
                mButton3 = true;
                if ((buttons & 4) == 0)
                {
                    action = ControllerEvent.Action.ACTION_UP;
                    mButton3 = false;
                }
                results.add(new ControllerEvent(action, ControllerEvent.CommonCodes.BUTTON_3));
            }
            if ((changes & 8) != 0)
            {
                ControllerEvent.Action action = ControllerEvent.Action.ACTION_DOWN;
                mButton4 = true;
                if ((buttons & 8) == 0)
                {
                    action = ControllerEvent.Action.ACTION_UP;
                    mButton4 = false;
                }
                results.add(new ControllerEvent(action, ControllerEvent.CommonCodes.BUTTON_4));
            }
        }
        // The whole byte is cached on every accepted packet, including the upper bits, so a change
        // is reported once.
        mLastData[PacketSection.BUTTONS.value()] = buttons;


        byte xaxis = data[PacketSection.XAXIS.value()];
        byte oldxaxis = mLastData[PacketSection.XAXIS.value()];
        // An event needs a difference of at least 3, and the cache moves only when an event fires,
        // so slow drift adds up. With cached 10, a value of 12 reports nothing, and a later 13
        // reports 13.
        xchange = (Math.abs(xaxis - oldxaxis) > 2);
        if (xchange)
        {
            float xaxisf = xaxis;
            // Axis events always use ACTION_DOWN and carry the raw signed value.
            results.add(new ControllerEvent(ControllerEvent.Action.ACTION_DOWN, ControllerEvent.CommonCodes.AXIS_X, xaxisf));
            mAxisX = xaxisf;
            mLastData[PacketSection.XAXIS.value()] = xaxis;
        }

        byte yaxis = data[PacketSection.YAXIS.value()];
        byte oldyaxis = mLastData[PacketSection.YAXIS.value()];
        ychange = (Math.abs(yaxis - oldyaxis) > 2);
        if (ychange)
        {
            float yaxisf = yaxis;
            results.add(new ControllerEvent(ControllerEvent.Action.ACTION_DOWN, ControllerEvent.CommonCodes.AXIS_Y, yaxisf));
            mAxisY = yaxisf;
            mLastData[PacketSection.YAXIS.value()] = yaxis;
        }

        byte zaxis = data[PacketSection.ZAXIS.value()];
        byte oldzaxis = mLastData[PacketSection.ZAXIS.value()];
        zchange = (Math.abs(zaxis - oldzaxis) > 2);
        if (zchange)
        {
            float zaxisf = zaxis;
            results.add(new ControllerEvent(ControllerEvent.Action.ACTION_DOWN, ControllerEvent.CommonCodes.AXIS_Z, zaxisf));
            mAxisZ = zaxisf;
            mLastData[PacketSection.ZAXIS.value()] = zaxis;
        }


        // Only the motion byte is compared. A change in the left or right battery byte alone emits
        // nothing, and those values are picked up only when the motion byte moves.
        byte battmotion = data[PacketSection.BATTLEG.value()];
        byte battleft = data[PacketSection.BATTLEFT.value()];
        byte battright = data[PacketSection.BATTRIGHT.value()];
        byte oldbattmotion = mLastData[PacketSection.BATTLEG.value()];

        // The battery needs a difference of at least 2. Because the cache starts at 0, a first
        // packet whose motion byte is 0 or 1 reports nothing, and the levels stay -1.
        boolean battchange = Math.abs(battmotion - oldbattmotion) > 1;

        if (battchange)
        {
            // Masking with 0xFF reads the byte as unsigned 0 to 255. For example, 0x80 gives
            // 128/255, about 0.502, and 0xFF gives 1.0.
            float battmotionf = (float)(battmotion & 0xFF) / (float)255;
            float battleftf = (float)(battleft & 0xFF) / (float)255;
            float battrightf = (float)(battright & 0xFF) / (float)255;

            results.add(new ControllerEvent(ControllerEvent.Action.ACTION_DOWN, ControllerEvent.CommonCodes.BATT_LEG, battmotionf));
            results.add(new ControllerEvent(ControllerEvent.Action.ACTION_DOWN, ControllerEvent.CommonCodes.BATT_LEFT, battleftf));
            results.add(new ControllerEvent(ControllerEvent.Action.ACTION_DOWN, ControllerEvent.CommonCodes.BATT_RIGHT, battrightf));

            mBattMotion = battmotionf;
            mBattLeft = battleftf;
            mBattRight = battrightf;

            // Only the motion byte is cached, because it is the only battery byte compared on
            // later packets.
            mLastData[PacketSection.BATTLEG.value()] = battmotion;
        }

        return results;
    }




    /**
     * Maps each field to its byte offset within the 7-byte packet. dname gives a readable label
     * for that field.
     */
    public enum PacketSection
    {
        BUTTONS(0, "Buttons 1-4"),
        XAXIS(1, "X-Axis"),
        YAXIS(2, "Y-Axis"),
        ZAXIS(3, "Z-Axis"),
        BATTLEFT(4, "Battery left-hand controller"),
        BATTRIGHT(5, "Battery right-hand controller"),
        BATTLEG(6, "Battery motion sensor");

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

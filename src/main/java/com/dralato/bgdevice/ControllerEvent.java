package com.dralato.bgdevice;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Representation of an controller event
 */

public class ControllerEvent
        implements Parcelable {


    /**
     * The kind of action an event describes
     */
    public enum Action
    {
        ACTION_DOWN(10, "Button down"),
        ACTION_UP(11, "Button up"),
        RESERVED(1000, "");

        private int mValue;
        String mName;

        Action(int codeValue, String displayName)
        {
            mValue = codeValue;
            mName = displayName;
        }

        public int value()		{	return mValue;		}
        public String dname()	{	return mName;		}

        /**
         * Linear search of values(). Unknown codes map to RESERVED rather than throwing, so
         * parcels with codes this side does not know still unpack.
         */
        public static Action makeFromInt(int codeValue)
        {
            for (int j = 0; j < Action.values().length; j++)
            {
                if (codeValue == Action.values()[j].value())
                    return Action.values()[j];
            }

            // RESERVED is also 1000, so a real 1000 and an unknown code become indistinguishable.
            return Action.RESERVED;
        }

    }


    /**
     * Initiates an ControllerEvent object
     * @param action The descriptor for the type of information being sent
     * @param commoncode The code identifying the control the event comes from
     */
    public ControllerEvent(Action action, CommonCodes commoncode)
    {
        mAction = action;
        mCode = commoncode;
        mValue = 0;
    }

    /**
     * Initiates an ControllerEvent object
     * @param action The descriptor for the type of information being sent
     * @param commoncode The code identifying the control the event comes from
     * @param value The value associated with the information coded by Action
     */
    public ControllerEvent(Action action, CommonCodes commoncode, float value)
    {
        mAction = action;
        mCode = commoncode;
        // For axis and battery events this carries the reading. For button events from the
        // two-argument constructor it is 0.
        mValue = value;
    }


    public Action getAction() {
		return mAction;
	}

	public CommonCodes getCode() {
		return mCode;
	}

	public float getValue() {
		return mValue;
	}


	/**
     * Codes identifying the control an event comes from
     */
    public enum CommonCodes {
        A_BUTTON(0, "A Button"),
        B_BUTTON(1, "B Button"),
        X_BUTTON(4, "X Button"),
        Y_BUTTON(5, "Y Button"),

        DPAD_UP(30, "DPAD Up"),
        DPAD_RIGHT(31, "DPAD Right"),
        DPAD_DOWN(32, "DPAD Down"),
        DPAD_LEFT(33, "DPAD Left"),

        BUTTON_1(50, "Button 1"),
        BUTTON_2(51, "Button 2"),
        BUTTON_3(52, "Button 3"),
        BUTTON_4(53, "Button 4"),


        AXIS_X(60, "X-Axis"),
        AXIS_Y(61, "Y-Axis"),
        AXIS_Z(62, "Z-Axis"),

        STEP(63, "Step"),
        INTENSITY(64, "Intensity"),


        BATT_LEG(70, "Battery Leg"),
        BATT_LEFT(71, "Battery Left"),
        BATT_RIGHT(72, "Battery Right"),

        RESERVED(1000, "");

        private int mValue;
        String mName;

        CommonCodes(int codeValue, String displayName)
        {
            mValue = codeValue;
            mName = displayName;
        }

        public int value()		{	return mValue;		}
        public String dname()	{	return mName;		}

        public static CommonCodes makeFromInt(int codeValue)
        {
            for (int j = 0; j < CommonCodes.values().length; j++)
            {
                if (codeValue == CommonCodes.values()[j].value())
                    return CommonCodes.values()[j];
            }

            return CommonCodes.RESERVED;
        }

    }

    public static final Parcelable.Creator<ControllerEvent> CREATOR
            = new Parcelable.Creator<ControllerEvent>() {
        @Override
        public ControllerEvent createFromParcel(Parcel in) {
            return new ControllerEvent(in);
        }

        @Override
        public ControllerEvent[] newArray(int size) {
            return new ControllerEvent[size];
        }
    };

    /**
     * Reads must stay in the same order as writeToParcel: action, code, value. Otherwise fields
     * come back shuffled.
     */
    private ControllerEvent(Parcel in) {

        mAction = Action.makeFromInt(in.readInt());
        mCode = CommonCodes.makeFromInt(in.readInt());
        mValue = in.readFloat();

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // Enums are written by their numeric code, not their ordinal, so reordering the enum
        // constants keeps old parcels readable. Changing a code value does not.
        dest.writeInt(mAction.value());
        dest.writeInt(mCode.value());
        dest.writeFloat(mValue);

    }

    protected Action mAction;
    protected CommonCodes mCode;
    protected float mValue;
}

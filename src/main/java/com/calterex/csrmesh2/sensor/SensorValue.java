/*
 * Holds one typed sensor reading as an enum type plus an integer, checks each value against the
 * data field size its type has in a static table, and lets the pair cross Android process
 * boundaries as a Parcelable. Subclasses such as the temperature classes pass a fixed type to the
 * one-argument constructor and then call setValue with a scaled reading. The size table is filled
 * once in the static initializer and is read by sizeOf, getSize and setValue, so every type used
 * with those methods needs an entry there. Parceling writes the type's ordinal and then the value,
 * and the Parcel constructor reads them back in that order.
 */
package com.calterex.csrmesh2.sensor;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

public class SensorValue implements Parcelable
{
	/**
	 * Parcels carry each constant's ordinal, so inserting, removing or reordering constants
	 * changes which type a stored or in-flight parcel decodes to.
	 */
	public enum SensorType
	{ 
		UNUSED_TYPE, 
		INTERNAL_AIR_TEMPERATURE, 
		EXTERNAL_AIR_TEMPERATURE,
		DESIRED_AIR_TEMPERATURE, 
		INTERNAL_HUMIDITY,
		EXTERNAL_HUMIDITY,
		EXTERNAL_DEWPOINT,
		INTERNAL_DOOR, 
		EXTERNAL_DOOR,
		INTERNAL_WINDOW,
		EXTERNAL_WINDOW,
		SOLAR_ENERGY,
		NUMBER_OF_ACTIVATIONS,
		FRIDGE_TEMPERATURE,
		DESIRED_FRIDGE_TEMPERATURE,
		FREEZER_TEMPERATURE,
		DESIRED_FREEZER_TEMPERATURE,
		OVEN_TEMPERATURE,
		DESIRED_OVEN_TEMPERATURE,
		SEAT_OCCUPIED,
		WASHING_MACHINE_STATE,
		DISH_WASHER_STATE,
		CLOTHES_DRYER_STATE,
		TOASTER_STATE,
		CARBON_DIOXIDE,
		CARBON_MONOXIDE,
		SMOKE,
		WATER_LEVEL,
		HOT_WATER_TEMPERATURE,
		COLD_WATER_TEMPERATURE,
		DESIRED_WATER_TEMPERATURE,
		COOKER_HOB_BACK_LEFT_STATE,
		DESIRED_COOKER_HOB_BACK_LEFT_STATE,
		COOKER_HOB_FRONT_LEFT_STATE,
		DESIRED_COOKER_HOB_FRONT_LEFT_STATE,
		COOKER_HOB_BACK_MIDDLE_STATE,
		DESIRED_COOKER_HOB_BACK_MIDDLE_STATE,
		COOKER_HOB_FRONT_MIDDLE_STATE,
		DESIRED_COOKER_HOB_FRONT_MIDDLE_STATE,
		COOKER_HOB_BACK_RIGHT_STATE,
		DESIRED_COOKER_HOB_BACK_RIGHT_STATE,
		COOKER_HOB_FRONT_RIGHT_STATE,
		DESIRED_COOKER_HOB_FRONT_RIGHT_STATE,
		DESIRED_WAKEUP_ALARM_TIME,
		DESIRED_SECOND_WAKEUP_ALARM_TIME,
		PASSIVE_INFRARED_STATE,
		WATER_FLOWING,
		DESIRED_WATER_FLOW,
		AUDIO_LEVEL,
		DESIRED_AUDIO_LEVEL,
		FAN_SPEED,
		DESIRED_FAN_SPEED,
		WIND_SPEED,
		WIND_SPEED_GUST,
		WIND_DIRECTION,
		WIND_DIRECTION_GUST,
		RAIN_FALL_LAST_HOUR,
		RAIN_FALL_TODAY,
		BAROMETRIC_PRESSURE,
		SOIL_TEMPERATURE,
		SOIL_MOISTURE,
		WINDOW_COVER_POSITION,
		DESIRED_WINDOW_COVER_POSITION,
		GENERIC_1_BYTE,
		GENERIC_2_BYTE
	};

	/**
	 * Rebuilds instances through the Parcel constructor; Android looks up a Parcelable's creator
	 * through a static field with exactly this name.
	 */
	public static final Parcelable.Creator<SensorValue> CREATOR = new Parcelable.Creator<SensorValue>()
	{
		@Override
		public SensorValue createFromParcel(Parcel in)
		{
			return new SensorValue(in);
		}

		@Override
		public SensorValue[] newArray(int size)
		{
			return new SensorValue[size];
		}
	};
	
	/**
	 * Maps each type to its data field length in bytes; UNUSED_TYPE is the only constant with no
	 * entry.
	 */
	static HashMap<SensorType, Byte> byteSizes;
	
	static
	{
	    // Data field size in bytes for each sensor type
	    byteSizes = new HashMap<SensorType, Byte>();
	    byteSizes.put(SensorType.INTERNAL_AIR_TEMPERATURE, (byte)2);
	    byteSizes.put(SensorType.EXTERNAL_AIR_TEMPERATURE, (byte)2);
	    byteSizes.put(SensorType.DESIRED_AIR_TEMPERATURE, (byte)2);
	    byteSizes.put(SensorType.INTERNAL_DOOR, (byte)1);
	    byteSizes.put(SensorType.EXTERNAL_DOOR, (byte)1);
	    byteSizes.put(SensorType.INTERNAL_WINDOW, (byte)1);
	    byteSizes.put(SensorType.EXTERNAL_WINDOW, (byte)1);
	    byteSizes.put(SensorType.SOLAR_ENERGY, (byte)2);
	    byteSizes.put(SensorType.FAN_SPEED, (byte)1);
	    byteSizes.put(SensorType.DESIRED_FAN_SPEED, (byte)1);
	    byteSizes.put(SensorType.NUMBER_OF_ACTIVATIONS, (byte)2);
	    byteSizes.put(SensorType.FRIDGE_TEMPERATURE, (byte)2);
	    byteSizes.put(SensorType.DESIRED_FRIDGE_TEMPERATURE, (byte)2);
	    byteSizes.put(SensorType.FREEZER_TEMPERATURE, (byte)2);
	    byteSizes.put(SensorType.DESIRED_FREEZER_TEMPERATURE, (byte)2);
	    byteSizes.put(SensorType.OVEN_TEMPERATURE, (byte)2);
	    byteSizes.put(SensorType.DESIRED_OVEN_TEMPERATURE, (byte)2);
	    byteSizes.put(SensorType.SEAT_OCCUPIED, (byte)1);
	    byteSizes.put(SensorType.WASHING_MACHINE_STATE, (byte)1);
	    byteSizes.put(SensorType.DISH_WASHER_STATE, (byte)1);
	    byteSizes.put(SensorType.CLOTHES_DRYER_STATE, (byte)1);
	    byteSizes.put(SensorType.TOASTER_STATE, (byte)1);
	    byteSizes.put(SensorType.CARBON_DIOXIDE, (byte)2);
	    byteSizes.put(SensorType.CARBON_MONOXIDE, (byte)2);
	    byteSizes.put(SensorType.SMOKE, (byte)2);
	    byteSizes.put(SensorType.WATER_LEVEL, (byte)1);
	    byteSizes.put(SensorType.HOT_WATER_TEMPERATURE, (byte)2);
	    byteSizes.put(SensorType.COLD_WATER_TEMPERATURE, (byte)2);
	    byteSizes.put(SensorType.DESIRED_WATER_TEMPERATURE, (byte)2);
	    byteSizes.put(SensorType.COOKER_HOB_BACK_LEFT_STATE, (byte)1);
	    byteSizes.put(SensorType.DESIRED_COOKER_HOB_BACK_LEFT_STATE, (byte)1);
	    byteSizes.put(SensorType.COOKER_HOB_FRONT_LEFT_STATE, (byte)1);
	    byteSizes.put(SensorType.DESIRED_COOKER_HOB_FRONT_LEFT_STATE, (byte)1);
	    byteSizes.put(SensorType.COOKER_HOB_BACK_MIDDLE_STATE, (byte)1);
	    byteSizes.put(SensorType.DESIRED_COOKER_HOB_BACK_MIDDLE_STATE, (byte)1);
	    byteSizes.put(SensorType.COOKER_HOB_FRONT_MIDDLE_STATE, (byte)1);
	    byteSizes.put(SensorType.DESIRED_COOKER_HOB_FRONT_MIDDLE_STATE, (byte)1);
	    byteSizes.put(SensorType.COOKER_HOB_BACK_RIGHT_STATE, (byte)1);
	    byteSizes.put(SensorType.DESIRED_COOKER_HOB_BACK_RIGHT_STATE, (byte)1);
	    byteSizes.put(SensorType.COOKER_HOB_FRONT_RIGHT_STATE, (byte)1);
	    byteSizes.put(SensorType.DESIRED_COOKER_HOB_FRONT_RIGHT_STATE, (byte)1);
	    byteSizes.put(SensorType.DESIRED_WAKEUP_ALARM_TIME, (byte)2);
	    byteSizes.put(SensorType.DESIRED_SECOND_WAKEUP_ALARM_TIME, (byte)2);
	    byteSizes.put(SensorType.PASSIVE_INFRARED_STATE, (byte)1);
	    byteSizes.put(SensorType.WATER_FLOWING, (byte)2);
	    byteSizes.put(SensorType.DESIRED_WATER_FLOW, (byte)2);
	    byteSizes.put(SensorType.AUDIO_LEVEL, (byte)1);
	    byteSizes.put(SensorType.DESIRED_AUDIO_LEVEL, (byte)1);
	    byteSizes.put(SensorType.INTERNAL_HUMIDITY, (byte)1);
        byteSizes.put(SensorType.EXTERNAL_HUMIDITY, (byte)1);
        byteSizes.put(SensorType.WIND_DIRECTION, (byte)1);
        byteSizes.put(SensorType.WIND_DIRECTION_GUST, (byte)1);
        byteSizes.put(SensorType.BAROMETRIC_PRESSURE, (byte)2);
        byteSizes.put(SensorType.SOIL_TEMPERATURE, (byte)2);
        byteSizes.put(SensorType.RAIN_FALL_TODAY, (byte)2);
        byteSizes.put(SensorType.RAIN_FALL_LAST_HOUR, (byte)2);
        byteSizes.put(SensorType.SOIL_MOISTURE, (byte)1);
        byteSizes.put(SensorType.WIND_SPEED, (byte)2);
        byteSizes.put(SensorType.WIND_SPEED_GUST, (byte)2);
        byteSizes.put(SensorType.EXTERNAL_DEWPOINT, (byte)2);
        byteSizes.put(SensorType.WINDOW_COVER_POSITION, (byte)1);
        byteSizes.put(SensorType.DESIRED_WINDOW_COVER_POSITION, (byte)1);
	    byteSizes.put(SensorType.GENERIC_1_BYTE, (byte)1);
	    byteSizes.put(SensorType.GENERIC_2_BYTE, (byte)2);	    
	}
	
	/**
	 * Get the size of the data field required for a particular sensor type. 
	 */
	public static int sizeOf(SensorType type)
	{
	    // Unboxes the stored Byte, so a type with no entry, such as UNUSED_TYPE, makes get return
	    // null and this line throw NullPointerException.
	    return (int)byteSizes.get(type).byteValue();
	}

    /**
     * Set once by a constructor and never changed afterwards, so the size that setValue checks
     * against stays fixed for the object's life.
     */
    private SensorType type;
	/**
	 * Raw field contents, already scaled by any subclass before setValue is called.
	 */
	private int value;

	/**
	 * Leaves value at its default of 0, which subclasses then replace through setValue.
	 */
	public SensorValue(SensorType type)
	{
		if (type == null)
			throw new IllegalArgumentException("The type cannot be null.");

		this.type = type;
		
	}

	public SensorValue(SensorType type, int value)
	{
		if (type == null)
			throw new IllegalArgumentException("The type cannot be null.");

		this.type = type;
		
		setValue(value);
	}

	/**
	 * Same lookup as sizeOf but for this instance's type, narrowed to a byte.
	 */
	public byte getSize()
	{
	    return (byte)byteSizes.get(type).byteValue();
	}
	
	public void setValue(int value)
	{
	    // The check below builds its mask from this size: with 2 bytes the mask is 0xFFFF0000, so
	    // any set bit above the low 16 rejects the value. For example 3840 (120 degrees at 1/32)
	    // passes, while 65536 and every negative number, whose sign bits are set, throw. With 1
	    // byte the accepted range is 0 to 255.
	    byte byteSize = byteSizes.get(type).byteValue();
	    
	    // Ensure the value will fit in the sensor byte allocation by ANDing with a mask of the negative value.
	    if((value & (-1 << (byteSize * 8))) != 0)
	    {
	        throw new IllegalArgumentException("Value is out of range for type. " + this.type.toString() + " is " + byteSize + " bytes.");
	    }
	    
		// Stored only after the range check passes, so a rejected value leaves the previous value
		// in place.
		this.value = value;
	}

	/**
	 * Reads in the order writeToParcel writes, type ordinal first; it assigns the field directly,
	 * so the range check in setValue is not applied, and an ordinal outside the enum throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public SensorValue(Parcel in)
	{
		this.type = SensorType.values()[in.readInt()];
		this.value = in.readInt();
	}

	@Override
	public int describeContents()
	{
		// No file descriptors are written, so no special content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// This order must match the reads in the Parcel constructor.
		dest.writeInt(type.ordinal());
		dest.writeInt(value);
	}
}

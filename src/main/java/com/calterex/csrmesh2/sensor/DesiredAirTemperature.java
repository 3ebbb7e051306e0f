package com.calterex.csrmesh2.sensor;

/**
 * Desired air temperature in steps of 1/32 degree.
 * 
 * 120 = 3840
 * 
 * Data field length is 2 bytes.
 */
public final class DesiredAirTemperature extends SensorValue
{
    /**
     * Shared by every instance, so changing it changes the encoding for all later objects.
     */
    public static double scale = 32.0;
    
    public DesiredAirTemperature(float value)
    {
        super(SensorType.DESIRED_AIR_TEMPERATURE);
        // Truncates toward zero, so 20.5 gives 656. Negative values and values from 1024 up become
        // a negative short and fail setValue's 2-byte check.
        setValue((short)(value * scale));
    }
}

package compat.micro.sensor;

import java.io.IOException;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.solsatra.android.wrapper.WrapperRuntime;

import compat.micro.io.Connection;

/**
 * The device's accelerometer opened as a JSR-256 style sensor connection. As there, opening only
 * finds the sensor (it fails when the device has none); no data is measured until asked for, and
 * nothing here asks. instance holds the one open connection; closing it clears instance.
 */
public class AccelerationSensorConnection implements Connection
{
    public static AccelerationSensorConnection instance;

    public AccelerationSensorConnection() throws IOException
    {
        SensorManager manager = (SensorManager)WrapperRuntime.getContext().getSystemService(Context.SENSOR_SERVICE);
        if(manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null)
        {
            throw new IOException("No accelerometer");
        }
    }

    public void close()
    {
        if(instance == this)
        {
            instance = null;
        }
    }
}

package com.dallalix.kdvrmc;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * The host's part: Robolectric drops `final` from the constants of the Android classes it
 * instruments, where a device keeps them. ColorFormat reads the format constants by reflection
 * as public static final fields, so these constant classes are loaded as they are.
 */
public class DeviceTestRunner extends RobolectricTestRunner {
    public DeviceTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotInstrumentClass("android.media.MediaCodecInfo$CodecCapabilities")
                .doNotInstrumentClass("android.graphics.ImageFormat")
                .doNotInstrumentClass("android.graphics.PixelFormat")
                .build();
    }
}

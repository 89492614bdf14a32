package com.cytanor.supersurvey;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final DartSide dart = new DartSide(line -> { });

    @Test
    public void encryptThenDecryptGivesTheTextBack() {
        Object hex = dart.call(DartSide.CHANNEL, "encrypt", "测绘 point 1").value();
        assertEquals("测绘 point 1", dart.call(DartSide.CHANNEL, "decrypt", hex).value());
    }
}

package com.calravik.retail.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import com.calravik.retail.android.internal.common.Conversions;
import com.calravik.retail.android.internal.model.GeoLocation;
import com.calravik.retail.android.internal.storage.PreferenceSettings;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the SDK's own types carry, which its jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class SdkTypesTest {

    @Test
    public void settingsStoreReadsStringFormsAsTheirTypes() {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("_plotSettings", Context.MODE_PRIVATE).edit()
            .putString("enabled", "true").putString("debug", "false").putString("interval", "12")
            .putString("token", "abc").putBoolean("sticky", true).commit();
        PreferenceSettings settings = new PreferenceSettings(null, null, context, "_plotSettings");

        assertEquals(Boolean.TRUE, settings.getBoolean("enabled").get());
        assertEquals(Boolean.FALSE, settings.get("debug").get());
        assertEquals(Boolean.TRUE, settings.getBoolean("sticky").get());
        assertEquals(12, (int) settings.getInt("interval").get());
        assertTrue(settings.getInt("token").isEmpty());
        assertTrue(settings.getBoolean("token").isEmpty());
        assertTrue(settings.getString("missing").isEmpty());
    }

    @Test
    public void optionHoldsAValueOrFallsBack() {
        Option<String> some = new Some<>("a");
        Option<String> none = None.getInstance();
        assertEquals("a", some.getOrElse("b"));
        assertEquals("b", none.getOrElse("b"));
        assertEquals("a", none.orElse(some).get());
        assertTrue(some.isDefined());
        assertFalse(none.isDefined());
    }

    @Test
    public void distancesOnTheEarth() {
        // One degree of latitude is about 111.2 km anywhere; a degree of longitude shrinks with it.
        assertEquals(111195, Conversions.distance(45, 7, 46, 7), 10);
        assertEquals(78626, Conversions.distance(45, 7, 45, 8), 50);
        List<GeoLocation> square = Arrays.asList(new GeoLocation(0, 0), new GeoLocation(0, 0.01),
            new GeoLocation(0.01, 0.01), new GeoLocation(0.01, 0));
        assertEquals(0, Conversions.distanceTo(new GeoLocation(0.005, 0.005), new Some<>(square)), 0);
        assertEquals(1112, Conversions.distanceTo(new GeoLocation(0.02, 0.005), new Some<>(square)), 5);
    }

    @Test
    public void notificationSurvivesItsParcel() {
        Parcel in = Parcel.obtain();
        in.writeString("n1");
        in.writeInt(1);
        in.writeString("m1");
        in.writeInt(0);
        in.writeString("campaign data");
        for (String s : new String[] {"c1", "r1", "geofence", "enter"})
            in.writeString(s);
        in.writeDouble(45.07);
        in.writeDouble(7.68);
        in.writeInt(100);
        in.writeInt(5);
        in.writeInt(0);
        in.writeInt(0);
        in.writeString("The tower is near");
        in.writeString("landing");
        in.writeInt(0);
        in.writeInt(0);
        in.writeParcelable(null, 0);
        in.setDataPosition(0);
        FilterableNotification sent = FilterableNotification.CREATOR.createFromParcel(in);

        Parcel out = Parcel.obtain();
        sent.writeToParcel(out, 0);
        out.setDataPosition(0);
        FilterableNotification received = FilterableNotification.CREATOR.createFromParcel(out);
        assertEquals("campaign data", received.getData());
        assertEquals("The tower is near", received.getMessage());
        assertEquals("landing", received.getHandlerType());
        assertEquals(45.07, received.geofenceLatitude, 0);
        assertEquals(5, received.dwellingMinutes);
    }
}

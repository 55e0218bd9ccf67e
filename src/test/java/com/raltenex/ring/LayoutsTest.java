package com.raltenex.ring;

import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/** Every layout the app has inflates under Robolectric, the screens' own views included. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

	@Test
	public void everyLayoutInflates() throws Exception {
		// a running activity, as the screens inflate them (MapView and the app's own views need one)
		GuideActivity screen = Robolectric.buildActivity(GuideActivity.class).setup().get();
		int count = 0;
		for (Field field : R.layout.class.getFields()) {
			ViewGroup parent = new FrameLayout(screen);
			LayoutInflater.from(screen).inflate(field.getInt(null), parent, true);
			assertTrue(field.getName(), parent.getChildCount() > 0);
			count++;
		}
		assertTrue(count >= 50);
	}
}

package com.huawei.astp.macle.engine;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Color;
import android.widget.TextView;

import com.huawei.astp.macle.R;
import com.huawei.astp.macle.model.TabBarConfig;
import com.huawei.astp.macle.model.TabItemConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** A tab shows its name in the config's selected colour when selected, else in the normal colour. */
@RunWith(RobolectricTestRunner.class)
public class TabItemViewTest {

    @Test
    public void theNameTakesTheColourOfTheTabsState() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TabItemConfig item = new TabItemConfig("pages/home/home.html", "Home", null, null);
        TabItemView tab = new TabItemView(activity, new TabBarConfig("#FF0000", Collections.singletonList(item)), item);
        TextView name = tab.findViewById(R.id.item_name);

        tab.setSelected(true);
        assertEquals("Home", name.getText().toString());
        assertEquals(Color.RED, name.getCurrentTextColor());

        tab.setSelected(false);
        assertEquals(Color.BLACK, name.getCurrentTextColor());

        // setTabBarStyle's colours: a null colour keeps the current one, a null text the current name.
        tab.setColors("#00FF00", null);
        tab.setContent(null, null, null);
        assertEquals(Color.GREEN, name.getCurrentTextColor());
        assertEquals("Home", name.getText().toString());
        tab.setSelected(true);
        assertEquals(Color.RED, name.getCurrentTextColor());
    }
}

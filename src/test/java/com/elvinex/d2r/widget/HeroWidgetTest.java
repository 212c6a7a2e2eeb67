/*
 * Exercises the 2x2 and 4x2 hero widgets under Robolectric by writing save files into the app's
 * save directory, creating widgets through the shadow AppWidgetManager and comparing the visible
 * texts of each widget's view tree. shows runs frames and waits on the provider's IO executor
 * before reading, so each check sees finished updates. The test goes from no saves, to only an
 * unreadable save, to a mix, then through a refresh click, a click that opens DmActivity and an
 * activity stop that updates both widgets.
 */
package com.elvinex.d2r.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvinex.d2r.DmActivity;
import com.elvinex.d2r.Host;
import com.elvinex.d2r.R;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

public class HeroWidgetTest extends Host {
    private ShadowAppWidgetManager widgets;
    private File saves;

    /** Writes a save with a stats section (stash gold 50). */
    private void save(String name, int classIndex, int level, int played, long exp, long gold)
            throws Exception {
        // Stat 12 repeats the header level, since SaveSummaryReader drops experience and gold when
        // they differ; 13 is experience, and 14 plus 15 make the shown gold, so gold 100 appears
        // as Gold 150.
        write(name, SaveSummaryReaderTest.d2s(name, classIndex, level, played,
                12, level, 13, exp, 14, gold, 15, 50));
    }

    private void write(String name, byte[] bytes) throws Exception {
        new File(saves, name).mkdirs();
        // Each hero lives at save/<name>/<name>.d2s.
        Files.write(new File(saves, name + "/" + name + ".d2s").toPath(), bytes);
    }

    /** The visible texts of a widget, once the updates under way are done. */
    private String shows(int id) throws Exception {
        frames(20); // past a pending layout's sync barrier, which holds back broadcasts
        ((ExecutorService) ReflectionHelpers.getStaticField(HeroWidgetProvider.class, "IO")).submit(() -> { }).get();
        frames(20);
        return texts(widgets.getViewFor(id));
    }

    private static String texts(View view) {
        // A hidden or gone view hides its whole subtree; each visible TextView adds its text and a
        // "|", and children are read in order, depth first.
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) return ((TextView) view).getText() + "|";
        String out = "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out += texts(((ViewGroup) view).getChildAt(i));
        }
        return out;
    }

    @Test
    public void widgetsShowTheHeroesAndRefresh() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        saves = new File(app.getFilesDir(), "save");
        int small = widgets.createWidget(HeroWidget2x2Provider.class, R.layout.widget_2x2);
        assertEquals("Heroes|Refresh|No heroes yet|Create a hero in the game|", shows(small));
        // 400 zero bytes fail the save checks, and a directory holding only rejected saves reads
        // as an error state.
        write("Bad", new byte[400]);
        int large = widgets.createWidget(HeroWidget4x2Provider.class, R.layout.widget_4x2);
        String error = "Heroes|Refresh|The saves could not be read|Open the game to check the saves|";
        assertEquals(error, shows(large));

        save("Ayla", 1, 12, 300, 1234, 100);
        save("Brom", 4, 30, 200, 99999, 0);
        save("Cyn", 7, 99, 100, 7, 5);
        // The 2x2 widget lists two heroes, latest played first (Ayla 300, Brom 200; Cyn at 100 is
        // left out), with experience grouped by thousands.
        String two = "Heroes|Refresh|Ayla|Level 12 Sorceress|Experience 1,234|Gold 150|"
                + "Brom|Level 30 Barbarian|Experience 99,999|Gold 50|";
        String footer = "Heroes: 3 (some saves could not be read)|";
        // Only the small widget's refresh is clicked, and the large widget still shows the earlier
        // error afterwards.
        widgets.getViewFor(small).findViewById(R.id.widget_refresh).performClick();
        assertEquals(two + footer, shows(small));
        assertEquals(error, shows(large));

        widgets.getViewFor(large).performClick();
        assertEquals(DmActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        new File(tree, "save-import").renameTo(new File(tree, "none"));
        save("Dax", 2, 7, 400, 70, 0);
        // Dax, played at 400, now comes first; stopping the activity updates both widgets without
        // any refresh click.
        launch();
        controller.pause().stop();
        String dax = "Heroes|Refresh|Dax|Level 7 Necromancer|Experience 70|Gold 50|"
                + "Ayla|Level 12 Sorceress|Experience 1,234|Gold 150|";
        footer = "Heroes: 4 (some saves could not be read)|";
        assertEquals(dax + footer, shows(small));
        assertEquals(dax + "Brom|Level 30 Barbarian|Experience 99,999|Gold 50|" + footer, shows(large));
    }
}

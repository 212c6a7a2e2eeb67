/*
 * Shows home-screen widget cards listing up to maxHeroes() characters read from the app's "save"
 * directory, and subclasses supply the layout and that cap. onUpdate and the refresh broadcast
 * both filter widget ids against this provider's own widgets and pass them to updateAsync.
 * updateAsync reads the saves once on a shared background thread and pushes one RemoteViews per
 * widget. render wires the card tap to open DmActivity and the refresh button to a per-widget
 * broadcast back to this class, then fills in either a message or the hero columns. requestUpdate
 * lets other code trigger a redraw of both concrete providers.
 */
package com.elvinex.d2r.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.elvinex.d2r.DmActivity;
import com.elvinex.d2r.R;

import java.text.NumberFormat;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class HeroWidgetProvider extends AppWidgetProvider {
    private static final String ACTION_REFRESH = "com.elvinex.d2r.widget.REFRESH";
    /**
     * One background thread shared by every provider subclass, so save reads run one at a time and
     * off the broadcast thread.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();

    /**
     * Column view ids, where index i of NAMES, STATS, EXP, GOLD and COLUMNS addresses the same
     * column, giving three slots.
     */
    private static final int[] NAMES = {R.id.widget_name_0, R.id.widget_name_1, R.id.widget_name_2};
    private static final int[] STATS = {R.id.widget_stats_0, R.id.widget_stats_1, R.id.widget_stats_2};
    private static final int[] EXP = {R.id.widget_exp_0, R.id.widget_exp_1, R.id.widget_exp_2};
    private static final int[] GOLD = {R.id.widget_gold_0, R.id.widget_gold_1, R.id.widget_gold_2};
    private static final int[] COLUMNS = {R.id.widget_hero_0, R.id.widget_hero_1, R.id.widget_hero_2};
    /**
     * Indexed by the class byte from the save header; parse accepts only 0..7, which matches the
     * eight entries here.
     */
    private static final int[] CLASS_NAMES = {
        R.string.dmAndroidWidgetClassAmazon,
        R.string.dmAndroidWidgetClassSorceress,
        R.string.dmAndroidWidgetClassNecromancer,
        R.string.dmAndroidWidgetClassPaladin,
        R.string.dmAndroidWidgetClassBarbarian,
        R.string.dmAndroidWidgetClassDruid,
        R.string.dmAndroidWidgetClassAssassin,
        R.string.dmAndroidWidgetClassWarlock
    };

    /**
     * Layout inflated for each widget; it must contain every view id that render sets.
     */
    protected abstract int layoutResource();

    /**
     * Number of hero columns to fill; render indexes the three-slot id arrays with values below
     * it.
     */
    protected abstract int maxHeroes();

    @Override
    public final void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
        // Only this provider's widgets are rendered: a host that hands requestUpdate's broadcast to
        // every receiver with the update action would otherwise draw them in another layout.
        int[] own = manager.getAppWidgetIds(new ComponentName(context, getClass()));
        // For example, incoming ids {5, 9} with own ids {9} update only widget 9.
        updateAsync(context, Arrays.stream(appWidgetIds)
            .filter(id -> Arrays.stream(own).anyMatch(mine -> mine == id)).toArray());
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Any other action goes to the framework dispatcher, which routes update broadcasts to
        // onUpdate.
        if (!ACTION_REFRESH.equals(intent.getAction())) {
            super.onReceive(context, intent);
            return;
        }
        // The id carried by the tapped button; a stale intent for a widget that is no longer
        // placed finds no match below and is dropped.
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        // Only refresh widgets that belong to this provider.
        int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, getClass()));
        for (int id : ids) {
            if (id == appWidgetId) {
                updateAsync(context, new int[]{appWidgetId});
                return;
            }
        }
    }

    private void updateAsync(Context context, int[] appWidgetIds) {
        // The application context outlives this receiver, and the background task keeps using it.
        final Context appContext = context.getApplicationContext();
        // A private copy, so later changes to the caller's array cannot alter which widgets are
        // drawn.
        final int[] ids = appWidgetIds.clone();
        // goAsync keeps the broadcast alive past onReceive; finish sits in finally so it is
        // released even if reading or rendering throws.
        final PendingResult pending = goAsync();
        IO.execute(() -> {
            try {
                // A single directory scan serves every id in the batch.
                SaveSummaryReader.Result result = SaveSummaryReader.read(appContext.getFilesDir().toPath().resolve("save"));
                AppWidgetManager manager = AppWidgetManager.getInstance(appContext);
                for (int id : ids) {
                    manager.updateAppWidget(id, render(appContext, id, result));
                }
            } finally {
                if (pending != null) pending.finish();
            }
        });
    }

    private RemoteViews render(Context context, int appWidgetId, SaveSummaryReader.Result result) {
        RemoteViews views = new RemoteViews(context.getPackageName(), layoutResource());
        Intent open = new Intent(context, DmActivity.class)
            .setAction(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT, so all widgets share one launch PendingIntent
        // built from an identical intent.
        views.setOnClickPendingIntent(R.id.widget_card, PendingIntent.getActivity(
            context,
            0,
            open,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        Intent refresh = new Intent(context, getClass())
            .setAction(ACTION_REFRESH)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The widget id is the request code so each widget's refresh PendingIntent stays distinct;
        // with a shared code, FLAG_UPDATE_CURRENT would overwrite the extra and every button would
        // refresh the same widget.
        views.setOnClickPendingIntent(R.id.widget_refresh, PendingIntent.getBroadcast(
            context,
            appWidgetId,
            refresh,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

        // For example, a cap of 2 with 5 heroes read fills 2 columns.
        int count = Math.min(maxHeroes(), result.heroes.size());
        views.setViewVisibility(R.id.widget_content, count == 0 ? View.GONE : View.VISIBLE);
        views.setViewVisibility(R.id.widget_message, count == 0 ? View.VISIBLE : View.GONE);
        // With no heroes, an EMPTY result gets the empty texts and any other state gets the error
        // texts.
        if (count == 0) {
            boolean empty = result.state == SaveSummaryReader.State.EMPTY;
            views.setTextViewText(R.id.widget_message, context.getString(
                empty ? R.string.dmAndroidWidgetEmpty : R.string.dmAndroidWidgetError));
            views.setTextViewText(R.id.widget_footer, context.getString(
                empty ? R.string.dmAndroidWidgetEmptyHint : R.string.dmAndroidWidgetErrorHint));
            return views;
        }

        NumberFormat numbers = NumberFormat.getIntegerInstance();
        // Runs over every slot rather than only count, so unused columns are hidden; with count 1
        // and three slots, columns 1 and 2 become GONE.
        for (int i = 0; i < maxHeroes(); i++) {
            boolean visible = i < count;
            views.setViewVisibility(COLUMNS[i], visible ? View.VISIBLE : View.GONE);
            if (!visible) continue;
            SaveSummaryReader.Hero hero = result.heroes.get(i);
            views.setTextViewText(NAMES[i], hero.name);
            views.setTextViewText(STATS[i], context.getString(
                R.string.dmAndroidWidgetStats,
                hero.level,
                context.getString(CLASS_NAMES[hero.classIndex])));
            // A negative value means parse found no matching stats section, so the unknown text is
            // shown.
            views.setTextViewText(EXP[i], hero.experience >= 0
                ? context.getString(R.string.dmAndroidWidgetExp, numbers.format(hero.experience))
                : context.getString(R.string.dmAndroidWidgetExpUnknown));
            views.setTextViewText(GOLD[i], hero.gold >= 0
                ? context.getString(R.string.dmAndroidWidgetGold, numbers.format(hero.gold))
                : context.getString(R.string.dmAndroidWidgetGoldUnknown));
        }
        // The footer is formatted with the total hero count, not the number shown; 5 heroes in 2
        // columns still report 5.
        views.setTextViewText(R.id.widget_footer, context.getString(
            result.state == SaveSummaryReader.State.PARTIAL ? R.string.dmAndroidWidgetPartial : R.string.dmAndroidWidgetFooter,
            result.heroes.size()));
        return views;
    }

    /**
     * Sends an explicit update broadcast to each concrete provider with its own placed ids,
     * skipping providers that have no widgets.
     */
    public static void requestUpdate(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        Class<?>[] providers = {HeroWidget2x2Provider.class, HeroWidget4x2Provider.class};
        for (Class<?> provider : providers) {
            int[] ids = manager.getAppWidgetIds(new ComponentName(context, provider));
            if (ids.length == 0) continue;
            context.sendBroadcast(new Intent(context, provider)
                .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
        }
    }
}

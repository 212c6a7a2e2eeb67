package com.elvinex.d2r.widget;

import com.elvinex.d2r.R;

/**
 * The 2x2 hero widget: up to 2 heroes.
 */
public final class HeroWidget2x2Provider extends HeroWidgetProvider {
    @Override
    protected int layoutResource() {
        return R.layout.widget_2x2;
    }

    @Override
    protected int maxHeroes() {
        return 2;
    }
}

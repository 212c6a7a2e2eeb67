package com.elvinex.d2r.widget;

import com.elvinex.d2r.R;

/**
 * The 4x2 hero widget: up to 3 heroes.
 */
public final class HeroWidget4x2Provider extends HeroWidgetProvider {
    @Override
    protected int layoutResource() {
        return R.layout.widget_4x2;
    }

    @Override
    protected int maxHeroes() {
        return 3;
    }
}

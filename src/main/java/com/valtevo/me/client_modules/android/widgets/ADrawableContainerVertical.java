/*
 * Stacks its elements top to bottom at its own width, with a padding between neighbours. An
 * element is given the width first and then placed with the height it reports for that width.
 * Invalidation lays the elements out again before it is passed on, since a child may have changed
 * its height.
 */
package com.valtevo.me.client_modules.android.widgets;

import android.graphics.Canvas;

import java.util.ArrayList;

public abstract class ADrawableContainerVertical extends ADrawable {

    protected ArrayList<ADrawable> elements = new ArrayList<ADrawable>();

    private int elementPadding = 0;

    public void setElementPadding(int padding) {
        elementPadding = padding;
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
        layoutElements();
    }

    private void layoutElements() {
        int y = bounds.top;
        for (int i = 0; i < elements.size(); i++) {
            ADrawable element = elements.get(i);
            element.setBounds(bounds.left, y, bounds.right, bounds.bottom);
            int height = element.getHeight();
            element.setBounds(bounds.left, y, bounds.right, y + height);
            y += height + elementPadding;
        }
    }

    @Override
    public int getHeight() {
        int height = 0;
        for (int i = 0; i < elements.size(); i++) {
            height += elements.get(i).getHeight();
        }
        return height + Math.max(0, elements.size() - 1) * elementPadding;
    }

    @Override
    public boolean paint(Canvas c, int xOffset, int yOffset, boolean quickMode) {
        boolean again = false;
        for (int i = 0; i < elements.size(); i++) {
            again |= elements.get(i).paint(c, xOffset, yOffset, quickMode);
        }
        return again;
    }

    @Override
    public void invalidated() {
        layoutElements();
        super.invalidated();
    }

    @Override
    public void cleanUp() {
        for (int i = 0; i < elements.size(); i++) {
            elements.get(i).cleanUp();
        }
        elements.clear();
        super.cleanUp();
    }
}

/*
 * Loads every bitmap a themed menu needs from an ItemRecord at construction: four caps and a
 * shadow named by spec fields, an optional title decorator, one ImageEntry per item and an
 * optional footer. The footer is reported as its MenuEntry and the left cap's height as the
 * default height. A failed load throws IOException out of the constructor, so no partial theme is
 * built.
 */
package ee.brivono.framework.mobile.android.render;

import android.app.Activity;
import android.graphics.Bitmap;

import ee.brivono.framework.mobile.SerialPair2;
import ee.brivono.framework.mobile.android.AndroidHelper;
import ee.brivono.framework.mobile.data.Binding;
import ee.brivono.framework.mobile.data.ItemRecord;
import ee.brivono.framework.mobile.menu.MenuDimensions;
import ee.brivono.framework.mobile.menu.MenuEntry;

import java.io.IOException;

public class ThemeImages extends MenuDimensions {

    private boolean highDensity;
    private int density;
    private Bitmap leftCap;
    private Bitmap rightCap;
    private Bitmap topCap;
    private Bitmap bottomCap;
    private Bitmap titleDecorator;
    private Bitmap shadow;
    private ImageEntry[] frameTiles;

    private ThemeFooter footerStyle;

    public ThemeImages(Activity activity, ItemRecord spec) throws IOException {
        super(spec);
        this.highDensity = spec.isEnabled2();
        this.density = spec.getSize();
        // The cap names come from the spec's id2, title, subtitle and url fields, used for left,
        // right, top and bottom in that order.
        this.leftCap = AndroidHelper.loadBitmapFromAssets(activity, spec.getId2());
        this.rightCap = AndroidHelper.loadBitmapFromAssets(activity, spec.getTitle());
        this.topCap = AndroidHelper.loadBitmapFromAssets(activity, spec.getSubtitle());
        this.bottomCap = AndroidHelper.loadBitmapFromAssets(activity, spec.getUrl());
        // The decorator is loaded only when isEnabled2 is true, the same flag kept as highDensity,
        // and is null otherwise.
        this.titleDecorator = spec.isEnabled2() ? AndroidHelper.loadConfiguredBitmap(activity, new Binding(null, "upperTitleCenterLowerDecorator.png"), spec) : null;
        this.shadow = AndroidHelper.loadBitmapFromAssets(activity, (spec.getImageName()));
        SerialPair2[] resources = spec.getItems();
        // Without items, frameTiles stays null rather than an empty array, so callers must check
        // it.
        if (resources == null) {
            frameTiles = null;
        } else {
            frameTiles = new ImageEntry[resources.length];
            for (int i = 0; i < frameTiles.length; i++) {
                frameTiles[i] = new ImageEntry(activity, resources[i], spec);
            }
        }
        // createFooter returns null when the spec has no details, so getEntry and getFooterStyle
        // can return null.
        footerStyle = ThemeFooter.createFooter(activity, spec);
    }

    @Override
    public MenuEntry getEntry() {
        return footerStyle;
    }

    public ThemeFooter getFooterStyle() {
        return footerStyle;
    }

    @Override
    public int getDefaultHeight() {
        return leftCap.getHeight();
    }

    public ImageEntry[] getFrameTiles() {
        return frameTiles;
    }

    public Bitmap getLeftCap() {
        return leftCap;
    }

    public Bitmap getRightCap() {
        return rightCap;
    }

    public Bitmap getTopCap() {
        return topCap;
    }

    public Bitmap getBottomCap() {
        return bottomCap;
    }

    public Bitmap getShadow() {
        return shadow;
    }
}

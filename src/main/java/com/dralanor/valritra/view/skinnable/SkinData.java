/*
 * Reads one view's SkinnableView attributes into theme-resolved values, which the Skinnable views
 * apply in onFinishInflate. A zero id or color, or a null font, means the attribute is absent, and
 * each has method tests exactly that. The no-argument constructor and the edit-mode path read
 * nothing, so every value is absent and backupPadding is false.
 */
package com.dralanor.valritra.view.skinnable;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import ca.valritra.vmobile.R;

import com.dralanor.valritra.VTheme;
import com.dralanor.valritra.technical.helper.Fonts;

public class SkinData {
    private int backgroundDrawableId;
    private int textColor;
    private int backgroundColor;
    private Typeface font;
    private int drawableTextResource;
    private int imageResource;
    private boolean backupPadding;
    private int thumbDrawabledId;

    public SkinData() {
    }

    public SkinData(AttributeSet attrs, Context context, boolean isInEditMode) {
        if (!isInEditMode) {
            TypedArray attributeArray = context.obtainStyledAttributes(attrs, R.styleable.SkinnableView, 0, 0);

            String backgroundDrawable = attributeArray.getString(R.styleable.SkinnableView_backgroundDrawable);
            // Each drawable name resolves to a themed resource id, and a result of 0 leaves that
            // part of the skin unset.
            backgroundDrawableId = VTheme.getThemedDrawableIdFromRootName(backgroundDrawable, context);

            // The textColor and backgroundColor attributes are flags, not colors. When one is true
            // the theme color is stored, and a theme color whose int value is 0 would read as
            // absent.
            if (attributeArray.getBoolean(R.styleable.SkinnableView_textColor, false)) {
                textColor = VTheme.getThemeColor(context);
            }

            if (attributeArray.getBoolean(R.styleable.SkinnableView_backgroundColor, false)) {
                backgroundColor = VTheme.getThemeColor(context);
            }

            // A font code of 0 means no font, and any other code is resolved through Fonts.
            int fontInt = attributeArray.getInt(R.styleable.SkinnableView_font, 0);
            if (fontInt != 0)
                font = Fonts.getTypeface(fontInt, context);

            String textResourceName = attributeArray.getString(R.styleable.SkinnableView_textResource);
            drawableTextResource = VTheme.getThemedDrawableIdFromRootName(textResourceName, context);

            String srcName = attributeArray.getString(R.styleable.SkinnableView_src);
            imageResource = VTheme.getThemedDrawableIdFromRootName(srcName, context);

            // Defaults to true when the attribute is left out of the XML.
            backupPadding = attributeArray.getBoolean(R.styleable.SkinnableView_backupPadding, true);

            String thumbDrawable = attributeArray.getString(R.styleable.SkinnableView_thumb);
            thumbDrawabledId = VTheme.getThemedDrawableIdFromRootName(thumbDrawable, context);

            // The TypedArray has to be recycled, so it runs after every value has been read.
            attributeArray.recycle();
        }
    }

    public boolean hasDrawableTextResource() {
        return drawableTextResource != 0;
    }

    public int getDrawableTextResource() {
        return drawableTextResource;
    }

    public boolean hasTextColor() {
        return textColor != 0;
    }

    public int getTextColor() {
        return textColor;
    }

    public boolean hasBackgroundColor() {
        return backgroundColor != 0;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public boolean hasBackgroundDrawableId() {
        return backgroundDrawableId != 0;
    }

    public int getBackgroundDrawableId() {
        return backgroundDrawableId;
    }

    public boolean hasFont() {
        return font != null;
    }

    public Typeface getFont() {
        return font;
    }

    public boolean hasImageResource() {
        return imageResource != 0;
    }

    public int getImageResource() {
        return imageResource;
    }

    public boolean backupPadding() {
        return backupPadding;
    }

    public boolean hasThumbDrawable() {
        return thumbDrawabledId != 0;
    }

    public int getThumbDrawabledId() {
        return thumbDrawabledId;
    }
}

/*
 * Text view that, after the normal text appearance is applied, reads a line height from the same
 * appearance style and applies it, if a theme boolean allows this. resolveFirstDimension tries
 * attribute indices in order and follows theme attribute references, so a style can give either a
 * dimension or a reference to one.
 */
package app.ui.text;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;

import styleable.TextAppearanceAttrs;

import theme.ThemeUtils;

import widget.BaseTextView;

public final class LineHeightTextView extends BaseTextView {

    /**
     * 依次解析给定索引的尺寸属性，返回第一个有效值。
     *
     * @param context 带有主题的{@link Context}。
     * @param arr     要读取的{@link TypedArray}。
     * @param indices 要查询的属性索引。
     * @return 如果成功，返回像素尺寸，否则`-1`。
     */
    public static int resolveFirstDimension(Context context, TypedArray arr, int... indices) {
        int result = -1;
        // The loop stops at the first index giving a value of 0 or more, so with indices 1, 2 a
        // missing index 1 (-1) falls through to index 2.
        for (int i = 0; i < indices.length && result < 0; i++) {
            final int index = indices[i];
            final TypedValue typedValue = new TypedValue();
            // A theme reference holds the referenced attribute id in data, which is resolved
            // against the current theme.
            if (arr.getValue(index, typedValue) && typedValue.type == TypedValue.TYPE_ATTRIBUTE) {
                final TypedArray typedArrayTwo = context.getTheme().obtainStyledAttributes(new int[] { typedValue.data });
                result = typedArrayTwo.getDimensionPixelSize(0, -1);
                typedArrayTwo.recycle();
            } else {
                result = arr.getDimensionPixelSize(index, -1);
            }
        }
        return result;
    }

    /**
     * 若主题中的布尔属性启用，则从文本外观样式中读取行高并应用。
     */
    @Override
    public final void setTextAppearance(Context context, int resid) {
        super.setTextAppearance(context, resid);

        // The theme flag defaults to true when absent.
        if (ThemeUtils.resolveBoolean(context, 2130969596, true)) {
            final TypedArray arr = context.getTheme().obtainStyledAttributes(resid, TextAppearanceAttrs.ATTRS);
            final int lineSpacingExtra = resolveFirstDimension(getContext(), arr, 1, 2);
            arr.recycle();

            // A negative result means neither attribute gave a size, so the line height is left as
            // the base appearance set it.
            if (lineSpacingExtra >= 0) {
                super.setLineHeight(lineSpacingExtra);
            }
        }
    }

    public LineHeightTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}

/*
 * Draws a line of text centred on a card-shaped bitmap. A background bitmap, either a solid colour
 * or a resource scaled to the card, is rebuilt whenever the size or resource changes. Each render
 * draws the title onto a bitmap made from that background. Short titles go on one line; titles
 * that are too wide or contain line breaks are split into words, wrapped, and shrunk until they
 * fit. resize derives the card size, padding and text limits from an available area and restarts
 * from the size given to setTextSize. A single Paint is shared by background and text drawing, so
 * it is reset after each use.
 */
package com.obreno.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.obreno.activity.R;
import com.obreno.utils.App;
import com.obreno.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Renders card bitmaps with centered, wrapped text.
 */
public class CardRenderer {

    /**
     * Starting height until the first resize; with the 640 starting width it gives a 640x480 card.
     */
    private static int DEFAULT_HEIGHT = 480;

    // Maximum width for cards is 400dp
    private static int MAX_WIDTH_DP = 400;

    private final int backgroundColor;
    private final int textColor;
    /**
     * Shared by createBackground and render, which change its colour, size and alignment, so both
     * reset it afterwards and render sets every text property again before drawing.
     */
    private final Paint paint = new Paint();

    /**
     * Text size in pixels used for the next render; resize may lower it below baseTextSize when
     * the width is capped.
     */
    private int textSize = 15;
    /**
     * The size set by setTextSize, which resize scales from each time.
     */
    private int baseTextSize = 15;


    /**
     * These limits are computed only here and in resize, so changing width, height or padding
     * elsewhere leaves them stale; with the defaults they are 630 and 470.
     */
    private int height = DEFAULT_HEIGHT;
    private int width = 640;
    private int padding = 10;
    private int maxTextWidth = width - padding;
    private int maxTextHeight = height - padding;
    private Bitmap background;

    // Optional resource ID for background bitmap
    private int backgroundResId;
    private final Context context;
    /**
     * Integer resource multiplier applied to the dp size in setTextSize.
     */
    private int textSizeCoefficient = 1;
    /**
     * Pixels of uncapped card width per pixel of text size, used to shrink the text in the same
     * proportion as the width cap.
     */
    private float textScale;

    // When set and the area is not taller than wide, the card size is derived from the height
    private boolean landscape;

    /**
     * Reads the colours and the size coefficient from resources and builds the first solid
     * background at the default 640x480.
     */
    public CardRenderer(Context context) {
        this.context = context;
        backgroundColor = context.getResources().getColor(R.color.card_background);
        textColor = context.getResources().getColor(R.color.card_text);
        textSizeCoefficient = context.getResources().getInteger(R.integer.card_text_size_coefficient);
        createBackground();
    }

    /**
     * Greedy wrapping: x tracks the measured width of the current line, including separating
     * spaces. A word that brings x to maxTextWidth or beyond, or that carries a newline marker
     * from splitWords, closes the current (possibly empty) line. That word then starts a new line
     * with its newline removed. For example, with maxTextWidth 100, a space of 5 and three words
     * 40 wide, the first line reaches 85, and the third word would make 130, so it starts a second
     * line.
     */
    private List<String> wrapLines(List<String> words) {
        List<String> result = new ArrayList<>();
        StringBuilder currentLine = new StringBuilder();
        float x = 0;

        for (String word : words) {
            if (currentLine.length() > 0) {
                x += paint.measureText(" ");
            }

            x += paint.measureText(word);
            if (x < maxTextWidth && !word.contains("\n")) {
                if (currentLine.length() > 0) {
                    currentLine.append(" ");
                }
                currentLine.append(word);
            } else {
                result.add(currentLine.toString());
                currentLine = new StringBuilder();
                currentLine.append(word.replaceAll("\n", ""));
                // Reset x to the new line's own width so the next word is measured from it.
                x = paint.measureText(word.replaceAll("\n", ""));
            }
        }
        // Only a non-empty trailing line is added, so an empty word list yields an empty result.
        if (currentLine.length() > 0) {
            result.add(currentLine.toString());
        }
        return result;
    }

    /**
     * The paint is centre-aligned, so x = width/2 centres horizontally. The baseline sits a third
     * of the text size below the middle to roughly centre the glyphs vertically; for example, with
     * height 480 and textSize 30, the baseline is at 250.
     */
    private void drawSingleLine(Canvas canvas, String str) {
        Rect bounds = new Rect();
        paint.getTextBounds(str, 0, str.length(), bounds);
        canvas.drawText(str, width / 2, height / 2 + textSize / 3, paint);
    }


    /**
     * Shrinks the text in two passes, one pixel at a time and never below 4. First it shrinks
     * until the longest word fits the width. Then it wraps and keeps shrinking, rewrapping each
     * time because smaller text changes the breaks, until lines × (size + size/4) fits
     * maxTextHeight. For example, at size 20 the line height is 25, so 3 lines need 75.
     */
    private void drawWrappedText(Canvas canvas, List<String> initialWords) {
        // Longest by character count, not measured width; on a tie the earlier word is kept.
        String maxLengthString = "";
        for (String str : initialWords) {
            maxLengthString = maxLengthString.length() >= str.length() ? maxLengthString : str;
        }

        int fSize = textSize;
        // Stops at 4 even if the word still overflows, so very long words can be drawn wider than
        // the card.
        while (paint.measureText(maxLengthString) > maxTextWidth && fSize > 4) {
            fSize--;
            paint.setTextSize(fSize);
        }


        List<String> words = wrapLines(initialWords);

        int space = fSize / 4;

        int textHeight = fSize + space;

        int totalHeightOfWords = words.size() * textHeight;

        while (totalHeightOfWords > maxTextHeight && fSize > 4) {
            fSize--;
            paint.setTextSize(fSize);
            words = wrapLines(initialWords);
            space = fSize / 4;
            textHeight = fSize + space;
            totalHeightOfWords = words.size() * textHeight;
        }

        // The block is centred around height/2, and fSize is added to move from the block's top to
        // the first baseline. For example, with height 480 and 3 lines of 25 (total 75), the first
        // baseline is 240 - 37 + 20 = 223.
        int verticalOffset = height / 2 - totalHeightOfWords / 2 + fSize;

        for (int i = 0; i < words.size(); i++) {
            Rect bounds = new Rect();
            paint.getTextBounds(words.get(i), 0, words.get(i).length(), bounds);
            canvas.drawText(words.get(i), width / 2, verticalOffset, paint);
            verticalOffset += textHeight;
        }
    }

    /**
     * Prefixes each newline with a space so the newline stays at the start of the following word,
     * where wrapLines sees it as a forced break. It then splits only on spaces, dropping empty
     * runs from repeated spaces; for example, "a\nb" gives ["a", "\nb"]. Tabs and other whitespace
     * stay inside words.
     */
    private List<String> splitWords(String title) {
        String splitNewLine = title.replace("\n", " \n");
        List<String> words = new ArrayList<>();
        StringBuilder str = new StringBuilder();
        for (int i = 0; i < splitNewLine.length(); i++) {
            if (splitNewLine.charAt(i) != ' ') {
                str.append(splitNewLine.charAt(i));
            } else if (str.length() > 0) {
                words.add(str.toString());
                str = new StringBuilder();
            }
        }

        if (str.length() > 0) {
            words.add(str.toString());
        }

        return words;
    }


    /**
     * A resource ID of 0 means no resource, so the current size is filled with backgroundColor.
     * Otherwise the resource is decoded and scaled without filtering to the current width and
     * height. Called from the constructor, setBackgroundResource and resize, so the background
     * keeps the card size.
     */
    private void createBackground() {
        if (backgroundResId == 0) {
            background = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(background);
            paint.setColor(backgroundColor);
            canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);
            // The fill changed the shared paint's colour; resetting prevents it from leaking into
            // later drawing.
            paint.reset();
        } else {
            background = BitmapFactory.decodeResource(context.getResources(), backgroundResId, new BitmapFactory.Options());
            background = Bitmap.createScaledBitmap(background, width, height, false);
        }
    }

    /**
     * Renders the string resource used when there are no words.
     */
    public Bitmap renderEmpty() {
        return render(context.getResources().getString(R.string.nowords));
    }

    /**
     * Draws onto a bitmap created from the background, so the size and look follow the last resize
     * or background change.
     */
    public Bitmap render(String title) {
        Bitmap bitmap = Bitmap.createBitmap(background);
        Canvas canvas = new Canvas(bitmap);

        paint.setTypeface(DisplayUtils.getTypeface(context, DisplayUtils.FontStyle.REGULAR));
        paint.setColor(textColor);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setAntiAlias(true);

        // Wrapping is chosen when the title, measured at the current size, is wider than
        // maxTextWidth or has a line break. Otherwise it goes through the single-line path at full
        // size.
        if (paint.measureText(title) > maxTextWidth || title.contains("\n")) {
            List<String> words = splitWords(title);
            drawWrappedText(canvas, words);
        } else {
            drawSingleLine(canvas, title);
        }

        // Also discards the smaller size drawWrappedText may have set, so the next render starts
        // again from textSize.
        paint.reset();

        return bitmap;
    }


    /**
     * Passing 0 goes back to the solid colour; the new background takes the current size
     * immediately.
     */
    public void setBackgroundResource(int resId) {
        this.backgroundResId = resId;
        createBackground();
    }

    /**
     * Fits the card into the given area with a 3:2 ratio. The width is capped at MAX_WIDTH_DP,
     * and the text size is scaled down along with it.
     *
     * @param newWidth  width of the available area
     * @param newHeight height of the available area
     */
    public void resize(int newWidth, int newHeight) {
        // Restarting from the base size keeps repeated resizes from shrinking the text further
        // each time.
        textSize = baseTextSize;
        // Portrait area: the card takes 90% of the area width and is capped at MAX_WIDTH_DP scaled
        // by density. For example, with newWidth 1080 the width is 972. At density 2 the cap is
        // 800, so textScale = 972/30 = 32.4 for textSize 30, the width becomes 800, and textSize
        // becomes round(800/32.4) = 25.
        if (newHeight > newWidth) {
            width = newWidth - newWidth / 10;
            if (width > MAX_WIDTH_DP * App.getContext().getResources().getDisplayMetrics().density) {
                textScale = (float) width / textSize;
                width = Math.round(MAX_WIDTH_DP * App.getContext().getResources().getDisplayMetrics().density);
                textSize = Math.round(width / textScale);
            }
            // Integer division happens before the multiplication; for example, 800/3*2 = 532.
            height = width / 3 * 2;
        } else {
            // Landscape, wide area: the height is 90% of the area height and the width is 3/2 of
            // it, with no width cap. For example, newHeight 600 gives 540 and 810.
            if (landscape) {
                height = newHeight - newHeight / 10;
                width = height / 2 * 3;

            } else {
                // Wide area without landscape: the width is taken from 90% of the height, so the
                // card stays no wider than in portrait, and the same cap applies.
                width = newHeight - newHeight / 10;
                if (width > MAX_WIDTH_DP * App.getContext().getResources().getDisplayMetrics().density) {
                    textScale = (float) width / textSize;
                    width = Math.round(MAX_WIDTH_DP * App.getContext().getResources().getDisplayMetrics().density);
                    textSize = Math.round(width / textScale);
                }
                height = width / 3 * 2;
            }
        }
        // Padding is 5% of the width and is subtracted once from each limit. For example, width
        // 800 gives padding 40 and maxTextWidth 760.
        padding = width / 20;
        maxTextHeight = height - padding;
        maxTextWidth = width - padding;
        createBackground();
    }

    /**
     * Takes effect only at the next resize.
     */
    public void setLandscape(boolean landscape) {
        this.landscape = landscape;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Call before resize: the width cap only rescales the textSize set here.
     */
    public void setTextSize(int textSize) {
        // The dp value is converted with DisplayUtils.dpToPx and multiplied by the resource
        // coefficient. Storing it as the base lets resize restart from it.
        this.textSize = DisplayUtils.dpToPx(context, textSize) * textSizeCoefficient;
        baseTextSize = this.textSize;
    }
}

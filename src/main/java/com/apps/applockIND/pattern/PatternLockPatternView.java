package com.apps.applockIND.pattern;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;

import com.apps.applockIND.theme.LockThemeConfig;

import org.json.JSONObject;

/**
 * The 3 x 3 grid that layout_patternlock and layout_patternlock_modern inflate as pattern_view. It
 * draws the dots and the path, turns touches into cells and reports them through PatternView's
 * notify methods. A dot that joins the pattern pops out and settles through ProgressAnimator.
 */
public class PatternLockPatternView extends PatternView {
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int normalColor = 0xFFB0B0B0;
    private int correctColor = Color.rgb(10, 189, 227);
    private int wrongColor = 0xFFF4511E;
    /**
     * True from the first dot hit until the finger is lifted. animatedX and animatedY then hold the
     * finger, where the path's loose end is drawn.
     */
    private boolean patternInProgress = false;
    private Cell poppedCell;
    private ProgressAnimator popAnimator;

    public PatternLockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeWidth(dpToPx(4));
        pathPaint.setStrokeCap(Paint.Cap.ROUND);
        pathPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * Reads the dot and path colours of the theme's style_pattern. Missing keys keep the colours
     * already set.
     */
    @Override
    public void restoreFromJson(JSONObject json) {
        LockThemeConfig theme = LockThemeConfig.getInstance();
        normalColor = theme.parseColor(json, "pattern_color_normal", normalColor);
        correctColor = theme.parseColor(json, "pattern_color_press", correctColor);
        wrongColor = theme.parseColor(json, "pattern_color_wrong", wrongColor);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        cellWidth = (w - getPaddingLeft() - getPaddingRight()) / 3.0f;
        cellHeight = (h - getPaddingTop() - getPaddingBottom()) / 3.0f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Stealth mode hides the path and the chosen dots, but a wrong pattern is still shown.
        boolean showPattern = !inStealthMode || displayMode == DisplayMode.Wrong;
        int color = displayMode == DisplayMode.Wrong ? wrongColor : correctColor;
        float radius = Math.min(cellWidth, cellHeight) / 10;
        if (showPattern && !pattern.isEmpty()) {
            Path path = new Path();
            for (int i = 0; i < pattern.size(); i++) {
                Cell cell = pattern.get(i);
                if (i == 0) {
                    path.moveTo(getCellX(cell.column), getCellY(cell.row));
                } else {
                    path.lineTo(getCellX(cell.column), getCellY(cell.row));
                }
            }
            if (patternInProgress) {
                path.lineTo(animatedX, animatedY);
            }
            pathPaint.setColor(color);
            canvas.drawPath(path, pathPaint);
        }
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                boolean chosen = showPattern && cellActivated[row][column];
                float r = chosen ? radius * 1.5f : radius;
                if (showPattern && popAnimator != null && poppedCell == Cell.obtain(row, column)) {
                    r += radius * popAnimator.getCurrentValue();
                }
                dotPaint.setColor(chosen ? color : normalColor);
                canvas.drawCircle(getCellX(column), getCellY(row), r, dotPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!inputEnabled || !isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                clearPattern();
                patternInProgress = false;
                track(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                // A fast swipe batches several points into one event; each may cross a dot.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    track(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                track(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                if (patternInProgress) {
                    patternInProgress = false;
                    notifyPatternDetected(pattern);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (patternInProgress) {
                    patternInProgress = false;
                    clearPattern();
                    notifyPatternCleared();
                }
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }

    /**
     * Adds the dot under the finger, if any and not yet chosen. A dot passed over in a straight
     * line between the last one and this one is added first, so 0-2 becomes 0-1-2.
     */
    private void track(float x, float y) {
        animatedX = x;
        animatedY = y;
        int row = hitIndex(y, getPaddingTop(), cellHeight);
        int column = hitIndex(x, getPaddingLeft(), cellWidth);
        if (row < 0 || column < 0 || cellActivated[row][column]) {
            return;
        }
        if (!patternInProgress) {
            patternInProgress = true;
            notifyPatternStarted();
        }
        if (!pattern.isEmpty()) {
            Cell last = pattern.get(pattern.size() - 1);
            int dRow = row - last.row;
            int dColumn = column - last.column;
            if (dRow % 2 == 0 && dColumn % 2 == 0
                    && !cellActivated[last.row + dRow / 2][last.column + dColumn / 2]) {
                addCell(Cell.obtain(last.row + dRow / 2, last.column + dColumn / 2));
            }
        }
        addCell(Cell.obtain(row, column));
    }

    /**
     * The touch area of a dot is the middle 60% of its cell, so a path along a row does not catch
     * the dots of the rows beside it.
     */
    private static int hitIndex(float position, float start, float size) {
        float hitSize = size * 0.6f;
        for (int i = 0; i < 3; i++) {
            float from = start + size * i + (size - hitSize) / 2;
            if (position >= from && position <= from + hitSize) {
                return i;
            }
        }
        return -1;
    }

    private void addCell(Cell cell) {
        cellActivated[cell.row][cell.column] = true;
        pattern.add(cell);
        notifyCellAdded(pattern);
        if (tactileFeedbackEnabled) {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
        poppedCell = cell;
        popAnimator = new ProgressAnimator(1.0f, 0.0f, 150);
        popAnimator.addListener(new PopListener());
        popAnimator.start();
    }

    class PopListener extends ProgressAnimator.NoOpAnimationListener {
        @Override
        public void onAnimationUpdate(ProgressAnimator progressAnimator) {
            invalidate();
        }

        @Override
        public void onAnimationEnd(ProgressAnimator progressAnimator) {
            // A later dot may already have started its own pop.
            if (popAnimator == progressAnimator) {
                popAnimator = null;
            }
            invalidate();
        }
    }
}

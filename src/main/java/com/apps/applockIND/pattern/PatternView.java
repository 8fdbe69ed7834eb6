/*
 * Holds the shared state and callbacks of a 3 x 3 pattern-entry view, leaving drawing, touch
 * handling and JSON restoring to subclasses. Cell is a row and column pair drawn from a fixed pool
 * of nine. The pattern list and cellActivated (indexed [row][column]) record the cells entered so
 * far. Subclasses call the notify methods as input progresses; each one announces a string for
 * accessibility and then calls the listener if one is set. setPattern loads a pattern from outside
 * and then goes through setDisplayMode, which prepares the Animate mode and requests a redraw.
 */
package com.apps.applockIND.pattern;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import com.apps.applockIND.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public abstract class PatternView extends View {
    public enum DisplayMode {
        Correct, Animate, Wrong
    }

    /**
     * Represents a cell in the 3 X 3 matrix of the unlock pattern view.
     */
    public static class Cell implements Parcelable {

        // keep # objects limited to 9
        static Cell[][] cells = new Cell[3][3];
        static {
            // Builds the nine shared instances once, when the class loads. obtain returns these,
            // so cells from obtain for the same position are the same object.
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    cells[i][j] = new Cell(i, j);
                }
            }
        }
        public int row;
        public int column;

        /**
         * Only the static pool uses this constructor, and its range check keeps both indices
         * within 0 to 2.
         */
        private Cell(int row, int column) {
            checkRange(row, column);
            this.row = row;
            this.column = column;
        }
        /**
         * Unlike obtain, unparcelling creates a new instance outside the pool and skips
         * checkRange. This is why equals compares fields rather than identity.
         */
        private Cell(Parcel parcel) {
            this.readFromParcel(parcel);
        }

        @Override
        public int describeContents() {
            return 0;
        }
        /**
         * @param row
         *            The row of the cell.
         * @param column
         *            The column of the cell.
         */

        private static void checkRange(int row, int column) {
            if (row < 0 || row > 2) {
                throw new IllegalArgumentException("row must be in range 0-2");
            }
            if (column < 0 || column > 2) {
                throw new IllegalArgumentException("column must be in range 0-2");
            }
        }
        /**
         * Validates the indices first, so an out-of-range row or column throws
         * IllegalArgumentException instead of an array index error.
         */
        public static synchronized Cell obtain(int row, int column) {
            checkRange(row, column);
            return cells[row][column];
        }

        public int getColumn() {
            return this.column;
        }

        public int getRow() {
            return this.row;
        }

        /**
         * Reads column before row, matching the write order in writeToParcel. Changing one without
         * the other swaps the coordinates.
         */
        public void readFromParcel(Parcel in) {
            this.column = in.readInt();
            this.row = in.readInt();
        }

        @Override
        public boolean equals(Object object) {
            if (object instanceof Cell) {
                return (getColumn() == ((Cell) object).getColumn() && getRow() == ((Cell) object).getRow());
            }
            // For any non-Cell, Object.equals is identity, so the result is false.
            return super.equals(object);
        }

        @Override
        public String toString() {
            return "(ROW=" + getRow() + ",COL=" + getColumn() + ")";
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(getColumn());
            dest.writeInt(getRow());
        }

        /**
         * Parcelable requires a static CREATOR field, which Android uses to rebuild cells from a
         * Parcel.
         */
        public static final Parcelable.Creator<Cell> CREATOR = new CellCreator();

        static class CellCreator implements Parcelable.Creator<Cell> {
            @Override
            public Cell createFromParcel(Parcel source) {
                return new Cell(source);
            }

            @Override
            public Cell[] newArray(int size) {
                return new Cell[size];
            }
        };

    }
    /**
     * The call back interface for detecting patterns entered by the user.
     */
    public static interface OnPatternListener {
        /**
         * A new cell has been added to the pattern
         *
         * @param pattern
         *            The pattern so far.
         */
        void onPatternCellAdded(List<Cell> pattern);
        /**
         * The user has cleared the pattern
         */
        void onPatternCleared();
        /**
         * The pattern has been detected.
         * @param pattern
         *            The pattern.
         */
        void onPatternDetected(List<Cell> pattern);
        /**
         * The user has started a pattern
         */
        void onPatternStarted();
    }

    /**
     * Uptime in milliseconds, taken from SystemClock.elapsedRealtime when Animate mode is set.
     */
    protected long animationStart;

    /**
     * Stays at -1 until Animate mode moves it to the centre of the first pattern cell.
     */
    protected float animatedX = -1.0F;
    protected float animatedY = -1.0F;
    protected float cellHeight;
    protected float cellWidth;
    protected boolean[][] cellActivated;
    protected boolean dirty = false;
    protected boolean inputEnabled = true;
    protected boolean inStealthMode = false;
    protected OnPatternListener listener;
    /**
     * A capacity of 9 matches the most cells a 3 x 3 grid can hold.
     */
    protected ArrayList<Cell> pattern = new ArrayList<>(9);
    protected boolean tactileFeedbackEnabled = true;

    protected DisplayMode displayMode = DisplayMode.Correct;

    public PatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        cellActivated = new boolean[3][3];
    }

    /**
     * Public and final wrapper, so outside callers can clear the pattern without reaching the
     * protected clearPattern.
     */
    public final void reset() {
        clearPattern();
    }

    protected void clearCellStates() {
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                cellActivated[i][j] = false;
            }
        }
    }

    /**
     * dp to pixel
     */
    public float dpToPx(int dp) {
        // Adds 0.5 so that a later cast to int rounds instead of truncating. For example, density
        // 1.5 and 3 dp give 4.5 + 0.5 = 5.0.
        float scale = getContext().getResources().getDisplayMetrics().density;
        return dp * scale + 0.5f;
    }

    /**
     * Each subclass decides how its state is read back from JSON.
     */
    public abstract void restoreFromJson(JSONObject json);

    /**
     * The listener receives the view's own live list, not a copy.
     */
    protected void notifyCellAdded(ArrayList<Cell> pattern) {

        announceAccessibility(R.string.lockscreen_access_pattern_cell_added);

        if (this.listener != null) {
            this.listener.onPatternCellAdded(pattern);
        }
    }

    protected float getCellX (int column) {
        // Centre of a column. With left padding 10, cellWidth 100 and column 2, the result is 10 +
        // 200 + 50 = 260.
        return getPaddingLeft() + column * this.cellWidth + this.cellWidth / 2.0F;
    }

    protected float getCellY (int row) {
        return getPaddingTop() + row * this.cellHeight + this.cellHeight / 2.0F;
    }

    public final List<Cell> getPattern() {
        // A shallow copy: callers can change the list they get without touching the view, but the
        // Cell objects are shared.
        return (List<Cell>) this.pattern.clone();
    }

    protected void notifyPatternCleared() {
        announceAccessibility(R.string.lockscreen_access_pattern_cleared);
        if (this.listener != null) {
            this.listener.onPatternCleared();
        }
    }

    protected void notifyPatternDetected(ArrayList<Cell> pattern) {
        announceAccessibility(R.string.lockscreen_access_pattern_detected);
        if (this.listener != null) {
            this.listener.onPatternDetected(pattern);
        }
    }

    protected void notifyPatternStarted() {
        announceAccessibility(R.string.lockscreen_access_pattern_start);
        if (this.listener != null) {
            this.listener.onPatternStarted();
        }
    }

    /**
     * Resets the list, every activation flag and the display mode, then redraws. It does not
     * notify the listener.
     */
    protected final void clearPattern() {
        this.pattern.clear();
        clearCellStates();
        this.displayMode = DisplayMode.Correct;
        invalidate();
    }

    @SuppressLint("NewApi")
    protected void announceAccessibility(int resId) {
        // Before Jelly Bean there is no announceForAccessibility. The text is set as the content
        // description, sent with a selection event, and then cleared so it does not stay as the
        // view's description.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            setContentDescription(getContext().getString(resId));
            sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);
            setContentDescription(null);
        } else {
            announceForAccessibility(getContext().getString(resId));
        }
    }

    public DisplayMode getDisplayMode() {
        return displayMode;
    }

    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
        // Animate needs at least one cell. It records the start time, puts the animated point at
        // the first cell's centre, and clears every activation flag.
        if (displayMode == DisplayMode.Animate) {
            if (this.pattern.size() == 0) {
                throw new IllegalStateException("you must have action pattern to animate if you "
                        + "want to set the display mode to animate");
            }
            animationStart = SystemClock.elapsedRealtime();
            Cell first = pattern.get(0);
            animatedX = getCellX(first.column);
            animatedY = getCellY(first.row);
            clearCellStates();
        }
        invalidate();
    }

    public final void setInStealthMode(boolean inStealthMode) {
        this.inStealthMode = inStealthMode;
    }

    public final void setInputEnabled(boolean inputEnabled) {
        this.inputEnabled = inputEnabled;
    }

    public final void setPattern(DisplayMode displayMode, List<Cell> pattern) {
        this.pattern.clear();
        // Copies the cells into the view's own list, so later changes to the caller's list have no
        // effect.
        this.pattern.addAll(pattern);
        clearCellStates();
        // Marks each given cell as activated. In Animate mode, setDisplayMode clears these flags
        // again.
        for (Cell cell :pattern) {
            cellActivated[cell.getRow()][cell.getColumn()] = true;
        }
        setDisplayMode(displayMode);
    }

    public final void setOnPatternListener(OnPatternListener onPatternListener) {
        this.listener = onPatternListener;
    }

    public final void setTactileFeedbackEnabled(boolean tactileFeedbackEnabled) {
        this.tactileFeedbackEnabled = tactileFeedbackEnabled;
    }
}

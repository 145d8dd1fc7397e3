/*
 * Turns horizontal finger drags into cursor steps through an ActionListener and turns a second
 * finger into selection marking through the shared InputConnectionHelper. Down sets a left anchor
 * and disables the composing region. Each move reports only the change in whole
 * NAVIGATION_OFFSET_DP steps since the anchor. Up or cancel collapses a selection left by a touch
 * that never stepped, then restarts composing. A PathTracingView, which must be set before the
 * first touch, draws the trail and finger points.
 */
package com.baidu.research.talktype.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.baidu.research.talktype.util.InputConnectionHelper;
import com.baidu.research.talktype.util.TTUtils;

import java.util.HashSet;

public class TrackPadView extends RelativeLayout {
    private boolean mHasMoved;
    private float mLeftX;
    private float mRightX;
    private int mMinMovementThresholdInPx;
    private int mNavigationOffSetInPx;
    private boolean mTwoFingerMode;
    private PathTracingView mPathTracingView;
    private ActionListener mListener;
    private boolean mNeedsToMark;
    private boolean mNeedsToRemoveTeardrop;
    /**
     * Step count already reported for the current anchor; each move compares the new count against
     * it, so only the change is sent.
     */
    private int mNavigatePos;

    /**
     * Width of one cursor step in dp, converted to pixels once in init.
     */
    private static int NAVIGATION_OFFSET_DP = 14;

    public TrackPadView(Context context) {
        super(context);
        init(context);
    }

    public TrackPadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    private void init(Context context) {
        mNavigationOffSetInPx = TTUtils.getPixelsFromDip(NAVIGATION_OFFSET_DP,
                context.getResources());
    }

    public void setActionListener(ActionListener listener) {
        this.mListener = listener;
    }

    public PathTracingView getPathTracingView() {
        return mPathTracingView;
    }

    public void setPathTracingView(PathTracingView pathTracingView) {
        this.mPathTracingView = pathTracingView;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int pointerIndex = ev.getActionIndex();
        int action = ev.getAction();
        if (ev.getPointerCount() > 1) {
        }
        // Screen x of the pointer at index 0, used for all anchor and step math below.
        float x = ev.getRawX();

        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                if (ev.getPointerCount() == 1) {
                    mTwoFingerMode = false;
                }

                // Start tracing path
                mPathTracingView.clearCanvas();
                mPathTracingView.stopAnimation(true);
                mPathTracingView.startAnimation();

                // Determine next command
                mNeedsToRemoveTeardrop = true;
                // A fresh gesture moves without marking and clears the movement flag that up uses
                // to decide on deselection.
                mNeedsToMark = false;
                mHasMoved = false;

                mLeftX = x;
                InputConnectionHelper.getInstance().setDisableComposingRegion(true);
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                if (ev.getPointerCount() == 2) {
                    mTwoFingerMode = true;
                }

                // Determine next command
                mNeedsToRemoveTeardrop = !InputConnectionHelper.getInstance().hasSelection();
                mHasMoved = false;

                InputConnectionHelper.getInstance().setDisableComposingRegion(true);

                // Select when a second finger goes down
                if (pointerIndex == 1) {
                    mNeedsToMark = true;
                }

                // Reset the left and right anchor points; steps then count from the new left
                // anchor, so the old step count goes with it.
                if (x > mLeftX) {
                    mRightX = x;
                } else {
                    mRightX = mLeftX;
                    mLeftX = x;
                    mNavigatePos = 0;
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Stop tracing path
                mPathTracingView.stopAnimation(false);
                mPathTracingView.clearFingerPointViews();
                if (null != mListener) {
                    mListener.onTouchUp();
                }

                // Deselect
                if (!mHasMoved && InputConnectionHelper.getInstance().hasSelection()) {
                    // No movement, so simply deselect
                    InputConnectionHelper.getInstance().setDisableComposingRegion(false);
                    InputConnectionHelper.getInstance().stopMark();
                    int selPosition = InputConnectionHelper.getInstance()
                            .getStartSelectionPosition();
                    if (selPosition != -1) {
                        InputConnectionHelper.getInstance().setCursorPosition(selPosition, selPosition);
                    }
                }

                // Start composing
                InputConnectionHelper.getInstance().setDisableComposingRegion(false);
                InputConnectionHelper.getInstance().startComposingSelection();

                mNavigatePos = 0;
                break;

            case MotionEvent.ACTION_MOVE:
                float diffDownUp = 0;
                // Pointer ids, not indices, identify each finger to the trail view, and the full
                // set of ids in this event is passed on afterwards.
                HashSet<Integer> activeIndices = new HashSet<>();
                for (int i = 0; i < ev.getPointerCount(); i++) {
                    activeIndices.add(ev.getPointerId(i));
                    mPathTracingView.updateFingerTouchPoint(ev.getPointerId(i), (int) ev.getX(i), (int) ev.getY(i));
                }
                mPathTracingView.syncFingerPointers(activeIndices);
                boolean performNavigation;
                // Navigation is skipped only in two-finger mode while the pointer count is not
                // two, for example with a third finger or with one finger left after a lift.
                if (mTwoFingerMode && (!mTwoFingerMode || ev.getPointerCount() != 2)) {
                    performNavigation = false;
                } else {
                    performNavigation = true;
                }

                // Determine if anything has changed; if so, perform the change
                diffDownUp = (mLeftX - x);

                // Dragging right makes diffDownUp negative; with a 28 px step, mLeftX 100 and x
                // 160 give -60 / 28, truncated toward zero to pos -2.
                int pos = (int) (diffDownUp / mNavigationOffSetInPx);
                if (null != mListener && performNavigation) {
                    // Remember history
                    int N = ev.getHistorySize();
                    for (int i = 0; i < N; ++i) {
                        float px = ev.getHistoricalX(0, i);
                        float py = ev.getHistoricalY(0, i);
                        mPathTracingView.addPoint(px, py);
                    }

                    // Continuing the example, mNavigatePos 0 and pos -2 give offset 2, so
                    // onMoveRight(2) is called; a later x of 170 still gives pos -2 and offset 0,
                    // so nothing is sent.
                    int offset = mNavigatePos - pos;
                    if (offset != 0) {
                        boolean moveRight = (offset > 0);
                        boolean moveLeft = (offset < 0);
                        // The teardrop is removed at whichever end the cursor is leaving from, and
                        // only once, because removeTeardropAtPosition clears the flag.
                        if (mNeedsToRemoveTeardrop) {
                            if (moveRight) {
                                removeTeardropAtPosition(InputConnectionHelper.getInstance()
                                        .getEndSelectionPosition());
                            }
                            if (moveLeft) {
                                removeTeardropAtPosition(InputConnectionHelper.getInstance()
                                        .getStartSelectionPosition());
                            }
                        }
                        // Marking is set or cleared on every step, so the selection grows only
                        // while the second-finger flag holds.
                        if (mNeedsToMark) {
                            InputConnectionHelper.getInstance().startMark();
                        } else {
                            InputConnectionHelper.getInstance().stopMark();
                        }
                        if (moveRight) {
                            mListener.onMoveRight(offset);
                        }
                        if (moveLeft) {
                            mListener.onMoveLeft(-offset);
                        }
                        // Once set, mHasMoved stays true until the next down or second finger, so
                        // up will not collapse the selection.
                        if (!mHasMoved) {
                            mHasMoved = moveRight || moveLeft;
                        }
                    }
                }

                // Stored even when navigation was skipped, so movement during a skipped stretch is
                // never sent later as a burst of steps.
                mNavigatePos = pos;
                break;
        }
        // Every event is consumed, so the view keeps receiving the rest of the gesture.
        return true;
    }

    /**
     * The flag is cleared only for a valid position, so after a -1 a later step tries the removal
     * again.
     */
    protected void removeTeardropAtPosition(int selPosition) {
        if (selPosition != -1) {
            InputConnectionHelper.getInstance().setDisableComposingRegion(true);
            InputConnectionHelper.getInstance().removeTearDrop(selPosition);
            mNeedsToRemoveTeardrop = false;
        }
    }

    /**
     * Both move callbacks receive a positive step count; onTouchUp fires on up and on cancel.
     */
    public interface ActionListener {
        void onMoveRight(int count);
        void onMoveLeft(int count);
        void onTouchUp();
    }
}

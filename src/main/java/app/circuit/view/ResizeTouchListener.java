/*
 * Lets the user resize a view by dragging one of its edges. On touch-down it converts the touch
 * into parent coordinates, records the starting size and translation, and marks which edges lie
 * within the edge band. Each move then recomputes width or height from the drag distance, replaces
 * the layout params, and adjusts the translation so the opposite edge stays put under the view's
 * scale. The onWidthChanged and onHeightChanged hooks receive each new size before it is applied.
 */
package app.circuit.view;

import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.util.PaintUtil;

import com.taldavan.circuitsafari.FullscreenActivity;

public class ResizeTouchListener implements View.OnTouchListener{

    public float startX;
    public float startY;
    public float touchX;
    public float touchY;
    public int startWidth;
    public int startHeight;
    public int startTranslationX;
    public int startTranslationY;
    public boolean bottomEdge;
    public boolean rightEdge;
    public boolean leftEdge;
    public boolean topEdge;


    @Override
    public boolean onTouch(View v, MotionEvent event) {

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                {

                    float rawEventX = event.getX(0);
                    float tr = v.getTranslationX();
                    float sx = v.getScaleX();
                    float totalX = rawEventX * sx + tr;
                    // The touch is taken through the view's scale and translation and then into
                    // the parent's frame, so later moves are compared in the same frame even
                    // though the view itself changes during the drag.
                    touchX = PaintUtil.toParentCoordinate(1 - v.getScaleX(), v.getWidth(), 2, totalX);

                    float rawEventY = event.getY(0);
                    float totalY = rawEventY * v.getScaleY() + v.getTranslationY();
                    touchY = PaintUtil.toParentCoordinate(1 - v.getScaleY(), v.getHeight(), 2, totalY);

                    startX = touchX;
                    startY = touchY;
                    startWidth = v.getWidth();
                    startHeight = v.getHeight();
                    // The starting translations are truncated to whole pixels, so a fractional
                    // offset loses its fraction.
                    startTranslationX = (int) v.getTranslationX();
                    startTranslationY = (int) v.getTranslationY();

                    // Edge tests use the untransformed local touch position against a band of
                    // getEdgeSize() converted to pixels. A view narrower or shorter than two bands
                    // can set both opposite flags, and the move handler then favours the right and
                    // bottom edges.
                    float base = FullscreenActivity.instance.toPixels(FullscreenActivity.instance.getEdgeSize());
                    leftEdge = event.getX() < base;
                    rightEdge = event.getX() > (v.getWidth() - base);
                    topEdge = event.getY() < base;
                    bottomEdge = event.getY() > (v.getHeight() - base);
                }
                break;

            case MotionEvent.ACTION_MOVE:

                float rawEventX = event.getX(0);
                float tr = v.getTranslationX();
                float sx = v.getScaleX();
                float moveX = rawEventX * sx + tr;
                moveX = PaintUtil.toParentCoordinate(1 - v.getScaleX(), v.getWidth(), 2, moveX);

                float rawEventY = event.getY(0);
                float sy = v.getScaleY();
                float moveY = rawEventY * sy + v.getTranslationY();
                moveY = PaintUtil.toParentCoordinate(1 - v.getScaleY(), v.getHeight(), 2, moveY);

                if (rightEdge) {
                    // Dividing by the scale turns the on-screen drag into layout pixels: at scale
                    // 0.5, a 30-pixel drag widens the view by 60.
                    int newWidth = startWidth + Math.round((moveX - startX) / v.getScaleX());
                    onWidthChanged(newWidth);

                    if (v.getParent() instanceof FrameLayout) {
                        v.setLayoutParams(new FrameLayout.LayoutParams(newWidth, v.getHeight()));
                    } else {
                        v.setLayoutParams(new LinearLayout.LayoutParams(newWidth, v.getHeight()));
                    }

                    float scale = v.getScaleX();
                    float translationRate = (1-scale)/2;
                    // With scaling about the view's centre, the left edge sits (1 - scale) / 2 ×
                    // width to the right of the translation. Moving the translation back by that
                    // share of the growth keeps the left edge fixed: at scale 0.5, growing the
                    // width from 200 to 260 moves the translation 15 to the left.
                    v.setTranslationX(startTranslationX - translationRate * (newWidth - startWidth));
                } else if (leftEdge) {
                    float diff = moveX - startX;
                    float newTrX = startTranslationX + diff;
                    v.setTranslationX(newTrX);


                    float scale = v.getScaleX();
                    // The translation change is converted back into width so the right edge stays
                    // fixed. The right edge lies at translation + (1 + scale) / 2 × width, so at
                    // scale 0.5 a translation move of 30 shrinks the width by 30 / 0.75 = 40.
                    int newWidth = startWidth
                            - Math.round(((v.getTranslationX() - startTranslationX)) /
                            (1 - (1 - scale) / 2));
                    onWidthChanged(newWidth);

                    if (v.getParent() instanceof FrameLayout) {
                        v.setLayoutParams(new FrameLayout.LayoutParams(newWidth, v.getHeight()));
                    } else {
                        v.setLayoutParams(new LinearLayout.LayoutParams(newWidth, v.getHeight()));
                    }
                }

                // Layout params set above are not laid out yet, so getWidth() would still report
                // the old width. The new width is therefore read back from the params, so the
                // height update does not undo it.
                int width = (rightEdge || leftEdge) ? v.getLayoutParams().width : v.getWidth();
                if (bottomEdge) {
                    int newHeight = startHeight
                            + Math.round((moveY - startY) / v.getScaleY());
                    onHeightChanged(newHeight);

                    if (v.getParent() instanceof FrameLayout) {
                        v.setLayoutParams(new FrameLayout.LayoutParams(width, newHeight));
                    } else {
                        v.setLayoutParams(new LinearLayout.LayoutParams(width, newHeight));
                    }
                    float scale = v.getScaleY();
                    float translationRate = (1-scale)/2;
                    v.setTranslationY(startTranslationY - translationRate * (newHeight - startHeight));
                } else if (topEdge) {
                    v.setTranslationY(startTranslationY + (moveY - startY));


                    float scale = v.getScaleY();
                    int newHeight = startHeight
                            - Math.round(((v.getTranslationY() - startTranslationY)) /
                            (1 - (1 - scale) / 2));
                    onHeightChanged(newHeight);

                    if (v.getParent() instanceof FrameLayout) {
                        v.setLayoutParams(new FrameLayout.LayoutParams(width, newHeight));
                    } else {
                        v.setLayoutParams(new LinearLayout.LayoutParams(width, newHeight));
                    }
                }


                break;
        }

        // Every event is consumed so the view keeps receiving the move events that follow the down
        // event.
        return true;
    }

    public void onHeightChanged(int i) {
    }

    public void onWidthChanged(int i) {

    }
}

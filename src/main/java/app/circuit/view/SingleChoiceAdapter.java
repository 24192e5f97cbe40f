/*
 * Adapts an array of items to a RecyclerView, with subclasses building and binding the row views
 * and hearing selection changes. In single-selection mode it tracks one checked Checkable view and
 * its position, re-checking or clearing views as they are rebound to new items. Taps reach
 * handleClick either from a plain click listener or, when a callback is set, from a gesture
 * detector. That detector also turns a double tap into returning the tapped file to
 * SelectExampleActivity as its result.
 */
package app.circuit.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;

import androidx.recyclerview.widget.RecyclerView;

import app.tasks.ExampleSelectionListener;

import com.taldavan.circuitsafari.SelectExampleActivity;

public abstract class SingleChoiceAdapter<V extends View, T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public Context context;
    public T[] items;
    /**
     * -1 means no item is selected.
     */
    public int selectedPosition = -1;
    public boolean singleSelection = true;
    /**
     * The checked view is kept so it can be unchecked when another item is chosen. Views must
     * implement Checkable in single-selection mode.
     */
    public Checkable selectedView;
    public SelectionCallback callback;

    @Override
    public int getItemCount() {
        return items.length;
    }

    public abstract V createView();

    public abstract void bindView(V view, T item);

    public void onItemRecycled(V view, T item) {
    }

    public abstract void onItemSelected(int position);

    public SingleChoiceAdapter(Context context, T[] items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        return new ViewHolder(createView());
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        bindItem((ViewHolder) holder, i);
    }

    /**
     * Views are recycled, so the checked state must follow the position rather than the view. The
     * view now showing the selected position becomes the checked one, and a view that held the
     * selection but now shows another item is unchecked. Each bind also replaces any listener set
     * by an earlier bind.
     */
    public void bindItem(ViewHolder viewHolder, int i) {
        viewHolder.item = this.items[i];
        if (singleSelection) {
            if (i == this.selectedPosition) {
                Checkable checkable = this.selectedView;
                if (checkable != null) {
                    checkable.setChecked(false);
                }
                checkable = (Checkable) viewHolder.view;
                this.selectedView = checkable;
                checkable.setChecked(true);
            } else if (viewHolder.view == this.selectedView) {
                this.selectedView.setChecked(false);
                this.selectedView = null;
            }
        }
        bindView((V) viewHolder.view, items[i]);
        if (callback != null) {
            // With a callback set, touches go to a gesture detector so that single and double taps
            // can be told apart.
            viewHolder.view.setOnTouchListener(new TouchListener(this, viewHolder));
        } else {
            viewHolder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleClick(SingleChoiceAdapter.this, viewHolder);
                }
            });
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        ViewHolder viewHolder = (ViewHolder) holder;
        // Gives the subclass the view and the item it was last bound to, before RecyclerView
        // reuses the holder.
        onItemRecycled((V) viewHolder.view, (T) viewHolder.item);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public View view;
        public Object item;

        public ViewHolder(View view) {
            super(view);
            this.view = view;
        }
    }

    public interface SelectionCallback {
    }

    public static class TouchListener implements View.OnTouchListener {

        public final SingleChoiceAdapter adapter;
        public final SingleChoiceAdapter.ViewHolder holder;
        public androidx.core.view.GestureDetectorCompat gestureDetector;

        public TouchListener(SingleChoiceAdapter adapter, final SingleChoiceAdapter.ViewHolder holder) {
            this.adapter = adapter;
            this.holder = holder;
            gestureDetector = new androidx.core.view.GestureDetectorCompat(adapter.context, new GestureDetector.OnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    return false;
                }

                @Override
                public void onShowPress(MotionEvent e) {

                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return false;
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    return false;
                }

                @Override
                public void onLongPress(MotionEvent e) {

                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    return false;
                }
            });
            gestureDetector.setOnDoubleTapListener(new DoubleTapListener(this));
        }

        /**
         * The event is always consumed, whatever the detector returns, so the view keeps receiving
         * the whole gesture the detector needs to see.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            gestureDetector.onTouchEvent(event);
            return true;
        }

        public static class DoubleTapListener implements GestureDetector.OnDoubleTapListener {

            public final TouchListener touchListener;

            public DoubleTapListener(TouchListener touchListener) {
                this.touchListener = touchListener;
            }

            /**
             * This runs only once the double-tap timeout passes without a second tap, so a double
             * tap does not also toggle the selection.
             */
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                handleClick(touchListener.adapter, touchListener.holder);
                return false;
            }

            /**
             * The callback must be an ExampleSelectionListener, and the adapter position indexes
             * that activity's filteredFiles, so the items must be in the same order. A tap on a
             * holder with no current position is ignored. Otherwise the chosen file name and the
             * activity's directory are returned in a RESULT_OK intent and the activity finishes.
             */
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                SelectionCallback callback = touchListener.adapter.callback;
                int position = touchListener.holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return false;
                }
                ExampleSelectionListener listener = (ExampleSelectionListener) callback;
                SelectExampleActivity activity = listener.activity;
                activity.selectedFileName = activity.filteredFiles.get(position);
                String fileName = listener.activity.selectedFileName;
                Intent intent = new Intent();
                intent.putExtra("FileName", fileName);
                intent.putExtra("Directory", listener.activity.directory);
                listener.activity.setResult(Activity.RESULT_OK, intent);
                listener.activity.finish();
                return false;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return false;
            }
        }
    }

    /**
     * Tapping the checked view again clears the selection and reports -1, while tapping another
     * view moves the check there and reports its position. For example, tapping item 3 reports 3,
     * and tapping it again reports -1. Without single selection, only the position is reported and
     * no checked state changes.
     */
    public static void handleClick(final SingleChoiceAdapter adapter, final SingleChoiceAdapter.ViewHolder viewHolder) {
        if (adapter.singleSelection) {
            if (adapter.selectedView != null) {
                adapter.selectedView.setChecked(false);
            }
            if (adapter.selectedView == viewHolder.view) {
                adapter.selectedView = null;
                adapter.selectedPosition = -1;
            } else {
                adapter.selectedPosition = viewHolder.getAdapterPosition();
                adapter.selectedView = (Checkable) viewHolder.view;
                adapter.selectedView.setChecked(true);
            }
            adapter.onItemSelected(adapter.selectedPosition);
        } else {
            adapter.onItemSelected(viewHolder.getAdapterPosition());
        }
    }
}

/*
 * Shows the six lock-type previews in a RecyclerView, where an item's adapter position is its lock
 * type. onBindViewHolder takes the preview from LOCK_TYPE_PREVIEWS and picks the background by
 * comparing the position with selectedLockType. A click hands the holder's current position to the
 * listener given to the constructor. setSelectedLockType moves the highlight by rebinding only the
 * old and the new item.
 */
package com.solrolio.lockscreen.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.solrolio.lockscreen.R;

/**
 * The lock types 0..5, the position being the type. Each item shows a preview of its type; the
 * selected one has btn_sel behind it, the others btn_normal.
 */
public class LtItemAdapter extends RecyclerView.Adapter<LtItemAdapter.LtItemViewHolder> {

    /**
     * Receives the clicked item view and its position, which is the lock type.
     */
    public interface LtItemViewClickListener {
        void listViewClickListener(View view, int lockType);
    }

    /**
     * The index is the lock type, so lock_type_1 previews type 0. The array's length is also the
     * item count, which keeps positions in 0..5.
     */
    private static final int[] LOCK_TYPE_PREVIEWS = {
            R.drawable.lock_type_1, R.drawable.lock_type_2, R.drawable.lock_type_3,
            R.drawable.lock_type_4, R.drawable.lock_type_5, R.drawable.lock_type_6
    };

    private Context context;
    private LtItemViewClickListener listener;
    private int selectedLockType;

    public LtItemAdapter(Context context, LtItemViewClickListener listener, int selectedLockType) {
        this.context = context;
        this.listener = listener;
        this.selectedLockType = selectedLockType;
    }

    /**
     * Notifies both positions so the old item loses btn_sel and the new one gains it. If they are
     * equal, the same item is simply rebound twice.
     */
    public void setSelectedLockType(int lockType) {
        int previous = selectedLockType;
        selectedLockType = lockType;
        notifyItemChanged(previous);
        notifyItemChanged(lockType);
    }

    @Override
    public LtItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false for attachToRoot lets RecyclerView add the item itself, while parent still
        // supplies the layout params.
        return new LtItemViewHolder(LayoutInflater.from(context).inflate(R.layout.lt_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final LtItemViewHolder holder, int position) {
        holder.image.setImageResource(LOCK_TYPE_PREVIEWS[position]);
        holder.itemView.setBackgroundResource(position == selectedLockType ? R.drawable.btn_sel : R.drawable.btn_normal);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the position from the holder when the click happens, not from the
                // bind-time argument.
                listener.listViewClickListener(v, holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return LOCK_TYPE_PREVIEWS.length;
    }

    static class LtItemViewHolder extends RecyclerView.ViewHolder {
        ImageView image;

        LtItemViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.lt_item_image);
        }
    }
}

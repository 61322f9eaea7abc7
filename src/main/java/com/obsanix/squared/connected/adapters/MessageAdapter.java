/*
 * Binds Messages items from the caller's list to message_thread_row views through ViewHolder,
 * which looks up its four text views once per inflated row. The click listener is set again on
 * each bind with the bound item, so a recycled row always reports the item it currently shows.
 * removeItem changes the same list the caller passed in and animates the removal.
 */
package com.obsanix.squared.connected.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obsanix.squared.connected.R;
import com.obsanix.squared.connected.utils.Messages;

import java.util.List;

/**
 * Message threads: sender, school, last message and the unread count (hidden at 0, or at -1 when
 * it was not counted). A tap hands the row to the listener.
 */
public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(Messages item);
    }

    private final List<Messages> messages;
    private final OnItemClickListener listener;

    public MessageAdapter(List<Messages> messages, OnItemClickListener listener) {
        this.messages = messages;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.message_thread_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Messages item = messages.get(position);
        holder.name.setText(item.getName());
        holder.school.setText(item.getSchool());
        holder.message.setText(item.getMessage());
        // A null count is treated as 0, so the badge is hidden; any positive count shows the badge
        // with that number.
        int unread = item.getUnreadCount() == null ? 0 : item.getUnreadCount();
        holder.unread.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
        holder.unread.setText(String.valueOf(unread));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    public void removeItem(int position) {
        messages.remove(position);
        // notifyItemRemoved instead of a full refresh lets the list animate the removal; the rows
        // after it move up by one position.
        notifyItemRemoved(position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView school;
        final TextView message;
        final TextView unread;

        ViewHolder(View row) {
            super(row);
            name = row.findViewById(R.id.thread_name);
            school = row.findViewById(R.id.thread_school);
            message = row.findViewById(R.id.thread_message);
            unread = row.findViewById(R.id.thread_unread);
        }
    }
}

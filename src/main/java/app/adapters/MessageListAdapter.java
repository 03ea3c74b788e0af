/*
 * Shows message tracks with their formatted timestamp, title and detail text, and tints each row
 * by its done flag. markAllAsRead marks every pending message as done in place, redraws the list
 * and returns the kind values of the messages it changed.
 */
package app.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.data.ServerClient;
import app.data.Track;

import com.renretia.gps.R;

import java.util.ArrayList;

import app.util.StringHelper;

public class MessageListAdapter extends RecyclerView.Adapter {
    public final ArrayList<Track> messages;
    public final Context context;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        MessageViewHolder holder = (MessageViewHolder) viewHolder;
        Track message = messages.get(position);
        holder.dateTime.setText(ServerClient.formatDateTime(message.timestamp));
        holder.title.setText(message.title);
        holder.content.setText(message.detail);

        // Done rows get a white background and pending rows get grey_1; both cases set the colour
        // because holders are recycled.
        if (message.done)
            holder.container.setBackgroundColor(Color.WHITE);
        else
            holder.container.setBackgroundColor(context.getResources().getColor(R.color.grey_1));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = StringHelper.inflate(parent, R.layout.layout_messages_list_item, parent, false);
        return new MessageViewHolder(v);
    }

    public MessageListAdapter(Context context, ArrayList<Track> messages) {
        this.context = context;
        this.messages = messages;
    }

    @Override
    public int getItemCount() {
        return messages != null ? messages.size() : 0;
    }

    /**
     * Messages already done are skipped, so a second call returns an empty list. With pending
     * messages of kind 4, 4 and 7, it returns [4, 4, 7], duplicates kept.
     */
    public ArrayList<Integer> markAllAsRead() {
        ArrayList<Integer> ids = new ArrayList<>();
        for (Track message : messages) {
            if (!message.done) {
                message.done = true;
                ids.add(message.kind);
            }
        }
        // Any row may have changed colour, so the whole list is redrawn instead of single items.
        notifyDataSetChanged();
        return ids;
    }

    public class MessageViewHolder extends RecyclerView.ViewHolder {
        public View container;
        public TextView dateTime, title, content;

        public MessageViewHolder(View view) {
            super(view);
            container = view.findViewById(R.id.smsg_container);
            dateTime = view.findViewById(R.id.smsg_date_time);
            title = view.findViewById(R.id.smsg_title);
            content = view.findViewById(R.id.smsg_content);
        }
    }
}

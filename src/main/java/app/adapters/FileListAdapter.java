/*
 * Lists files with an icon chosen by file-name suffix, the name, the last-modified time formatted
 * by ServerClient, and a readable size. The size is reduced by repeated division by 1024 with
 * rounding, and the number of divisions picks the unit from SIZE_UNITS. getFile lets a click
 * handler map a row position back to its File.
 */
package app.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.RecyclerView;

import app.data.ServerClient;

import com.renretia.gps.R;

import java.io.File;
import java.util.ArrayList;

import app.util.StringHelper;

public class FileListAdapter extends RecyclerView.Adapter {
    /**
     * Index i is the number of times the size was divided by 1024: index 0 labels bytes, index 1
     * kilobytes, and so on.
     */
    public static final String[] SIZE_UNITS = { "B", "KB", "MB", "GB" };

    public final ArrayList<File> files;
    public final Context context;

    @Override
    @SuppressLint("SetTextI18n")
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        FileViewHolder holder = (FileViewHolder) viewHolder;
        File file = files.get(position);
        String name = file.getName();
        int imageId;

        // The suffix checks are case-sensitive, so a name ending in ".PDF" gets the unknown-file
        // icon.
        if (name.endsWith(".pdf"))
            imageId = R.drawable.ic_pdf_32dp;

        else if (name.endsWith(".xlsx") || name.endsWith(".xls"))
            imageId =  R.drawable.ic_excel_32dp;

        else
            imageId = R.drawable.ic_unknown_file_32_dp;

        holder.icon.setImageDrawable(AppCompatResources.getDrawable(context, imageId));

        holder.name.setText(name);
        holder.dateTime.setText(ServerClient.formatDateTime(file.lastModified()));

        // size is max 2GB
        int size = (int) file.length();
        int i;

        // Each pass shifts off ten bits and rounds up when the dropped remainder is over 512. For
        // example, 1600 bytes leaves 576 and shows "2 KB", while 1536 leaves exactly 512 and shows
        // "1 KB". Rounding can lift a value back to 1024, as with 1048575 bytes, and the next pass
        // then turns it into "1 MB".
        for (i = 0; size >= 1024 && i < SIZE_UNITS.length; i++) {
            int lastBits = size & 1023;
            size = size >> 10;

            if (lastBits > 512)
                size++;
        }

        // A negative length produced by the int cast skips the loop and is shown as "0 B".
        if (size < 0)
            size = 0;

        holder.size.setText(size + " " + SIZE_UNITS[i]);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = StringHelper.inflate(parent, R.layout.layout_files_list_item, parent, false);
        return new FileViewHolder(v);
    }

    public FileListAdapter(Context context, ArrayList<File> files) {
        this.context = context;
        this.files = files;
    }

    @Override
    public int getItemCount() {
        return files != null ? files.size() : 0;
    }

    public File getFile(int position) {
        return files.get(position);
    }

    public class FileViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView name, dateTime, size;

        public FileViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.fl_file_icon);
            name = view.findViewById(R.id.fl_file_name);
            dateTime = view.findViewById(R.id.fl_file_date_time);
            size = view.findViewById(R.id.fl_file_size);
        }
    }
}

/*
 * Lists the server's service messages and queues the ids of messages the user reads so they can be
 * reported back. LoadMessagesTask fetches the list on the thread pool once the view is created,
 * builds the adapter off the UI thread and attaches it in onPostExecute. Tapping an unread row
 * marks it read locally and queues its id in pendingReadIds. The read-all menu item and onStop
 * start MarkReadRunnable threads, which send that queue and replace it on success.
 */
package app.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.MessageListAdapter;
import app.assets.RecyclerTouchListener;
import app.data.ServerClient;
import app.data.Track;

import com.google.android.material.snackbar.Snackbar;
import com.renretia.gps.R;
import com.renretia.gps.activities.AlertPopupActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceMessagesFragment extends Fragment
{
    public Context context;
    public MessageListAdapter adapter;
    public RecyclerView messagesList;
    /**
     * Shared with MarkReadRunnable, which reads it from its own thread and swaps in a new list
     * after a successful send; ids stay queued if the send fails.
     */
    public ArrayList<Integer> pendingReadIds = new ArrayList<> ();
    
    @Nullable
    @Override
    public View onCreateView (@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        setHasOptionsMenu (true);
        // Must be set before onViewCreated builds LoadMessagesTask, because that task's dialog is
        // created from it.
        context = getActivity ();
        View view = inflater.inflate (R.layout.fragment_service_messages, container, false);
        messagesList = view.findViewById (R.id.service_msgs_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager (context);
        messagesList.setLayoutManager (layoutManager);
        messagesList.addOnItemTouchListener (new RecyclerTouchListener (context,
                new RecyclerTouchListener.ClickListener ()
                {
                    @Override
                    public void onItemClick (View view, int position)
                    {
                        Track msg = adapter.messages.get (position);
                        // Only the first tap on an unread message queues its id, so repeated taps
                        // on it don't queue it again; read messages still open the popup.
                        if (! msg.done)
                        {
                            adapter.messages.get (position).done = true;
                            adapter.notifyItemChanged (position);
                            // kind holds the message's server id, filled from the id field when
                            // the list loads.
                            pendingReadIds.add (msg.kind);
                        }
                        Intent intent = new Intent (context, AlertPopupActivity.class);
                        intent.putExtra ("alert_title", msg.title);
                        intent.putExtra ("alert_text", msg.detail);
                        intent.putExtra ("timestamp", msg.timestamp);
                        startActivity (intent);
                    }
                    
                    @Override
                    public void onItemLongClick (View view, int position)
                    {}
                }));
        
        return view;
    }
    
    @Override
    public void onViewCreated (@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated (view, savedInstanceState);
        // Runs on the shared pool rather than the default serial executor, so it does not wait
        // behind other AsyncTasks.
        new LoadMessagesTask ().executeOnExecutor (AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
    @Override
    public void onCreateOptionsMenu (@NonNull Menu menu, @NonNull MenuInflater inflater)
    {
        menu.clear ();
        super.onCreateOptionsMenu (menu, inflater);
        inflater.inflate (R.menu.menu_fragment_service_messages, menu);
    }
    
    @Override
    public boolean onOptionsItemSelected (@NonNull MenuItem item)
    {
        if (item.getItemId () == R.id.smsgs_read_all)
        {
            if (adapter != null)
            {
                // The ids returned by markAllAsRead join any already queued before the send
                // starts.
                pendingReadIds.addAll (adapter.markAllAsRead ());
                new Thread (new MarkReadRunnable (this)).start ();
            }
            return true;
        }
        return super.onOptionsItemSelected (item);
    }
    
    @Override
    public void onStop ()
    {
        super.onStop ();
        // Leaving the screen sends whatever was tapped since the last send; with an empty queue
        // the runnable returns at once.
        new Thread (new MarkReadRunnable (this)).start ();
    }
    
    public class LoadMessagesTask extends AsyncTask<Void, Void, String>
    {
        public final ProgressDialog progressDialog;
        
        public LoadMessagesTask ()
        {
            // Built in the constructor, which runs on the UI thread from onViewCreated, using the
            // activity context; onPreExecute shows it before the request starts.
            progressDialog = new ProgressDialog (context);
        }
        
        @Override
        protected void onPreExecute ()
        {
            progressDialog.setMessage ("Processing");
            progressDialog.show ();
        }
        
        @Override
        protected String doInBackground (Void... voids)
        {
            // Defaults to an error so that exceptions while reading the raw response still end in
            // the error branch below.
            JSONObject responseJson = new JSONObject ();
            try
            {
                responseJson.put ("error", true);
                responseJson.put ("error_msg", "Unknown Error");
            }
            catch (JSONException e)
            {
                e.printStackTrace ();
            }
            String errorMessage = null;
            
            // Sends no parameters, so the whole message list is requested.
            JSONObject rawServerResponse = ServerClient.sendRequest (context, "https://tracker-service.example", "/json/service-messages/", "GET", null);
            try
            {
                // Only a 200 reply with a JSON content type replaces the default; otherwise
                // error_msg explains the failure, for example the server's own body for a 404.
                if (rawServerResponse.getInt ("response_code") == 200)
                {
                    if (rawServerResponse.getString ("content_type").contains ("json"))
                    {
                        responseJson = new JSONObject (rawServerResponse.getString ("response"));
                    }
                    else
                    {
                        responseJson.put ("error_msg", "Invalid response type");
                    }
                }
                else
                {
                    responseJson.put ("error_msg", rawServerResponse.getString ("response"));
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace ();
            }
            if (! responseJson.optBoolean ("error"))
            {
                JSONArray dataJsonArray = responseJson.optJSONArray ("data");
                // An empty or missing data array is reported as "No data", and the list keeps
                // whatever adapter it already had.
                if (dataJsonArray == null || dataJsonArray.length () == 0)
                {
                    errorMessage = "No data";
                }
                else
                {
                    ArrayList<Track> messages = new ArrayList<> (dataJsonArray.length ());
                    for (int idx = 0; idx < dataJsonArray.length (); idx++)
                    {
                        JSONObject dataObj = dataJsonArray.optJSONObject (idx);
                        // Entries that are not objects are skipped, so the list can be shorter
                        // than the array.
                        if (dataObj != null)
                        {
                            Track message = new Track ();
                            message.kind = dataObj.optInt ("id");
                            message.title = dataObj.optString ("title");
                            message.detail = dataObj.optString ("content");
                            message.timestamp = dataObj.optLong ("timestamp");
                            message.done = dataObj.optBoolean ("read");
                            messages.add (message);
                        }
                    }
                    // Assigned on the background thread and attached to the list only in
                    // onPostExecute, on the UI thread.
                    adapter = new MessageListAdapter (context, messages);
                }
            }
            else
            {
                errorMessage = "Error! " + responseJson.optString ("error_msg");
            }
            // null tells onPostExecute the load succeeded; any text is shown in a snackbar.
            return errorMessage;
        }
        
        @Override
        protected void onPostExecute (String errorMsg)
        {
            // A rotation takes the dialog's window away with the old activity, and another section
            // opened meanwhile takes the list's place: neither is touched then.
            if (! ((Activity) context).isDestroyed ()) progressDialog.dismiss ();
            if (getView () == null) return;
            if (errorMsg != null)
            {
                Snackbar.make (messagesList, errorMsg, Snackbar.LENGTH_LONG).show ();
            }
            else
            {
                messagesList.setAdapter (adapter);
            }
        }
    }
}

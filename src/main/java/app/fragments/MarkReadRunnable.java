/*
 * Sends the ids of service messages the user has read to the server in one request and, on
 * success, lowers the shared unread counter and empties the fragment's queue. It runs on a plain
 * background thread started by ServiceMessagesFragment, and it reads and replaces that fragment's
 * pendingReadIds field directly.
 */
package app.fragments;

import android.content.Context;
import android.util.Pair;

import app.data.AssetRegistry;
import app.data.ServerClient;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MarkReadRunnable implements Runnable
{
    public final ServiceMessagesFragment fragment;
    
    public MarkReadRunnable (ServiceMessagesFragment fragment)
    {this.fragment = fragment;}
    
    @Override
    public void run ()
    {
        ArrayList<Integer> readMsgs = fragment.pendingReadIds;
        // With nothing queued no request is made, so calls from onStop with an empty list cost
        // nothing.
        if (readMsgs == null || readMsgs.size () <= 0)
        {
            return;
        }
        
        Context context = fragment.context;
        ArrayList<Integer> messages = fragment.pendingReadIds;
        // Starts as an error so that a skipped or failed request leaves the counter and the queue
        // untouched.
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
        
        if (messages != null && messages.size () != 0)
        {
            ArrayList<Pair> pairs = new ArrayList<> ();
            // Joins the ids into a bracketed list, sent as the msgs parameter; for example, ids 4,
            // 9 and 12 become "[4,9,12]".
            StringBuilder ids = new StringBuilder ("[");
            for (int i = 0; i < messages.size (); i++)
            {
                if (i > 0)
                {
                    ids.append (",");
                }
                ids.append (messages.get (i));
            }
            ids.append ("]");
            pairs.add (new Pair ("msgs", ids.toString ()));
            
            JSONObject rawServerResponse = ServerClient.sendRequest (context, "https://tracker-service.example",
                    "/json/service-messages/mark-read/", "GET", pairs);
            try
            {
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
        }
        
        // optBoolean yields false when the server's JSON has no error key, so such a reply also
        // counts as success.
        if (! responseJson.optBoolean ("error"))
        {
            AssetRegistry.getInstance ().unreadMessages -= fragment.pendingReadIds.size ();
            fragment.pendingReadIds = new ArrayList<> ();
        }
    }
}

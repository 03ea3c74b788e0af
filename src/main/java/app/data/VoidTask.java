/*
 * An AsyncTask with no parameters, progress or result whose background step always throws
 * AbstractMethodError.
 */
package app.data;

import android.os.AsyncTask;

public final class VoidTask extends AsyncTask<Void, Void, Void> {
    @Override
    protected Void doInBackground(Void... params) {
        throw new AbstractMethodError();
    }
}

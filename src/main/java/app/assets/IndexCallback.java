/*
 * Callback interface that reports one selected integer index to a listener.
 */
package app.assets;

public interface IndexCallback {
    public void onIndexSelected(int index);
}

/*
 * Callback a browse task uses to report that its ticket has finished.
 */
package com.torletro.spark.powercinema.kernel;

public interface IOnBrowseTerminated {
    void onBrowseTerminated(String ticket);
}

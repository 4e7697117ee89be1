/*
 * Shorthand base class for AsyncTask subclasses whose parameters, progress and result are all
 * Void.
 */
package com.vellemex.ghostapp.common;

import android.os.AsyncTask;

public abstract class AsyncTaskVoid extends AsyncTask<Void, Void, Void> {
}

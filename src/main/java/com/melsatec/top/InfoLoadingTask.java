package com.melsatec.top;

import android.os.AsyncTask;

/**
 * A task that reads what the Track info dialog shows about one track; the screens hold it to cancel it.
 */
abstract class InfoLoadingTask<P, R> extends AsyncTask<P, Void, R> {
}

package com.melsatec.top;

import android.os.AsyncTask;

// SKELETON: filled in by issue 6
abstract class InfoLoadingTask<P, R> extends AsyncTask<P, Void, R> {
}

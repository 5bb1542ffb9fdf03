package com.pelvolio.KobaLaDCellophane;

import android.os.AsyncTask;

// TODO(track info helper)
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}

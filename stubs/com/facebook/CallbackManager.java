// Stand-in for the Facebook SDK's CallbackManager: hands a screen's activity result to its callback.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.util.SparseArray;

public class CallbackManager {

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    /** Turns a screen's successful result into what its callback gets. */
    public interface Success<RESULT> {
        RESULT from(Intent data);
    }

    private final SparseArray<Entry<?>> mEntries = new SparseArray<>();

    /** Registers (or replaces) the callback for the screen started with this request code. */
    public <RESULT> void register(int requestCode, FacebookCallback<RESULT> callback, Success<RESULT> success) {
        mEntries.put(requestCode, new Entry<>(callback, success));
    }

    /** Returns false when no callback waits for this request code. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Entry<?> entry = mEntries.get(requestCode);
        if (entry != null) {
            entry.dispatch(resultCode, data);
        }
        return entry != null;
    }

    private static class Entry<RESULT> {
        final FacebookCallback<RESULT> mCallback;
        final Success<RESULT> mSuccess;

        Entry(FacebookCallback<RESULT> callback, Success<RESULT> success) {
            mCallback = callback;
            mSuccess = success;
        }

        void dispatch(int resultCode, Intent data) {
            String error = data == null ? null : data.getStringExtra(FacebookActivity.EXTRA_ERROR);
            if (error != null) {
                mCallback.onError(new FacebookException(error));
            } else if (resultCode != Activity.RESULT_OK) {
                mCallback.onCancel();
            } else {
                mCallback.onSuccess(mSuccess.from(data));
            }
        }
    }
}

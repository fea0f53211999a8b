/*
 * Gson adapter that writes a LongSparseArray as a JSON object whose names are the decimal keys,
 * and parses those names back into longs on read. For example, keys 5 and 12 are written as
 * {"5":…,"12":…}. Each value goes through a separate plain Gson with the element class T.
 */
package org.cocos2dx.cpp.notifications;

import android.support.v4.util.LongSparseArray;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Writes a LongSparseArray as a JSON object whose names are the keys, and reads it back, so the
 * keys are kept.
 */
public class SparseArrayTypeAdapter<T> extends TypeAdapter<LongSparseArray<T>> {

    /**
     * A default Gson, so values use its plain reflective mapping.
     */
    private final Gson mGson = new Gson();
    private final Class<T> mClassOfT;

    public SparseArrayTypeAdapter(Class<T> classOfT) {
        mClassOfT = classOfT;
    }

    @Override
    public void write(JsonWriter out, LongSparseArray<T> array) throws IOException {
        if (array == null) {
            out.nullValue();
            return;
        }
        out.beginObject();
        for (int i = 0; i < array.size(); i++) {
            // keyAt walks the keys in ascending order, so the names come out sorted.
            out.name(Long.toString(array.keyAt(i)));
            mGson.toJson(array.valueAt(i), mClassOfT, out);
        }
        out.endObject();
    }

    @Override
    public LongSparseArray<T> read(JsonReader in) throws IOException {
        LongSparseArray<T> array = new LongSparseArray<T>();
        in.beginObject();
        while (in.hasNext()) {
            // A name that is not a decimal long makes parseLong throw NumberFormatException.
            long key = Long.parseLong(in.nextName());
            T value = mGson.fromJson(in, mClassOfT);
            // If a key repeats, put keeps the last value read.
            array.put(key, value);
        }
        in.endObject();
        return array;
    }
}

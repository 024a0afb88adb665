package app.gson.converter;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.Reader;
import java.nio.charset.Charset;

import kotlin.text.Charsets;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import okio.BufferedSource;

import retrofit2.Converter;

/**
 * Reads exactly one JSON value from a response body and always closes the body afterwards.
 */
public final class GsonResponseBodyConverter<T> implements Converter {
    public final Gson gson;
    public final TypeAdapter<T> adapter;

    public GsonResponseBodyConverter(Gson gson, TypeAdapter<T> adapter) {
        this.gson = gson;
        this.adapter = adapter;
    }

    @Override
    public Object convert(Object value) {
        ResponseBody responseBody = (ResponseBody) value;
        Gson gson = this.gson;
        // Cached character stream of the body
        Reader reader = responseBody.g;
        // The reader is stored on the body, so a later call reuses it instead of opening the
        // source again.
        if (reader == null) {
            BufferedSource source = responseBody.h();
            MediaType contentType = responseBody.e();
            Charset charset;
            // The fallback charset applies both when the content type is absent and when it names
            // no charset.
            if (contentType == null || (charset = contentType.charset(Charsets.a)) == null) {
                charset = Charsets.a;
            }
            reader = new ResponseBody.BomAwareReader(source, charset);
            responseBody.g = reader;
        }
        JsonReader jsonReader = new JsonReader(reader);
        jsonReader.h = gson.i;
        try {
            T result = adapter.read(jsonReader);
            // Trailing content after the first value is rejected rather than silently ignored.
            if (jsonReader.d0() != JsonToken.END_DOCUMENT) {
                throw new JsonIOException("JSON document was not fully consumed.");
            }
            return result;
        } finally {
            responseBody.close();
        }
    }
}

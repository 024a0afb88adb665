package app.gson.converter;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonWriter;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

import okhttp3.MediaType;

import okio.Buffer;

import r.g0;

import retrofit2.Converter;

import s.f_2;

/**
 * Serializes one value through the given adapter into a JSON request body held fully in memory.
 */
public final class GsonRequestBodyConverter<T> implements Converter {
    public static final MediaType MEDIA_TYPE = MediaType.Companion.a("application/json; charset=UTF-8");
    public static final Charset UTF_8 = Charset.forName("UTF-8");
    public final Gson gson;
    public final TypeAdapter<T> adapter;

    public GsonRequestBodyConverter(Gson gson, TypeAdapter<T> adapter) {
        this.gson = gson;
        this.adapter = adapter;
    }

    @Override
    public Object convert(Object value) {
        try {
            Buffer buffer = new Buffer();
            Writer writer = new OutputStreamWriter(new f_2(buffer), UTF_8);
            Gson gson = this.gson;
            // Non-executable JSON prefix
            if (gson.g) {
                // This is written to the raw writer before the JsonWriter exists, so it is emitted
                // verbatim and is not part of the JSON document.
                writer.write(")]}'\n");
            }
            JsonWriter jsonWriter = new JsonWriter(writer);
            // Pretty printing: indent and separator
            if (gson.h_2) {
                jsonWriter.j = "  ";
                jsonWriter.k = ": ";
            }
            jsonWriter.n = gson.f_3;
            adapter.write(jsonWriter, (T) value);
            // Closing also closes the underlying writer, which flushes the encoded bytes into the
            // buffer. The buffer must not be read before this.
            jsonWriter.close();
            return new g0(buffer.M(), MEDIA_TYPE);
        } catch (Throwable thrown) {
            // Checked exceptions such as I/O errors pass through unchanged rather than wrapped.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}

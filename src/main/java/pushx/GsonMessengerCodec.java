/*
 * Extends the default messenger codec with a Gson fallback. encode and decode first ask the
 * parent, and only when it returns null is the value written as a JSON string or parsed from one.
 * Both writing helpers give a Gson JsonWriter Gson's own HTML-escaping and null-serialization
 * settings, force lenient mode while writing, and restore the old flags afterwards. Parsing uses
 * Gson's leniency and rejects text that has content after the first value.
 */
package pushx;

import com.qihoo.messenger.internal.DefaultMessengerCodec;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Type;

public final class GsonMessengerCodec extends DefaultMessengerCodec {
	/**
	 * May be null, and then both fallbacks are skipped and null is returned.
	 */
	private final Gson gson;

	public GsonMessengerCodec(final Gson gson) {
		this.gson = gson;
	}

	@Override
	public final Object encode(final Object arg) {
		final Object result = super.encode(arg);
		if (result != null) {
			return result;
		}

		// A null parent result for a non-null argument becomes JSON text. For example, an object
		// with an int field n = 1 encodes as {"n":1} under default Gson settings.
		return arg != null && gson != null ? toJson(arg) : null;
	}

	@Override
	public final <T> T decode(final Object arg, final Class<T> classOfT) {
		final T result = super.decode(arg, classOfT);
		if (result != null) {
			return result;
		}

		// Any non-null argument is parsed from its String.valueOf text, so a non-string argument
		// is read as its toString output.
		return arg != null && gson != null ? fromJson(String.valueOf(arg), classOfT) : null;
	}

	private final String toJson(final Object src) {
		if (src == null) {
			return toJson(JsonNull.INSTANCE);
		}

		return toJson(src, src.getClass());
	}

	private final String toJson(final JsonNull jsonElement) {
		final StringWriter writer = new StringWriter();
		try {
			final JsonWriter jsonWriter = gson.newJsonWriter(writer);

			// The saved flags are put back in the finally block, even when writing throws.
			final boolean oldLenient = jsonWriter.lenient;
			jsonWriter.lenient = true;
			final boolean oldHtmlSafe = jsonWriter.htmlSafe;
			jsonWriter.htmlSafe = gson.htmlSafe;
			final boolean oldSerializeNulls = jsonWriter.serializeNulls;
			jsonWriter.serializeNulls = gson.serializeNulls;
			try {
				Streams.write(jsonElement, jsonWriter);
			} catch (final IOException e) {
				throw new JsonIOException(e);
			} catch (final AssertionError e) {
				// An AssertionError is rethrown with a prefixed message and keeps the original
				// error as its cause.
				throw new AssertionError("AssertionError (GSON 2.8.5): " + e.getMessage(), e);
			} finally {
				jsonWriter.lenient = oldLenient;
				jsonWriter.htmlSafe = oldHtmlSafe;
				jsonWriter.serializeNulls = oldSerializeNulls;
			}
		} catch (final IOException e) {
			throw new JsonIOException(e);
		}
		return writer.toString();
	}

	private final String toJson(final Object src, final Type typeOfSrc) {
		final StringWriter writer = new StringWriter();
		toJson(src, typeOfSrc, writer);
		return writer.toString();
	}

	private final void toJson(final Object src, final Type typeOfSrc, final Writer writer) {
		try {
			final JsonWriter jsonWriter = gson.newJsonWriter(writer);
			// The adapter is chosen from the type passed in. When called through toJson(Object),
			// that is the runtime class, so a subclass is written by its own adapter.
			final TypeAdapter typeAdapter = gson.getAdapter(TypeToken.get(typeOfSrc));

			final boolean oldLenient = jsonWriter.lenient;
			jsonWriter.lenient = true;
			final boolean oldHtmlSafe = jsonWriter.htmlSafe;
			jsonWriter.htmlSafe = gson.htmlSafe;
			final boolean oldSerializeNulls = jsonWriter.serializeNulls;
			jsonWriter.serializeNulls = gson.serializeNulls;
			try {
				typeAdapter.write(jsonWriter, src);
			} catch (final IOException e) {
				throw new JsonIOException(e);
			} catch (final AssertionError e) {
				// An AssertionError is rethrown with the same prefix and keeps the original error
				// as its cause.
				throw new AssertionError("AssertionError (GSON 2.8.5): " + e.getMessage(), e);
			} finally {
				jsonWriter.lenient = oldLenient;
				jsonWriter.htmlSafe = oldHtmlSafe;
				jsonWriter.serializeNulls = oldSerializeNulls;
			}
		} catch (final IOException e) {
			throw new JsonIOException(e);
		}
    }

	private <T> T fromJson(final String json, final Class<T> classOfT) {
		Object object = null;
		if (json != null) {
			final JsonReader jsonReader = new JsonReader(new StringReader(json));
			jsonReader.lenient = gson.lenient;
			object = gson.fromJson(jsonReader, classOfT);
			// Throws if anything but whitespace follows the first JSON value, so the text "1 2"
			// fails instead of yielding 1.
			Gson.assertFullConsumption(object, jsonReader);
		}
		// Wrapping maps a primitive class such as int.class to Integer so that the cast succeeds,
		// and a null result stays null.
		return Primitives.wrap(classOfT).cast(object);
	}
}

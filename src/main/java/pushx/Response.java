/*
 * Parcelable result of a dispatched request: a status code, an error message and a data map,
 * created through ResponseBuilder. writeToParcel and the Parcel constructor use the same order,
 * code, error, data.
 */
package pushx;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

public final class Response implements Parcelable {

    public final int code;

    private final String error;

    public final Map data;

    private Response(int code, String error, Map data) {
        this.code = code;
        // A null error becomes an empty string, so built responses carry a string.
        this.error = error == null? "" : error;
        this.data = data;
    }

    //Parcelable
    Response(Parcel in) {
        this.code = in.readInt();
        this.error = in.readString();
        // The map is rebuilt as a HashMap with this class's loader, so its values must be loadable
        // by it.
        this.data = in.readHashMap(getClass().getClassLoader());
    }

    public static final Creator<Response> CREATOR = new Creator<Response>() {
        @Override
        public Response createFromParcel(Parcel in) {
            return new Response(in);
        }

        @Override
        public Response[] newArray(int size) {
            return new Response[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public final String toString() {
        return "Response{" +
                "code=" + code +
                ", error='" + error + '\'' +
                ", data=" + data +
                '}';
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(code);
        dest.writeString(error);
        dest.writeMap(data);
    }

    public final static class ResponseBuilder {
        public int code;

        public String error;

        public Map data;

        /**
         * Fields left unset give code 0 and null data.
         */
        public final Response build() {
            return new Response(code, error, data);
        }
    }


}

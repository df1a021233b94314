/*
 * Parcelable call message carrying module id, method name, signature and arguments across a
 * binder. writeToParcel and the Parcel constructor must keep the same order, module, method,
 * signature, args, or values land in the wrong fields.
 */
package pushx;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public final class Request implements Parcelable {

    //Parcelable
    private Request(Parcel in) {
        this.module = in.readString();
        this.method = in.readString();
        this.signature = in.readString();
        // Array elements are rebuilt with this class's loader, so custom Parcelable arguments must
        // be loadable by it.
        this.args = in.readArray(getClass().getClassLoader());
    }

    public static final Creator<Request> CREATOR = new Creator<Request>() {
        @Override
        public Request createFromParcel(Parcel in) {
            return new Request(in);
        }

        @Override
        public Request[] newArray(int size) {
            return new Request[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public final String module;

    public final String method;

    public final String signature;

    public final Object[] args;

    public Request(String module, String method, Object[] args, String signature) {
        this.module = module;
        this.method = method;
        // A null args becomes one shared empty array, so receivers can read args.length without a
        // null check.
        this.args = args == null? EMPTY_ARGS : args;
        this.signature = signature;
    }

    @Override
    public final String toString() {
        return "Request{" +
                "module='" + module + '\'' +
                ", method='" + method + '\'' +
                ", signature='" + signature + '\'' +
                ", args=" + Arrays.toString(args) +
                '}';
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeString(module);
        dest.writeString(method);
        dest.writeString(signature);
        dest.writeArray(args);
    }

    public final static class RequestBuilder {
        public String module;

        public String method;

        public String signature;

        public Object[] args;

        /**
         * Private, so builders come only from Request.builder().
         */
        private RequestBuilder() {
        }

    }

    public static RequestBuilder builder() {
        return new RequestBuilder();
    }

    private static final Object[] EMPTY_ARGS = new Object[0];

}

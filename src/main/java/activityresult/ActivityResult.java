/*
 * Holds an activity result code and an optional Intent, and lets them travel through a Parcel.
 * writeToParcel writes the code, then a 0/1 presence flag, then the Intent only when one is
 * present. The Parcel constructor, reached through CREATOR, reads them back in that same order.
 * toString shows the code through the shared formatter instance.
 */
package activityresult;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A simple data-class representing an Activity result with a Parcelable Intent attached.
 *
 * @property resultCode an int representing the Activity result
 * @property data The Intent attached to the result
 */
public final class ActivityResult implements Parcelable {
    private final int resultCode;
    private final Intent data;

    public ActivityResult(int resultCode, Intent data) {
        this.resultCode = resultCode;
        this.data = data;
    }

    public Intent getData() {
        return this.data;
    }

    public int getResultCode() {
        return this.resultCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "ActivityResult{resultCode=" + companion.formatResultCode(this.resultCode) + ", data=" + this.data + "}";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.resultCode);
        // A presence flag goes before the Intent so a null Intent can round-trip: 0 means nothing
        // follows, and 1 means the Intent's own parcel data follows.
        dest.writeInt(this.data == null ? 0 : 1);
        if (this.data != null) {
            this.data.writeToParcel(dest, flags);
        }
    }

    public static final Parcelable.Creator<ActivityResult> CREATOR = new Parcelable.Creator<ActivityResult>() {
        @Override
        public ActivityResult createFromParcel(Parcel parcel) {
            return new ActivityResult(parcel);
        }

        @Override
        public ActivityResult[] newArray(int size) {
            return new ActivityResult[size];
        }
    };
    public static final ResultCodeFormatter companion = new ResultCodeFormatter();

    public ActivityResult(Parcel parcel) {
        // Java evaluates arguments left to right, so the result code is read before the presence
        // flag, which matches the write order. Swapping the two reads would mix up the code and
        // the flag.
        this(parcel.readInt(), parcel.readInt() == 0 ? null : Intent.CREATOR.createFromParcel(parcel));
    }

    public static final class ResultCodeFormatter {
        private ResultCodeFormatter() {
        }

        /**
         * Maps the two standard Activity codes to their constant names, so -1 prints as RESULT_OK
         * and 0 as RESULT_CANCELED.
         */
        public final String formatResultCode(int resultCode) {
            if (resultCode == Activity.RESULT_CANCELED) {
                return "RESULT_CANCELED";
            }
            if (resultCode == Activity.RESULT_OK) {
                return "RESULT_OK";
            }
            // Any other code prints as its number.
            return String.valueOf(resultCode);
        }
    }
}

/*
 * Holds an immutable parcelable record of a named rollout: a name, version, timestamp and
 * fully-rolled-out flag. Equality, hashing and toString all use getEffectiveVersion, which prefers
 * the timestamp and falls back to the version only when the timestamp is -1. Two records with the
 * same name, effective version and flag are therefore equal even if their raw versions differ.
 * writeToParcel writes four numbered fields inside an object header, and field 3 carries the
 * effective version rather than the raw timestamp.
 */
package app.dialog2;

import android.os.Parcel;
import android.os.Parcelable;

import creators.ParcelCreatorFactory;

import core.AppHelper;

import checks.Preconditions;

import parcel.AbstractSafeParcelable;

import util.ObjectDescriber;

import java.util.Arrays;

public final class RolloutRecord extends AbstractSafeParcelable {
    public static final Parcelable.Creator<RolloutRecord> CREATOR = new ParcelCreatorFactory(22);
    public final String name;
    public final boolean fullyRolledOut;
    public final int version;
    public final long timestamp;

    public RolloutRecord(String name) {
        // Defaults are version -1, timestamp 1 and not rolled out; since 1 is not -1, the
        // effective version is 1.
        this(name, -1, 1, false);
    }

    public RolloutRecord(String name, int version, long timestamp, boolean fullyRolledOut) {
        this.name = name;
        this.version = version;
        this.timestamp = timestamp;
        this.fullyRolledOut = fullyRolledOut;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof RolloutRecord) {
            RolloutRecord vb = (RolloutRecord) obj;
            return Preconditions.equal(this.name, vb.name) && this.getEffectiveVersion() == vb.getEffectiveVersion() && this.fullyRolledOut == vb.fullyRolledOut;
        }
        return false;
    }

    public final long getEffectiveVersion() {
        long timestamp = this.timestamp;
        // For example, version 5 with timestamp -1 gives 5, while version 5 with timestamp 1 gives
        // 1.
        return timestamp == -1 ? this.version : timestamp;
    }

    @Override
    public final int hashCode() {
        long current = getEffectiveVersion();
        // Hashes the same three values that equals compares, with the long and boolean boxed, so
        // equal records hash alike.
        return Arrays.hashCode(new Object[]{this.name, current, this.fullyRolledOut});
    }

    @Override
    public final String toString() {
        ObjectDescriber describer = new ObjectDescriber(this);
        describer.add(this.name, "name");
        describer.add(this.getEffectiveVersion(), "version");
        describer.add(this.fullyRolledOut, "is_fully_rolled_out");
        return describer.toString();
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int begin = AppHelper.beginObjectHeader(parcel, 20293);
        AppHelper.writeString(parcel, 1, this.name);
        // Each fixed-size field gets a header with its field number and the byte size of the value
        // that follows: 4 for the int here, 8 for the long below.
        AppHelper.writeHeader(parcel, 2, 4);
        parcel.writeInt(this.version);
        long effVersion = this.getEffectiveVersion();
        AppHelper.writeHeader(parcel, 3, 8);
        // A reader of field 3 gets the effective version, not the stored timestamp.
        parcel.writeLong(effVersion);
        AppHelper.writeHeader(parcel, 4, 4);
        parcel.writeInt(this.fullyRolledOut ? 1 : 0);
        // Closes the object header using the position returned when it was begun.
        AppHelper.finishObjectHeader(parcel, begin);
    }
}

/*
 * Holds one chat message and lets Android pass it between components as a Parcelable. Identity
 * rests on a random UUID made in the public constructor and carried through writeToParcel and the
 * private Parcel constructor. As a result, equals and hashCode match a record with its parcelled
 * copy, even when the copy's other fields have since changed. writeToParcel and the Parcel
 * constructor must handle the fields in the same order.
 */
package com.tortatix.sdk.core.cs.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

/**
 * One chat message, sent by the player (outbound) or received from the agent.
 */
public final class Record implements Parcelable {

    public enum State {
        received, sendOk, sendFailed
    }

    /** Made once per record and kept through parcels, so that a copy equals its original. */
    private String uid;
    private String serviceId;
    private String roleId;
    private boolean outbound;
    private String date;
    private String time;
    private String content;
    private int type;
    private State state;
    private boolean saved;

    public Record() {
        uid = UUID.randomUUID().toString();
    }

    /**
     * This reads the fields in exactly the order that writeToParcel writes them; one mismatch
     * would shift every later value into the wrong field.
     */
    private Record(Parcel in) {
        uid = in.readString();
        serviceId = in.readString();
        roleId = in.readString();
        // Booleans travel as ints, written as 1 or 0, and any non-zero int reads back as true.
        outbound = in.readInt() != 0;
        date = in.readString();
        time = in.readString();
        content = in.readString();
        type = in.readInt();
        String stateName = in.readString();
        // A null state is written as a null string and read back as null. Otherwise valueOf maps
        // the name back to its constant and throws if the name is not received, sendOk or
        // sendFailed.
        state = stateName == null ? null : State.valueOf(stateName);
        saved = in.readInt() != 0;
    }

    /**
     * Android uses CREATOR to rebuild records from a parcel, and newArray to make typed arrays of
     * them.
     */
    public static final Creator<Record> CREATOR = new Creator<Record>() {
        @Override
        public Record createFromParcel(Parcel in) {
            return new Record(in);
        }

        @Override
        public Record[] newArray(int size) {
            return new Record[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uid);
        dest.writeString(serviceId);
        dest.writeString(roleId);
        dest.writeInt(outbound ? 1 : 0);
        dest.writeString(date);
        dest.writeString(time);
        dest.writeString(content);
        dest.writeInt(type);
        dest.writeString(state == null ? null : state.name());
        dest.writeInt(saved ? 1 : 0);
    }

    @Override
    public boolean equals(Object o) {
        // Records are equal only when they share a uid, whatever their content or state; null
        // never matches, because instanceof is false for it.
        return o instanceof Record && uid.equals(((Record) o).uid);
    }

    @Override
    public int hashCode() {
        // This hashes the same uid that equals compares, so hash sets and maps stay consistent
        // with equality.
        return uid.hashCode();
    }

    /** Called once the record is stored. */
    public void onSaved() {
        // Within this class, saved is set only here and by the Parcel constructor;
        // RecordDao.saveRecord does not write it to the table.
        saved = true;
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public boolean isOutbound() {
        return outbound;
    }

    public void setOutbound(boolean outbound) {
        this.outbound = outbound;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }
}

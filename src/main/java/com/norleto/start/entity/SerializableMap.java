package com.norleto.start.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A string map handed to AddNewContactActivity in an intent ("map").
 */
public class SerializableMap implements Parcelable, Serializable {

	private HashMap<String, String> map;

	public SerializableMap() {
	}

	public HashMap<String, String> getMap() {
		return map;
	}

	public void setMap(HashMap<String, String> map) {
		this.map = map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(map);
	}

	public static final Creator<SerializableMap> CREATOR = new Creator<SerializableMap>() {
		@SuppressWarnings("unchecked")
		@Override
		public SerializableMap createFromParcel(Parcel source) {
			SerializableMap m = new SerializableMap();
			m.setMap((HashMap<String, String>) source.readSerializable());
			return m;
		}

		@Override
		public SerializableMap[] newArray(int size) {
			return new SerializableMap[size];
		}
	};
}

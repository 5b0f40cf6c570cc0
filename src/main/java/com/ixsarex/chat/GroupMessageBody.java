/*
 * Parcelable group message body holding a group type, numeric group id, sender, recipient and
 * content. writeToParcel and the private Parcel constructor handle the fields in the same order,
 * which must stay aligned.
 */
package com.ixsarex.chat;

import android.os.Parcel;
import android.os.Parcelable;

public class GroupMessageBody extends MessageBody{
	public int grouptype;
	public Long groupId;
	public String from;
	public String to = "";
	public String content = "";
	public GroupMessageBody(int grouptype,Long groupId,String from,String to,String content) {
		this.grouptype = grouptype;
		this.groupId = groupId;
		this.from =from;
		this.to=to;
		this.content=content;
	}
	

	/**
	 * Reads fields in exactly the order writeToParcel writes them: an int, a long, then three
	 * strings.
	 */
	private GroupMessageBody(Parcel in) {
		grouptype = in.readInt();
		groupId = in.readLong();
		from = in.readString();
		to = in.readString();
		content = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(grouptype);
		dest.writeLong(groupId);
		dest.writeString(from);
		dest.writeString(to);
		dest.writeString(content);
	}
	
	
	/**
	 * Android rebuilds instances from a parcel through this CREATOR field.
	 */
	public static final Parcelable.Creator<GroupMessageBody> CREATOR = new Parcelable.Creator<GroupMessageBody>() {
		
		@Override
		public GroupMessageBody[] newArray(int size) {
			return new GroupMessageBody[size];
		}
		
		@Override
		public GroupMessageBody createFromParcel(Parcel source) {
			return new GroupMessageBody(source);
		}
	};

}

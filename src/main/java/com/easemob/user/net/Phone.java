package com.easemob.user.net;

public class Phone {

	public String type;
	public String phoneno;

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// a null or empty type adds 0, like a null phoneno.
		result = prime * result + ((type == null || type.equals(""))?0:type.hashCode());
		result = prime * result + ((phoneno == null) ? 0 : phoneno.hashCode());
		return result;
	}

}

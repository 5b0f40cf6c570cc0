/*
 * Stand-in for the usergrid client's ResponseResult: this app's login answer (result code, access
 * token, HLR auth result, VoIP account), bound from JSON by field name.
 */
package org.usergrid.java.client.response;

import com.ixsarex.crm.authcenter.service.model.AuthResult;

public class ResponseResult {
	private int result;
	private String access_token;
	private AuthResult authResult;
	private AppUser voipAccount;

	public int getResult() {
		return result;
	}

	public String getAccess_token() {
		return access_token;
	}

	public AuthResult getAuthResult() {
		return authResult;
	}

	public AppUser getVoipAccount() {
		return voipAccount;
	}
}

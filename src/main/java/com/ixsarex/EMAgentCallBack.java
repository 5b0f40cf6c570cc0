/*
 * Single-method callback that hands its implementer a String array result.
 */
package com.ixsarex;

public interface EMAgentCallBack {
	
	public void AgentCallBack(String[] result);

}

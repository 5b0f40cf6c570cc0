/*
 * Groups up to three views of one person: a chat-service contact, a Facebook contact and an
 * address-book contact. Each starts null and is set on its own, and nothing checks that the three
 * describe the same person.
 */
package com.easemob.user;

public class Contact 
{
	private CMTContact_C cmtcontact;

	private CMTContact_F fbcontact;

	private CMTContact_S contact;
	
	public CMTContact_C getCamtalk() 
	{
		return cmtcontact;
	}

	public void setCamtalk(CMTContact_C camtalk) 
	{
		this.cmtcontact = camtalk;
	}

	public CMTContact_F getFacebook() 
	{
		return fbcontact;
	}

	public void setFacebook(CMTContact_F facebook) 
	{
		this.fbcontact = facebook;
	}

	public CMTContact_S getContact() 
	{
		return contact;
	}

	public void setContact(CMTContact_S contact) 
	{
		this.contact = contact;
	}
}

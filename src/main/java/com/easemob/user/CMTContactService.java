/*
 * Turns each contact-related request into a Resource job and queues it on the shared
 * ThreadPoolManager. Each do method creates a fresh Resource and fills in what its request needs:
 * request properties, params, a document, a URL or a data adapter. It then ends in addTask, which
 * stamps the numeric resource type before queueing. The methods return void right after queueing
 * and do not wait for the work. getInstance creates the single service object on first use.
 */
package com.easemob.user;

import android.util.Log;

import com.easemob.user.service.Resource;
import com.easemob.user.service.ThreadPoolManager;

import java.util.List;
import java.util.Map;

import org.usergrid.java.client.utils.UrlUtils;

public class CMTContactService {

	private static CMTContactService instance;

	/**
	 * Creates the instance on the first call and returns the same one afterwards; the private
	 * constructor blocks other creation.
	 */
	public static CMTContactService getInstance() {
		if (instance == null) {
			instance = new CMTContactService();
		}
		return instance;
	}

	private CMTContactService() {
	};

	public void doInitContactsManager() {
		final Resource res = new Resource();
		addTask(res, 39);
	}

	public void doRequestAllContacts(final String mdn) {
		final Resource res = new Resource();
		// The adapter is looked up with whatever type the new Resource holds at this point, since
		// addTask sets the type only afterwards.
		res.setDataAdapter(DataAdapterManager.getInstance().getDataAdapter(res.getResourceType()));
		addTask(res, 4);
	}

	public void doRequestUnCamtalkContacts(final String mdn) {
		final Resource res = new Resource();
		addTask(res, 12);
	}

	public void doRequestCalculateContactDiff() {
		final Resource res = new Resource();
		res.setDataAdapter(DataAdapterManager.getInstance().getDataAdapter(1));
		addTask(res, 26);
	}

	public void doReBuildPhoneNumberIdMap() {
		final Resource res = new Resource();
		addTask(res, 42);
	}

	public void doRequestSingleSysContact(final int rawcontactid) {
		final Resource res = new Resource();
		// Request properties hold strings, so numeric ids are converted with String.valueOf first.
		res.setRequestProperties("rawcontactid", String.valueOf(rawcontactid));
		addTask(res, 27);
	}

	public void doRequestSingleCamContact(final int _id) {
		final Resource res = new Resource();
		res.setRequestProperties("main_account", String.valueOf(_id));
		addTask(res, 28);
	}

	public void doRequestCallRecorder() {
		final Resource res = new Resource();
		addTask(res, 10);
	}

	public void doRequestContact(final String phoneNumber) {
		final Resource res = new Resource();
		res.setRequestProperties("number", phoneNumber);
		addTask(res, 32);
	}

	public void doReloadContacts() {
		final Resource res = new Resource();
		// doReloadContacts and doRequestNewUploadContacts build the same URL and adapter and
		// differ only in type code, 7 versus 13.
		res.setUrl(UrlUtils.getNewContactInfoUrl());
		res.setDataAdapter(DataAdapterManager.getInstance().getDataAdapter(1));
		addTask(res, 7);
	}

	public void doRequestUploadContacts() {
		final Resource res = new Resource();
		res.setDataAdapter(DataAdapterManager.getInstance().getDataAdapter(1));
		addTask(res, 5);
	}

	public void doRequestReloadFacebookContacts() {
		final Resource res = new Resource();
		addTask(res, 15);
	}

	public void doRequestFaceBook(final String username, final String agentjid) {
		// Both values go in as request properties under the keys "username" and "agentjid".
		final Resource resource = new Resource();
		resource.setRequestProperties("username", username);
		resource.setRequestProperties("agentjid", agentjid);
		addTask(resource, 14);
	}

	public void doRequestFacebook_MemCarch() {
		final Resource res = new Resource();
		addTask(res, 16);
	}

	public void doRequestDiscoverAgent() {
		final Resource res = new Resource();
		addTask(res, 17);
	}

	/**
	 * zipStr is the isused flag of the agent row ("1"); agentname is matched as a part of the
	 * gateway's name ("facebook").
	 */
	public void doRequestGetAgent(final String zipStr, final String agentname) {
		final Resource res = new Resource();
		res.setRequestProperties("isused", zipStr);
		res.setRequestProperties("agentname", agentname);
		addTask(res, 18);
	}

	/**
	 * doRequestRegisterAgent and doRequestReRegisterAgent set the same four properties and differ
	 * only in type code, 19 versus 20.
	 */
	public void doRequestRegisterAgent(final String agentJid, final String agentName, final String username, final String password) {
		final Resource res = new Resource();
		res.setRequestProperties("agentjid", agentJid);
		res.setRequestProperties("agentname", agentName);
		res.setRequestProperties("username", username);
		res.setRequestProperties("password", password);
		addTask(res, 19);
	}

	public void doRequestReRegisterAgent(final String agentJid, final String agentName, final String username, final String password) {
		final Resource res = new Resource();
		res.setRequestProperties("agentjid", agentJid);
		res.setRequestProperties("agentname", agentName);
		res.setRequestProperties("username", username);
		res.setRequestProperties("password", password);
		addTask(res, 20);
	}

	/**
	 * The parameter order here is agentName then agentJid, the reverse of the register methods;
	 * facebookname is stored under "username".
	 */
	public void doRequestUnRegisterAgent(final String agentName, final String agentJid, final String facebookname) {
		final Resource res = new Resource();
		res.setRequestProperties("agentjid", agentJid);
		res.setRequestProperties("agentname", agentName);
		res.setRequestProperties("username", facebookname);
		addTask(res, 21);
	}

	public void doRequestInviteFContact(final String agentName, final String agentJid, final List<String> invitelist, final String invitetype) {
		final Resource res = new Resource();
		res.setRequestProperties("agentjid", agentJid);
		res.setRequestProperties("agentname", agentName);
		// The invite list goes in through setParams, while the scalar values go in as request
		// properties.
		res.setParams("inviteList", invitelist);
		res.setRequestProperties("inviteType", invitetype);
		addTask(res, 22);
	}

	public void doRequestDelContact(final String userid) {
		final Resource resource = new Resource();
		resource.setRequestProperties("userid", userid);
		Log.d("delete", "delete systemContact userid:  " + userid);
		addTask(resource, 24);
	}

	public void doRequestChatHistory() {
		final Resource resource = new Resource();
		addTask(resource, 31);
	}

	public void doRequestAddContact(final CMTALLContactDetail contactDetail) {
		final Resource res = new Resource();
		// The contact detail is wrapped in a Document and attached; add (25) and update (30) build
		// identical Resources apart from the type.
		final Document doc = new Document();
		doc.setObject(contactDetail);
		res.putDocument(doc);
		addTask(res, 25);
	}

	public void doRequestUpdateContact(final CMTALLContactDetail contactDetail) {
		final Resource res = new Resource();
		final Document doc = new Document();
		doc.setObject(contactDetail);
		res.putDocument(doc);
		addTask(res, 30);
	}

	public void doRequestNewUploadContacts() {
		final Resource res = new Resource();
		res.setUrl(UrlUtils.getNewContactInfoUrl());
		res.setDataAdapter(DataAdapterManager.getInstance().getDataAdapter(1));
		addTask(res, 13);
	}

	public void doRequestContactDetail(final String contactId) {
		final Resource res = new Resource();
		res.setRequestProperties("rawContactId", contactId);
		addTask(res, 33);
	}

	public void doRequestMergeContact(final int key) {
		final Resource res = new Resource();
		res.setRequestProperties("key", String.valueOf(key));
		addTask(res, 34);
	}

	public void doRequestCamTalkContacts() {
		final Resource res = new Resource();
		addTask(res, 11);
	}

	public void doValidateDeviceId() {
		final Resource res = new Resource();
		addTask(res, 35);
	}

	public void doUploadContact() {
		final Resource res = new Resource();
		addTask(res, 36);
	}

	public void doSMSInviteUser(final Map<String, String> maps) {
		final Resource res = new Resource();
		final Document doc = new Document();
		// The SMS invite map is attached through a Document in the same way as contact details.
		doc.setObject(maps);
		res.putDocument(doc);
		addTask(res, 37);
	}

	public void doCheckPersonalInfo() {
		final Resource res = new Resource();
		addTask(res, 46);
	}

	/**
	 * Queues the resource with type 0.
	 */
	private void addTask(final Resource resource) {
		addTask(resource, 0);
	}

	// the resource type tells the worker which request to run
	private void addTask(final Resource resource, final int resourceType) {
		// The type is set just before queueing, so it replaces any type the Resource held before.
		resource.setResourceType(resourceType);
		// Hands the resource to the ThreadPoolManager singleton and returns without waiting.
		ThreadPoolManager.getInstance().addTask(resource);
	}
}

/*
 * A request that needs a session. It runs TItemView through the responder, and the listener adds
 * each row it receives to a list. The list is answered after executeAgentAsync returns.
 */
package net.taldatec.example;

import java.io.Serializable;
import java.util.Vector;

import net.rl.obj.json.transaction.IJsonTransaction;
import net.rl.obj.json.transaction.IResponder;
import net.rl.obj.json.transaction.Session;

/**
 * JSON bean: answers the tenant's items, streamed through executeAgentAsync.
 */
public class ItemList implements IJsonTransaction {

	private String sessionHash;

	@Override
	public boolean requiresSession() {
		return true;
	}

	@Override
	public String getSessionHash() {
		return sessionHash;
	}

	@Override
	public void execute(Session session, IResponder responder) throws Exception {
		final Vector<Serializable> rows = new Vector<Serializable>();
		responder.executeAgentAsync(new TItemView(), row -> rows.add(row));
		responder.respond(rows);
	}
}

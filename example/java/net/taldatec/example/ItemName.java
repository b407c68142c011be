/*
 * A request that needs a session. It gives TReadItem for the requested id to the responder's
 * executeAgent and answers with the returned value, the item's name.
 */
package net.taldatec.example;

import net.rl.obj.json.transaction.IJsonTransaction;
import net.rl.obj.json.transaction.IResponder;
import net.rl.obj.json.transaction.Session;

/**
 * JSON bean: answers an item's name, read through executeAgent.
 */
public class ItemName implements IJsonTransaction {

	private String sessionHash;
	private Integer id;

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
		responder.respond(responder.executeAgent(new TReadItem(id)));
	}
}

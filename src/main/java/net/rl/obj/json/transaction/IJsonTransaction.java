package net.rl.obj.json.transaction;

/**
 * Bean, die ein JSON-Client mit cmd=json schickt; das Servlet führt sie aus
 */
public interface IJsonTransaction {

	/**
	 * Both example beans answer true, so each needs a login first.
	 */
	public boolean requiresSession();

	public String getSessionHash();

	public void execute(Session session, IResponder responder) throws Exception;
}

/*
 * Registers a WebSocket endpoint at /ws. It forwards the open, message, error and close events,
 * each with its session, to the static HttpObjCacheServlet.wsManager field. The endpoint keeps no
 * state of its own, so all connections share that one static target.
 */
package net.taldatec.service;

import javax.websocket.CloseReason;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

@SuppressWarnings("unused")
@ServerEndpoint("/ws")
public class WSManager {

    @OnOpen
    public void onOpen(Session session) {
        HttpObjCacheServlet.wsManager.openWSInstance(session);
    }

    @OnMessage
    public void onMessage(Session session, String message) {
        HttpObjCacheServlet.wsManager.messageWSInstance(session, message);
    }

    @OnError
    public void onError(Session session, Throwable t) {
        HttpObjCacheServlet.wsManager.errorWSInstance(session, t);
    }

    @OnClose
    public void onClose(Session session, CloseReason reason) {
        HttpObjCacheServlet.wsManager.closeWSInstance(session, reason);
    }

    @Override
    public String toString() {
        // Prefixes the default Object text, for example " WSM net.taldatec.service.WSManager@1b6d3586".
        return " WSM " + super.toString();
    }

}

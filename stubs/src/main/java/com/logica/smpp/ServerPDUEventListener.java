package com.logica.smpp;

/**
 * Stand-in for the Logica SMPP library's ServerPDUEventListener (the library is served by no registry): it hands on
 * to org.smpp.ServerPDUEventListener (Session wraps it) of org.opensmpp:opensmpp-core, the same library under the package org.smpp.
 */
public interface ServerPDUEventListener {
	void handleEvent(ServerPDUEvent event);
}

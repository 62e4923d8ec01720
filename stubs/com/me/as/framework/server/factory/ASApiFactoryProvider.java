/* Stand-in for the agent server's API factory, which no registry serves: it hands out the persistence stand-in. */
package com.me.as.framework.server.factory;

import com.adventnet.persistence.Persistence;

public class ASApiFactoryProvider {
	private static final PersistenceAPI PERSISTENCE_API = new PersistenceAPI();

	public static PersistenceAPI getPersistenceAPI() {
		return PERSISTENCE_API;
	}

	public static class PersistenceAPI {
		private final Persistence persistence = new Persistence();

		public Persistence getPersistence() {
			return persistence;
		}
	}
}

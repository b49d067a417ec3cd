/* Stand-in for the Microsoft Graph Connect sample (no artifact; sample app sources): a Microsoft sign-in service, and no Microsoft account is set up on this device; without a signed-in account there is no Graph client. */
package com.microsoft.graph.connect;

import com.microsoft.graph.extensions.IGraphServiceClient;

public class GraphServiceClientManager {
	private static final GraphServiceClientManager m_instance = new GraphServiceClientManager();

	public static GraphServiceClientManager getInstance() {
		return m_instance;
	}

	/** null: a Graph client needs a Microsoft account token, and none can be had. */
	public IGraphServiceClient getGraphServiceClient() {
		return null;
	}
}

// Stand-in for Google Mobile Ads' AdRequest: no ad network is reached; a request only carries its agent.
package com.google.android.gms.ads;

public final class AdRequest {
	final String requestAgent;

	AdRequest(String requestAgent) {
		this.requestAgent = requestAgent;
	}

	public static final class Builder {
		private String requestAgent;

		public Builder setRequestAgent(String requestAgent) {
			this.requestAgent = requestAgent;
			return this;
		}

		public AdRequest build() {
			return new AdRequest(requestAgent);
		}
	}
}

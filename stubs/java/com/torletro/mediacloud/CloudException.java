package com.torletro.mediacloud;

/**
 * Stand-in (with CloudClient) for the cloud service's failure: the error a call failed with.
 */
public class CloudException extends Exception {
	public final CloudError error;

	public CloudException(CloudError error) {
		super(error.name());
		this.error = error;
	}
}

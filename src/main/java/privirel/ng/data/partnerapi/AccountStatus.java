package privirel.ng.data.partnerapi;

import java.io.Serializable;

import privirel.ng.mediamorph.data.Service;

/**
 * Implementations are Serializable, so any field they add must also be serializable.
 */
public interface AccountStatus extends Serializable {

	/** The service that is enabled with the status */
	Service getService();

	/** Whether the service is active or not */
	boolean isActive();

	/** Service specific signup url */
	String getSignUpUrl();
}

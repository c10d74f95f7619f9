/*
 * An AccountStatus that reports no service and no signup URL (both null) and is never active.
 */
package privirel.ng.data.partnerapi;

import privirel.ng.mediamorph.data.Service;

public class EmptyAccountStatus implements AccountStatus {

	@Override
	public Service getService() {
		return null;
	}

	@Override
	public String getSignUpUrl() {
		return null;
	}

	@Override
	public boolean isActive() {
		return false;
	}
}

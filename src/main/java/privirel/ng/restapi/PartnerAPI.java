/*
 * Package-private interface that declares no methods.
 */
package privirel.ng.restapi;

interface PartnerAPI {
}

/*
 * Read-only holder for a username and two optional service contracts, with two checks on which of
 * them are present.
 */
package privirel.ng.mediamorph.data;

public class Contract {
    private String username;
    private ServiceContract privirelContract;
    private ServiceContract privirelApplication;

    public String getUsername() {
        return username;
    }
    public ServiceContract getPrivirelContract() {
        return privirelContract;
    }
    public ServiceContract getPrivirelApplication() {
        return privirelApplication;
    }

    /**
     * True only when all three fields are null.
     */
    public boolean isEmpty() {
        return username == null && privirelContract == null && privirelApplication == null;
    }

    /**
     * Ignores username. A contract with only a username gives isEmpty false and hasAnyContract
     * false.
     */
    public boolean hasAnyContract() {
        return privirelContract != null || privirelApplication != null;
    }
}

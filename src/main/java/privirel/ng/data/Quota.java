package privirel.ng.data;

/**
 * The user's recording quota, as last reported.
 */
public class Quota {
}

/*
 * Read-only holder for an agreement's end, kept as both a Long and a String, plus a fixed flag.
 */
package privirel.ng.mediamorph.data;

public class AgreementPeriod {
    private Long ends;
    private String endDate;
    private boolean fixed;

    public Long getEnds() {
        return ends;
    }

    public String getEndDate() {
        return endDate;
    }

    public boolean isFixed() {
        return fixed;
    }
}

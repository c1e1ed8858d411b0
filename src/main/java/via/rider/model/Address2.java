/*
 * Holds three immutable address strings. The no-argument constructor delegates to the full
 * constructor with nulls, and toString labels each form by name.
 */
package via.rider.model;

/**
 * An address in the three forms the map screens show: the full address, a short form for labels
 * (such as the street name) and the form sent with a ride proposal. Any of them may be null, for
 * example when a lookup found nothing.
 */
public class Address2 {

    private final String fullAddress;
    private final String shortAddress;
    private final String proposalAddress;

    /**
     * An empty address: every form is null.
     */
    public Address2() {
        this(null, null, null);
    }

    public Address2(String fullAddress, String shortAddress, String proposalAddress) {
        this.fullAddress = fullAddress;
        this.shortAddress = shortAddress;
        this.proposalAddress = proposalAddress;
    }

    public String getFullAddress() {
        return fullAddress;
    }

    public String getShortAddress() {
        return shortAddress;
    }

    public String getProposalAddress() {
        return proposalAddress;
    }

    @Override
    public String toString() {
        // Null forms print as the word null inside quotes, for example fullAddress='null', so an
        // empty address is still recognisable in the output.
        return "Address2{fullAddress='" + fullAddress + "', shortAddress='" + shortAddress
                + "', proposalAddress='" + proposalAddress + "'}";
    }
}

/*
 * Holds a PaymentMethod as stop and a Persona as tier, both fixed at construction; serializing it
 * also serializes both objects, so their types must be serializable.
 */
package via.rider.model;

import java.io.Serializable;

import via.rider.frontend.payment3.PaymentMethod;
import via.rider.frontend.profile.Persona;

public class StopWithTier implements Serializable {
    private PaymentMethod stop;
    private Persona tier;

    public StopWithTier(PaymentMethod stop, Persona tier) {
        this.stop = stop;
        this.tier = tier;
    }

    public PaymentMethod getStop() {
        return stop;
    }

    public Persona getTier() {
        return tier;
    }
}

/*
 * Immutable carrier for eleven values about the selected proposal, set once by the constructor.
 * Most getters do not share their field's name, so a reader must go by the field each one returns,
 * shown below, and not by the getter's name. No argument is checked; nulls reach subscribers as
 * given.
 */
package via.rider.eventbus.event;

import via.rider.frontend.dto.RideSupplier;
import via.rider.frontend.dto.ScheduleStatus;

/**
 * The proposal the rider has just selected. Fields are named for what ProposalPresenter puts in;
 * the getters keep the names the map screen reads them by (getPickupTime is the ride cost it
 * hands on as "rideCost", and so on in constructor order).
 */
public class ProposalChangedEvent {

  private final Long proposalId;
  private final RideSupplier rideSupplier;
  private final ScheduleStatus proposalType;
  private final String cost;
  private final String rideTimeDescription;
  private final String fullAddress;
  private final boolean showBookingConfirmation;
  private final String bookingPickupHeader;
  private final String bookingEtaHeader;
  private final String bookingCostHeader;
  /**
   * False only for PENDING proposals.
   */
  private final boolean rideStatus;

  /**
   * Several adjacent arguments share a type (seven Strings, two booleans), so a swap in the call
   * still compiles; the order must match the field list.
   */
  public ProposalChangedEvent(Long proposalId, RideSupplier rideSupplier, ScheduleStatus proposalType,
      String cost, String rideTimeDescription, String fullAddress, boolean showBookingConfirmation,
      String bookingPickupHeader, String bookingEtaHeader, String bookingCostHeader,
      boolean rideStatus) {
    this.proposalId = proposalId;
    this.rideSupplier = rideSupplier;
    this.proposalType = proposalType;
    this.cost = cost;
    this.rideTimeDescription = rideTimeDescription;
    this.fullAddress = fullAddress;
    this.showBookingConfirmation = showBookingConfirmation;
    this.bookingPickupHeader = bookingPickupHeader;
    this.bookingEtaHeader = bookingEtaHeader;
    this.bookingCostHeader = bookingCostHeader;
    this.rideStatus = rideStatus;
  }

  public Long getProposalId() {
    return proposalId;
  }

  /**
   * Returns the rideSupplier argument.
   */
  public RideSupplier getRideSource() {
    return rideSupplier;
  }

  /**
   * Returns the proposalType argument.
   */
  public ScheduleStatus getScheduleStatus() {
    return proposalType;
  }

  /**
   * Returns the cost string.
   */
  public String getPickupTime() {
    return cost;
  }

  /**
   * Returns the rideTimeDescription string.
   */
  public String getDropoffTime() {
    return rideTimeDescription;
  }

  /**
   * Returns the fullAddress string.
   */
  public String getDropoffAddress() {
    return fullAddress;
  }

  /**
   * Returns the showBookingConfirmation flag.
   */
  public boolean isExpressRide() {
    return showBookingConfirmation;
  }

  /**
   * Returns the bookingPickupHeader string.
   */
  public String getFeedbackText() {
    return bookingPickupHeader;
  }

  /**
   * Returns the bookingEtaHeader string.
   */
  public String getCancelReason() {
    return bookingEtaHeader;
  }

  public String getBookingCostHeader() {
    return bookingCostHeader;
  }

  /**
   * Returns the rideStatus flag.
   */
  public boolean hasRideStatus() {
    return rideStatus;
  }
}

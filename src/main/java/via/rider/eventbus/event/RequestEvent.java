/*
 * Wraps a pickup state from PickupDropoffPresenter; the field is final, so each event keeps the
 * one state it was built with.
 */
package via.rider.eventbus.event;

import via.rider.presenter.PickupDropoffPresenter;

public class RequestEvent {

  final PickupDropoffPresenter.PickupState request;

  public RequestEvent(PickupDropoffPresenter.PickupState request) {
    this.request = request;
  }

  public PickupDropoffPresenter.PickupState getRequest() {
    return request;
  }
}

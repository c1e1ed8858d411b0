/*
 * Holds a proposal button state supplied through the setter; it stays null until setState is
 * called.
 */
package via.rider.eventbus.event;

import via.rider.components.config.ProposalResources;

public class ComponentStateEvent {
  private ProposalResources.ProposalButton state;

  public ProposalResources.ProposalButton getState() {
    return state;
  }

  public void setState(ProposalResources.ProposalButton state) {
    this.state = state;
  }
}

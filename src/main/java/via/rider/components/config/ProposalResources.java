/*
 * Looks up the drawables, strings and colors for ride proposals by proposal kind. ProposalIcon
 * pairs each kind with a main icon, two optional extra icons and two colors. ProposalButton gives
 * each kind its confirm text, button background and text color. Both are fixed tables of resource
 * ids: callers pick a constant and read its ids through the getters.
 */
package via.rider.components.config;

import singapore.lta.R;

/**
 * Configuration for proposal-related UI resources.
 * Holds icon and button configurations for different ride types.
 */
public class ProposalResources {

    /**
     * Proposal icon configurations for different ride types.
     */
    public enum ProposalIcon {
        /**
         * A 0 in the puIconRes or doIconRes slot is not a valid Android resource id, so such
         * entries carry no icon there. The VIA, FLEX, private and public transport entries leave
         * both slots empty.
         */
        VIA_PROPOSAL(
            R.drawable.ic_proposal,
            0, 0,
            R.color.proposal_text,
            R.color.colorPrimary
        ),
        /**
         * FLEX_PROPOSAL repeats VIA_PROPOSAL exactly.
         */
        FLEX_PROPOSAL(
            R.drawable.ic_proposal,
            0, 0,
            R.color.proposal_text,
            R.color.colorPrimary
        ),
        VIA_EXPRESS_PROPOSAL(
            R.drawable.proposal_via_express,
            R.drawable.ic_pu_via_express,
            R.drawable.ic_do_via_express,
            R.color.proposal_text,
            R.color.colorPrimary
        ),
        /**
         * Shared-taxi entries fill only the puIconRes slot and use their own background color
         * instead of colorPrimary.
         */
        SHARED_TAXI_PROPOSAL(
            R.drawable.proposal_shared_taxi,
            R.drawable.ic_pu_details_st,
            0,
            R.color.proposal_text,
            R.color.shared_taxi_yellow
        ),
        /**
         * Each _BETA and _HWY variant keeps its base entry's extra icons and colors and changes
         * only the main icon.
         */
        VIA_EXPRESS_PROPOSAL_BETA(
            R.drawable.proposal_via_express_beta,
            R.drawable.ic_pu_via_express,
            R.drawable.ic_do_via_express,
            R.color.proposal_text,
            R.color.colorPrimary
        ),
        SHARED_TAXI_PROPOSAL_BETA(
            R.drawable.proposal_shared_taxi_beta,
            R.drawable.ic_pu_details_st,
            0,
            R.color.proposal_text,
            R.color.shared_taxi_yellow
        ),
        VIA_PRIVATE_PROPOSAL(
            R.drawable.proposal_via_private,
            0, 0,
            R.color.proposal_text,
            R.color.colorPrimary
        ),
        VIA_PRIVATE_PROPOSAL_BETA(
            R.drawable.proposal_via_private_new,
            0, 0,
            R.color.proposal_text,
            R.color.colorPrimary
        ),
        VIA_EXPRESS_PROPOSAL_HWY(
            R.drawable.proposal_via_express_hwy,
            R.drawable.ic_pu_via_express,
            R.drawable.ic_do_via_express,
            R.color.proposal_text,
            R.color.colorPrimary
        ),
        VIA_EXPRESS_PROPOSAL_BETA_HWY(
            R.drawable.proposal_via_express_beta_hwy,
            R.drawable.ic_pu_via_express,
            R.drawable.ic_do_via_express,
            R.color.proposal_text,
            R.color.colorPrimary
        ),
        PUBLIC_TRANSPORT_PROPOSAL(
            R.drawable.proposal_bus,
            0, 0,
            R.color.proposal_text,
            R.color.colorPrimary
        );

        /**
         * All five ids are fixed per constant, and only mainIconRes has a getter here.
         */
        private int mainIconRes;
        private int puIconRes;
        private int doIconRes;
        private int textColorRes;
        private int backgroundColorRes;

        ProposalIcon(int mainIconRes, int puIconRes, int doIconRes,
                    int textColorRes, int backgroundColorRes) {
            this.mainIconRes = mainIconRes;
            this.puIconRes = puIconRes;
            this.doIconRes = doIconRes;
            this.textColorRes = textColorRes;
            this.backgroundColorRes = backgroundColorRes;
        }

        public int getMainIconResId() {
            return mainIconRes;
        }
    }

    /**
     * Button configurations for different ride types.
     */
    public enum ProposalButton {
        /**
         * Most button entries share btn_book_ride and colorProposalButtonText and differ only in
         * text; VIA, FLEX and VIA_EXPRESS are identical in all three ids.
         */
        VIA_PROPOSAL(
            R.string.confirm_proposal_generic,
            R.drawable.btn_book_ride,
            R.color.colorProposalButtonText
        ),
        FLEX_PROPOSAL(
            R.string.confirm_proposal_generic,
            R.drawable.btn_book_ride,
            R.color.colorProposalButtonText
        ),
        VIA_EXPRESS_PROPOSAL(
            R.string.confirm_proposal_generic,
            R.drawable.btn_book_ride,
            R.color.colorProposalButtonText
        ),
        /**
         * The shared-taxi button is the one entry with its own drawable and its own text color.
         */
        SHARED_TAXI_PROPOSAL(
            R.string.confirm_proposal_taxi,
            R.drawable.btn_book_ride_st,
            R.color.proposal_btn_text_color
        ),
        /**
         * PREBOOKED and VIA_SHARED exist only as buttons, and the _BETA and _HWY kinds only as
         * icons. Looking up one enum by the other's constant name with valueOf therefore throws
         * IllegalArgumentException for those names.
         */
        PREBOOKED_PROPOSAL(
            R.string.confirm_proposal_prebook,
            R.drawable.btn_book_ride,
            R.color.colorProposalButtonText
        ),
        /**
         * VIA_SHARED is the one button entry with white text.
         */
        VIA_SHARED_PROPOSAL(
            R.string.confirm_proposal_shared,
            R.drawable.btn_book_ride,
            R.color.white
        ),
        PUBLIC_TRANSPORT_PROPOSAL(
            R.string.confirm_proposal_public_transport,
            R.drawable.btn_book_ride,
            R.color.colorProposalButtonText
        );

        /**
         * Resource ids set once by the constructor and returned unchanged by the three getters.
         */
        private int textRes;
        private int drawableRes;
        private int textColorRes;

        ProposalButton(int textRes, int drawableRes, int textColorRes) {
            this.textRes = textRes;
            this.drawableRes = drawableRes;
            this.textColorRes = textColorRes;
        }

        public int getTextResId() {
            return textRes;
        }

        public int getDrawableResId() {
            return drawableRes;
        }

        public int getTextColorResId() {
            return textColorRes;
        }
    }
}

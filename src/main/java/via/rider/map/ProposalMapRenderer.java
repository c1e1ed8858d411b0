/*
 * Frames the Google map for a ride proposal in one of two modes: origin-to-pickup, where an arrow
 * links the rider's origin to the pickup point, and origin-to-destination, where a coloured arc
 * links the trip's start and end. Each show method reads points and labels from the
 * ProposalPresenter, places labels through the MarkerController, sets map padding and then
 * animates the camera. computeBoundsSize shrinks the fitted box when the line between the points
 * is steep relative to the screen. The proposalMode field and the current marker positions let a
 * repeated call skip redrawing an unchanged line. Lines and the arrow are drawn in
 * RouteCurveBuilder.computeCurveAsync callbacks and tracked in fields so clearOverlays can remove
 * them.
 */
package via.rider.map;

import android.animation.ArgbEvaluator;
import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.JointType;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.SphericalUtil;

import java.util.ArrayList;
import java.util.List;

import singapore.lta.R;

import via.rider.components.map.MarkerLabelRenderer;
import via.rider.frontend.common.listeners.PlaceDetails;
import via.rider.frontend.dto.RideSupplier;
import via.rider.model.OriginType;
import via.rider.presenter.ExpenseCodePresenter;
import via.rider.presenter.ProposalPresenter;
import via.rider.util.ProfileUtils;
import via.rider.util.RouteCurveBuilder;
import via.rider.util.UiHelper;
import via.rider.util.ViaLogger;

/**
 * Uses map, activity, getResources and setPadding from MapController, since none of them is
 * declared here.
 */
public class ProposalMapRenderer extends MapController {

    protected static final ViaLogger log = ViaLogger.forClass(ProposalMapRenderer.class);

    /**
     * Mode set by the last show call; both show methods compare against it before deciding whether
     * the drawn line can stay, and only they change it.
     */
    private OriginType proposalMode = OriginType.ORIGIN_DESTINATION;

    /**
     * Overlays currently on the map: clearOverlays removes each one and resets its field, and the
     * curve callbacks refill polylines and arrowMarker.
     */
    private GroundOverlay groundOverlay;
    private List<Polyline> polylines;
    private Marker arrowMarker;

    /**
     * Screen size in pixels, read once in the constructor and used as the whole-screen reference
     * in the padding and bounds math.
     */
    protected int screenWidth;
    protected int screenHeight;

    public ProposalMapRenderer(Activity activity, GoogleMap map) {
        super(activity, map);

        screenWidth = getResources().getDisplayMetrics().widthPixels;
        screenHeight = getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Shows the origin and the pickup and frames the camera; returns without change if the
     * presenter, the marker controller or the chosen point is null. Under the walking threshold,
     * or in the shared-taxi flow, it only centres on the pickup; otherwise it draws the arrow,
     * pads for the pin and fits both points.
     */
    public void showOriginPickupProposal(LatLng mOrigin, RideSupplier rideSupplier, int proposalsHeight,
                                         ProposalPresenter proposalPresenter, MarkerController markerController) {
        if (proposalPresenter == null || markerController == null) {
            return;
        }

        boolean isSharedTaxiFlow = proposalPresenter.isSharedTaxiSelected();
        PlaceDetails pickupLocation;
        // In the shared-taxi flow the presenter's origin point stands in as the pickup, so no
        // separate walk is shown.
        if (!isSharedTaxiFlow) {
            pickupLocation = proposalPresenter.getPickupPoint();
        } else {
            pickupLocation = proposalPresenter.getOriginPoint();
        }

        if (pickupLocation == null) {
            return;
        }

        LatLng puLocation = new LatLng(pickupLocation.getLatlng().getLat(), pickupLocation.getLatlng().getLng());

        log.debug("CHECK_PADDINGS_MAP, setProposalModeOriginPickup, mOrigin = " + mOrigin
                + ", pickupLocation = " + pickupLocation);

        // The arrow is kept only if the map is already in origin-pickup mode with both markers at
        // exactly these positions; any other call redraws it.
        boolean needToRedrawGeodesicLine = true;
        if (OriginType.ORIGIN_PICKUP.equals(proposalMode) && markerController.getPickupMarker() != null
                && markerController.getPickupMarker().getPosition().equals(puLocation)
                && markerController.getOriginMarker() != null
                && markerController.getOriginMarker().getPosition().equals(mOrigin)) {
            needToRedrawGeodesicLine = false;
        }

        // Assigned after the comparison above so that check sees the previous mode.
        this.proposalMode = OriginType.ORIGIN_PICKUP;

        boolean isOriginLabel = !isSharedTaxiFlow;
        boolean isSharedTaxi = rideSupplier == RideSupplier.SHARED_TAXI;

        MarkerLabelRenderer.LabelCallback pickupLabelCallback;
        if (RideSupplier.PUBLIC_TRANSPORT.equals(rideSupplier)) {
            pickupLabelCallback = MarkerLabelRenderer.LabelCallback.PICKUP_PUBLIC_TRANSPORT;
        } else {
            pickupLabelCallback = isSharedTaxi ? MarkerLabelRenderer.LabelCallback.PICKUP_ST : MarkerLabelRenderer.LabelCallback.PICKUP;
        }
        MarkerLabelRenderer.LabelCallback originLabelCallback = isSharedTaxi ? MarkerLabelRenderer.LabelCallback.ORIGIN_ST : MarkerLabelRenderer.LabelCallback.ORIGIN;
        // Outside the shared-taxi flow the point gets a pickup label, with the public-transport or
        // shared-taxi variant chosen by supplier; inside it the point is the origin, so it gets an
        // origin label.
        MarkerLabelRenderer.LabelCallback labelCallback = isOriginLabel ? pickupLabelCallback : originLabelCallback;
        // The label goes at the pickup position through setDropoffLabel;
        // showOriginDestinationProposal later reads that label marker back with
        // getDropoffLabelMarker.
        markerController.setDropoffLabel(puLocation, proposalPresenter.getDisplayStartLabel(), null, labelCallback);
        markerController.setOriginMarker(mOrigin);
        markerController.removeDestinationMarker();

        int bottomProposalsPadding = proposalPresenter.getProposalsPadding();

        double distanceBetweenOriginAndPU = SphericalUtil.computeDistanceBetween(puLocation, mOrigin);

        log.debug("CHECK_PADDINGS_MAP, distanceBetweenOriginAndPU = " + distanceBetweenOriginAndPU
                + ", isOriginDestinationMode = " + isSharedTaxiFlow
                + ", needToRedrawGeodesicLine = " + needToRedrawGeodesicLine);

        // The 20 is compared in whatever unit getWalkingDistance returns; below it no arrow is
        // drawn, the origin marker is removed and the camera centres on the pickup at zoom 17.
        if (isSharedTaxiFlow || proposalPresenter.getWalkingDistance() < 20) {
            setPadding(0, proposalsHeight, 0, bottomProposalsPadding);

            markerController.removeOriginMarker();
            zoomToLocation(puLocation);
            // Also removes any arrow or arc left from an earlier proposal.
            clearOverlays();
        } else {

            if (needToRedrawGeodesicLine) {
                drawArrowFromOriginToPickup(mOrigin, puLocation);
            }

            // Heading in degrees clockwise from north, in [-180, 180]; |bearing| <= 90 means the
            // pickup is north of or level with the origin, so the top padding reserves the pin
            // height.
            double bearing = SphericalUtil.computeHeading(mOrigin, puLocation);

            int pinHeight = markerController.getDestinationHeight();
            int pinWidth = markerController.getDestinationWidth();

            int topPadding = (Math.abs(bearing) <= 90 ? pinHeight : 0) + proposalsHeight;

            setPadding(0, topPadding, 0, bottomProposalsPadding);

            // Example: screenHeight 2000, bottom padding 500, top padding 300 leave 1200 pixels
            // for the points.
            int availableHeight = screenHeight - bottomProposalsPadding - topPadding;

            // True only when 60 < |heading| < 120, a mostly east-west line;
            // showOriginAndPickupLocation repeats the same test to choose its mirrored point.
            boolean zoomInEffect = !(Math.abs(SphericalUtil.computeHeading(mOrigin, puLocation)) >= 120
                    || Math.abs(SphericalUtil.computeHeading(mOrigin, puLocation)) <= 60);
            int boundsSize = computeBoundsSize(bearing, availableHeight, pinWidth, zoomInEffect);

            // Exactly the negation of zoomInEffect.
            boolean closeEnoughForMargins = (Math.abs(bearing) <= 60 || Math.abs(bearing) >= 120);
            // Extra margin for dynamic-height marker labels when the line is close to horizontal or vertical
            // and the bounds were not adjusted (boundsSize is 0) or take at least half of the available height.
            boolean needExtraMarginsForMDLabelsDynamicHeight = closeEnoughForMargins && (boundsSize == 0 || boundsSize * 2 >= availableHeight);
            int dynamicMarkerLabelExtraHeightMargin = needExtraMarginsForMDLabelsDynamicHeight ? getResources().getDimensionPixelOffset(R.dimen.proposal_rv_top_view_margin) : 0;

            // A boundsSize of 0 makes the camera fit the map view with only the label margin as
            // padding.
            showOriginAndPickupLocation(mOrigin, puLocation, boundsSize, dynamicMarkerLabelExtraHeightMargin);
        }
    }

    /**
     * Sets the origin and destination labels and zooms to fit both of them.
     * The gradient arc between them is redrawn only when the points changed or isOrigin is set.
     */
    public void showOriginDestinationProposal(boolean isOrigin, RideSupplier rideSupplier, int proposalsHeight,
                                              ProposalPresenter proposalPresenter, MarkerController markerController,
                                              ExpenseCodePresenter expenseCodePresenter, LatLng mOrigin, LatLng mDestination) {
        if (proposalPresenter == null || markerController == null) {
            return;
        }

        boolean isSharedTaxi = rideSupplier == RideSupplier.SHARED_TAXI;
        MarkerLabelRenderer.LabelCallback originLabelCallback = isSharedTaxi ? MarkerLabelRenderer.LabelCallback.ORIGIN_ST : MarkerLabelRenderer.LabelCallback.ORIGIN;
        MarkerLabelRenderer.LabelCallback destinationLabelCallback = MarkerLabelRenderer.LabelCallback.DESTINATION;

        PlaceDetails pickupLocation = proposalPresenter.getOriginPoint();
        PlaceDetails dropoffLocation = proposalPresenter.getDestinationPoint();

        log.debug("CHECK_PADDINGS_MAP, setProposalModeOriginPickup, isPickupKnown = "
                + !proposalPresenter.isSharedTaxiSelected() + " pickupLocation = " + pickupLocation
                + ", dropoffLocation = " + dropoffLocation);

        // Presenter points take priority; the mOrigin and mDestination arguments are used only
        // when the presenter has no point, and a null from both ends the call.
        LatLng puLocation = pickupLocation != null ? new LatLng(pickupLocation.getLatlng().getLat(), pickupLocation.getLatlng().getLng()) : mOrigin;
        LatLng doLocation = dropoffLocation != null ? new LatLng(dropoffLocation.getLatlng().getLat(), dropoffLocation.getLatlng().getLng()) : mDestination;

        if (puLocation == null || doLocation == null) {
            return;
        }

        int topPadding = 0;

        boolean needToRedrawArc = true;
        // The pickup label marker is compared with the destination and the dropoff label marker
        // with the start because the two calls below place them that way round; the arc is kept
        // only when both already match in this mode.
        if (OriginType.ORIGIN_DESTINATION.equals(proposalMode) && markerController.getPickupLabelMarker() != null
                && markerController.getPickupLabelMarker().getPosition().equals(doLocation)
                && markerController.getDropoffLabelMarker() != null
                && markerController.getDropoffLabelMarker().getPosition().equals(puLocation)) {
            needToRedrawArc = false;
        }

        this.proposalMode = OriginType.ORIGIN_DESTINATION;

        markerController.removeDestinationMarker();
        markerController.removeOriginMarker();
        markerController.setDropoffLabel(puLocation, proposalPresenter.getPickupLabel(),
                proposalPresenter.getNearStartPointText(), originLabelCallback);
        markerController.setPickupLabel(doLocation, proposalPresenter.getDropoffLabel(),
                proposalPresenter.getNearEndPointText(), destinationLabelCallback);

        int pinHeight = markerController.getDestinationHeight();
        int pinWidth = markerController.getDestinationWidth();
        int dropoffLabelHeight = markerController.getDropoffPinHeight();
        int dropoffLabelWidth = markerController.getDropoffPinWidth();
        // The larger of the pin and label sizes is used so whichever marker is bigger fits within
        // the padding and the bounds box.
        int maxMarkerWidth = Math.max(pinWidth, dropoffLabelWidth);
        int maxMarkerHeight = Math.max(pinHeight, dropoffLabelHeight);

        double bearing = SphericalUtil.computeHeading(puLocation, doLocation);

        int bottomPadding = proposalPresenter.getProposalsPadding();
        // A shown expense-code view replaces, rather than adds to, the proposals padding at the
        // bottom.
        if (expenseCodePresenter != null && expenseCodePresenter.isShown()) {
            bottomPadding = expenseCodePresenter.getViewHeight();
        }
        // Let b = |bearing|. The top padding uses proposalsHeight when b is 25–60 or 120–155 and
        // either there is more than one persona, or the line heads north-west (b 25–60, bearing <
        // 0) or south-east (b 120–155, bearing > 0); otherwise it uses the status-bar height.
        // Example: bearing -40 always takes proposalsHeight, bearing 40 only with more than one
        // persona.
        if ((ProfileUtils.getPersonaCount() > 1 &&
                ((Math.abs(bearing) <= 60 && Math.abs(bearing) >= 25) || (Math.abs(bearing) >= 120 && Math.abs(bearing) <= 155))) ||
                ((Math.abs(bearing) <= 60 && Math.abs(bearing) >= 25 && bearing < 0) || (Math.abs(bearing) >= 120 && Math.abs(bearing) <= 155 && bearing > 0))) {
            topPadding += maxMarkerHeight + proposalsHeight;
        } else {
            topPadding += maxMarkerHeight + UiHelper.getStatusBarHeight(activity);
        }

        setPadding(0, topPadding, 0, bottomPadding);

        int availableHeight = screenHeight - bottomPadding - topPadding;

        int dynamicMarkerLabelExtraHeightMargin = 0;
        if (Math.abs(bearing) <= 60 || Math.abs(bearing) >= 120) {
            // Extra margin for dynamic-height labels when the arc is close to horizontal/vertical and the proposals are shown.
            if(proposalPresenter.isProposalsVisible()) {
                dynamicMarkerLabelExtraHeightMargin = getResources().getDimensionPixelOffset(R.dimen.proposal_rv_top_view_margin);
            }
        }
        // Always uses the halved-height projection (isZoomIn true), unlike origin-pickup mode,
        // where the heading decides.
        int boundsSize = computeBoundsSize(bearing, availableHeight, maxMarkerWidth, true);
        // Argument order doesn't change the result, as the bounds only include the two points.
        animateToBounds(doLocation, puLocation, boundsSize, dynamicMarkerLabelExtraHeightMargin);

        if (needToRedrawArc || isOrigin) {
            drawGradientArc(puLocation, doLocation, rideSupplier);
        }

        double distanceBetweenOriginAndPU = SphericalUtil.computeDistanceBetween(puLocation, doLocation);

        log.debug("CHECK_PADDINGS_MAP, distanceBetweenOriginAndPU = " + distanceBetweenOriginAndPU
                + ", needToRedrawArc = " + needToRedrawArc);
    }

    /**
     * Returns the side of a square pixel box for newLatLngBounds, or 0 when the default fit is
     * enough. The heading is folded to its angle from the north-south axis (0 to 90), so a
     * vertical span of YmapBaseZoom reaches YmapBaseZoom * tan pixels sideways. If that reach
     * leaves less than half the content width on half the screen, the box is capped at
     * min(screenWidth - contentWidth, availableHeight) and shrunk by tan for angles under 45
     * degrees.
     */
    private int computeBoundsSize(double bearing, int availableHeight, int contentWidth, boolean isZoomIn) {
        double tan;
        // |bearing| 150 and 30 both give tan(30°); at exactly 90 tan is huge and the int cast of
        // the projection saturates at Integer.MAX_VALUE.
        if (Math.abs(bearing) > 90) {
            tan = Math.tan(Math.toRadians(180 - Math.abs(bearing)));
        } else {
            tan = Math.tan(Math.toRadians(Math.abs(bearing)));
        }

        // Halving the height halves the sideways reach, so fewer headings need a box.
        double YmapBaseZoom = isZoomIn ? availableHeight / 2d : availableHeight;
        int pinProjectionOnAvailableZone = (int) (YmapBaseZoom * tan);

        int width_to_show = contentWidth / 2;
        int available_width = screenWidth / 2;

        int boundsSize = 0;
        log.debug("CHECK_NEW_PROPOSAL, heading = " + bearing + ", pinProjection = "
                + pinProjectionOnAvailableZone + ", available_width = " + available_width
                + ", width_to_show = " + width_to_show);
        // Example: screenWidth 1080, availableHeight 1400, contentWidth 200, bearing 30, isZoomIn
        // false: tan 0.577, projection 808, 540 - 808 < 100, box = min(880, 1400) = 880; 880 /
        // 0.577 = 1524 > 880, so the result is 880 * 0.577 = 508. At bearing 10 the projection is
        // 246 and 540 - 246 = 294 >= 100, so the result is 0.
        if (available_width - pinProjectionOnAvailableZone < width_to_show) {
            boundsSize = Math.min(screenWidth - contentWidth, availableHeight);
            int calculatedPadding = (int) (boundsSize / tan);
            // If a heading of exactly 0 or 180 reaches here, tan is 0, the division gives infinity
            // (cast to Integer.MAX_VALUE) and the box becomes 0.
            if (calculatedPadding > boundsSize) {
                boundsSize = (int) (boundsSize * tan);
            }
        } else {
            log.debug("CHECK_NEW_PROPOSAL, No paddings needed");
        }

        log.debug("CHECK_NEW_PROPOSAL, boundsSize = " + boundsSize + ", availableHeight = " + availableHeight);
        return boundsSize;
    }

    /**
     * Fits the camera so the origin sits near the middle of the fitted area: the bounds hold the
     * origin, the pickup and a mirror of the pickup through the origin.
     */
    public void showOriginAndPickupLocation(@NonNull LatLng mOrigin, @NonNull LatLng puLocation,
                                            int boundsSize, int extraDynamicLabelHeightMargin) {
        log.debug("showOriginAndPickupLocation");
        double bearing = SphericalUtil.computeHeading(puLocation, mOrigin);
        double distancePickupOrigin = SphericalUtil.computeDistanceBetween(puLocation, mOrigin);
        // Offsetting from the origin by the pickup distance along the pickup-to-origin heading
        // lands on the far side of the origin; a pickup 200 m north gives a point 200 m south.
        LatLng mandatoryPoint = SphericalUtil.computeOffset(mOrigin, distancePickupOrigin, bearing);
        // Keeping the pickup's latitude with the mirrored longitude mirrors only east-west, so
        // only horizontal centring is forced.
        LatLng horizontalMandatoryPoint = new LatLng(puLocation.latitude, mandatoryPoint.longitude);

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(mOrigin);
        builder.include(puLocation);
        // For mostly east-west lines (60 < |heading| < 120) the full mirror is included, otherwise
        // only the horizontal one.
        boolean zoomInEffect = !(Math.abs(SphericalUtil.computeHeading(mOrigin, puLocation)) >= 120 || Math.abs(SphericalUtil.computeHeading(mOrigin, puLocation)) <= 60);
        if (zoomInEffect) {
            builder.include(mandatoryPoint);
        } else {
            builder.include(horizontalMandatoryPoint);
        }

        log.debug("BOARDING_CHECK, showOriginAndPickupLocation");
        LatLngBounds bounds = builder.build();
        CameraUpdate newCameraState;
        if (boundsSize != 0) { // bounds were adjusted by computeBoundsSize()
            // The four-argument form fits the bounds into a boundsSize-by-boundsSize pixel box
            // with the margin as padding; the two-argument form uses the map view's size.
            newCameraState = CameraUpdateFactory.newLatLngBounds(bounds, boundsSize, boundsSize, extraDynamicLabelHeightMargin);
        } else {
            newCameraState = CameraUpdateFactory.newLatLngBounds(bounds, extraDynamicLabelHeightMargin);

        }

        // The callback only logs finish or cancel; nothing else waits on the animation.
        map.animateCamera(newCameraState, new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {
                log.debug("CHECK_NEW_PROPOSAL, onFinish");
            }

            @Override
            public void onCancel() {
                log.debug("CHECK_NEW_PROPOSAL, onCancel");
            }
        });
    }

    /**
     * Fits exactly the two points, with the same box-or-view choice as showOriginAndPickupLocation
     * but no mirrored point and no callback.
     */
    public void animateToBounds(@NonNull LatLng puLocation, @NonNull LatLng dropoffLocation2,
                                int boundsSize, int extraDynamicLabelHeightMargin) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(puLocation);
        builder.include(dropoffLocation2);
        LatLngBounds bounds = builder.build();

        CameraUpdate newCameraState;
        if (boundsSize != 0) { // bounds were adjusted by computeBoundsSize()
            newCameraState = CameraUpdateFactory.newLatLngBounds(bounds, boundsSize, boundsSize, extraDynamicLabelHeightMargin);
        } else {
            newCameraState = CameraUpdateFactory.newLatLngBounds(bounds, extraDynamicLabelHeightMargin);
        }

        map.animateCamera(newCameraState);
    }

    /**
     * Whether the proposal on the map is shown from the origin to the pickup or to the destination.
     */
    public OriginType getProposalMode() {
        return proposalMode;
    }

    /**
     * Removes each tracked overlay and drops its reference, so a second call does nothing; the
     * polylines list itself is kept and emptied for reuse by the curve callbacks.
     */
    public void clearOverlays() {
        if (groundOverlay != null) {
            groundOverlay.remove();
            groundOverlay = null;
        }

        if (polylines != null && !polylines.isEmpty()) {
            for (Polyline polyline : polylines) {
                polyline.remove();
            }
            polylines.clear();
        }

        if (arrowMarker != null) {
            arrowMarker.remove();
            arrowMarker = null;
        }
    }

    /**
     * Centres on one point at a fixed zoom of 17 without fitting any bounds; only zoom and target
     * are set.
     */
    public void zoomToLocation(@NonNull LatLng puLocation) {
        CameraPosition.Builder cameraBuilder = new CameraPosition.Builder();
        cameraBuilder.zoom(17.0f);
        cameraBuilder.target(puLocation);

        CameraUpdate newCameraState =
                CameraUpdateFactory.newCameraPosition(cameraBuilder.build());
        map.animateCamera(newCameraState);
    }

    /**
     * Draws the curve in its callback: segments before the 30% mark in the start colour, the next
     * 10% of segments merged and redrawn as a smooth colour blend, and the rest in the accent
     * colour.
     */
    private void drawGradientArc(LatLng puLocation, LatLng end, RideSupplier rideSupplier) {
        // Cleared at request time so the old line disappears at once, and again in the callback
        // because other drawings may have been added while the curve was computed; whichever
        // callback runs last leaves its lines.
        clearOverlays();

        RouteCurveBuilder.computeCurveAsync(puLocation, end, false, curve -> {
            clearOverlays();

            if (polylines == null) {
                polylines = new ArrayList<>();
            }

            // With no curve the map stays empty, since overlays were already cleared.
            if (curve == null || curve.getPolygons() == null) {
                return;
            }

            log.debug("CHECK_NEW_PROPOSAL, showArcBetweenPickupAndDropoff: puLocation = "
                    + puLocation + ", end = " + end);
            // Integer percentages: 50 segments give blend segments 15 to 19; below 10 segments
            // gradients_count is 0 and no blend is drawn, so with 8 segments indices 0 to 2 take
            // the start colour and 3 to 7 the accent.
            int gradient_from_index = curve.getPolygons().size() * 30 /100;
            int gradients_count = curve.getPolygons().size() * 10 /100;
            List<LatLng> gradientLines = new ArrayList<>();
            int index = 0;
            for (List<LatLng> segment : curve.getPolygons()) {
                if (index >= gradient_from_index && index < gradient_from_index + gradients_count) {
                    log.debug("CHECK_NEW_PROPOSAL, gradient_from_index = "+gradient_from_index+", gradient_to_index = "+(gradient_from_index + gradients_count));
                    gradientLines.addAll(segment);
                } else {
                    // index equal to gradient_from_index reaches this branch only when there is no
                    // blend range.
                    int colorFallback = rideSupplier == RideSupplier.SHARED_TAXI ? R.color.shared_taxi_yellow : R.color.colorPrimary;
                    int geodesicLineColor = ContextCompat.getColor(activity
                            , index <= gradient_from_index ? colorFallback : R.color.colorAccent);
                    Polyline geodesicLine = map.addPolyline(new PolylineOptions()
                            .addAll(segment)
                            .geodesic(true)
                            .jointType(JointType.ROUND)
                            .color(geodesicLineColor)
                            .width(8));

                    polylines.add(geodesicLine);
                }
                index ++;
            }

            if(!gradientLines.isEmpty()) {
                //Prepare all steps for drawing the gradient
                //Find the shortest segment length and use it to calculate the density of the steps
                double minDistance = Double.MAX_VALUE;
                for (int i = 0; i < gradientLines.size() - 1; i++) {
                    LatLng start = gradientLines.get(i);
                    LatLng next = gradientLines.get(i + 1);
                    double dist = SphericalUtil.computeDistanceBetween(start, next);
                    // Zero-length gaps are skipped so duplicate points can't make the step 0; if
                    // every gap is 0, minDistance stays MAX_VALUE and no intermediate points are
                    // made.
                    if (dist > 0 && dist < minDistance) {
                        minDistance = dist;
                    }
                }

                // Example: a shortest gap of 50 m gives a 5 m step.
                double step = minDistance / 10;
                List<LatLng> gradientList = new ArrayList<>();
                LatLng currentPos = gradientLines.get(0);
                gradientList.add(currentPos);
                // Walk from the current position towards each point in steps of the computed length
                int i = 0;
                while(i < gradientLines.size()){
                    double segmentDistance = SphericalUtil.computeDistanceBetween(currentPos, gradientLines.get(i));
                    double heading = SphericalUtil.computeHeading(currentPos, gradientLines.get(i));

                    // currentPos moves only by whole steps, so the remainder under one step
                    // carries to the next target: with a 5 m step a 23 m gap yields 4 points and 3
                    // m is carried.
                    int numIntermediates = (int) (segmentDistance / step);
                    for (int j = 0; j < numIntermediates; j++) {
                        LatLng nextPoint = SphericalUtil.computeOffset(currentPos, step, heading);
                        currentPos = nextPoint;
                        gradientList.add(nextPoint);
                    }
                    i++;
                }
                gradientList.add(gradientLines.get(gradientLines.size() - 1)); // Ensure last point is included
                // gradientList always holds at least the first and last point, so size is never 0.
                int size = gradientList.size() - 1;
                float fraction = 0;
                float gradientStep = 1f / size; // fraction step so the colors go from 0 to 1
                log.debug("CHECK_NEW_PROPOSAL, gradientLines.size = "+gradientLines.size()+", gradientList.size = "+gradientList.size());
                // Each consecutive pair becomes one two-point line; 11 points give 10 lines with
                // fractions 0, 0.1, …, 0.9.
                int j = 0;
                while(j < gradientList.size() -1) {
                    List<LatLng> mainPoints = new ArrayList<>();
                    mainPoints.add(gradientList.get(j));
                    j++;
                    mainPoints.add(gradientList.get(j));
                    // Blends from the same start colour as the early segments to the accent, so
                    // the blend joins both solid parts.
                    int polylineColor = (Integer) (new ArgbEvaluator()).evaluate(fraction, ContextCompat.getColor(activity, rideSupplier == RideSupplier.SHARED_TAXI ? R.color.shared_taxi_yellow : R.color.colorPrimary), ContextCompat.getColor(activity, R.color.colorAccent));
                    fraction += gradientStep;
                    Polyline gradientLinesLine = map.addPolyline(new PolylineOptions()
                            .addAll(mainPoints)
                            .geodesic(true)
                            .jointType(JointType.ROUND)
                            .color(polylineColor)
                            .width(8));
                    polylines.add(gradientLinesLine);
                }
            }
        });
    }

    /**
     * Draws the origin-to-pickup curve (flag true here, false for the arc) as plain, non-geodesic
     * lines in the main text colour, and places a tinted arrow bitmap at curve.getCenter(),
     * rotated by curve.getRadius() and anchored at its middle; clearing happens before and inside
     * the callback as in drawGradientArc.
     */
    private void drawArrowFromOriginToPickup(LatLng mOrigin, LatLng puLocation) {
        clearOverlays();

        RouteCurveBuilder.computeCurveAsync(mOrigin, puLocation, true, curve -> {
            clearOverlays();

            if (polylines == null) {
                polylines = new ArrayList<>();
            }

            if (curve == null || curve.getPolygons() == null) {
                return;
            }

            log.debug("CHECK_PADDINGS_MAP, showArrowFromOriginToPickup: origin = "
                    + mOrigin + ", pickupLocation = " + puLocation);

            for (List<LatLng> segment : curve.getPolygons()) {
                Polyline geodesicLine = map.addPolyline(new PolylineOptions()
                        .addAll(segment)
                        .color(ContextCompat.getColor(activity, R.color.proposal_main_text_color))
                        .width(8));

                polylines.add(geodesicLine);
            }

            // The cast requires the drawable resource to be a bitmap; the tint matches the line
            // colour.
            BitmapDrawable bitmapDrawable = (BitmapDrawable) ContextCompat.getDrawable(activity, R.drawable.geodesic_line_end);
            bitmapDrawable.setTint(ContextCompat.getColor(activity, R.color.proposal_main_text_color));

            // Kept in arrowMarker so clearOverlays can remove it.
            arrowMarker = map.addMarker(new MarkerOptions()
                    .position(curve.getCenter())
                    .rotation((float) curve.getRadius())
                    .draggable(false)
                    .anchor(0.5f, 0.5f)
                    .icon(BitmapDescriptorFactory.fromBitmap(bitmapDrawable.getBitmap())));
        });
    }
}

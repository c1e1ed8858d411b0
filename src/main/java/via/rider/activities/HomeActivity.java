/*
 * Declares the concrete home screen, adding nothing to AbstractHomeActivity.
 */
package via.rider.activities;

public class HomeActivity extends AbstractHomeActivity {
}

// Stand-in for Zendesk's UiConfig: the settings of one Zendesk screen.
package zendesk.support;

public interface UiConfig {
}

/*
 * Keeps its own copy of the texts. setItems clears and refills an internal list, so later changes
 * to the passed list never reach the wheel, and passing null leaves the wheel empty.
 */
package via.rider.components.timepicker;

import java.util.ArrayList;
import java.util.List;

/**
 * The texts a {@link WheelPicker} shows, one per wheel position.
 */
public class WheelAdapter {

    private final List<String> items = new ArrayList<>();

    public WheelAdapter() {
    }

    public WheelAdapter(List<String> items) {
        setItems(items);
    }

    public void setItems(List<String> items) {
        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
        }
    }

    public int getCount() {
        return items.size();
    }

    public String getItem(int position) {
        // Throws for a position outside 0 to getCount()-1; WheelPicker clamps positions before
        // calling.
        return items.get(position);
    }

    /**
     * @return the first position showing the text, or -1
     */
    public int indexOf(String item) {
        return items.indexOf(item);
    }
}

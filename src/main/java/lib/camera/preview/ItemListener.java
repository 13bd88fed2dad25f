/*
 * Callbacks for a selected item and for loaded profile entries.
 */
package lib.camera.preview;

import java.util.List;

import lib.data.model.ProfileEntry;

public interface ItemListener {
    void onItemSelected(Item item);

    void onItemsLoaded(List<ProfileEntry> profileEntries);
}

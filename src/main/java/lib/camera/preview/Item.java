/*
 * Pairs a ProfileInfo with its Category as one list entry, whose toString shows the info's text.
 */
package lib.camera.preview;

import lib.data.model.ProfileInfo;

public class Item {
    public Category category;
    public ProfileInfo info;

    public String toString() {
        return this.info.text;
    }

    public Item(ProfileInfo profileInfo, Category category) {
        this.info = profileInfo;
        this.category = category;
    }
}

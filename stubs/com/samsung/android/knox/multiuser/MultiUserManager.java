// Stand-in for the Samsung Knox SDK (not served by any registry): only the members the app calls,
// keeping the state the app sets. No Knox service is behind it.
package com.samsung.android.knox.multiuser;

public class MultiUserManager {
    public boolean userCreationAllowed = true;
    public boolean userRemovalAllowed = true;
    public boolean multipleUsersAllowed = true;

    public boolean allowUserCreation(boolean allow) {
        userCreationAllowed = allow;
        return true;
    }

    public boolean allowUserRemoval(boolean allow) {
        userRemovalAllowed = allow;
        return true;
    }

    public boolean allowMultipleUsers(boolean allow) {
        multipleUsersAllowed = allow;
        return true;
    }
}
